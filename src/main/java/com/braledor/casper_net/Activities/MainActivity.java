/*
 * Inflates the main layout, publishes its toolbar through a static field, starts both account
 * services, and adds MainFragment to the container only on a fresh start.
 */
package com.braledor.casper_net.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;

import com.braledor.casper_net.Activities.Fragments.MainFragment;
import com.braledor.casper_net.NotificationReciver.MyFirebaseInstanceIDService;
import com.braledor.casper_net.NotificationReciver.MyService;
import com.braledor.casper_net.R;

/** Hosts MainFragment under the toolbar, whose title the fragment sets. */
public class MainActivity extends FragmentActivity {
    /**
     * Static, so it holds the toolbar of the MainActivity created last, and it outlives that
     * activity.
     */
    public static Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        startService(new Intent(this, MyService.class));
        startService(new Intent(this, MyFirebaseInstanceIDService.class));
        // After a recreation the fragment manager restores MainFragment itself; adding one again
        // would put two fragments in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new MainFragment())
                    .commit();
        }
    }
}
