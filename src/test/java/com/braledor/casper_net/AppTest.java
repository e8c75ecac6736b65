/*
 * Shared harness for Robolectric tests of the app. Each test writes an account properties file,
 * starts ProviderServer on a free port serving it, and points ApiUtils there before launching
 * through SplashScreen. Helpers then drive the main looper until a condition holds, read text
 * views, and find or tap dialogs by the text they show. Calling serve again mid-test swaps in a
 * new server, stopping the old one first.
 */
package com.braledor.casper_net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braledor.casper_net.Activities.MainActivity;
import com.braledor.casper_net.Activities.SplashScreen;
import com.braledor.casper_net.NetworkService.ApiUtils;
import com.sun.net.httpserver.HttpServer;
import server.ProviderServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Runs the app as its host does, against the provider's stand-in from stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The file the running server serves; tests read it back to see what their requests changed.
     */
    protected File account;
    protected HttpServer server;
    protected MainActivity activity;

    /** Serves a copy of the example account, due in 30 days, with these key=value changes (key= drops the key). */
    protected void serve(String... changes) throws IOException {
        Properties p = read(new File("stubs/server/account.properties"));
        // Expiry is set before the changes are applied, so the days left show 30 whatever the run
        // date, yet a change can still override or drop it.
        p.setProperty("expiry", LocalDate.now().plusDays(30).toString());
        for (String change : changes) {
            // Each change must contain =; the limit of 2 keeps any later = signs in the value, and
            // expiry= gives an empty value, which removes the key.
            String[] kv = change.split("=", 2);
            if (kv[1].isEmpty()) p.remove(kv[0]); else p.setProperty(kv[0], kv[1]);
        }
        File file = File.createTempFile("account", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            p.store(writer, null);
        }
        serve(file);
    }

    protected void serve(File file) throws IOException {
        stop();
        account = file;
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = ProviderServer.start(0, file);
        ApiUtils.BASE_URL_IN = ApiUtils.BASE_URL = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // The null check lets this run after tests that never served.
        if (server != null) server.stop(0);
    }

    protected static Properties read(File file) throws IOException {
        Properties p = new Properties();
        try (FileReader reader = new FileReader(file)) {
            p.load(reader);
        }
        return p;
    }

    /** Starts the launcher, then the screen it opens. */
    protected MainActivity launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The intent SplashScreen started is reused, so MainActivity starts as it does from the
        // launcher.
        Intent main = shadowOf(splash).getNextStartedActivity();
        return activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    protected MainActivity launchLoaded() {
        launch();
        // Loaded means the days, ID and package size fields are non-empty; balance is not waited
        // for here, so tests that need it wait for it themselves.
        waitFor(() -> !text(R.id.txt_days).isEmpty() && !text(R.id.txt_id).isEmpty() && !text(R.id.txt_sas_package).isEmpty());
        return activity;
    }

    /** Runs the main thread, and its clock, until done holds. */
    protected static void waitFor(BooleanSupplier done) {
        // Real time bounds the wait at 15 seconds, since HTTP answers arrive on other threads;
        // each round advances the looper clock by 100 ms so delayed posts run, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown text views in a view and its children. */
    protected static List<TextView> shown(View view, List<TextView> all) {
        // Depth-first, parent before children; hidden text views are skipped, but visible children
        // of a hidden group are still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) all.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), all);
        return all;
    }

    protected static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        for (TextView v : shown(dialog.getWindow().getDecorView(), new ArrayList<>())) all.append(v.getText()).append('\n');
        return all.toString();
    }

    /** The showing dialog whose texts include this one, or null. */
    protected static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing filters out dismissed dialogs, which stay in ShadowDialog's list.
            if (d.isShowing() && texts(d).contains(text)) return d;
        }
        return null;
    }

    protected static Dialog waitForDialog(String text) {
        waitFor(() -> dialog(text) != null);
        return dialog(text);
    }

    /** Taps the button with this text in the dialog. */
    protected static void tap(Dialog dialog, String text) {
        for (TextView v : shown(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            // Every matching view is clicked, not only the first; idling the looper afterwards
            // runs the effects of the click.
            if (text.contentEquals(v.getText())) v.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
