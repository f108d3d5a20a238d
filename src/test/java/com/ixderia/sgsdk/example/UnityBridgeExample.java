package com.ixderia.sgsdk.example;

import com.ixderia.sgsdk.tgsdklib.BridgeTestBase;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;
import com.pelnotra.data.sdk.data.DataEvent;
import com.pelnotra.data.sdk.observer.ObserverListener;
import com.pelnotra.data.sdk.observer.ObserverSubject;
import com.pelnotra.data.stub.PointsServerStub;
import com.wx.tangz.weixinopen.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does Unity's part under Robolectric: the game's activity is UnityPlayer.currentActivity, the
 * ad-server and points-server stand-ins answer, and every UnitySendMessage is printed by the
 * UnityPlayer stand-in. After the reward ad closes, the points dialog opens and its stage is printed;
 * the player closes it, and the ad's onADClose follows.
 * Run: mvn -B -ntp test -Dtest=UnityBridgeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class UnityBridgeExample extends BridgeTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("Ad server stand-in at " + server.url());
        PointsServerStub points = PointsServerStub.start();
        System.setProperty("pelnotra.baseUrl", points.baseUrl());
        System.out.println("Points server stand-in at " + points.baseUrl());
        ObserverSubject.getInstance().add(new ObserverListener() {
            @Override
            public void observerUpdata(DataEvent dataEvent) {
            }

            @Override
            public void observerUpdate(int page, String message) {
                System.out.println("Points dialog at stage " + (page - 1) + (message.isEmpty() ? "" : ": " + message));
            }
        });
        TGSDKUnityMethods.initialize("test-app", "10035");
        awaitMessage("initSDK");
        TGSDKUnityMethods.preloadAd();
        awaitMessage("onPreloadSuccess");
        await("the reward video", () -> TGSDKUnityMethods.couldShowAd("reward"));
        TGSDKUnityMethods.showAd("reward");
        await("the points dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        awaitMessage("onADClose");
        System.clearProperty("pelnotra.baseUrl");
        points.stop();

        MainActivity weixin = new MainActivity();
        System.out.println("RegToWx: " + weixin.RegToWx(activity));
        System.out.println("SendReq: " + weixin.SendReq());
    }
}
