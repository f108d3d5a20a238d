/*
 * Holds the app's identity and SDK config in a process-wide singleton and in static fields, and
 * forwards ad, points and pay calls to the TGSDKAD singleton. Listeners and custom user data set
 * before the ad module exists wait in static fields and are handed over when ad(activity) first
 * creates it. Calls that take no activity go through ad(), which never creates the module, so they
 * only work after initialize, preloadAd or showAd. Server calls go through apiCall, which wraps an
 * ApiRequest and adapts its listener to TGSDKServiceResultCallBack.
 */
package com.ixderia.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGBannerADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdStatus;
import com.ixderia.sgsdk.tgsdklib.ad.TGBannerType;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.data.ITGDataPayListener;
import com.ixderia.sgsdk.tgsdklib.request.ApiRequest;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK's static facade: app ids, the SDK config, counters, user accounts and network state; ad
 * work goes to TGSDKAD.
 */
public class TGSDK {
    /**
     * checkSDKVersion needs exact string equality, so "1.8" does not match "1.8.1".
     */
    public static final String SDK_VERSION = "1.8.1";
    /**
     * Set by enableTestServer: requests go to the ad server's test host.
     */
    public static boolean testServer = false;

    private static TGSDK instance = null;
    /**
     * A ConcurrentHashMap accepts neither null keys nor null values, which is why the getter and
     * setter below screen out nulls and turn a null value into removal.
     */
    private static final Map<String, String> sdkConfig = new ConcurrentHashMap<String, String>();
    /**
     * Makes the crash handler chain be installed once even when initialize runs several times; a
     * second install would wrap our own handler as the previous one.
     */
    private static boolean crashHandlerInstalled = false;
    /**
     * These listener fields outlive any TGSDKAD instance and are copied into it when ad(activity)
     * creates it.
     */
    private static ITGADListener adListener = null;
    private static ITGBannerADListener bannerListener = null;
    private static ITGRewardVideoADListener rewardListener = null;
    private static ITGDataPayListener payListener = null;
    private static String customUserData = "";

