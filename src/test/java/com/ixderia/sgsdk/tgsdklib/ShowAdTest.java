/*
 * Exercises showAd and the scene queries after a preload. It follows each show through its Unity
 * callbacks and the counters sent, and in S2S mode through the adsense show and award requests.
 * TJPlacement.userSkipsVideo drives the skipped-video case. network() changes what isWIFI and
 * getAdStatus see. A custom info config lets adStatusForEachState reach each status it checks.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;
import com.tapjoy.TJPlacement;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ShowAdTest extends BridgeTestBase {

    @Test
    public void rewardSceneShowsThroughTapjoyAndRewards() {
        preload();
        TGSDKUnityMethods.showAd("reward");
        assertEquals("tapjoy", awaitMessage("onADClose"));
        // Each callback is sent exactly once, and each names tapjoy.
        assertEquals(Arrays.asList("tapjoy"), sent("onADShowSuccess"));
        assertEquals(Arrays.asList("tapjoy"), sent("onADComplete"));
        assertEquals(Arrays.asList("tapjoy"), sent("onADRewardSuccess"));
        await("counters", () -> !counters("ad_adfinish").isEmpty() || !counters("ad_adcomplete").isEmpty());
        await("show counters", () -> !counters("ad_adshow").isEmpty() && !counters("ad_adview").isEmpty()
                && !counters("ad_adcomplete").isEmpty());
        Map<String, String> view = counters("ad_adview").get(0);
        assertTrue(view.get("data").contains("\"scene\":\"reward\""));
        assertTrue(view.get("data").contains("\"platform\":\"23\""));
        // Outside S2S mode the show makes no adsense show request.
        assertTrue(server.requests("adsense", "show").isEmpty());
    }

    @Test
    public void videoDismissedUnfinishedGivesNoReward() {
        preload();
        // A skipped video gives onADRewardFailed with "Can not get reward" and still closes, but
        // no reward success is sent.
        TJPlacement.userSkipsVideo = true;
        TGSDKUnityMethods.showAd("reward");
        assertEquals("Can not get reward", awaitMessage("onADRewardFailed"));
        awaitMessage("onADClose");
        assertTrue(sent("onADRewardSuccess").isEmpty());
    }

    @Test
    public void interstitialLoadsAgainAfterEachShow() {
        preload();
        for (int i = 1; i <= 4; i++) {
            final int shows = i;
            // Each round waits for the interstitial to become ready again, so four shows need
            // three reloads after the first load.
            await("interstitial ready", () -> TGSDKUnityMethods.couldShowAd("interstitial"));
            TGSDKUnityMethods.showAd("interstitial");
            await("closed", () -> sent("onADClose").size() == shows);
        }
    }

    @Test
    public void showFailsOnAnUnknownSceneAndWaitsForThePreload() throws Exception {
        initialize();
        // A show before any preload is neither shown nor refused. Once the preload is done, the
        // unknown scene "nope" fails because it has no config.
        TGSDKUnityMethods.showAd("reward");
        Thread.sleep(100);
        idle();
        assertTrue("no show before the preload", sent("onADShowSuccess").isEmpty() && sent("onADShowFailed").isEmpty());

        TGSDKUnityMethods.preloadAd();
        awaitMessage("onPreloadSuccess");
        TGSDKUnityMethods.showAd("nope");
        assertEquals("Can not to show AD because : Scene nope AD Config is null", awaitMessage("onADShowFailed"));
    }

    @Test
    public void unknownSceneDuringAnAdIsRefused() {
        preload();
        TGSDKUnityMethods.showAd("reward");
        awaitMessage("onADShowSuccess");
        // A show requested while the reward ad is up ends in neither a show nor a failure message.
        // The reward ad still closes normally.
        TGSDKUnityMethods.showAd("ceo_nope");
        assertEquals("tapjoy", awaitMessage("onADClose"));
        assertTrue(sent("onADShowFailed").isEmpty());
    }

    @Test
    public void serverSideShowAndAwardCarryTheCustomUserData() {
        // S2S mode routes the show through adsense show and award requests. The custom user data
        // is sent verbatim as userdata.
        server.setS2S(true);
        TGSDKUnityMethods.setCustomUserData("{\"uid\":7}");
        preload();
        TGSDKUnityMethods.showAd("reward");
        awaitMessage("onADClose");
        await("award", () -> !server.requests("adsense", "award").isEmpty());
        Map<String, String> show = server.requests("adsense", "show").get(0);
        assertEquals("{\"uid\":7}", show.get("userdata"));
        assertEquals("reward", show.get("scene"));
        assertEquals("ad1", server.requests("adsense", "award").get(0).get("adid"));
        assertEquals("1", server.requests("adsense", "award").get(0).get("award"));
    }

    @Test
    public void consumeIdPicksTheSdk() {
        preload();
        assertTrue(TGSDKUnityMethods.couldShowAd("reward", "tapjoy"));
        TGSDKUnityMethods.showAd("reward", "tapjoy");
        assertEquals("tapjoy", awaitMessage("onADShowSuccess"));
    }

    @Test
    public void adStatusForEachState() throws Exception {
        // The status depends on the stage: before initialize, then after initialize but before
        // preload, then after preload. After preload, "held" carries isab 0 and reads
        // TGADIsABTest. "orphan" names only nosuchsdk and reads TGADNotReady.
        assertEquals("TGSDKNotInitialize", TGSDKUnityMethods.getAdStatus("reward"));
        server.put("info", new org.json.JSONObject("{"
                + "\"reward\":{\"scene\":\"reward\",\"type\":\"2\",\"adcontent\":{\"tapjoy\":\"100\"}},"
                + "\"held\":{\"scene\":\"held\",\"type\":\"2\",\"isab\":\"0\",\"adcontent\":{\"tapjoy\":\"100\"}},"
                + "\"orphan\":{\"scene\":\"orphan\",\"type\":\"3\",\"adcontent\":{\"nosuchsdk\":\"100\"}}}"));
        initialize();
        assertEquals("TGADNotPreload", TGSDKUnityMethods.getAdStatus("reward"));
        preload();
        assertEquals("TGADIsOK", TGSDKUnityMethods.getAdStatus("reward"));
        assertEquals("TGADConfigNotFound", TGSDKUnityMethods.getAdStatus("nope"));
        assertEquals("TGADIsABTest", TGSDKUnityMethods.getAdStatus("held"));
        assertEquals("TGADNotReady", TGSDKUnityMethods.getAdStatus("orphan"));
        // TGADNoNetwork needs both enableNoNetworkMode set and the network down.
        TGSDKUnityMethods.setSDKConfig("enableNoNetworkMode", "yes");
        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals("TGADNoNetwork", TGSDKUnityMethods.getAdStatus("reward"));
    }

    @Test
    public void noWifiListIsWeighedByItsOwnWeights() throws Exception {
        // off Wi-Fi a scene with only a no-Wi-Fi list draws from, and weighs by, that list
        server.put("info", new org.json.JSONObject("{\"reward\":{\"scene\":\"reward\",\"type\":\"2\","
                + "\"adcontent_nowifi\":{\"tapjoy\":\"100\"}}}"));
        preload();
        // The preload ran off Wi-Fi, where isWIFI reports 0.
        assertEquals(0, TGSDKUnityMethods.isWIFI());
        TGSDKUnityMethods.showAd("reward");
        assertEquals("tapjoy", awaitMessage("onADShowSuccess"));
        // on Wi-Fi the scene has no list to draw from
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("TGADNotReady", TGSDKUnityMethods.getAdStatus("reward"));
    }

    @Test
    public void sceneParameters() {
        preload();
        assertEquals("Free coins", TGSDKUnityMethods.getStringParameterFromAdScene("reward", "title"));
        assertEquals(5, TGSDKUnityMethods.getIntParameterFromAdScene("reward", "coins"));
        assertEquals(1.5f, TGSDKUnityMethods.getFloatParameterFromAdScene("reward", "ratio"), 0);
        // "title" holds text, so the int getter falls back to its default of 7. A missing key
        // likewise returns the default "d".
        assertEquals(7, TGSDKUnityMethods.getIntParameterFromAdScene("reward", "title", 7));
        assertEquals("d", TGSDKUnityMethods.getStringParameterFromAdScene("reward", "missing", "d"));
    }
}
