package com.braledor.casper_net.Activities;

import android.app.Activity;

/** A screen that the main screen opens; nothing more of it is known. */
public class ExtensionsActivity extends Activity {
}
