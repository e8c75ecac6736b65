/*
 * Forwards straight to MainActivity and finishes itself, so Back from the main screen does not
 * come back here.
 */
package com.braledor.casper_net.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: opens the main screen. */
public class SplashScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
