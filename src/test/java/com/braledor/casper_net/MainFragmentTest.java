/*
 * Drives MainFragment end to end through MainActivity against ProviderServer, one scenario per
 * test. Each test writes an account with serve, launches, then waits for the screen or a dialog.
 * Changing the account mid-test and pressing the refresh view lay112 checks reloads. Renewal goes
 * through playPage, which does the WebView's encoding by hand, and outcomes are checked both on
 * screen and in the account file.
 */
package com.braledor.casper_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braledor.casper_net.Activities.ActivityLogs;
import com.braledor.casper_net.Activities.ActivityProfilesList;
import com.braledor.casper_net.Activities.ChargeActivity;
import com.braledor.casper_net.Activities.ExtensionsActivity;
import com.braledor.casper_net.Activities.MainActivity;
import com.braledor.casper_net.Activities.SplashScreen;
import com.braledor.casper_net.Activities.WebViewer;
import com.braledor.casper_net.Activities.Fragments.MainFragment;
import com.braledor.casper_net.NetworkService.ApiUtils;
import com.braledor.casper_net.NetworkService.WebAppInterface;
import com.braledor.casper_net.NotificationReciver.MyFirebaseInstanceIDService;
import com.braledor.casper_net.NotificationReciver.MyService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class MainFragmentTest extends AppTest {
    /**
     * Shows the share of the package left as a percentage, e.g. 3.5 of 5 GB gives 70.
     */
    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.progress)).getProgress();
    }

    @Test
    public void mainScreenShowsTheAccountAndReloads() throws Exception {
        serve();
        launchLoaded();
        assertEquals("Home 5 GB", text(R.id.txt_profile_name));
        assertEquals("100 Pound", text(R.id.txt_profile_price));
        // 5 GB less 1.5 GB used.
        assertEquals("3.5", text(R.id.txt_available_package));
        assertEquals("GB", text(R.id.txt_package_size_name));
        assertEquals("5.0", text(R.id.txt_sas_package));
        assertEquals(70, progress());
        assertEquals("Unlimited nights", text(R.id.txt_profile_details));
        assertEquals("Online", text(R.id.txt_online));
        assertEquals(R.drawable.circle_online,
                shadowOf(((ImageView) activity.findViewById(R.id.img_online)).getDrawable()).getCreatedFromResId());
        assertEquals("1042", text(R.id.txt_id));
        assertEquals("Account ID 1042", MainActivity.toolbar.getTitle().toString());
        assertEquals("30", text(R.id.txt_days));
        assertTrue(text(R.id.txt_last_update).matches("\\d\\d : \\d\\d : \\d\\d"));
        // Balance is not among the fields launchLoaded waits for, so it is awaited here.
        waitFor(() -> text(R.id.txt_profile_balance).equals("350 Pound"));

        // The new account changes balance, online state and description; refreshing via lay112
        // must pick up all three.
        serve("balance=500", "online=false", "description=null");
        click(R.id.lay112);
        waitFor(() -> text(R.id.txt_profile_balance).equals("500 Pound") && text(R.id.txt_online).equals("Offline"));
        assertEquals("", text(R.id.txt_profile_details));
    }

    @Test
    public void quotaFallsBackToRxOnlyAndTheDownloadLimit() throws Exception {
        // 1 GB download limit, 512 MB used, the bytes left sent as rx only: 1024 MB stays in MB.
        serve("limits=rx", "traffic_limit=", "download_limit=1073741824", "used=536870912");
        launchLoaded();
        // Both values print with one decimal and a unit; 1024 MB is not turned into 1.0 GB, while
        // the 5 GB case below shows GB.
        assertEquals("512.0 MB 1024.0 MB", text(R.id.txt_available_package) + " " + text(R.id.txt_package_size_name)
                + " " + text(R.id.txt_sas_package) + " " + text(R.id.txt_sas_package_size_name));
        assertEquals(50, progress());

        // No limits at all: nothing counted as left, the package size still shown.
        serve("limits=none");
        // serve replaces the server, and launchLoaded starts a fresh activity rather than
        // refreshing the old one.
        launchLoaded();
        assertEquals("0.0 MB 5.0 GB", text(R.id.txt_available_package) + " " + text(R.id.txt_package_size_name)
                + " " + text(R.id.txt_sas_package) + " " + text(R.id.txt_sas_package_size_name));
        assertEquals(0, progress());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        serve();
        // Serving then stopping leaves ApiUtils pointing at a closed port, so every request fails
        // to connect.
        stop();
        launch();
        // instanceof also rejects null, so this waits until an AlertDialog holding the message is
        // showing.
        waitFor(() -> dialog("Could not connect to the server") instanceof AlertDialog);
        // Nothing loaded, so nothing to renew yet.
        click(R.id.btn_extend_main);
        assertNull(dialog("Are you sure?"));
    }

    /** Plays the page's part, which Robolectric's WebView does not run: key(json) hands back btoa(json). */
    private void playPage(boolean readable) {
        WebView web = activity.findViewById(R.id.web_encode);
        // Tapping Yes must have loaded the encoder page from the app's assets.
        assertEquals("file:///android_asset/WWW/index2.html", shadowOf(web).getLastLoadedUrl());
        // onPageFinished is invoked by hand; in response, the fragment loads a javascript: URL
        // that calls key with the request JSON.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String url = shadowOf(web).getLastLoadedUrl();
        // The JSON must hold just a uuid of ten letters or digits.
        assertTrue(url, url.matches("javascript:key\\('\\{\"uuid\":\"[a-zA-Z0-9]{10}\"}'\\)"));
        // Strips javascript:key(' in front and ') behind, leaving only the JSON.
        String json = url.substring("javascript:key('".length(), url.length() - 2);
        // When readable is false, text that is not Base64 JSON is sent, so the charge request
        // carries a payload the server refuses.
        String payload = readable ? Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) : "not a payload";
        ((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).setPayload(payload);
    }

    private void renew(boolean readable) {
        click(R.id.btn_extend_main);
        Dialog confirm = waitForDialog("Are you sure?");
        // The expected text has two spaces before Pound, so it must match the dialog's message
        // format exactly.
        assertTrue(texts(confirm).contains("Do you want to renew Home 5 GB and pay 100  Pound"));
        tap(confirm, "Yes, I'm sure");
        playPage(readable);
    }

    @Test
    public void renewTakesThePriceFromTheBalance() throws Exception {
        serve();
        launchLoaded();
        renew(true);
        waitForDialog("Your package was renewed from your balance");
        // The example balance of 350 less the price of 100 leaves 250, and the package resets to
        // the full 5.0 GB.
        waitFor(() -> text(R.id.txt_profile_balance).equals("250 Pound") && text(R.id.txt_available_package).equals("5.0"));
        // Days left become the length of one calendar month from today, 28 to 31 depending on the
        // date, not a fixed 30.
        waitFor(() -> text(R.id.txt_days).equals(String.valueOf(
                ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now().plusMonths(1)))));
    }

    @Test
    public void renewWithTooLittleBalanceChangesNothing() throws Exception {
        // 50 is below the price of 100.
        serve("balance=50");
        launchLoaded();
        click(R.id.btn_extend_main);
        tap(waitForDialog("Are you sure?"), "No thanks");
        // Declining must not start the encoding: the WebView has loaded nothing.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.web_encode)).getLastLoadedUrl());

        renew(true);
        assertTrue(texts(waitForDialog("Something went wrong")).contains("Your balance is not enough"));
        // The account file is unchanged, so nothing was charged.
        assertEquals("50", read(account).getProperty("balance"));
    }

    @Test
    public void chargeRefusedByTheServerReturnsToTheSplashScreen() throws Exception {
        serve();
        launchLoaded();
        renew(false);
        // A refused charge finishes the main screen and starts SplashScreen, which begins the flow
        // again.
        waitFor(() -> activity.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Balance stays at 350: nothing was taken.
        assertEquals("350", read(account).getProperty("balance"));
    }

    @Test
    public void expiredAccountsArePromptedToRenewOrExtend() throws Exception {
        serve("expiry=" + LocalDate.now().minusDays(1));
        launchLoaded();
        Dialog expired = waitForDialog("Your subscription has expired");
        assertTrue(texts(expired).contains("Do you want to renew it from your balance?"));
        tap(expired, "OK");
        // OK leads to the same confirmation that the renew button shows.
        waitForDialog("Are you sure?");

        serve("used=5368709120"); // all of the 5 GB
        launchLoaded();
        Dialog usedUp = waitForDialog("Package used up");
        tap(usedUp, "OK");
        // Here the package is unexpired but fully used, and the prompt's OK opens
        // ExtensionsActivity.
        assertEquals(ExtensionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Relaunching shows the prompt again; Later just closes it.
        launchLoaded();
        tap(waitForDialog("Package used up"), "Later");
        assertNull(dialog("Package used up"));

        // The screen is left while a reload is pending: its answers still come, but prompt nothing.
        serve("expiry=" + LocalDate.now().minusDays(1), "profile=Home 10 GB", "balance=400");
        TextView name = activity.findViewById(R.id.txt_profile_name);
        TextView balance = activity.findViewById(R.id.txt_profile_balance);
        View refresh = activity.findViewById(R.id.lay112);
        // Counts the dialogs now; removing the fragment before the answers arrive must add none,
        // while the views held from before still receive the new name and balance.
        int shown = ShadowDialog.getShownDialogs().size();
        refresh.performClick();
        // commitNow removes the fragment at once, right after the click has started the reload.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        waitFor(() -> name.getText().toString().equals("Home 10 GB") && balance.getText().toString().equals("400 Pound"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Answers that are errors are still shown as toasts.
        serve("expiry=");
        // Dropping expiry makes the reload answer with errors; exactly two toasts must follow,
        // even though the fragment is gone.
        int toasts = ShadowToast.shownToastCount();
        refresh.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
    }

    @Test
    public void savedAccountIsOfferedOnlyOnce() throws Exception {
        serve();
        launchLoaded();
        // Save stores the account as JSON in the users_data preferences under task list, with the
        // MAC address as the username.
        tap(waitForDialog("Fast sign in"), "Save");
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("users_data", 0)
                .getString("task list", "").contains("\"username\":\"00:1A:2B:3C:4D:5E\""));

        serve("balance=400");
        click(R.id.lay112);
        // Waiting for the new balance proves the reload finished before the check for the offer.
        waitFor(() -> text(R.id.txt_profile_balance).equals("400 Pound"));
        assertNull(dialog("Fast sign in"));
    }

    @Test
    public void qrCodeShowsTheAccountId() throws Exception {
        // ID is static and survives earlier tests, so it is cleared to start with no known
        // account.
        MainFragment.ID = null;
        serve();
        // With no server no ID loads, yet the code card must still toggle lay_code open and shut.
        stop();
        launch();
        click(R.id.card_code);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_code).getVisibility());
        click(R.id.card_code);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_code).getVisibility());

        serve();
        // A refresh against a new server fills in the ID, after which the card shows a QR code.
        click(R.id.lay112);
        waitFor(() -> text(R.id.txt_id).equals("1042"));
        click(R.id.card_code);
        // ZXing decodes the bitmap's pixels to check that the code holds the ID, 1042.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("1042", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void otherScreensOpen() throws Exception {
        serve();
        launchLoaded();
        // Each control opens the screen at the same index in screens; three of them open
        // ChargeActivity.
        int[] ids = {R.id.btn_moreData, R.id.btn_charge_main, R.id.card_balance, R.id.btn_add_balance, R.id.card_gega,
                R.id.btn_change_profile, R.id.card_inbox};
        Class<?>[] screens = {WebViewer.class, ChargeActivity.class, ChargeActivity.class, ChargeActivity.class,
                ExtensionsActivity.class, ActivityProfilesList.class, ActivityLogs.class};
        Intent intent = null;
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // resolveActivity checks that each screen is declared in the manifest.
            assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
        }
        // Only the last intent, the one for ActivityLogs, is checked for the id extra.
        assertEquals("1042", intent.getStringExtra("id"));
    }

    @Test
    public void servicesStartAgainWithTheLoadedId() throws Exception {
        // The IDs are static, so they are cleared; creating MyService first sets its context,
        // without which restart does nothing.
        MyService.ID = MyFirebaseInstanceIDService.ID = null;
        Robolectric.buildService(MyService.class).create();
        serve();
        launchLoaded();
        assertEquals("1042", MyService.ID);
        assertEquals("1042", MyFirebaseInstanceIDService.ID);
        // Started by MainActivity, then again once the ID has loaded.
        List<String> started = new ArrayList<>();
        // Drains the queue of started services in order, keeping only the simple class names.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        // MainActivity starts MyService and then MyFirebaseInstanceIDService; the restarts after
        // loading come in the reverse order.
        assertEquals(List.of("MyService", "MyFirebaseInstanceIDService", "MyFirebaseInstanceIDService", "MyService"), started);
    }

    @Test
    public void macCheckTakesSixTwoDigitHexGroups() throws Exception {
        serve();
        // validate accepts six two-digit hex groups joined by colons or hyphens, in either case; a
        // missing or extra group, a trailing separator, single digits or a non-hex letter fail.
        MainFragment fragment = (MainFragment) launch().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment.validate("00:1A:2B:3C:4D:5E"));
        assertTrue(fragment.validate("00-1a-2b-3c-4d-5e"));
        assertFalse(fragment.validate("a:b:c:d:e:f:"));
        assertFalse(fragment.validate("00:1A:2B:3C:4D"));
        assertFalse(fragment.validate("00:1A:2B:3C:4D:5E:"));
        assertFalse(fragment.validate("00:1A:2B:3C:4D:5G"));
    }
}
