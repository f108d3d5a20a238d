/*
 * Covers the network-type check, the consent and age answers, the consent dialog, and keeping a
 * crashed ad adapter out of later runs. Tests that check persistence call startApp and initialize
 * again and then read the answers back, so whatever is kept must survive that sequence. The dialog
 * and crash tests depend on the gdpr and self_healing server keys being put before the preload.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NetworkConsentAndSelfHealingTest extends BridgeTestBase {

    @Test
    public void isWifiTellsWifiOtherNetworkAndNone() {
        initialize();
        network(ConnectivityManager.TYPE_WIFI, true);
        // isWIFI answers 1 for a connected Wi-Fi, 0 for a connected mobile network and 2 when the
        // network is down, as the three cases check in turn.
        assertEquals(1, TGSDKUnityMethods.isWIFI());
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(0, TGSDKUnityMethods.isWIFI());
        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(2, TGSDKUnityMethods.isWIFI());
    }

    @Test
    public void consentAndAgeAnswersAreKept() throws Exception {
        initialize();
        // Before any answer is given, the consent status reads as an empty string.
        assertEquals("", TGSDKUnityMethods.getUserGDPRConsentStatus());
        TGSDKUnityMethods.setUserGDPRConsentStatus("no");
        TGSDKUnityMethods.setIsAgeRestrictedUser("yes");
        startApp(); // a restart of the app
        initialize();
        assertEquals("no", TGSDKUnityMethods.getUserGDPRConsentStatus());
        assertEquals("yes", TGSDKUnityMethods.getIsAgeRestrictedUser());
    }

    @Test
    public void answersGivenBeforeInitializeAreStoredByIt() throws Exception {
        // Answers given before initialize read back straight away. The restart further down shows
        // they were also stored.
        TGSDKUnityMethods.setUserGDPRConsentStatus("yes");
        TGSDKUnityMethods.setIsAgeRestrictedUser("no");
        assertEquals("yes", TGSDKUnityMethods.getUserGDPRConsentStatus());
        server.put("gdpr", new JSONObject("{\"title\":\"Your data\"}"));
        preload();
        // Consent was already answered, so the gdpr config the server sends raises no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        startApp();
        initialize();
        assertEquals("yes", TGSDKUnityMethods.getUserGDPRConsentStatus());
        assertEquals("no", TGSDKUnityMethods.getIsAgeRestrictedUser());
    }

    @Test
    public void consentDialogAsksOnceThenPreloadsTheSdks() throws Exception {
        server.put("gdpr", new JSONObject("{\"title\":\"Your data\"}"));
        initialize();
        TGSDKUnityMethods.preloadAd();
        // The dialog comes up during the preload. Ad loading is held until it is answered, so no
        // onVideoADLoaded has been sent yet.
        await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your data", shadowOf(dialog).getTitle().toString());
        assertTrue(sent("onVideoADLoaded").isEmpty());
        // The positive button records consent as "yes" and lets the ads load.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("yes", TGSDKUnityMethods.getUserGDPRConsentStatus());
        awaitMessage("onVideoADLoaded");

        startApp();
        server.put("gdpr", new JSONObject("{\"title\":\"Again\"}"));
        // After the restart the server offers a new title, yet no dialog shows, because the
        // earlier answer was kept.
        ShadowAlertDialog.reset();
        preload();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void crashOfAnAdapterKeepsItOutOfTheNextRun() throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder becomes the handler in place when the SDK sets up during preload. The
        // assertSame checks that the crash was still passed on to it, and finally restores the
        // original handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            // self_healing maps the tapjoy adapter class to class names joined by "|". A crash
            // whose stack names one of these classes is what this test expects to keep the adapter
            // out.
            server.put("self_healing", new JSONObject("{\"com.ixderia.sgsdk.adsdk.TGSDKADTapjoy\":\"com.tapjoy.TJPlacement|x.Y\"}"));
            preload();
            RuntimeException crash = new RuntimeException("boom");
            // The stack trace is set by hand so that its only frame is com.tapjoy.TJPlacement, one
            // of the listed classes.
            crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.tapjoy.TJPlacement", "showContent", "TJPlacement.java", 1)});
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn.get());

            startApp();
            initialize();
            TGSDKUnityMethods.preloadAd();
            awaitMessage("onPreloadSuccess");
            // The sleep and idle give any adapter loading time to finish, so the absence checks
            // below are not passed merely by waiting too little.
            Thread.sleep(300);
            idle();
            assertFalse("tapjoy is not made again", TGSDKUnityMethods.couldShowAd("reward"));
            assertTrue(sent("onVideoADLoaded").isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
