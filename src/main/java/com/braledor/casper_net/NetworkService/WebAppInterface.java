package com.braledor.casper_net.NetworkService;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** The page's way back into the app, added to the WebView as "Android". */
public class WebAppInterface {
    public WebAppInterface(Context context) {
    }

    @JavascriptInterface
    public void setPayload(String payload) {
        ApiUtils.PAYLOAD = payload;
    }
}
