/*
 * Checks initialize in its three argument forms, the server's answers to it, and the SDK config
 * getters and setters. Each test reads the initSDK message, where empty text means success and
 * other text carries the reason. It then inspects either the user/init request the server recorded
 * or the fields TGSDK keeps from the answer.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import java.util.Map;

import org.junit.Test;

public class InitAndConfigTest extends BridgeTestBase {

    @Test
    public void initializeRegistersTheDeviceAndAnswersInitSDK() {
        TGSDKUnityMethods.initialize("test-app", "777");
        assertEquals("", awaitMessage("initSDK"));
        Map<String, String> init = server.requests("user", "init").get(0);
        assertEquals("test-app", init.get("appid"));
        assertEquals("777", init.get("channelid"));
        assertTrue(TGSDK.getInstance().tgid.length() > 0);
        // The publisher id is taken from the server's answer, so for app test-app it is expected
        // to read pub-test-app.
        assertEquals("pub-test-app", TGSDK.getInstance().publisherID);
    }

    @Test
    public void preloadSendsTheRegisterTimeAsTheServerGaveIt() {
        preload();
        String registered = TGSDK.getInstance().userRegisterDate;
        // The stored register date contains a space. It must be sent back unchanged as
        // register_time in the adsense api request.
        assertTrue(registered.contains(" "));
        assertEquals(registered, server.requests("adsense", "api").get(0).get("register_time"));
    }

    @Test
    public void oneArgumentFormUsesTheDefaultChannel() {
        TGSDKUnityMethods.initialize("test-app");
        assertEquals("", awaitMessage("initSDK"));
        // Without a channel argument the init request carries channel 10035.
        assertEquals("10035", server.requests("user", "init").get(0).get("channelid"));
    }

    @Test
    public void noArgumentFormReadsTheAppIdFromTheSdkConfig() {
        TGSDKUnityMethods.initialize();
        assertEquals("AppID is empty", awaitMessage("initSDK"));

        // Clearing the recorded messages stops the first, failed initSDK message from answering
        // the second await.
        com.unity3d.player.UnityPlayer.messages.clear();
        TGSDKUnityMethods.setSDKConfig("appid", "test-app");
        TGSDKUnityMethods.initialize();
        assertEquals("", awaitMessage("initSDK"));
    }

    @Test
    public void serverRefusalReachesUnity() {
        TGSDKUnityMethods.initialize("no-such-app", "1");
        assertEquals("unknown appid", awaitMessage("initSDK"));
        // When the server refuses, no tgid is kept.
        assertNull(TGSDK.getInstance().tgid);
    }

    @Test
    public void sdkConfigDebugModelAndVersion() {
        TGSDKUnityMethods.setSDKConfig("TapjoySDKKey", "k1");
        assertEquals("k1", TGSDKUnityMethods.getSDKConfig("TapjoySDKKey"));
        assertNull(TGSDKUnityMethods.getSDKConfig("missing"));
        assertTrue(TGSDKUnityMethods.checkSDKVersion("1.8.1"));
        assertFalse(TGSDKUnityMethods.checkSDKVersion("1.7.0"));

        // Debug mode is set before initialize and must show up as debug=yes on the next adsense
        // api request.
        TGSDKUnityMethods.setDebugModel(true);
        initialize();
        TGSDKUnityMethods.preloadAd();
        awaitMessage("onPreloadSuccess");
        assertEquals("yes", server.requests("adsense", "api").get(0).get("debug"));
    }
}
