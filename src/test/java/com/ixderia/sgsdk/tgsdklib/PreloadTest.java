/*
 * Tests the preload. It checks the scenes the preload answers with, which ads load, that Tapjoy
 * scenes load when an interstitial is preloaded first, and the re-preload after a show. It also
 * covers the fallbacks when the server cannot be used. The info and expire_limit server keys, put
 * before initialize, shape the scene config. The fallback tests skip initialize, so the server
 * refuses the null app id and the cache or the SDK config has to serve instead.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

public class PreloadTest extends BridgeTestBase {

    @Test
    public void preloadAnswersTheScenesAndLoadsTheirAds() {
        preload();
        assertEquals(new HashSet<>(Arrays.asList("reward", "video", "interstitial", "cp", "banner")),
                new HashSet<>(Arrays.asList(sent("onPreloadSuccess").get(0).split(","))));
        // Two video loads are expected, and the first of them comes from tapjoy.
        await("video loads", () -> sent("onVideoADLoaded").size() == 2);
        assertEquals("tapjoy", sent("onVideoADLoaded").get(0));
        await("cp loads", () -> sent("onCPADLoaded").contains("tgcpad"));
        // one ad_adloaded counter per load
        await("counters", () -> counters("ad_adloaded").size() >= 2);
        // The pause lets any extra ad_adloaded counter arrive before the exact count of two is
        // checked.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals(2, counters("ad_adloaded").size());
    }

    /** Tapjoy scenes of an app of our own: the interstitial comes first in preload order. */
    private void ownScenes() throws Exception {
        // Type 2 scenes are read back as the reward scene, type 3 as video and type 4 as
        // interstitial, as firstPreloadListsTheScenesOfEachType checks. Each scene uses tapjoy
        // alone, with weight 100.
        server.put("info", new JSONObject("{"
                + "\"ceo_break\":{\"scene\":\"ceo_break\",\"type\":\"4\",\"adcontent\":{\"tapjoy\":\"100\"}},"
                + "\"ceo_gift\":{\"scene\":\"ceo_gift\",\"type\":\"2\",\"adcontent\":{\"tapjoy\":\"100\"}},"
                + "\"ceo_clip\":{\"scene\":\"ceo_clip\",\"type\":\"3\",\"adcontent\":{\"tapjoy\":\"100\"}}}"));
        initialize();
        TGSDKUnityMethods.preloadAd();
    }

    @Test
    public void tapjoyConnectsWhenAnInterstitialIsPreloadedFirst() throws Exception {
        ownScenes();
        await("gift ready", () -> TGSDKUnityMethods.couldShowAd("ceo_gift"));
        await("break ready", () -> TGSDKUnityMethods.couldShowAd("ceo_break"));
    }

    @Test
    public void aSceneOfANewTypeLoadsAfterTheRepreload() throws Exception {
        // each show repreloads, and the server has added a video scene since the first preload
        server.put("expire_limit", "1");
        String gift = "\"ceo_gift\":{\"scene\":\"ceo_gift\",\"type\":\"2\",\"adcontent\":{\"tapjoy\":\"100\"}}";
        // The first config holds only a type 2 scene, so no video scene exists until the server
        // adds ceo_clip before the show.
        server.put("info", new JSONObject("{" + gift + "}"));
        initialize();
        TGSDKUnityMethods.preloadAd();
        await("gift ready", () -> TGSDKUnityMethods.couldShowAd("ceo_gift"));
        server.put("info", new JSONObject("{" + gift + ","
                + "\"ceo_clip\":{\"scene\":\"ceo_clip\",\"type\":\"3\",\"adcontent\":{\"tapjoy\":\"100\"}}}"));
        TGSDKUnityMethods.showAd("ceo_gift");
        await("clip ready", () -> TGSDKUnityMethods.couldShowAd("ceo_clip"));
    }

    @Test
    public void firstPreloadListsTheScenesOfEachType() throws Exception {
        ownScenes();
        awaitMessage("onPreloadSuccess");
        assertEquals("ceo_gift", TGSDKUnityMethods.getSDKConfig("rewardScene"));
        assertEquals("ceo_clip", TGSDKUnityMethods.getSDKConfig("videoScene"));
        assertEquals("ceo_break", TGSDKUnityMethods.getSDKConfig("interstitialScene"));
    }

    @Test
    public void serverFailureFallsBackToTheCachedConfig() throws Exception {
        // no initialize: the server does not know a null app id
        TGSDK.getInstance().context = activity.getApplicationContext();
        // The cached config has a single scene, "cached", and the preload is expected to answer
        // with exactly that name.
        TGSDKUtil.writeToTGCache("adconfig.json", "{\"info\":{\"cached\":{\"scene\":\"cached\",\"type\":\"2\",\"adcontent\":{\"tapjoy\":\"1\"}}}}");
        TGSDKUnityMethods.preloadAd();
        assertEquals("cached", awaitMessage("onPreloadSuccess"));
    }

    @Test
    public void withoutCacheTheSdkConfigScenesServe() {
        // With neither the server nor a cache to use, the scene names in IncentivizedAdScenes
        // serve.
        TGSDKUnityMethods.setSDKConfig("IncentivizedAdScenes", "gift");
        TGSDKUnityMethods.preloadAd();
        assertEquals("gift", awaitMessage("onPreloadSuccess"));
    }

    @Test
    public void withNothingToFallBackOnThePreloadFails() {
        TGSDKUnityMethods.preloadAd();
        // With nothing to fall back on, the server's refusal text is passed on to Unity.
        assertEquals("unknown appid", awaitMessage("onPreloadFailed"));
    }

    @Test
    public void withoutNetworkThePreloadWaitsForIt() throws Exception {
        initialize();
        // The broadcast reports the network down. The preload must then make no adsense request
        // until the second broadcast reports Wi-Fi back, after which it completes.
        network(ConnectivityManager.TYPE_WIFI, false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TGSDKUnityMethods.preloadAd();
        Thread.sleep(200);
        idle();
        assertTrue(server.requests("adsense", "api").isEmpty());

        network(ConnectivityManager.TYPE_WIFI, true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMessage("onPreloadSuccess");
    }

    @Test
    public void preloadOnlyOnWifi() {
        initialize();
        network(ConnectivityManager.TYPE_MOBILE, true);
        TGSDKUnityMethods.preloadAdOnlyWIFI();
        // On a mobile network preloadAdOnlyWIFI fails with "Not in WIFI" instead of preloading,
        // and the same call succeeds once Wi-Fi is connected.
        assertEquals("Not in WIFI", awaitMessage("onPreloadFailed"));

        network(ConnectivityManager.TYPE_WIFI, true);
        TGSDKUnityMethods.preloadAdOnlyWIFI();
        awaitMessage("onPreloadSuccess");
    }
}
