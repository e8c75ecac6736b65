/*
 * Holds no state: its constructor takes an activity and keeps nothing.
 */
package com.braledor.casper_net.CustomDialog;

import android.app.Activity;

public class ViewDialog {
    public ViewDialog(Activity activity) {
    }
}
