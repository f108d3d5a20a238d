/*
 * Bridges a Unity game to the TGSDK Java API: static methods that Unity calls from C# mostly pass
 * their arguments straight to TGSDK. Results come back to Unity as messages sent with
 * UnityPlayer.UnitySendMessage to the GameObject named "TGSDK", with the callback method name as
 * the second argument. Initialization, registration and login report through anonymous callbacks
 * built per call. Preload, payment, ad, reward and banner events go through five static listener
 * singletons, which initialize and the ad display methods hand to TGSDK. Payloads with several
 * fields are joined with "|" into one string, and a null field is sent as an empty string.
 */
package com.ixderia.sgsdk.tgsdklib.unity;

import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGPayingUser;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGBannerADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGBannerType;
import com.ixderia.sgsdk.tgsdklib.data.ITGDataPayListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TGSDKUnityMethods {
    /**
     * Name of the Unity GameObject that receives every message; the listener and login callbacks
     * write the same "TGSDK" literal directly, so a rename must change both.
     */
    private static final String UNITY_MESSAGE_TAG = "TGSDK";

    /**
     * Sends a message to the Unity object, replacing a null payload with an empty string so the
     * Unity handler always gets a string.
     */
    private static void unitySendMessage(String method, String message) {
        if (message == null) {
            message = "";
        }
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG, method, message);
    }

    /**
     * Used for failure callbacks; it sends to the same object in the same way as unitySendMessage,
     * so the failure is told apart by the method name the caller passes.
     */
    private static void unitySendError(String method, String message) {
        if (message == null) {
            message = "";
        }
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG, method, message);
    }

    /**
     * Returns the fixed version string of this bridge, not a value read from TGSDK.
     */
    public static String sdkVersion() {
        return "1.8.1";
    }
    public static boolean checkSDKVersion(final String version) {
        return TGSDK.checkSDKVersion(version);
    }

    public static void setDebugModel(final boolean isDebugModel) {
        TGSDK.setDebugModel(isDebugModel);
    }

    public static void enableTestServer() {
        TGSDK.enableTestServer();
    }

    /**
     * Starts TGSDK with the current Unity activity and reports the result to Unity's "initSDK"
     * handler: an empty message on success, the error text on failure.
     */
    public static void initialize(final String projectKey,final String channel) {
        TGSDK.initialize(UnityPlayer.currentActivity, projectKey, channel, new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                unitySendMessage("initSDK", "");
                // The payment listener is installed only after a successful initialization through
                // this overload, so payment events are not forwarded when init fails or when the
                // no-argument overload is used.
                TGSDK.setPayListener(payListener);
            }

            @Override
            public void onFailure(Object result, String error) {
                unitySendError("initSDK", error);
            }
        });
    }

    public static void initialize(final String projectKey) {
        // Uses a fixed default channel when Unity supplies only the project key.
        initialize(projectKey, "10035");
    }

    /**
     * Initializes without a project key or channel and sends the same "initSDK" messages, but
     * unlike the keyed overload it does not install the payment listener.
     */
    public static void initialize() {
        TGSDK.initialize(UnityPlayer.currentActivity,  new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                unitySendMessage("initSDK", "");
            }

            @Override
            public void onFailure(Object result, String error) {
                unitySendError("initSDK", error);
            }
        });
    }

    public static String getSDKConfig(final String key) {
        return TGSDK.getSDKConfig(key);
    }

    public static void setSDKConfig(final String key, final String value) {
        TGSDK.setSDKConfig(key, value);
    }

    public static void setCustomUserData(final String jsonData) {
        TGSDK.setCustomUserData(jsonData);
    }

    public static void checkPoints() {
        TGSDK.checkPoints();
    }

    public static void dataPay(final double amountInDollar,final String customInfo) {
        TGSDK.dataPay(amountInDollar, customInfo);
    }

    public static void checkPay(final String orderId) {
        TGSDK.checkPay(orderId);
    }

    /**
     * Registers the user and sends the "id" entry of the response map to
     * userPlatformRegisterSuccess, or the error prefixed with "Fail:" to
     * userPlatformRegisterFailed.
     */
    public static void userPlatformRegister(final String uuid,final String platformId) {
        TGSDK.userPlatformRegister(uuid, platformId, null,new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                // Only the "id" value is forwarded; other response entries and the result object
                // are dropped.
                UnityPlayer.UnitySendMessage("TGSDK", "userPlatformRegisterSuccess", response.get("id"));
            }

            @Override
            public void onFailure(Object result, String error) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPlatformRegisterFailed", "Fail:" + error);
            }
        });
    }

    /**
     * Same flow as userPlatformRegister, but for a partner id and reporting to the
     * userPartnerRegister handlers.
     */
    public static void userPartnerRegister(final String uuid,final String partnerId) {
        TGSDK.userPartnerRegister(uuid, partnerId, null,new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPartnerRegisterSuccess", response.get("id"));
            }

            @Override
            public void onFailure(Object result, String error) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPartnerRegisterFailed", "Fail:" + error);
            }
        });
    }

    /**
     * Logs in by platform id; on success Unity gets the response "id", on failure "Fail:" followed
     * by the error, e.g. "Fail:timeout".
     */
    public static void userPlatformLogin(final String uuid, final String platformId) {
        TGSDK.userPlatformLogin(uuid, platformId, null,new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPlatformLoginSuccess", response.get("id"));
            }

            @Override
            public void onFailure(Object result, String error) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPlatformLoginFailed", "Fail:" + error);
            }
        });
    }

    /**
     * Partner login, with the same success and failure message shape as the other login and
     * register bridges.
     */
    public static void userPartnerLogin(final String uuid,final String partnerId) {
        TGSDK.userPartnerLogin(uuid, partnerId, null,new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPartnerLoginSuccess", response.get("id"));
            }

            @Override
            public void onFailure(Object result, String error) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPartnerLoginFailed", "Fail:" + error);
            }
        });
    }

    /**
     * Binds the user through TGSDK.userPartnerBind and reports the response "id" or a
     * "Fail:"-prefixed error to the userPartnerBind handlers.
     */
    public static void userPartnerBind(final String uuid,final String platformId) {
        TGSDK.userPartnerBind(uuid, platformId,null,new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object result, Map<String, String> response) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPartnerBindSuccess", response.get("id"));
            }
            @Override
            public void onFailure(Object result, String error) {
                UnityPlayer.UnitySendMessage("TGSDK", "userPartnerBindFailed", "Fail:" + error);
            }
        });
    }

    public static int isWIFI() {
        return TGSDK.isWIFI();
    }

    /**
     * Preload results arrive asynchronously through the shared preloadListener, not as a return
     * value.
     */
    public static void preloadAd() {
        TGSDK.preloadAd(UnityPlayer.currentActivity, preloadListener);
    }

    public static void preloadAdOnlyWIFI() {
        TGSDK.preloadAdOnlyWIFI(UnityPlayer.currentActivity, preloadListener);
    }

    /**
     * All three ad listeners are registered again on every call, before the ad is shown, so events
     * from this display reach Unity.
     */
    public static void showAd(final String adScene,final String consumeId) {
        TGSDK.setADListener(adListener);
        TGSDK.setBannerADListener(bannerADListener);
        TGSDK.setRewardVideoADListener(rewardADListener);
        TGSDK.showAd(UnityPlayer.currentActivity, adScene, consumeId);
    }

    public static void showAd(final String adScene) {
        // Shows the scene without a consume id, passing null.
        showAd(adScene, null);
    }

    /**
     * Installs the same listeners as showAd before opening the test view, so its events reach the
     * same Unity handlers.
     */
    public static void showTestView(final String adScene) {
        TGSDK.setADListener(adListener);
        TGSDK.setBannerADListener(bannerADListener);
        TGSDK.setRewardVideoADListener(rewardADListener);
        TGSDK.showTestView(UnityPlayer.currentActivity,adScene);
    }

    /**
     * Maps the banner type name to TGBannerType ignoring case; any other name, null included,
     * falls back to TGBannerNormal.
     */
    public static void setBannerConfig(final String adScene,final String bannerTypeName,float left,float top,float width,float height,int gravity) {
        TGBannerType bannerType = TGBannerType.TGBannerNormal;
        // The literal is the receiver, so a null bannerTypeName gives false here instead of
        // throwing.
        if ("TGBannerLarge".equalsIgnoreCase(bannerTypeName)) {
            bannerType = TGBannerType.TGBannerLarge;
        }
        else if ("TGBannerMediumRectangle".equalsIgnoreCase(bannerTypeName)) {
            bannerType = TGBannerType.TGBannerMediumRectangle;
        }
        // The float position and size from Unity are cast to int, which truncates toward zero:
        // left 12.9 becomes 12 and top -3.7 becomes -3.
        TGSDK.setBannerConfig(adScene, bannerType, (int)left, (int)top, (int)width, (int)height, gravity);
    }

    public static void closeBanner(final String adScene) {
        TGSDK.closeBanner(UnityPlayer.currentActivity,adScene);
    }

    /**
     * Turns the TGSDK ad status into its constant name for Unity, e.g. TGADNotPreload becomes
     * "TGADNotPreload".
     */
    public static String getAdStatus(final String adScene) {
        String status = "";
        switch (TGSDK.getAdStatus(adScene)) {
            case TGADIsOK:
                status = "TGADIsOK";
                break;
            case TGSDKNotInitialize:
                status = "TGSDKNotInitialize";
                break;
            case TGADNotPreload:
                status = "TGADNotPreload";
                break;
            case TGADConfigNotFound:
                status = "TGADConfigNotFound";
                break;
            case TGADIsABTest:
                status = "TGADIsABTest";
                break;
            case TGADNotReady:
                status = "TGADNotReady";
                break;
            case TGADNoNetwork:
                status = "TGADNoNetwork";
                break;
            // A status not listed above returns an empty string.
            default:
                break;
        }
        return status;
    }

    /**
     * Pass null as consumeId, as the one-argument overload does, when no consume id applies.
     */
    public static boolean couldShowAd(final String adScene,final String consumeId) {
        return TGSDK.couldShowAd(adScene, consumeId);
    }
    public static boolean couldShowAd(String adScene) {
        return couldShowAd(adScene, null);
    }

    public static void reportAdRejected(String adScene) {
        TGSDK.reportAdRejected(adScene);
    }

    public static void showAdScene(final String adScene) {
        TGSDK.showAdScene(adScene);
    }

    public static String getCPImagePath(final String adScene) {
        return TGSDK.getCPImagePath(adScene);
    }

    public static void showCPView(final String adScene) {
        TGSDK.showCPView(adScene);
    }

    public static void reportCPClick(final String adScene) {
        TGSDK.reportCPClick(adScene);
    }
    public static void reportCPClose(final String adScene) {
        TGSDK.reportCPClose(adScene);
    }

    /**
     * Reads a scene parameter as text: a value that is present is converted with String.valueOf,
     * e.g. an Integer 5 becomes "5".
     */
    public static String getStringParameterFromAdScene(final String adScene,final String paramName,String defaultValue) {
        String value = "";
        Object obj = TGSDK.parameterFromAdScene(adScene, paramName);
        if (obj != null) {
            value = String.valueOf(obj);
        } else {
            TGSDKUtil.warning("Get parameter from AD scene error : " + paramName + " not found");
            if (defaultValue != null) {
                value = defaultValue;
            }
        }
        return value;
    }
    public static String getStringParameterFromAdScene(final String adScene,final String paramName) {
        return getStringParameterFromAdScene(adScene, paramName, "");
    }
    /**
     * Parses the parameter as an int from its string form: "12" gives 12.
     */
    public static int getIntParameterFromAdScene(final String adScene,final String paramName,int defaultValue) {
        int value = 0;
        Object obj = TGSDK.parameterFromAdScene(adScene, paramName);
        if (obj != null) {
            try {
                value = Integer.parseInt(String.valueOf(obj));
            } catch (NumberFormatException e) {
                TGSDKUtil.warning("Get parameter from AD scene error : " + paramName + " is not number");
                value = defaultValue;
            }
        } else {
            TGSDKUtil.warning("Get parameter from AD scene error : " + paramName + " not found");
            value = defaultValue;
        }
        return value;
    }
    public static int getIntParameterFromAdScene(final String adScene,final String paramName) {
        return getIntParameterFromAdScene(adScene, paramName, 0);
    }
    /**
     * Parses the parameter as a float from its string form: "1.5" gives 1.5f, while "abc" logs a
     * warning and returns defaultValue.
     */
    public static float getFloatParameterFromAdScene(final String adScene,final String paramName,float defaultValue) {
        float value = 0;
        Object obj = TGSDK.parameterFromAdScene(adScene, paramName);
        if (obj != null) {
            try {
                value = Float.parseFloat(String.valueOf(obj));
            } catch (NumberFormatException e) {
                TGSDKUtil.warning("Get parameter from AD scene error : " + paramName + " is not number");
                value = defaultValue;
            }
        } else {
            TGSDKUtil.warning("Get parameter from AD scene error : " + paramName + " not found");
            value = defaultValue;
        }
        return value;
    }
    public static float getFloatParameterFromAdScene(final String adScene,final String paramName) {
        return getFloatParameterFromAdScene(adScene, paramName, 0);
    }

    /**
     * Converts a flat JSON object from Unity into a string map and sends it as a counter; null or
     * empty jsonData sends an empty map.
     */
    public static void sendCounter(final String counterName,final String jsonData) {
        HashMap<String, String> counterData = new HashMap<>();
        if (jsonData != null && jsonData.length() > 0) {
            try {
                JSONObject object = new JSONObject(jsonData);
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each top-level value becomes its string form: {"lvl":3,"tags":[1,2]} gives
                    // "lvl"="3" and "tags"="[1,2]".
                    counterData.put(key, String.valueOf(object.get(key)));
                }
            } catch (JSONException e) {

            }
        }
        TGSDK.SendCounter(counterName, counterData, true);
    }

    public static void paymentCounter(String productId,String eventType,String currency,String iapId,
                                      float amount,int iapNum,float eventValue,int userLevel) {
        TGSDK.PaymentCounter(productId, eventType, currency, iapId, amount, iapNum, eventValue, userLevel);
    }

    /**
     * Matches userType ignoring case against "none", "small", "medium" and "large";
     * TextUtils.isEmpty also covers null.
     */
    public static void tagPayingUser(String userType, String attribution,float eventValue, float utValue) {
        TGPayingUser payingUser = null;
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("none")) {
                payingUser = TGPayingUser.TGNonPayingUser;
            }
            else if (userType.equalsIgnoreCase("small")) {
                payingUser = TGPayingUser.TGSmallPaymentUser;
            }
            else if (userType.equalsIgnoreCase("medium")) {
                payingUser = TGPayingUser.TGMediumPaymentUser;
            }
            else if (userType.equalsIgnoreCase("large")) {
                payingUser = TGPayingUser.TGLargePaymentUser;
            }
        }
        // An unknown or empty type, e.g. "huge", only logs a warning and never calls
        // TGSDK.tagPayingUser.
        if (payingUser != null) {
            TGSDK.tagPayingUser(payingUser, attribution, eventValue, utValue);
        }
        else {
            TGSDKUtil.warning("Invalid paying user");
        }
    }
    
    public static String getUserGDPRConsentStatus() {
        return TGSDK.getUserGDPRConsentStatus();
    }
    
    public static void setUserGDPRConsentStatus(String statusString) {
        TGSDK.setUserGDPRConsentStatus(statusString);
    }
    
    public static String getIsAgeRestrictedUser() {
    	return TGSDK.getIsAgeRestrictedUser();
    }
    
    public static void setIsAgeRestrictedUser(String censorType) {
    	TGSDK.setIsAgeRestrictedUser(censorType);
    }
    
    /**
     * Shared listener handed to both preload methods; each event sends one string to Unity.
     */
    private static final ITGPreloadListener preloadListener = new ITGPreloadListener() {

        @Override
        public void onPreloadSuccess(String adScene) {
            if (null == adScene) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onPreloadSuccess", adScene);
        }

        @Override
        public void onPreloadFailed(String adScene, String error) {
            if (error == null) {
                error = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onPreloadFailed", error);
        }

        @Override
        public void onCPADLoaded(String adScene) {
            if (null == adScene) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onCPADLoaded", adScene);
        }

        @Override
        public void onVideoADLoaded(String adScene) {
            if (null == adScene) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onVideoADLoaded", adScene);
        }
    };

    /**
     * Installed by the keyed initialize on success; forwards payment events, with pipe-joined
     * payloads for events that carry two fields.
     */
    private static final ITGDataPayListener payListener = new ITGDataPayListener()  {

        @Override
        public void onReceivePoints(String award) {
            unitySendMessage("onReceivePoints", award);
        }

        @Override
        public void onOrderCreated(String orderId, String productId) {
            if (orderId == null) {
                orderId = "";
            }

            if (productId == null) {
                productId = "";
            }
            // Payload is "orderId|productId", e.g. "A1|gem100", or "A1|" when productId is null.
            UnityPlayer.UnitySendMessage("TGSDK", "onOrderCreated", orderId + "|" + productId);
        }

        @Override
        public void onOrderCreateFailed(String error) {
            unitySendMessage("onOrderCreateFailed", error);
        }

        @Override
        public void onPayFailed(String orderId, String error) {
            if (orderId == null ) {
                orderId = "";
            }

            if (error == null) {
                error = "";
            }
            // Payload is "orderId|error"; a null order id gives a message starting with "|".
            UnityPlayer.UnitySendMessage("TGSDK", "onPayFailed", orderId + "|" + error);
        }

        @Override
        public void onPaySuccess(String orderId) {
            unitySendMessage("onPaySuccess", orderId);
        }
    };

    /**
     * Registered on every showAd and showTestView call; each event sends the scene name, except
     * onShowFailed.
     */
    private static final ITGADListener adListener = new ITGADListener() {

        @Override
        public void onShowSuccess(String adScene) {
            if (adScene == null) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onADShowSuccess", adScene);
        }

        @Override
        public void onShowFailed(String adScene, String message) {
            if (message == null) {
                message = "";
            }
            // The failure message is sent without the scene name.
            UnityPlayer.UnitySendMessage("TGSDK", "onADShowFailed", message);
        }

        @Override
        public void onADComplete(String adScene) {
            if (adScene == null) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onADComplete", adScene);
        }

        @Override
        public void onADClick(String adScene) {
            if (adScene == null) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onADClick", adScene);
        }

        @Override
        public void onADClose(String adScene) {
            if (adScene == null) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onADClose", adScene);
        }
    };

    /**
     * Reports the reward outcome: success sends the scene name, failure sends only the message.
     */
    private static final ITGRewardVideoADListener rewardADListener = new ITGRewardVideoADListener() {
        @Override
        public void onADAwardSuccess(String adScene) {
            if (adScene == null) {
                adScene = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onADRewardSuccess", adScene);
        }

        @Override
        public void onADAwardFailed(String adScene, String message) {
            if (message == null) {
                message = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onADRewardFailed", message);
        }
    };

    /**
     * Every banner event sends the scene name first, joined with "|" to the rest of its fields.
     */
    private static final ITGBannerADListener bannerADListener = new ITGBannerADListener() {
        @Override
        public void onBannerLoaded(String adScene, String resultInfo) {
            if (adScene == null) {
                adScene = "";
            }
            if (resultInfo == null) {
                resultInfo = "";
            }
            UnityPlayer.UnitySendMessage("TGSDK", "onBannerLoaded", adScene + "|" + resultInfo);
        }

        @Override
        public void onBannerFailed(String adScene, String code, String message) {
            if (adScene == null) {
                adScene = "";
            }
            if (code == null) {
                code = "";
            }
            if (message == null) {
                message = "";
            }
            // Failure payload has three fields, "scene|code|message", e.g. "main|404|no fill",
            // with empty text between the bars for null parts.
            UnityPlayer.UnitySendMessage("TGSDK", "onBannerFailed", adScene + "|" + code + "|" + message);
        }

        @Override
        public void onBannerClick(String adScene, String resultInfo) {
            if (adScene == null) {
                adScene = "";
            }
            if (resultInfo == null) {
                resultInfo = "";
            }
            // Same "scene|resultInfo" shape as onBannerLoaded, but sent to the onBannerClick
            // handler.
            UnityPlayer.UnitySendMessage("TGSDK", "onBannerClick", adScene + "|" + resultInfo);
        }

        @Override
        public void onBannerClose(String adScene, String resultInfo) {
            if (adScene == null) {
                adScene = "";
            }
            if (resultInfo == null) {
                resultInfo = "";
            }
            // Closing sends "scene|resultInfo"; a null resultInfo gives a payload ending in "|".
            UnityPlayer.UnitySendMessage("TGSDK", "onBannerClose", adScene + "|" + resultInfo);
        }
    };

}
