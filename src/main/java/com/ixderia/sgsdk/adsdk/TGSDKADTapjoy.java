/*
 * Connects the Tapjoy SDK to the ad-platform interface and drives three TJPlacement objects:
 * rewarded video, interstitial and interstitial video. preload records each requested ad type, and
 * the first video or award request starts a Tapjoy connect. On connect success, doFetch loads a
 * placement for every recorded type. The shared placementListener and videoListener callbacks tell
 * the listeners from the setters when content loads, shows, completes or closes, and a dismissal
 * fetches that placement again. show first checks couldShow; couldReward is cleared there, set
 * only when the rewarded video completes, and read on dismissal to report award success or
 * failure.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdType;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyCache;

import java.util.ArrayList;
import java.util.Hashtable;

class TGSDKADTapjoy extends TGSDKADTapjoyVersion {

    /**
     * Last activity passed to show. Callback-driven refetches build new placements with it, and it
     * stays null until show is first called.
     */
    private Activity activity = null;

    // 是否已初始化
    private boolean hasInit = false;

    /**
     * 在视频广告被观看后，判断是否可以给予奖励
     */
    private boolean couldReward = false;

    /**
     * Rewarded-video placement built by fetchVideoAD from videoPlacement. Each refetch swaps in a
     * new object, so the callbacks tell placements apart by reference identity.
     */
    private TJPlacement video;

    // 视频广告placement名字
    private String videoPlacement = null;

    // 加载广告参数记录
    private int loadCount = 0;
    /**
     * Counts consecutive fetchVideoAD calls. Any placement's request success or content-ready
     * resets it, and so does a fetch that finds the video already ready. Example: three failures
     * take it to 1, 2 and 3, each sending a request; a fourth call makes it 4 and requests nothing
     * until a reset.
     */
    private int retryTimes = 0;

    /**
     * Same three-call limit for the interstitial-video placement. It resets only when that
     * placement becomes ready or its fetch has nothing to do.
     */
    private int retryVideoTimes = 0;
    private int retryCpTimes = 0;


    /**
     * The three placement names are read from the promo config when the connect starts. An empty
     * name turns off fetching for that placement.
     */
    private String interstitialPlacement;
    private TJPlacement cpad;
    private String interstitialVideoPlacement;
    private TJPlacement interistalVideo;
    /**
     * Every type passed to preload, each stored once, in first-request order. Created lazily by
     * the first preload.
     */
    private ArrayList<TGAdType> adtype;

    private ITGADMonitorListener monitorListener;
    private ITGADListener listener;
    private ITGPreloadListener preloadListener;
    private ITGRewardVideoADListener rewardVideoADListener;

    /**
     * 当Tapjoy placement相应结束的时候会调用到这个接口
     */
    private TJPlacementListener placementListener = new TJPlacementListener() {

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            TGSDKUtil.debug("Tapjoy onRequestSuccess: " + whatPlacement(placement));
            // Reset on success from any placement, not only the rewarded video.
            retryTimes = 0;
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            TGSDKUtil.debug("Tapjoy onRequestFailure : " + whatPlacement(placement)+ " " + error.message);

            // Only the rewarded-video placement retries here, and each retry uses up one of its
            // three attempts. A monitor listener hears every failure.
            if ( placement == video){
                fetchVideoAD(activity);
            }
            if ( monitorListener != null){
                monitorListener.onADFetchFailed(name(), error.message);
            }
        }

        /**
         * 当tapjoy 广告内容已经被加载，并准备展示时，会出发该回调
         * @param placement
         */
        @Override
        public void onContentReady(TJPlacement placement) {
            TGSDKUtil.debug("Tapjoy onContentReady: " + whatPlacement(placement));
            retryTimes = 0;
            // A loaded placement's own counter starts again, so its next dismissal can fetch.
            if ( placement == cpad )
                retryCpTimes = 0;
            if ( placement == interistalVideo )
                retryVideoTimes = 0;
            if ( preloadListener != null){
                // Both the rewarded video and the interstitial video report as onVideoADLoaded.
                // The interstitial reports as onCPADLoaded.
                if ( placement.isContentReady()){
                    if ( placement == video){
                        preloadListener.onVideoADLoaded(name());
                    }
                    if ( placement == cpad ) {
                        preloadListener.onCPADLoaded(name());
                    }
                    if ( placement == interistalVideo ) {
                        preloadListener.onVideoADLoaded(name());
                    }

                }
            }
        }

        /**
         * 当广告视频加载完成，在实际展示广告到界面的那一刻会触发这个回调
         * @param placement
         */
        @Override
        public void onContentShow(TJPlacement placement) {
            TGSDKUtil.debug("Tapjoy onContentShow: " + whatPlacement(placement));

            if ( listener != null){
                listener.onShowSuccess(name());
            }
        }

        /**
         * 当用户要关闭当前广告的时候会触发该回调。比如点击右上角的返回按钮、点击广告到广告商页面返回时
         * @param placement
         */
        @Override
        public void onContentDismiss(TJPlacement placement) {
            TGSDKUtil.debug("Tapjoy onContentDismiss: " + whatPlacement(placement));

            // 视频广告
            if (placement == video) {
                // couldReward is true only if onVideoComplete fired for this placement since the
                // last show. Closing before completion therefore reports an award failure.
                if(null != rewardVideoADListener && couldReward ){
                    rewardVideoADListener.onADAwardSuccess(name());
                    if(null != monitorListener){
                        monitorListener.onADAward(true, name());
                    }
                }

                if (!couldReward) {
                    if (null != rewardVideoADListener) {
                        rewardVideoADListener.onADAwardFailed(name(),"Can not get reward");

                    }

                    if (null != monitorListener) {
                        monitorListener.onADAward(false, name());
                    }
                }
            }

            // The close event fires for every placement, after any award outcome.
            if ( listener != null){
                listener.onADClose(name());
            }

            // Loads the next ad of the dismissed placement, within its retry limit.
            if ( placement == video )
                fetchVideoAD(activity);
            if ( placement == cpad )
                fetchCpAd(activity);
            if ( placement == interistalVideo )
                fetchInteristalVideoAd(activity);

        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest actionRequest, String productId) {
            TGSDKUtil.debug("Tapjoy onPurchaseRequest: " + whatPlacement(placement));
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest actionRequest, String itemId, int quantity) {
            TGSDKUtil.debug("Tapjoy onRewardRequest: " + whatPlacement(placement));
        }
    };

    /**
     * 当Tapjoy Video视频相关动作出发后会调到这个接口
     */
    private TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {
        @Override
        public void onVideoStart(TJPlacement placement) {
            TGSDKUtil.debug("Tapjoy onVideoStart: " + whatPlacement(placement));
        }

        @Override
        public void onVideoError(TJPlacement placement, String error) {
            TGSDKUtil.debug("Tapjoy onVideoError: " + whatPlacement(placement) + " " + error);

            if ( listener != null){
                listener.onShowFailed(name(),error);
            }
        }

        @Override
        public void onVideoComplete(TJPlacement placement) {
            TGSDKUtil.debug("Tapjoy onVideoComplete: " + whatPlacement(placement));

            if ( listener != null){
                listener.onADComplete(name());
            }

            // Only the rewarded placement earns a reward; completing an interstitial video does
            // not set the flag.
            if ( placement == video )
                couldReward = true;
        }
    };

    @Override
    public void init(TGSDKAD tgsdkad) {
    }

    @Override
    public boolean checkParams(TGSDKAD tgsdkad) {
        // Needs the SDK key, the rewarded-video placement and the declared Tapjoy activity. The
        // two interstitial placements are optional.
        return TGSDKADSDKFactory.checkADSDKParams(name(),"TapjoySDKKey")
                && TGSDKADSDKFactory.checkADSDKParams(name(),"TapjoyVideoPlacement")
                && checkADSDK(tgsdkad);
    }

    @Override
    public boolean checkADSDK(TGSDKAD tgsdkad) {
        return TGSDKADSDKFactory.checkADSDKActivity(name(),"com.tapjoy.TJAdUnitActivity");
    }

    @Override
    public String name() {
        return "tapjoy";
    }

    @Override
    public String platformId() {
        return "23";
    }

    // 最多连续请求3次视频广告，已加载则重置计数
    private void fetchVideoAD(Activity activity) {

        // Incremented before the check, so the counter records this attempt even when no request
        // is sent.
        retryTimes++;
        if ( retryTimes <= 3){

            // A ready placement is kept, not replaced. The else branch resets the counter so a
            // later call can request again.
            if( video == null || !video.isContentReady() ){
                video = new TJPlacement(activity, videoPlacement ,placementListener);
                // 统计第三方广告使用
                video.setMediationName("PelnoTra");
                video.setAdapterVersion(version());
                video.setVideoListener(videoListener);
                video.requestContent();
            } else {
                retryTimes = 0;
            }

        }
    }

    private void fetchInteristalVideoAd(Activity activity){
        retryVideoTimes++;
        if ( retryVideoTimes <= 3 ){
            // Skips the request when no interstitial-video placement is configured or one is
            // already ready, and resets the counter in either case.
            if (!TextUtils.isEmpty(interstitialVideoPlacement) &&
                    ( interistalVideo == null || !interistalVideo.isContentReady() )){
                interistalVideo = new TJPlacement(activity, interstitialVideoPlacement, placementListener);
                interistalVideo.setMediationName("PelnoTra");
                interistalVideo.setAdapterVersion(version());
                interistalVideo.setVideoListener(videoListener);
                interistalVideo.requestContent();
            } else {
                retryVideoTimes = 0;
            }
        }
    }

    private void fetchCpAd(Activity activity){
        retryCpTimes++;
        if ( retryCpTimes <= 3 ){
            // Same pattern as the video fetch, but no video listener is attached, because
            // interstitial content sends no video callbacks.
            if ( !TextUtils.isEmpty(interstitialPlacement) &&
                    ( cpad == null || !cpad.isContentReady() ) ){
                cpad = new TJPlacement(activity,interstitialPlacement,placementListener);
                cpad.setMediationName("PelnoTra");
                cpad.setAdapterVersion(version());
                cpad.requestContent();
            } else {
                retryCpTimes = 0;
            }
        }
    }

    @Override
    public synchronized void preload(Activity activity, final TGSDKAD tgsdkad, TGSDKADConfig tgsdkadConfig, ITGPreloadListener preloadListener) {
        // A null argument keeps the listener from an earlier call.
        if (null != preloadListener) {
            this.preloadListener = preloadListener;
        }

        TGSDKUtil.debug("Tapjoy preload" + loadCount);

        Tapjoy.setDebugEnabled(TGSDK.getInstance().debugEnv);

        // 记录所有请求过的广告类型
        if (adtype == null) {
            adtype = new ArrayList<>();
        }

        try {
            // Each type is kept once; onConnectSuccess fetches every type recorded by then, and a
            // type first asked for after the connect is fetched here.
            if (!adtype.contains(tgsdkadConfig.type)) {
                adtype.add(tgsdkadConfig.type);
                // Before the connect succeeds, a newly recorded type only waits in adtype.
                if (hasInit) {
                    doFetch(activity, tgsdkadConfig.type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only video or award preloads start the connect; other types just wait in adtype. Before
        // the connect, loading starts only from onConnectSuccess. loadCount counts the connects
        // started, so the first video or award preload connects, once at a time.
        if(  ( tgsdkadConfig.type == TGAdType.TGAdType3rdVideo ||
                tgsdkadConfig.type == TGAdType.TGAdType3rdAward )  &&
                !Tapjoy.isConnected() && !hasInit && loadCount++ == 0  ){
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            // Tapjoy logging is switched on only in the debug environment.
            if (TGSDK.getInstance().debugEnv)
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

            // If the Google Play services advertising ID class is absent at runtime, Tapjoy is
            // told to skip its advertising ID check.
            ClassLoader loader = getClass().getClassLoader();
            try {
                loader.loadClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            } catch (ClassNotFoundException e) {
                connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", true);
            }

            // These names are read only on the connect path. Every later fetch uses the values
            // captured here.
            String key = tgsdkad.getFromSGPROMO("TapjoySDKKey");
            // video Placement 名字记录
            videoPlacement = tgsdkad.getFromSGPROMO("TapjoyVideoPlacement");

            interstitialPlacement = tgsdkad.getFromSGPROMO("TapjoyInterstitialPlacement");

            interstitialVideoPlacement = tgsdkad.getFromSGPROMO("TapjoyInterstitialVideoPlacement");

            // Connects with the application context. The callback below fetches using the activity
            // passed to this preload call, not the one recorded by show.
            Tapjoy.connect(activity.getApplicationContext(), key, connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    TGSDKUtil.debug("Tapjoy onConnectSuccess");

                    // init成功则把成员变量指向激活状态
                    hasInit = true;
                    // The user ID is set only when the SDK has a tgid.
                    if ( TGSDK.getInstance().tgid != null )
                        Tapjoy.setUserID(TGSDK.getInstance().tgid);

                    // 多个广告尝试请求一次
                    if (adtype != null && adtype.size() > 0) {
                        // Fetches every type recorded before the connect finished, for example
                        // both an award and an interstitial request made while connecting.
                        for (TGAdType t : adtype) {
                            doFetch(activity, t);
                        }
                    }
                }

                @Override
                public void onConnectFailure() {
                    TGSDKUtil.debug("Tapjoy onConnectFailure");
                    // Clearing loadCount lets the next video or award preload start a fresh
                    // connect.
                    hasInit = false;
                    loadCount = 0;
                }
            });

        }

    }

    /**
     * Maps ad types to placements: CP and Pop share the interstitial placement, 3rdVideo uses the
     * interstitial video and 3rdAward the rewarded video. Any other type is ignored.
     */
    private void doFetch(Activity activity, TGAdType type) {
        switch (type) {
            case TGAdType3rdCP:
            case TGAdType3rdPop:
                fetchCpAd(activity);
                break;
            case TGAdType3rdVideo:
                fetchInteristalVideoAd(activity);
                break;
            case TGAdType3rdAward:
                fetchVideoAD(activity);
                break;
            default:
                break;
        }
    }

    @Override
    public void reloadAd(Activity activity, TGSDKAD tgsdkad) {

    }

    @Override
    public boolean couldShow(TGSDKADConfig tgsdkadConfig) {
        // Each supported type needs an active Tapjoy connection and a placement whose content is
        // ready. Any other type logs its scene and returns false.
        boolean couldShow = false;
        switch (tgsdkadConfig.type) {
            case TGAdType3rdPop:
            case TGAdType3rdCP:
                couldShow = Tapjoy.isConnected() && cpad != null && cpad.isContentReady();
                break;
            case TGAdType3rdAward:
                couldShow = Tapjoy.isConnected() && video != null && video.isContentReady();
                break;
            case TGAdType3rdVideo:
                couldShow = Tapjoy.isConnected() && interistalVideo != null && interistalVideo.isContentReady();
                break;
            default:
                couldShow = false;
                TGSDKUtil.warning(name()+" not support ["+tgsdkadConfig.scene+"] AD type");
                break;
        }

        return couldShow;
    }

    @Override
    public void setADListener(ITGADListener tgadListener) {
        if ( tgadListener != null){
            this.listener = tgadListener;
        }
    }

    @Override
    public void setRewardVideoADListener(ITGRewardVideoADListener tgRewardVideoADListener) {
        if ( tgRewardVideoADListener != null ){
            this.rewardVideoADListener = tgRewardVideoADListener;
        }
    }

    @Override
    public void setADMonitorListener(ITGADMonitorListener tgadMonitorListener) {
        if( tgadMonitorListener != null){
            this.monitorListener = tgadMonitorListener;
        }
    }

    @Override
    public void show(final Activity activity, final TGSDKAD tgsdkad, final TGSDKADConfig tgsdkadConfig) {

        // 记录最后一次显示广告的Activity
        this.activity = activity;

        // Cleared before showing, so a completion from an earlier video cannot grant a reward for
        // this one.
        couldReward = false;
        // Show failure is reported through the ad listener with a fixed message, and nothing is
        // displayed.
        if (!couldShow(tgsdkadConfig)) {
            if (listener != null) {
                listener.onShowFailed(name(), "couldShow return false");
            }
            return;
        }

        switch (tgsdkadConfig.type) {
            case TGAdType3rdCP:
            case TGAdType3rdPop:
                if (cpad != null) {
                    cpad.showContent();
                }
                break;
            case TGAdType3rdVideo:
                if (interistalVideo != null) {
                    interistalVideo.showContent();
                }
                break;
            case TGAdType3rdAward:
                if (video != null) {
                    video.showContent();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void back(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {
        // onStart and onStop pass the activity lifecycle to Tapjoy; the other lifecycle hooks do
        // nothing.
        Tapjoy.onActivityStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Tapjoy.onActivityStop(activity);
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
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void cleanCache() {
        // The cache singleton is checked for null before it is cleared.
        TapjoyCache instance = TapjoyCache.getInstance();
        if (null != instance) {
            instance.clearTapjoyCache();
        }
    }



    private String whatPlacement (TJPlacement placement){
        // Builds a log label by comparing references against the three current placements.
        // Example: the rewarded placement named X gives "Video AD X"; a replaced, older placement
        // gets the "Unknow AD" label.
        return  placement == video? "Video AD " + placement.getName():
                placement == cpad? "Interistal AD " + placement.getName():
                placement == interistalVideo ? "InteristalVideo AD " + placement.getName():
                        "Unknow AD " + placement.getName();
    }
}
