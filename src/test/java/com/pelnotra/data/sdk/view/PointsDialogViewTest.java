/*
 * Drives the points dialog through its pages under Robolectric, against the points server that
 * PointsServerTestBase provides. Each test runs requests through the inherited result, wraps the
 * userInfo they carry in a DataEvent, opens a PointsDialogView at a chosen stage, then clicks
 * views and checks texts, toasts and started intents. The Choreographer is paused, so animation
 * frames advance only through idleFor, and a test can read a count-up or a countdown at chosen
 * moments. open stores the dialog and its first child in fields that click and text read, so open
 * must run before either of them.
 */
package com.pelnotra.data.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.sgsdk.R;
import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.PointsServerTestBase;
import com.pelnotra.data.sdk.data.DataEvent;
import com.pelnotra.data.sdk.request.CheckInPopupRequest;
import com.pelnotra.data.sdk.request.HintsRequest;
import com.pelnotra.data.sdk.request.UserStateRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointsDialogViewTest extends PointsServerTestBase {
    private Activity activity;
    /**
     * The dialog from the latest call to open; the last test reopens it and checks this field, so
     * it then holds the second dialog.
     */
    private Dialog dialog;
    /**
     * The content view's first child, set by open; click and text look views up here, so they
     * always see the most recently opened dialog.
     */
    private View root;

    @Before
    public void setUpActivity() {
        // animation frames run only as the tests move the clock
        ShadowChoreographer.setPaused(true);
        // A fully set-up blank Activity hosts each dialog, and its shadow records the intents the
        // dialog starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void newUserClaimsSignsUpAndReachesTheSummary() throws Exception {
        HintsRequest hints = new HintsRequest();
        result(hints);
        // Stage 0 is the earn page of a device that has not signed up; the score is read only
        // after 1100 ms of frames have run.
        open(new DataEvent().merge(null, hints.userInfo), 0);
        assertEquals("Awesome!", text(R.id.tvAwesome));
        idleFor(1100);
        assertEquals("50", text(R.id.tvDtScore));

        click(R.id.btnClaim);
        assertEquals(View.VISIBLE, root.findViewById(R.id.revSecond).getVisibility());
        assertEquals("Keep your points", text(R.id.tvDtNotice));
        assertEquals("Sign up", text(R.id.btnClaim));

        EditText email = root.findViewById(R.id.dt_et_email);
        EditText code = root.findViewById(R.id.dt_et_code);
        // An address whose domain has no dot fails the email check and shows a toast; with a valid
        // email, "####" then fails the code check, and the second page stays on screen.
        email.setText("player.one@mail");
        click(R.id.btnClaim);
        assertEquals("Email is not correct", ShadowToast.getTextOfLatestToast());
        email.setText("player.one@mail.example");
        code.setText("####");
        click(R.id.btnClaim);
        assertEquals("Code is not correct", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.revSecond).getVisibility());

        // The test types the code the VerifacationCodeView drew in lower case and expects it to
        // pass.
        code.setText(((VerifacationCodeView) root.findViewById(R.id.veriCode)).getCode().toLowerCase());
        // the summary's data fails once after the sign-up: the error shows and a tap tries again
        root.findViewById(R.id.btnClaim).performClick();
        // An app id missing from the server's appIds list gets a 403 answer, which the dialog
        // shows as the toast awaited next.
        Pelnotra.getInstance().appId = "unknown-app";
        await(() -> "403".equals(ShadowToast.getTextOfLatestToast()));
        Pelnotra.getInstance().appId = "points-app-1";
        click(R.id.btnClaim);
        await(() -> root.findViewById(R.id.scrThird).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.revSecond).getVisibility());
        // The 50 points earned on the earn page before sign-up now count toward the summary total.
        assertEquals("50", text(R.id.tvDtTotalScore));
        assertEquals("0 points", text(R.id.tvDtYestoday));
        assertEquals("No.1", text(R.id.tvDtNumber));
        assertEquals(7, ((ScrollGridView) root.findViewById(R.id.listDtCoin)).getAdapter().getCount());
        ViewGroup apps = (ViewGroup) ((ViewGroup) root.findViewById(R.id.listDtApp1)).getChildAt(0);
        assertEquals(3, apps.getChildCount());
        final ImageView icon = (ImageView) apps.getChildAt(0);
        // Icons load in the background, so the test waits until the first one has become a decoded
        // bitmap 48 pixels wide.
        await(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 48);
    }

    @Test
    public void summaryChecksInRedeemsSharesAndOpensApps() throws Exception {
        DataEvent data = signedUp("player.two@mail.example");
        // Stage 2 opens straight on the summary for an account that signed up with no points.
        open(data, 2);
        TextView total = root.findViewById(R.id.tvDtTotalScore);
        assertEquals("0", total.getText().toString());

        ScrollGridView days = root.findViewById(R.id.listDtCoin);
        // The second day is tapped first; the total still ends at a single +10, so only the
        // pending day's tap checks in.
        days.getAdapter().getView(1, null, days).performClick();
        days.getAdapter().getView(0, null, days).performClick();
        await(() -> "+10 Points".equals(text(R.id.tvDtAdd)));
        // 4500 ms lets the +10 label finish and hide, and lets the total catch up.
        idleFor(4500);
        assertEquals("10", total.getText().toString());
        // The check-in also updates the DataEvent that was passed in, not only the views.
        assertEquals(10, data.getSummaryPage().getTotalScore(), 0);
        assertEquals(View.GONE, root.findViewById(R.id.tvDtAdd).getVisibility());
        // A freshly built view for the first day comes out disabled, so the adapter reflects the
        // check-in.
        assertFalse(days.getAdapter().getView(0, null, days).isEnabled());

        click(R.id.btnDtRedeem);
        Intent redeem = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://points.example/#/register?email=player.two@mail.example", redeem.getDataString());

        click(R.id.btnDtShare);
        // The invitation code is "INV" followed by the account number in four digits; this account
        // is number 1.
        String link = "https://points.example/#/login?invitationCode=INV0001";
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Share both copies the link to the clipboard and starts a chooser whose wrapped intent
        // carries the link as EXTRA_TEXT.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        ViewGroup apps = (ViewGroup) ((ViewGroup) root.findViewById(R.id.listDtApp1)).getChildAt(0);
        // Each app tile opens its own link: the second tile leads to the second app's store page.
        apps.getChildAt(1).performClick();
        assertEquals("https://play.example/store/apps/details?id=com.example.two", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void resultPageGoesToTheSummaryOnTapOrClosesWhenLeftAlone() throws Exception {
        signedUp("player.three@mail.example");
        HintsRequest hints = new HintsRequest();
        result(hints);
        DataEvent data = new DataEvent().merge(null, hints.userInfo);
        // Stage 3 is the result page; the hints request has already credited this signed-up device
        // with 50 points.
        open(data, 3);
        assertEquals("Tap to collect your points", text(R.id.tvDtReward));
        // The close icon is hidden on this page; the second half of the test shows that the page
        // closes itself instead.
        assertEquals(View.GONE, root.findViewById(R.id.imgDtClose).getVisibility());
        idleFor(1600);
        assertEquals("50", text(R.id.tvDtCoin));
        click(R.id.imgDtReward);
        await(() -> root.findViewById(R.id.scrThird).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.revFour).getVisibility());
        assertEquals("50", text(R.id.tvDtTotalScore));
        // 6000 ms is past the 6600 ms that an untouched page needs to close, so the tap must have
        // stopped the countdown.
        idleFor(6000);
        assertTrue("a tap stops the countdown", dialog.isShowing());

        // Reopened with the same data and never tapped, the dialog has dismissed itself by 6600
        // ms.
        open(data, 3);
        idleFor(6600);
        assertFalse(dialog.isShowing());
    }

    /** Signs the device up at the stand-in and answers the summary data, as the dialog's sign-up does. */
    private DataEvent signedUp(String email) throws Exception {
        // The sign-up gives "null" from result; the popup request then supplies the summary data.
        assertEquals("null", result(new UserStateRequest(email, "0")));
        CheckInPopupRequest popup = new CheckInPopupRequest();
        result(popup);
        return new DataEvent().merge(null, popup.userInfo);
    }

    /**
     * Builds the view for a stage, which the tests use as 0 for earn, 2 for summary and 3 for
     * result. It then waits 20 ms so the first layout and frames run before root is read.
     */
    private void open(DataEvent data, int stage) {
        dialog = new Dialog(activity);
        PointsDialogView view = new PointsDialogView.Builder().setContext(activity).setDialog(dialog).setData(data).setStage(stage).build();
        dialog.setContentView(view);
        dialog.show();
        idleFor(20);
        root = view.getChildAt(0);
        assertNotNull(root);
    }

    /**
     * Each click waits 20 ms so that the frames it posts run before the next check.
     */
    private void click(int id) {
        root.findViewById(id).performClick();
        idleFor(20);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
