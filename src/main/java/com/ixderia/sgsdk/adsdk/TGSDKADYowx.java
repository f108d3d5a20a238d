/*
 * Connects the ad framework's third-party banner slot to the YOWX SDK, handling banners only.
 * preload initializes the SDK once, registers this object as its listener and starts a background
 * handler for load timeouts. show schedules a 5 second timeout, creates a fresh container and asks
 * the SDK to fill it. The SDK callbacks cancel the timeout and forward results to the banner
 * listener. The container field doubles as the showing flag: it is non-null from show until
 * onAdClosed.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGBannerADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdType;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADFlow;
import com.pelnotra.apptowx.sdk.YOWX;
import com.pelnotra.apptowx.sdk.ad.IPelnoTraAdListener;

import java.util.HashMap;

public class TGSDKADYowx extends TGSDKADYowxVersion implements IPelnoTraAdListener {
  private ITGADListener listener = null;
  private ITGPreloadListener preloadListener = null;
  private ITGRewardVideoADListener rewardAdListener = null;
  private ITGADMonitorListener monitorListener = null;
  private String yowxAppId;
  private String yowxWxId;
  private boolean hasInit = false;
  private ITGBannerADListener bannerADListener;
  private String bannerScene;
  private FrameLayout container;
  private Handler mHandler ;


  @Override
  public void init(TGSDKAD ad) {
  }

  @Override
  public boolean checkParams(TGSDKAD ad) {

    // Both keys must be configured for this platform; if the first check fails, the second is
    // skipped.
    return  TGSDKADSDKFactory.checkADSDKParams(name(), "YowxAppId") &&
            TGSDKADSDKFactory.checkADSDKParams(name(), "YowxWxId");
  }

  @Override
  public boolean checkADSDK(TGSDKAD ad) {
    return true;
  }

  @Override
  public String name() {
    return "yowx";
  }

  @Override
  public String platformId() {
    return "46";
  }

  @Override
  public void preload(final Activity activity, TGSDKAD ad, final TGSDKADConfig config, ITGPreloadListener preloadListener) {
    // A null listener leaves any earlier one in place.
    if (preloadListener != null) {
      this.preloadListener = preloadListener;
    }
    // Setup runs at most once, and only for a banner request, so the ids stay unset and couldShow
    // stays false until a banner preload happens.
    if (hasInit || config.type!= TGAdType.TGAdType3rdBanner){
      return;
    }
    // The flag is set before reading the parameters, so later preloads return early even if these
    // values are empty.
    hasInit=true;
    yowxAppId = ad.getFromSGPROMO("YowxAppId");
    yowxWxId = ad.getFromSGPROMO("YowxWxId");
    YOWX.initiate(activity, yowxAppId, yowxWxId,
            TGSDK.getInstance().appID,
            TGSDK.getInstance().publisherID,
            TGSDK.getInstance().channelID,
            TGSDK.getInstance().tgid);
    YOWX.setAdListener(this);
    if (mHandler==null){
      HandlerThread handlerThread = new HandlerThread("yowxRefresh");
      handlerThread.start();
      // Reports a banner timeout when no load result arrives in time
      mHandler = new Handler(handlerThread.getLooper()){
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          // Message 1 is the timeout that show posts; it arrives on the handler thread, so
          // onBannerFailed is called off the main thread.
          if (msg.what==1){
            if (bannerADListener!=null){
              bannerADListener.onBannerFailed(bannerScene,name(),"Time out");
            }

          }
        }
      };
    }
  }


  @Override
  public void reloadAd(Activity activity, TGSDKAD ad) {
  }

  @Override
  public TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config) {
    return null;
  }

  @Override
  public boolean couldShow(TGSDKADConfig config) {
    switch (config.type) {
      case TGAdType3rdBanner:
        // A banner passes only when none is showing (container is cleared in onAdClosed) and both
        // ids were loaded by a banner preload.
        return (
                container==null
                && !TextUtils.isEmpty(yowxAppId)
                && !TextUtils.isEmpty(yowxWxId)
        );
      default:
        TGSDKUtil.warning(name() + " not support [" + config.scene + "] AD type");
        return false;
    }
  }

  @Override
  public void setADListener(ITGADListener listener) {
    if (listener != null) {
      this.listener = listener;
    }
  }

  @Override
  public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
    if (listener != null) {
      this.rewardAdListener = listener;
    }
  }

  @Override
  public void setADMonitorListener(ITGADMonitorListener listener) {
    if (listener != null) {
      this.monitorListener = listener;
    }
  }

  @Override
  public void show(final Activity activity, final TGSDKAD ad, final TGSDKADConfig config) {

    if (couldShow(config)) {
      bannerScene = config.scene;
      if (mHandler!=null){
        // If neither onAdLoaded nor onAdFailedToLoad clears the queue within 5000 ms, the handler
        // reports "Time out".
        mHandler.sendEmptyMessageDelayed(1,5000);
      }
      // A non-null container makes couldShow reject further shows until the banner is closed.
      container = new FrameLayout(activity);
      YOWX.showBanner(activity,bannerScene,container);
      ad.setBannerView(activity, container,bannerScene);
    } else if (listener != null) {
      listener.onShowFailed(name(), "Couldshow return false");
    }
  }


  @Override
  public void back(Activity activity) {
  }

  @Override
  public void onStart(Activity activity) {

  }

  @Override
  public void onStop(Activity activity) {

  }

  @Override
  public void onPause(Activity activity) {

  }

  @Override
  public void onResume(Activity activity) {

  }

  @Override
  public void onDestroy(Activity activity) {
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

  }

  @Override
  public void cleanCache() {
    TGSDKUtil.debug(name() + " not support cleanCache");
  }

  @Override
  public void setBannerADListener(ITGBannerADListener listener) {
    // Unlike the other setters, this accepts null, which silences all banner callbacks.
    bannerADListener = listener;
  }

  @Override
  public void closeBanner() {
    // Reuses the SDK close path to clear the container and report the close, then drops any
    // pending timeout.
    onAdClosed();
    if (mHandler!=null){
      mHandler.removeCallbacksAndMessages(null);
    }
  }

  @Override
  public void onAdLoaded() {
    if (mHandler!=null){
      // Cancels the pending timeout so it is not reported after a successful load; a timeout that
      // has already fired is not undone.
      mHandler.removeCallbacksAndMessages(null);
    }
    if (bannerADListener!=null){
      bannerADListener.onBannerLoaded(bannerScene,name());
    }
  }

  @Override
  public void onAdClosed() {
    // Clearing the container lets couldShow accept the next banner.
    container=null;
   if (bannerADListener!=null){
     bannerADListener.onBannerClose(bannerScene,name());
   }
  }

  @Override
  public void onAdClick(String adId) {
    HashMap<String,String> hashMap = new HashMap<>(1);
    // The clicked ad's id is sent as a one-entry counter keyed "bannerId".
    hashMap.put("bannerId",adId);
    TGSDK.SendCounter("yowx_click",hashMap);
    if (bannerADListener!=null){
      bannerADListener.onBannerClick(bannerScene,name());
    }
  }

  @Override
  public void onAdShow(String adId) {
    HashMap<String,String> hashMap = new HashMap<>(1);
    hashMap.put("bannerId",adId);
    // Impressions are counted only; the banner listener is not told.
    TGSDK.SendCounter("yowx_show",hashMap);
  }

  @Override
  public void onAdFailedToLoad(String reason) {
    if (mHandler!=null){
      // Cancels the timeout so the failure is reported once, with the SDK's reason.
      mHandler.removeCallbacksAndMessages(null);
    }
    if (bannerADListener!=null){
      bannerADListener.onBannerFailed(bannerScene,name(),reason);
    }
  }

  @Override
  public void onSendCounter(String name, HashMap<String, String> data) {
    // Passes the SDK's own counter events through to TGSDK unchanged.
    TGSDK.SendCounter(name,data);
  }

}
