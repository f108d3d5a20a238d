/*
 * Checks the banner, the house-ad (cp) scenes and the test view through the Unity bridge. Each
 * test starts from a preloaded SDK, except the backfill test, which uses its own scene config
 * served by the stub. Results are read from Unity messages, the views Robolectric holds, the
 * activities started and the counters the server received.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BannerCpAndTestViewTest extends BridgeTestBase {

    @Test
    public void bannerShowsAtItsPlaceAndCloses() {
        preload();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // x 10.9 ends up as a left margin of 10, so the position is cut to whole pixels, while the
        // height of 50 is kept.
        TGSDKUnityMethods.setBannerConfig("banner", "TGBannerNormal", 10.9f, 20f, 320f, 50f, Gravity.BOTTOM);
        TGSDKUnityMethods.showAd("banner");
        // Payloads are the scene, "|" and the ad network.
        assertEquals("banner|yowx", awaitMessage("onBannerLoaded"));
        // The banner is added as one more child of the activity's content frame, and closeBanner
        // takes it out again.
        assertEquals(before + 1, content.getChildCount());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getChildAt(before).getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(50, lp.height);

        TGSDKUnityMethods.closeBanner("banner");
        assertEquals("banner|yowx", awaitMessage("onBannerClose"));
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void cpSceneShowsTheHouseAdAndOpensItsLink() {
        preload();
        // The house-ad image arrives in the background. Only scenes with a house ad get a path, so
        // reward returns null.
        await("cp image", () -> TGSDKUnityMethods.getCPImagePath("cp") != null);
        assertTrue(new File(TGSDKUnityMethods.getCPImagePath("cp")).length() > 0);
        assertNull(TGSDKUnityMethods.getCPImagePath("reward"));

        TGSDKUnityMethods.showAd("cp");
        assertEquals("tgcpad", awaitMessage("onADShowSuccess"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content holds one container, with the image at index 0 and the close label
        // at index 1.
        ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
        ImageView image = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertNotNull(image.getDrawable());
        TextView close = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        assertEquals(Color.WHITE, close.getCurrentTextColor());
        assertTrue(close.getBackground() != null && close.getPaddingTop() > 0);
        // A tap on the image reports the click, closes the ad and opens its link in a VIEW intent.
        image.performClick();
        assertEquals("tgcpad", awaitMessage("onADClick"));
        assertEquals("tgcpad", awaitMessage("onADClose"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().contains("othergame"));
        await("counter", () -> !counters("cp_adclick").isEmpty());
    }

    @Test
    public void backfillShowsTheHouseAdOfItsOwnScene() throws Exception {
        // This replaces the stub's scene config before initialize, so the SDK loads these two
        // scenes.
        server.put("info", new JSONObject("{"
                + "\"ceo_gift\":{\"scene\":\"ceo_gift\",\"type\":\"2\",\"backfill\":\"1\",\"adcontent\":{\"yowx\":\"100\"}},"
                + "\"ceo_promo\":{\"scene\":\"ceo_promo\",\"type\":\"1\",\"img\":\"" + server.url() + "/icons/app2.png\","
                + "\"url\":\"https://play.example/store/apps/details?id=com.example.promo\",\"toappid\":\"promo\"}}"));
        initialize();
        TGSDKUnityMethods.preloadAd();
        awaitMessage("onPreloadSuccess");
        await("cp image", () -> TGSDKUnityMethods.getCPImagePath("ceo_promo") != null);
        // This is checked after ceo_promo's image is on disk, and the tap below opens ceo_promo's
        // link from the ceo_gift scene.
        assertEquals("TGADIsOK", TGSDKUnityMethods.getAdStatus("ceo_gift"));

        TGSDKUnityMethods.showAd("ceo_gift");
        assertEquals("tgcpad", awaitMessage("onADShowSuccess"));
        ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("com.example.promo"));
    }

    @Test
    public void cpReportsSendTheirCounters() {
        preload();
        TGSDKUnityMethods.showAdScene("cp");
        TGSDKUnityMethods.showCPView("cp");
        TGSDKUnityMethods.reportCPClick("cp");
        TGSDKUnityMethods.showCPView("cp");
        TGSDKUnityMethods.reportCPClose("cp");
        TGSDKUnityMethods.reportAdRejected("cp");
        // showCPView runs twice, which gives two cp_adview counters, against one counter for each
        // report call.
        await("counters", () -> counters("cp_adclick").size() == 1 && counters("cp_adclose").size() == 1 && counters("ad_addeny").size() == 1
                && counters("cp_adview").size() == 2);
        assertTrue(counters("ad_adshow").get(0).get("data").contains("\"display\":\"0\""));
    }

    @Test
    public void testViewListsTheSceneSdks() {
        preload();
        TGSDKUnityMethods.showTestView("reward");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout list = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        TextView row = (TextView) list.getChildAt(0);
        // The row joins the network name with its params and ready states, and a tap on it shows
        // the ad through that network.
        assertEquals("tapjoy  params: OK  ready: yes", row.getText().toString());

        row.performClick();
        assertEquals("tapjoy", awaitMessage("onADShowSuccess"));
    }
}
