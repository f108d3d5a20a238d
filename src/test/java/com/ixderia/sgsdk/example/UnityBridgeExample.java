package com.ixderia.sgsdk.example;

import com.ixderia.sgsdk.tgsdklib.BridgeTestBase;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;
import com.wx.tangz.weixinopen.MainActivity;

import org.junit.Test;

/**
 * Does Unity's part under Robolectric: the game's activity is UnityPlayer.currentActivity, the
 * ad-server stand-in answers, and every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Run: mvn -B -ntp test -Dtest=UnityBridgeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class UnityBridgeExample extends BridgeTestBase {

    @Test
    public void run() {
        System.out.println("Ad server stand-in at " + server.url());
        TGSDKUnityMethods.initialize("test-app", "10035");
        awaitMessage("initSDK");
        TGSDKUnityMethods.preloadAd();
        awaitMessage("onPreloadSuccess");
        await("the reward video", () -> TGSDKUnityMethods.couldShowAd("reward"));
        TGSDKUnityMethods.showAd("reward");
        awaitMessage("onADClose");

        MainActivity weixin = new MainActivity();
        System.out.println("RegToWx: " + weixin.RegToWx(activity));
        System.out.println("SendReq: " + weixin.SendReq());
    }
}
