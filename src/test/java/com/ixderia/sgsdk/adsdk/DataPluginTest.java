/*
 * Drives the points dialog and the pay calls end to end through the Unity bridge, using the ad
 * server from BridgeTestBase and a points stub started for each test. The first test walks the
 * dialog from the earn stage through sign-up to the summary, and checks that the ad's close
 * reaches Unity only after the dialog closes. The second test checks the points and payment
 * messages that Unity receives.
 */
package com.ixderia.sgsdk.adsdk;

import static com.pelnotra.data.sdk.PointsServerTestBase.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderia.sgsdk.R;
import com.ixderia.sgsdk.tgsdklib.BridgeTestBase;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;
import com.pelnotra.data.sdk.request.DoCheckInRequest;
import com.pelnotra.data.sdk.request.UserStateRequest;
import com.pelnotra.data.sdk.view.VerifacationCodeView;
import com.pelnotra.data.stub.PointsServerStub;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The data plugin as a Unity game meets it: after an ad closes, and through the pay calls. */
public class DataPluginTest extends BridgeTestBase {
    private PointsServerStub points;

    @Before
    public void startPointsServer() throws Exception {
        points = PointsServerStub.start();
        // This is set before any SDK call of the test and cleared in stopPointsServer, so no later
        // test sees this stub's address.
        System.setProperty("pelnotra.baseUrl", points.baseUrl());
    }

    @After
    public void stopPointsServer() {
        System.clearProperty("pelnotra.baseUrl");
        points.stop();
    }

    @Test
    public void dialogOpensAfterTheAdAndItsCloseReachesTheGame() {
        preload();
        TGSDKUnityMethods.showAd("reward");
        Dialog dialog = awaitDialog();
        assertEquals("You earned", text(dialog, R.id.tvEarn));
        assertEquals("50", text(dialog, R.id.tvDtScore));
        // sent is used rather than awaitMessage because the point here is that nothing has arrived
        // yet.
        assertTrue("the ad's close waits for the dialog", sent("onADClose").isEmpty());

        dialog.findViewById(R.id.btnClaim).performClick();
        ((EditText) dialog.findViewById(R.id.dt_et_email)).setText("unity.player@mail.example");
        ((EditText) dialog.findViewById(R.id.dt_et_code)).setText(((VerifacationCodeView) dialog.findViewById(R.id.veriCode)).getCode());
        // The second claim tap submits the email and the code copied from the code view, which
        // moves the dialog on to the summary.
        dialog.findViewById(R.id.btnClaim).performClick();
        await("the summary", () -> dialog.findViewById(R.id.scrThird).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.imgDtClose).performClick();
        assertEquals("tapjoy", awaitMessage("onADClose"));

        // signed up now: the next ad's dialog opens at the result page and closes itself
        await("the next video", () -> TGSDKUnityMethods.couldShowAd("reward"));
        // awaitMessage returns the oldest payload, so the first ad's onADClose must be cleared
        // before waiting for the second one.
        UnityPlayer.messages.clear();
        TGSDKUnityMethods.showAd("reward");
        awaitMessage("onADClose");
        // A new dialog was made for this ad, and it is already gone by the time its close arrives.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && !ShadowDialog.getLatestDialog().isShowing());
        // the dialog's page counters go out with the ad SDK's: page 4 is the result page
        await("the result page's counter", () -> counters("dta_show").stream()
                .anyMatch(c -> c.get("data").contains("\"type\":\"4\"")));
    }

    @Test
    public void pointsAndPaymentsReachTheGame() throws Exception {
        preload();
        String device = TGSDK.getInstance().tgid;
        // A sign-up and a check-in run against the stub first, so the points check afterwards
        // reports "10".
        result(new UserStateRequest("payer@mail.example", "0"));
        result(new DoCheckInRequest());
        TGSDKUnityMethods.checkPoints();
        assertEquals("10", awaitMessage("onReceivePoints"));

        TGSDKUnityMethods.dataPay(5, "gold");
        // The order fails until the stub marks this device as paid. Payloads read the transaction
        // id, then "|" and the item or the reason.
        assertEquals("Payment not completed", awaitMessage("onOrderCreateFailed"));
        points.setPaid(device, true);
        TGSDKUnityMethods.dataPay(5, "gold");
        assertEquals("T1|gold", awaitMessage("onOrderCreated"));
        assertEquals("T1", awaitMessage("onPaySuccess"));

        TGSDKUnityMethods.checkPay("T1");
        // This counts a second onPaySuccess, because awaitMessage would only return the first one.
        await("the check", () -> sent("onPaySuccess").size() == 2);
        TGSDKUnityMethods.checkPay("T7");
        assertEquals("T7|Unknown transaction T7", awaitMessage("onPayFailed"));
    }

    private static Dialog awaitDialog() {
        await("the points dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
