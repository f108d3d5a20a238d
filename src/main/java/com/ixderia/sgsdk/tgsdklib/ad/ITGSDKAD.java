/*
 * TGSDKAD hands itself to each adapter for init, the checks, preload and show; the adapter answers
 * through the three listeners set on it and also receives the activity lifecycle, back-key, result
 * and permission calls.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Intent;

/**
 * An ad SDK adapter as TGSDKAD drives it. Adapters without price flow or banners keep the defaults.
 */
public interface ITGSDKAD {
    String version();

    String name();

    String platformId();

    void init(TGSDKAD ad);

    boolean checkParams(TGSDKAD ad);

    boolean checkADSDK(TGSDKAD ad);

    void preload(Activity activity, TGSDKAD ad, TGSDKADConfig config, ITGPreloadListener preloadListener);

    void reloadAd(Activity activity, TGSDKAD ad);

    boolean couldShow(TGSDKADConfig config);

    void show(Activity activity, TGSDKAD ad, TGSDKADConfig config);

    void setADListener(ITGADListener listener);

    void setRewardVideoADListener(ITGRewardVideoADListener listener);

    void setADMonitorListener(ITGADMonitorListener listener);

    void back(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void cleanCache();

    /**
     * The default null means this adapter offers no price for the config.
     */
    default TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config) {
        return null;
    }

    /**
     * Adapters without banners ignore the listener, so they send no banner callbacks.
     */
    default void setBannerADListener(ITGBannerADListener listener) {
    }

    /**
     * Called by BannerAdView's close task after the view is taken off screen; by default it does
     * nothing.
     */
    default void closeBanner() {
    }
}
