/*
 * Prints the main screen as text. It serves the example account file unmodified, so the file's own
 * expiry is used, and waits for loading. It then prints the toolbar title, each visible text view
 * under swipeContainer by resource name, the texts of showing dialogs, and the latest toast.
 */
package com.braledor.casper_net;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.braledor.casper_net.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The app's start: runs it against the stand-in with stubs/server/account.properties and prints the main screen. */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        serve(new File("stubs/server/account.properties"));
        launchLoaded();
        System.out.println("toolbar: " + MainActivity.toolbar.getTitle());
        for (TextView v : shown(activity.findViewById(R.id.swipeContainer), new ArrayList<>())) {
            // Views with no ID are skipped, as getResourceEntryName needs a real resource ID.
            if (v.getId() != View.NO_ID) System.out.println(activity.getResources().getResourceEntryName(v.getId()) + ": " + v.getText());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) System.out.print("dialog:\n" + texts(d));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