    /**
     * The application context, set by initialize or by the first ad(activity); prefs(), isWIFI and
     * the stored answers all depend on it being non-null.
     */
    public Context context = null;
    public String appID = null;
    public String bundleID = null;
    public String bundleVersion = null;
    public String channelID = null;
    public String publisherID = null;
    /**
     * Stays null until the init request succeeds; TGSDKADData.preload copies it into the points
     * SDK as its device id.
     */
    public String tgid = null;
    public String userRegisterDate = null;
    public boolean debugEnv = false;
    // consent and age answers given before initialize: stored once it gives a context
    private String gdprConsent = null;
    private String ageRestricted = null;
    /**
     * Bound to the main looper so that runAtUIThread can post work onto the UI thread from any
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized TGSDK getInstance() {
        if (instance == null) {
            instance = new TGSDK();
        }
        return instance;
    }

    public void runAtUIThread(Runnable task) {
        // On the main thread the task runs at once, before runAtUIThread returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static boolean checkSDKVersion(String version) {
        return SDK_VERSION.equals(version);
    }

    public static void setDebugModel(boolean debug) {
        getInstance().debugEnv = debug;
    }

    public static void enableTestServer() {
        testServer = true;
    }

    public static String getSDKConfig(String key) {
        return key == null ? null : sdkConfig.get(key);
    }

    public static void setSDKConfig(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            sdkConfig.remove(key);
        } else {
            sdkConfig.put(key, value);
        }
    }

    public static void initialize(Activity activity, TGSDKServiceResultCallBack callBack) {
        // Reads the stored "appid" and "channelid" keys; if no app id was ever set, the other
        // overload fails with "AppID is empty".
        initialize(activity, getSDKConfig("appid"), getSDKConfig("channelid"), callBack);
    }

    /**
     * Sets up the ad module and registers this device with the ad server, which answers its tgid.
     */
    public static void initialize(Activity activity, String appid, String channel, final TGSDKServiceResultCallBack callBack) {
        final TGSDK sdk = getInstance();
        if (TextUtils.isEmpty(appid)) {
            callBack.onFailure(null, "AppID is empty");
            return;
        }
        // The context must be set before storeAnswers, prefs and deviceId, which all read it.
        sdk.context = activity.getApplicationContext();
        storeAnswers();
        sdk.appID = appid;
        sdk.channelID = channel;
        sdk.bundleID = activity.getPackageName();
        try {
            // A package the manager cannot find leaves bundleVersion as "" rather than null.
            sdk.bundleVersion = activity.getPackageManager().getPackageInfo(sdk.bundleID, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sdk.bundleVersion = "";
        }
        // Storing the app id lets a later no-argument initialize reuse it.
        setSDKConfig("appid", appid);
        // Installed before the ad module is set up, so a crash during setup can already feed the
        // self-healing filter.
        installCrashHandler();
        // The ad module is created before the init request is sent, so it exists even if that
        // request fails.
        ad(activity);

        Map<String, String> extra = new HashMap<String, String>();
        // The same random device id is sent on every run, since deviceId keeps it in preferences.
        extra.put("deviceid", sdk.deviceId());
        apiCall("user", "init", extra, new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                // These fields change only on success; after a failed first init they stay null.
                sdk.tgid = response.get("tgid");
                sdk.userRegisterDate = response.get("register_time");
                sdk.publisherID = response.get("publisherid");
                callBack.onSuccess(result, response);
            }

            @Override
            public void onFailure(Object result, String error) {
                callBack.onFailure(result, error);
            }
        });
    }

    private String deviceId() {
        // The first call makes a random UUID and saves it; every later call returns that same id
        // until the app's data is cleared.
        SharedPreferences prefs = prefs();
        String id = prefs.getString("deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceid", id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs() {
        // Needs context to be set; every caller either checks it first or runs after initialize
        // has set it.
        return getInstance().context.getSharedPreferences("TGSDK", Context.MODE_PRIVATE);
    }

    /**
     * A crash whose stack matches a self-healing rule puts that adapter class into the filter, so
     * the next run does not create it; the crash then goes on to the handler this one replaced.
     */
    private static synchronized void installCrashHandler() {
        if (crashHandlerInstalled) {
            return;
        }
        crashHandlerInstalled = true;
        // When no handler was set before, nothing is forwarded and the crash ends here after the
        // filter update.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                TGSDKAD ad = TGSDKAD.getInstance();
                if (ad != null) {
                    // The filter is updated first, because the handler it forwards to may end the
                    // process.
                    ad.updateSelfHealingFilterByCrashStack(Log.getStackTraceString(e));
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    private static TGSDKAD ad(Activity activity) {
        TGSDK sdk = getInstance();
        // Reached through preloadAd or showAd before initialize: the context comes from the
        // activity, and answers given earlier are stored now.
        if (sdk.context == null) {
            sdk.context = activity.getApplicationContext();
            storeAnswers();
        }
        TGSDKAD ad = TGSDKAD.getInstance();
        // Stored listeners and user data are copied only when the module is first created; later
        // changes reach it through the setters.
        if (ad == null) {
            ad = TGSDKAD.setup(activity);
            ad.setADListener(adListener);
            ad.setBannerADListener(bannerListener);
            ad.setRewardVideoADListener(rewardListener);
            ad.setPayListener(payListener);
            ad.userData = customUserData;
        }
        return ad;
    }

    /**
     * Never creates the module; before setup it logs a warning and returns null, and each caller
     * then does nothing.
     */
    private static TGSDKAD ad() {
        TGSDKAD ad = TGSDKAD.getInstance();
        if (ad == null) {
            TGSDKUtil.warning("TGSDK is not initialized, please call TGSDK.initialize first");
        }
        return ad;
    }

    /**
     * Each setter keeps the value for a module made later and also pushes it into one that already
     * exists.
     */
    public static void setPayListener(ITGDataPayListener listener) {
        payListener = listener;
        if (TGSDKAD.getInstance() != null) {
            TGSDKAD.getInstance().setPayListener(listener);
        }
    }

    public static void setADListener(ITGADListener listener) {
        adListener = listener;
        if (TGSDKAD.getInstance() != null) {
            TGSDKAD.getInstance().setADListener(listener);
        }
    }

    public static void setBannerADListener(ITGBannerADListener listener) {
        bannerListener = listener;
        if (TGSDKAD.getInstance() != null) {
            TGSDKAD.getInstance().setBannerADListener(listener);
        }
    }

    public static void setRewardVideoADListener(ITGRewardVideoADListener listener) {
        rewardListener = listener;
        if (TGSDKAD.getInstance() != null) {
            TGSDKAD.getInstance().setRewardVideoADListener(listener);
        }
    }

    /**
     * An empty string is kept when this is never called.
     */
    public static void setCustomUserData(String data) {
        customUserData = data;
        if (TGSDKAD.getInstance() != null) {
            TGSDKAD.getInstance().userData = data;
        }
    }

    public static void checkPoints() {
        if (ad() != null) {
            ad().checkPoints();
        }
    }

    public static void dataPay(double amount, String customInfo) {
        if (ad() != null) {
            ad().dataPay(amount, customInfo);
        }
    }

    public static void checkPay(String orderId) {
        if (ad() != null) {
            ad().checkPay(orderId);
        }
    }

    public static void userPlatformRegister(String uuid, String platformId, Map<String, String> extra, TGSDKServiceResultCallBack callBack) {
        userCall("platformRegister", uuid, platformId, extra, callBack);
    }

    public static void userPartnerRegister(String uuid, String partnerId, Map<String, String> extra, TGSDKServiceResultCallBack callBack) {
        userCall("partnerRegister", uuid, partnerId, extra, callBack);
    }

    public static void userPlatformLogin(String uuid, String platformId, Map<String, String> extra, TGSDKServiceResultCallBack callBack) {
        userCall("platformLogin", uuid, platformId, extra, callBack);
    }

    public static void userPartnerLogin(String uuid, String partnerId, Map<String, String> extra, TGSDKServiceResultCallBack callBack) {
        userCall("partnerLogin", uuid, partnerId, extra, callBack);
    }

    public static void userPartnerBind(String uuid, String partnerId, Map<String, String> extra, TGSDKServiceResultCallBack callBack) {
        userCall("partnerBind", uuid, partnerId, extra, callBack);
    }

    /**
     * extra is copied, so the caller's map is left unchanged; uuid and id are put last and replace
     * the same keys in extra, for example an extra "id" of "x" is overwritten by the id argument.
     */
    private static void userCall(String action, String uuid, String id, Map<String, String> extra, TGSDKServiceResultCallBack callBack) {
        Map<String, String> params = new HashMap<String, String>();
        if (extra != null) {
            params.putAll(extra);
        }
        params.put("uuid", uuid);
        params.put("id", id);
        apiCall("user", action, params, callBack);
    }

    /**
     * With a null callback the request is sent with no listener, so counters are sent without any
     * result reaching the caller.
     */
    private static void apiCall(String c, String a, Map<String, String> params, final TGSDKServiceResultCallBack callBack) {
        ApiRequest req = new ApiRequest(c, a, params);
        if (callBack != null) {
            req.listener = new BaseRequest.RequestListener() {
                @Override
                public void onFailure(BaseRequest request, String msg) {
                    callBack.onFailure(request, msg);
                }

                @Override
                public void onSuccess(BaseRequest request, Map<String, String> info) {
                    callBack.onSuccess(request, info);
                }
            };
        }
        req.start();
    }

    /**
     * 2 when there is no network, 1 on Wi-Fi, 0 on any other network.
     */
    public static int isWIFI() {
        // Before any context exists this counts as no network and gives 2.
        Context context = getInstance().context;
        if (context == null) {
            return 2;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 2;
        }
        // A connected mobile data network, for example, gives 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    public static void preloadAd(Activity activity, ITGPreloadListener listener) {
        ad(activity).preload(activity, listener);
    }

    public static void preloadAdOnlyWIFI(Activity activity, final ITGPreloadListener listener) {
        // Only 1 preloads; 0 and 2 both report "Not in WIFI" with an empty name on the UI thread,
        // and a null listener means nothing is reported.
        if (isWIFI() == 1) {
            preloadAd(activity, listener);
        } else if (listener != null) {
            getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPreloadFailed("", "Not in WIFI");
                }
            });
        }
    }

    public static void showAd(Activity activity, String scene, String consumeId) {
        ad(activity).show(activity, scene, consumeId);
    }

    public static void showTestView(Activity activity, String scene) {
        ad(activity).showTestView(activity, scene);
    }

    public static void setBannerConfig(String scene, TGBannerType type, int left, int top, int width, int height, int gravity) {
        if (ad() != null) {
            // Width, height and gravity go into the layout params, and left and top become its
            // margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
            params.leftMargin = left;
            params.topMargin = top;
            ad().setBannerConfig(scene, type, params, 30);
        }
    }

    public static void closeBanner(Activity activity, String scene) {
        if (ad() != null) {
            ad().closeBanner(activity, scene);
        }
    }

    public static TGAdStatus getAdStatus(String scene) {
        TGSDKAD ad = TGSDKAD.getInstance();
        // Before setup this answers TGSDKNotInitialize instead of logging a warning.
        return ad == null ? TGAdStatus.TGSDKNotInitialize : ad.getADStatus(scene);
    }

    public static boolean couldShowAd(String scene, String consumeId) {
        TGSDKAD ad = TGSDKAD.getInstance();
        // False before the ad module exists.
        return ad != null && ad.couldShow(scene, consumeId);
    }

    public static void reportAdRejected(String scene) {
        if (ad() != null) {
            ad().reportADRejected(scene);
        }
    }

    public static void showAdScene(String scene) {
        if (ad() != null) {
            // Only reports the pre-show to the module; nothing is shown here.
            ad().reportADPreShow(scene);
        }
    }

    public static String getCPImagePath(String scene) {
        return ad() == null ? null : ad().getCPImagePath(scene);
    }

    public static void showCPView(String scene) {
        if (ad() != null) {
            ad().showCPView(scene);
        }
    }

    public static void reportCPClick(String scene) {
        if (ad() != null) {
            ad().reportCPClick(scene);
        }
    }

    public static void reportCPClose(String scene) {
        if (ad() != null) {
            ad().reportCPClose(scene);
        }
    }

    public static Object parameterFromAdScene(String scene, String key) {
        return ad() == null ? null : ad().parameterFromScene(scene, key);
    }

    public static void SendCounter(String name, Map<String, String> data) {
        SendCounter(name, data, false);
    }

    public static void SendCounter(String name, JSONObject data, boolean realtime) {
        // A null object gives a null map, which the overload below sends as "{}"; every value,
        // nested ones too, goes as its text.
        SendCounter(name, TGSDKUtil.stringMap(data), realtime);
    }

    /**
     * Sends one counter event to the ad server; realtime tells it to count the event at once.
     */
    public static void SendCounter(String name, Map<String, String> data, boolean realtime) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        // The map is sent as one JSON text, for example {"level":"3"}; null data goes as "{}", and
        // realtime as "1" or "0".
        params.put("data", new JSONObject(data == null ? new HashMap<String, String>() : data).toString());
        params.put("realtime", realtime ? "1" : "0");
        apiCall("counter", "send", params, null);
    }

    public static void PaymentCounter(String productId, String eventType, String currency, String iapId,
                                      float amount, int iapNum, float eventValue, int userLevel) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("productid", productId);
        data.put("eventtype", eventType);
        data.put("currency", currency);
        data.put("iapid", iapId);
        // Numbers go as their decimal text, for example 4.99f as "4.99".
        data.put("amount", String.valueOf(amount));
        data.put("iapnum", String.valueOf(iapNum));
        data.put("eventvalue", String.valueOf(eventValue));
        data.put("userlevel", String.valueOf(userLevel));
        SendCounter("payment", data, true);
    }

    public static void tagPayingUser(TGPayingUser user, String attribution, float eventValue, float utValue) {
        Map<String, String> data = new HashMap<String, String>();
        // The constant's name, for example "TGSmallPaymentUser".
        data.put("usertype", user.name());
        data.put("attribution", attribution);
        data.put("eventvalue", String.valueOf(eventValue));
        data.put("utvalue", String.valueOf(utValue));
        SendCounter("paying_user", data, true);
    }

    public static String getUserGDPRConsentStatus() {
        TGSDK sdk = getInstance();
        // Without a context this gives the in-memory answer or ""; with one it reads the stored
        // answer, which storeAnswers wrote when the context arrived.
        return sdk.context == null ? (sdk.gdprConsent == null ? "" : sdk.gdprConsent) : prefs().getString("gdpr_consent", "");
    }

    public static void setUserGDPRConsentStatus(String status) {
        getInstance().gdprConsent = status;
        // Without a context the answer stays in memory until initialize or ad(activity) calls
        // storeAnswers again.
        storeAnswers();
    }

    public static String getIsAgeRestrictedUser() {
        TGSDK sdk = getInstance();
        return sdk.context == null ? (sdk.ageRestricted == null ? "" : sdk.ageRestricted) : prefs().getString("age_restricted", "");
    }

    public static void setIsAgeRestrictedUser(String censorType) {
        getInstance().ageRestricted = censorType;
        storeAnswers();
    }

    private static void storeAnswers() {
        TGSDK sdk = getInstance();
        if (sdk.context == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        // A null answer is skipped, so setting null does not clear an answer already stored.
        if (sdk.gdprConsent != null) {
            editor.putString("gdpr_consent", sdk.gdprConsent);
        }
        if (sdk.ageRestricted != null) {
            editor.putString("age_restricted", sdk.ageRestricted);
        }
        editor.apply();
    }
}
