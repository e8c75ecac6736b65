/*
 * Shows a message in a standard alert on the given activity, with a single OK button that only
 * dismisses it.
 */
package com.braledor.casper_net.CustomDialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.braledor.casper_net.R;

public class WarningDialog {
    private final Activity activity;

    public WarningDialog(Activity activity) {
        this.activity = activity;
    }

    public void showDialog(String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
