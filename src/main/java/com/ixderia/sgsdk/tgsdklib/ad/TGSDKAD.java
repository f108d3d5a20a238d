/*
 * Singleton that runs ad mediation for the app. setup builds the maps, detects installed ad
 * plugins and registers a connectivity receiver. preload sends a PreloadRequest, and loadFromJSON
 * turns its response into per-scene TGSDKADConfig objects plus level, tail and flow rules. If the
 * request fails, the data comes from the cached adconfig.json or from scene lists in the SGPROMO
 * config instead, and preloadAllSdks then creates and preloads each named plugin. show needs a
 * finished preload; it picks one plugin per scene through a priority chain and wraps that plugin's
 * callbacks so events feed counters, debug reports and the app's listeners on the UI thread.
 * getADStatus runs the same readiness checks without showing anything, while flags such as
 * preloaded and adShowing, the current SDK and config, and the banner maps are shared state across
 * all these calls.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixderia.sgsdk.adsdk.ADPlatform;
import com.ixderia.sgsdk.adsdk.TGSDKADSDKFactory;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.data.ITGDATASDK;
import com.ixderia.sgsdk.tgsdklib.data.ITGDataPayListener;
import com.ixderia.sgsdk.tgsdklib.database.TGDatabaseHelper;
import com.ixderia.sgsdk.tgsdklib.request.AdShowRequest;
import com.ixderia.sgsdk.tgsdklib.request.AwardRequest;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;
import com.ixderia.sgsdk.tgsdklib.testsuite.TestSuiteItem;
import com.ixderia.sgsdk.tgsdklib.testsuite.TestSuiteView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every plugin listener interface itself, so each plugin reports back to this one
 * object. The object then adds counters and forwards each event to the matching app listener,
 * which may be null.
 */
public class TGSDKAD implements
        ITGADListener,
        ITGADMonitorListener,
        ITGBannerADListener,
        ITGPreloadListener,
        ITGRewardVideoADListener {
  /**
   * Default number of seconds after the last preload before a successful show triggers a fresh
   * config request; loadFromJSON resets to this and then applies overrides.
   */
  private static int DEFAULT_PRELOAD_EXPIRE_TIME = 600; // sec
  /**
   * Default number of successful shows after which repreloadIfExpired requests the config again
   * even if the expire time has not passed.
   */
  private static int DEFAULT_PRELOAD_EXPIRE_LIMIT = 10; // max
  /**
   * Default period, in seconds, of the fill-rate counter timer; a value of 0 or less keeps
   * startFillRateInterval from starting it.
   */
  private static int DEFAULT_FILL_RATE_INTERVAL = 60;

  /**
   * Sent with AdShowRequest when server-to-server reporting is on; onShowSuccess replaces null
   * with an empty string before use.
   */
  public String userData = "";

  private static TGSDKAD instance = null;
  /**
   * Only the first call creates the instance; later calls return it and ignore ctx. The
   * constructor casts ctx to Activity, so the first ctx must be an Activity.
   */
  static public TGSDKAD setup(Context ctx) {
    if (instance==null) {
      instance = new TGSDKAD(ctx);
    }
    return instance;
  }
  /**
   * Returns null until setup has run once.
   */
  static public TGSDKAD getInstance() {
    return instance;
  }

  /**
   * Bidding rules from the response's "adflow" object. loadFromJSON keeps an existing instance and
   * sets it to null when a later response has no adflow.
   */
  public TGSDKADFlow adflow;
  private TestSuiteView testView;

  /**
   * The non-banner plugin and config being shown. show clears both first and sets them only for
   * non-banner scenes, because several banners can be live at once; onADSkip, sendAdCounter and
   * server-to-server reporting read them.
   */
  private ITGSDKAD currentSdk = null;
  private TGSDKADConfig currentConfig = null;
  /**
   * Plugins keyed by SDK name, filled lazily by preloadSdk through the factory; the lifecycle
   * methods forward only to plugins in this map.
   */
  private HashMap<String, ITGSDKAD> sdkMap = null;
  /**
   * Scene name to config. loadFromJSON updates entries in place, so a reload changes existing
   * configs rather than replacing them.
   */
  private HashMap<String, TGSDKADConfig> configMap = null;
  /**
   * CP plugins, one per CP scene, keyed by scene name rather than SDK name; getADSDK checks this
   * map before sdkMap.
   */
  private HashMap<String, ITGSDKAD> cpSdkMap = null;
  /**
   * Plugins that have been asked to preload, keyed by SDK name; the fill-rate timer reads it from
   * a background thread, hence the concurrent map.
   */
  private ConcurrentHashMap<String, ITGSDKAD> readySdkMap = new ConcurrentHashMap<String, ITGSDKAD>();
  private ITGPreloadListener preloadListener = null;
  private ITGADListener adListener = null;
  private ITGRewardVideoADListener rewardVideoListener = null;
  private ITGADMonitorListener monitorListener = null;
  private ITGBannerADListener bannerListener = null;
  private LevelAdConfig levelConfig = null;
  private TailAdConfig tailConfig = null;
  /**
   * Position in levelConfig's list of the SDK chosen by pickLevelSdk, or -1. consumeLevelIndex
   * reads and resets it when the show succeeds or fails.
   */
  private int levelIndex = -1;

  /**
   * True while a config request is in flight; preload refuses to start a second one.
   */
  private boolean preloading    = false;
  /**
   * Set once a config has been loaded from the server, the cache or the SGPROMO fallback; show,
   * getADStatus and showTestView require it.
   */
  private boolean preloaded     = false;
  /**
   * Set when ad_adshow has already been sent for the coming show (through reportADPreShow or
   * showCPView), so the next show skips sending it again; show and showCPView clear it afterwards.
   */
  private boolean sceneShowReported = false;
  /**
   * Set when preload was called with no network; the connectivity receiver runs the preload once
   * the network returns.
   */
  private boolean preloadPending = false;
  /**
   * CP view protocol flags. Clicked and closed start true so the first showCPView does not send a
   * forced close for a view that never existed.
   */
  private boolean cpViewShown   = false;
  private boolean cpClicked     = true;
  private boolean cpClosed      = true;
  /**
   * Per-key CP counts, persisted as JSON in the shared preferences and sent as request parameters
   * on every preload.
   */
  private HashMap<String, Long> cpAdCounts = null;
  private SharedPreferences prefs;
  private String countryId      = null;
  /**
   * Timestamp of the last non-banner show. The show lock compares it with 60, and onADClose
   * subtracts it to get the play time.
   */
  private long   lastShowTime   = 0;
  /**
   * True between a plugin's show success and its close or failure; onADClose needs it to send
   * ad_adfinish, and onPause keeps the receiver registered while it is set.
   */
  private boolean adShowSuccess = false;
  /**
   * Running count of show calls, sent as "order" with every counter; onPause resets it to 0 when
   * no ad is showing successfully.
   */
  private long adOrder          = 0;

  /**
   * Cleared by repreloadIfExpired. While false, preloadSdk re-preloads existing plugins without
   * setting them up again, and the preload callbacks neither start the timer nor notify the app.
   */
  private boolean fillRateEnabled = true;
  private long lastPreloadTime    = 0;
  private int preloadExpireTime   = DEFAULT_PRELOAD_EXPIRE_TIME;
  /**
   * Successful shows counted since the last reload; see repreloadIfExpired.
   */
  private int preloadRetryCount   = 0;
  private int preloadExpireLimit  = DEFAULT_PRELOAD_EXPIRE_LIMIT;
  /**
   * Last value of TGSDK.isWIFI(); the code treats 2 as no network, and the receiver compares new
   * values with it.
   */
  private int networkType         = 2;
  private int fillRateInterval    = DEFAULT_FILL_RATE_INTERVAL;
  private int fillRateCount       = 0;

  private Timer fillRateTimer   = null;
  private String installedSdkNames = null;
  private int installedSdkCount = 0;

  private boolean enableCleanCache = true;
  private boolean enableS2S        = false;
  /**
   * Static so that one receiver stays registered across activities; onResume registers it when
   * null and onPause unregisters it.
   */
  private static NetworkChangeReceiver connectivityReceiver = null;
  /**
   * Show lock flag: true while a non-banner ad is on screen and the lock is enabled; cleared on
   * failure, click or close.
   */
  private boolean adShowing        = false;
  private boolean enableShowLock   = true;
  /**
   * Makes sure the app's reward listener hears at most one award success per show; show resets it.
   */
  private boolean awardSent        = false;

  /**
   * Set by dataSdkPreload when the factory returns a data plugin; checkPoints, checkPay, dataPay
   * and the close path depend on it.
   */
  private boolean dataPluginReady  = false;
  private ITGDATASDK dataSdk       = null;
  /**
   * Ad id returned by the last successful AdShowRequest; onADAward sends it with the award result.
   */
  private String lastAdId          = "";
  public String getCountryId(){
    return countryId;
  }

  /**
   * Rules from the response's self_healing object: filter name to a '|'-separated list of text
   * fragments to look for in crash stacks.
   */
  private Hashtable<String, String> selfHealingRules = null;
  /**
   * Class names read from the cached self-healing file at preload; each name is stored as both key
   * and value.
   */
  private Hashtable<String, String> selfHealingFilter = null;

  /**
   * Shared by the server-to-server requests. A failed AdShowRequest or AwardRequest is started
   * again after 5000 ms while its retryCount is above zero, and a success stores the returned
   * adid.
   */
  private BaseRequest.RequestListener requestCallback = new BaseRequest.RequestListener() {
    @Override
    public void onFailure(BaseRequest request, String msg) {
      if (request instanceof AdShowRequest) {
        if (((AdShowRequest)request).retryCount > 0) {
          // Handler() binds to the looper of the thread that delivers the failure, so the retry
          // runs on that thread.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              request.start();
              ((AdShowRequest)request).retryCount--;
            }
          }, 5000);
        }
      } else if(request instanceof AwardRequest) {
        if (((AwardRequest)request).retryCount > 0) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              request.start();
              ((AwardRequest)request).retryCount--;
            }
          }, 5000);
        }
      }
    }

    @Override
    public void onSuccess(BaseRequest request, Map<String, String> info) {
      if (request instanceof AdShowRequest && info != null) {
        String adid = info.get("adid");
        if (!TextUtils.isEmpty(adid)) {
          lastAdId = adid;
        }
      }
    }
  };

  /**
   * SDK names whose last banner load failed. pickContentSdk and getADStatus skip them for banner
   * scenes until any banner loads or every candidate is in here.
   */
  private ConcurrentHashMap<String, Boolean> bannerPrison;
  /**
   * Banner view per scene, created by setBannerConfig; show refuses banner scenes without one.
   */
  private ConcurrentHashMap<String, BannerAdView> bannerViews;
  /**
   * SDK names currently holding a banner; one SDK serves at most one banner until onBannerClose
   * removes it.
   */
  private ConcurrentHashMap<String, Boolean> bannerSdkSet;

  public void setBannerADListener(final ITGBannerADListener listener) {
    this.bannerListener = listener;
  }

  @Override
  public void onBannerLoaded(final String adName, final String sdkName) {
    // Any successful banner load releases every failed SDK, so all of them become candidates
    // again.
    bannerPrison.clear();
    if (bannerListener != null)
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          bannerListener.onBannerLoaded(adName, sdkName);
        }
      });
  }

  @Override
  public void onBannerFailed(final String adName, final String sdkName, final String msg) {
    // Empty or null names are not stored, so a failure with no SDK name blocks nothing.
    if (sdkName != null && sdkName.length() > 0) {
      bannerPrison.put(sdkName, true);
    }
    if (bannerListener != null)
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          bannerListener.onBannerFailed(adName, sdkName, msg);
        }
      });
  }

  @Override
  public void onBannerClick(final String adName, final String sdkName) {
    if (bannerListener != null)
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          bannerListener.onBannerClick(adName, sdkName);
        }
      });
  }

  @Override
  public void onBannerClose(final String adName, final String sdkName) {
    // Frees the SDK so the next banner show may use it again.
    bannerSdkSet.remove(sdkName);
    if (bannerListener != null)
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          bannerListener.onBannerClose(adName, sdkName);
        }
      });
  }

  ITGDataPayListener payListener;
  ////////////////////////////////////////////////////////////////////////////////////////////////
  String pendingAdName = "";
  /**
   * Forwards to the data plugin only after dataSdkPreload has found it; otherwise only a warning
   * is logged.
   */
  public synchronized void checkPoints() {
    if (!dataPluginReady) {
      TGSDKUtil.warning("checkPoints: Data plugin not found");
    } else {
      dataSdk.checkPoints();
    }
  }

  public synchronized void checkPay(String sku) {
    if (!dataPluginReady) {
      TGSDKUtil.warning("checkPoints: Data plugin not found");
    } else {
      dataSdk.checkPay(sku);
    }
  }

  public synchronized void dataPay(double amount, String customInfo) {
    if (!dataPluginReady) {
      TGSDKUtil.warning("checkPoints: Data plugin not found");
    } else {
      dataSdk.dataPay(amount, customInfo);
    }
  }

  public void setPayListener(ITGDataPayListener payListener) {
    this.payListener = payListener;
  }

  /**
   * Shows an ad for sceneName. fixAD, when not null, names the plugin to use. The rest of the
   * selection falls through the chain: CP scene plugin, fixed plugin, tail or level SDK for award
   * and video scenes, flow bidding, weighted content list, then any plugin whose couldShow passes.
   * Each refusal returns early; most of them also report failure to the app listener.
   */
  public synchronized void show(final Activity context, final String sceneName, String fixAD) {
    // Cleared first so that an early return leaves no stale plugin for onADSkip or sendAdCounter.
    currentSdk = null;
    currentConfig = null;
    TGSDKADConfig config = configMap.get(sceneName);

    // prevent repeated clicks to come from souce
    boolean isClicked = false;
    if (!enableShowLock) {
      isClicked = false;
    } else {
      // With the lock on, a second call is refused while an ad is marked showing and at most 60
      // seconds have passed: a call 30 seconds after a show returns, one 61 seconds after goes
      // ahead. Banner scenes are never blocked by the lock.
      long nowTimestamp = TGSDKUtil.getNowTimestamp();
      long seconds = nowTimestamp - lastShowTime;
      isClicked = (adShowing && seconds <= 60);
    }
    if (isClicked && (config == null || config.type != TGAdType.TGAdType3rdBanner)) {
      TGSDKUtil.warning("Can not to show AD because : AD is showing");
      return ;
    }

    if (!this.preloaded) {
      TGSDKUtil.warning("Can not to show AD [ "+sceneName+" ] because : You have not preloaded, Please call TGSDK.preloadAd");
      return ;
    }

    // In no-network mode an ad is refused only when isWIFI() reports 2.
    String enableNoNetwork = getFromSGPROMO("enableNoNetworkMode");
    if (enableNoNetwork!=null && enableNoNetwork.equalsIgnoreCase("yes")) {
      if (TGSDK.isWIFI()==2) {
        String errMsg = "Can not show AD [ "+sceneName+" ] because : Enable no network model and realy no network";
        TGSDKUtil.warning(errMsg);
        this.onShowFailed("", errMsg);
        return ;
      }
    }

    // isab 0 turns the scene off. Failure is reported through onShowFailed only when an app
    // listener is set, yet the method returns in both cases.
    if (config==null || config.isab==0) {
      if (adListener != null) {
        if (config==null) {
          String errMsg = "Can not to show AD because : Scene "+sceneName+" AD Config is null";
          TGSDKUtil.warning(errMsg);
          this.onShowFailed("", errMsg);
        } else {
          String errMsg = "Can not to show AD because : Scene "+sceneName+" AD Config isab == 0";
          TGSDKUtil.warning(errMsg);
          this.onShowFailed("", errMsg);
        }
      }
      return ;
    }

    ITGSDKAD show_sdk = null;
    // CP plugins are stored under the scene name, so the scene's own name looks them up.
    if (TGAdType.TGAdTypeCP == config.type) {
      show_sdk = this.cpSdkMap.get(config.scene);
    } else if(fixAD != null) {
      show_sdk = this.getADSDK(fixAD);
    } else {
      // tail ads take priority over level ads when they are active
      if (config.type == TGAdType.TGAdType3rdAward || config.type == TGAdType.TGAdType3rdVideo) {
        // Types other than award and video skip tail and level selection and go straight to the
        // flow check.
        if(this.tailConfig != null && this.tailConfig.isActive()) {
          TGSDKUtil.debug("tailAD");
          show_sdk = this.pickTailSdk(config);
        } else {
          TGSDKUtil.debug("levelAD");
          show_sdk = this.pickLevelSdk(config);//level choose
        }
      }
    }

    // Flow bidding runs only when no earlier step chose a plugin.
    if (show_sdk == null) {
      TGSDKUtil.debug("flowAD");
      show_sdk = this.pickFlowSdk(config);
    }

    if (show_sdk == null) {
      show_sdk = this.pickContentSdk(config);
    }

    // Last resort: the first plugin in HashMap iteration order that can show this config.
    if (show_sdk == null && sdkMap!=null && sdkMap.size()>0) {
      for (ITGSDKAD sdk : sdkMap.values()) {
        if (sdk.couldShow(config)) {
          show_sdk = sdk;
          break;
        }
      }
    }

    if (show_sdk == null) {
      if (adListener != null) {
        String errMsg = "Can not to show AD because : Scene "+sceneName+" SDK is null";
        TGSDKUtil.warning(errMsg);
        // Reports the failed ad view with a null SDK, so the counter gets platform "0" and an
        // empty name.
        this.reportAdViewResult(show_sdk, sceneName, errMsg);
        this.onShowFailed("", "Scene "+sceneName+" SDK is null");
      }
      return ;
    }

    if (!this.sceneShowReported) {
      // Sends ad_adshow unless reportADPreShow already did; is_auto is 0 for banners. The flag is
      // then cleared so the next show reports again.
      this.reportAdShowInternal(sceneName, (config.type != TGAdType.TGAdType3rdBanner));
    }
    this.sceneShowReported = false;

    // A banner needs a free SDK, a view set up by setBannerConfig and a view that is not already
    // holding a plugin. On success the SDK is marked busy until onBannerClose.
    if (config!=null && config.type==TGAdType.TGAdType3rdBanner) {
      if (this.bannerSdkSet.containsKey(show_sdk.name())) {
        String errMsg = "Can not to show AD because : Banner SDK "+show_sdk.name()+" is working";
        TGSDKUtil.warning(errMsg);
        return ;
      }
      BannerAdView bav = this.bannerViews.get(sceneName);
      if (bav==null) {
        String errMsg = "Please call TGSDK.setBannerConfig first!!!";
        TGSDKUtil.warning(errMsg);
        return ;
      }
      if (bav.getSdk() != null) {
        String errMsg = "Banner ad is showing: "+config.scene;
        TGSDKUtil.warning(errMsg);
        return ;
      }
      bav.setSdk(show_sdk);
      this.bannerSdkSet.put(show_sdk.name(), true);
      TGSDKUtil.debug("Banner will show ["+show_sdk.name() +"] "+String.valueOf(bav.getLayoutParams().width)+" x "+String.valueOf(bav.getLayoutParams().height)+" at ("+String.valueOf(bav.getLayoutParams().leftMargin)+", "+String.valueOf(bav.getLayoutParams().topMargin)+")");
    }

    String alertMsg = "Will to show : "+show_sdk.name();
    TGSDKUtil.debug(alertMsg);
    // In the debug environment a toast names the chosen plugin; a failing toast is only logged.
    if (TGSDK.getInstance().debugEnv) {
      try{
        Toast.makeText(context.getApplicationContext(), alertMsg, Toast.LENGTH_SHORT).show();
      } catch (Exception err) {
        err.printStackTrace();
      }
    }

    // These wrappers replace any listeners the plugin had before, so every callback first passes
    // through here and then reaches this object's own listener methods.
    final TGSDKAD self = this;
    final ITGSDKAD sdkRef = show_sdk;
    show_sdk.setADListener(new ITGADListener() {
      @Override
      public void onShowSuccess(final String adName) {
        self.adShowSuccess = true;
        self.onShowSuccess(adName);
        self.showTestReport(config, adName, "SHOWADSUCCESS", adName, sceneName, "");

        // Reads currentConfig when the callback arrives, not the config captured by this show, so
        // a later non-banner show changes what this check sees.
        if (
                self.currentConfig != null
                        && (self.currentConfig.type==TGAdType.TGAdType3rdAward || self.currentConfig.type==TGAdType.TGAdType3rdVideo)
                ) {
          //showAD数量++
          TGDatabaseHelper.getInstance().addNewShowAD(adName);
          self.consumeLevelIndex(self.levelIndex, true);
          self.preloadTailSdks(context, self.currentConfig);
        }

        self.repreloadIfExpired(context);
      }

      @Override
      public void onShowFailed(String adName, String msg) {
        // A failed show releases the lock and resets levelIndex without removing the level SDK, so
        // that SDK stays eligible.
        self.adShowing = false;
        self.adShowSuccess = false;
        self.reportAdViewResult(sdkRef, sceneName, "3rd AD SDK Error");
        self.onShowFailed(adName, msg);
        self.showTestReport(config, adName, "SHOWADFAILED", adName, sceneName, msg);
        self.consumeLevelIndex(self.levelIndex, false);
      }

      @Override
      public void onADComplete(final String adName) {
        // Completion is reported only for award and video ads; other types ignore it.
        boolean isReportCriteria  = (self.currentConfig != null
                && (self.currentConfig.type == TGAdType.TGAdType3rdAward
                || self.currentConfig.type == TGAdType.TGAdType3rdVideo));
        if (isReportCriteria) {
          self.sendAdCounter(config, "ad_adcomplete", sdkRef, null);
          self.onADComplete(adName);
          self.showTestReport(config, adName, "ADCOMPLETE", adName, sceneName, "");
        }
      }

      @Override
      public void onADClick(final String adName) {
        // A click releases the show lock; CP scenes count cp_adclick, all others ad_adclick.
        self.adShowing = false;
        if (config.type == TGAdType.TGAdTypeCP) {
          self.sendAdCounter(config, "cp_adclick", sdkRef, null);
        } else {
          self.sendAdCounter(config, "ad_adclick", sdkRef, null);
        }
        self.onADClick(adName);
        self.showTestReport(config, adName, "ADCLICK", adName, sceneName, "");
      }

      @Override
      public void onADClose(final String adName) {
        self.adShowing = false;
        // Play time needs a prior show success: lastShowTime 100 and now 130 gives playtime 30,
        // sent as ad_adfinish. A playtime of zero or less sends nothing.
        if (self.adShowSuccess && self.lastShowTime > 0) {
          long playtime = TGSDKUtil.getNowTimestamp() - self.lastShowTime;
          if (playtime > 0) {
            TGSDKUtil.debug(adName + " has finished an AD with " + String.valueOf(playtime) + "seconds.");
            Map<String, String> info = new HashMap<String, String>();
            info.put("playtime", String.valueOf(playtime));
            info.put("bykill", "no");
            if (adName!=null)
              info.put("adname", adName);
            self.sendAdCounter(config, "ad_adfinish", sdkRef, info);
          }
        }
        self.adShowSuccess = false;
        self.showTestReport(config, adName, "ADCLOSE", adName, sceneName, "");

        // Without the data plugin the close goes straight to the app. With it, the data plugin
        // shows first and its close or failure later forwards pendingAdName.
        if (!dataPluginReady) {
          self.onADClose(adName);
        } else {
          // the close is forwarded after the data plugin has shown
          pendingAdName = adName;
          dataSdk.show(context,self,config);
        }
      }

    });

    show_sdk.setRewardVideoADListener(new ITGRewardVideoADListener() {
      @Override
      public void onADAwardSuccess(final String adName) {
        self.onADAwardSuccess(adName);
        self.showTestReport(config, adName, "ADAWARDSUCCESS", adName, sceneName, "");
      }

      @Override
      public void onADAwardFailed(final String adName, final String msg) {
        self.onADAwardFailed(adName, msg);
        self.showTestReport(config, adName, "ADAWARDFAILED", adName, sceneName, msg);
      }
    });

    show_sdk.setBannerADListener(new ITGBannerADListener() {
      @Override
      public void onBannerLoaded(final String adName, final String sdkName) {
        self.onBannerLoaded(adName, sdkName);
        self.showTestReport(config, sdkName, "BANNERLOADED", sdkName, adName, "");

        // The first load for a banner view reports a successful ad view; later reloads of the same
        // view do not.
        BannerAdView bav = self.bannerViews.get(adName);
        if (bav != null && !bav.isReported()) {
          bav.setReported(true);
          self.reportAdViewResult(bav.getSdk(), adName, null);
        }
      }

      @Override
      public void onBannerFailed(final String adName, final String sdkName, final String msg) {
        self.onBannerFailed(adName, sdkName, msg);
        self.showTestReport(config, sdkName, "BANNERFAILED", sdkName, adName, msg);
        // A failure is reported only while the view has no successful report yet, and the reported
        // flag stays unchanged, so later loads can still report.
        BannerAdView bav = self.bannerViews.get(adName);
        if (bav != null && !bav.isReported()) {
          self.reportAdViewResult(sdkRef, adName, msg);
        }
      }

      @Override
      public void onBannerClick(final String adName, final String sdkName) {
        self.onBannerClick(adName, sdkName);
        self.showTestReport(config, sdkName, "BANNERCLICK", sdkName, adName, "");
        self.sendAdCounter(config, "ad_adclick", sdkRef, null);
      }

      @Override
      public void onBannerClose(final String adName, final String sdkName) {
        self.onBannerClose(adName, sdkName);
        self.showTestReport(config, sdkName, "BANNERCLOSE", sdkName, adName, "");
      }
    });

    // Incremented before the counters of this show, which then carry the new order value.
    this.adOrder += 1;

    if (config.type!=TGAdType.TGAdType3rdBanner) {
      // 对于Banner广告不能在这里设置当前显示的SDK对象
      // 因为同一时刻可以有多个Banner对象
      this.currentSdk     = show_sdk;
      this.currentConfig  = config;
      // Non-banner ads report the ad view as successful before the plugin's show runs; banners
      // report theirs on the first load.
      this.reportAdViewResult(show_sdk, sceneName, null);

      this.lastShowTime = TGSDKUtil.getNowTimestamp();
      // With the lock disabled adShowing stays false, so the check at the start of show never
      // blocks.
      this.adShowing    = this.enableShowLock;
      this.awardSent    = false;
    }

    show_sdk.show(context, this, config);
  }

  public synchronized void show(final Activity context, String sceneName) {
    this.show(context, sceneName, null);
  }

  /**
   * A negative index means no level SDK was used and nothing happens. Otherwise the entry is
   * removed only on a successful show and only if the index is still in range; with list [a, b, c]
   * and index 1 a success removes b. The index is reset in both cases.
   */
  private void consumeLevelIndex(int index, boolean shown) {
    if (index >= 0) {
      if (this.levelConfig != null && index < this.levelConfig.getSdkNames().size() && shown) {
        this.levelConfig.remove(index);
      }
      this.levelIndex = -1;
    }
  }

  /**
   * Preloads every tail SDK again with the config of the ad just shown, so tail SDKs are ready for
   * the next award or video show.
   */
  private void preloadTailSdks(Activity context, TGSDKADConfig config) {
    if (this.tailConfig != null && this.tailConfig.hasSdks()) {
      for (String name : this.tailConfig.getSdkNames()) {
        this.preloadSdk(context, name, config);
      }
    }
  }

  // reload the config when the retry limit or the expire time is reached
  private void repreloadIfExpired(Activity context) {
    // Called after each successful award or video show. With limit 10 and expire 600, calls one to
    // nine only store 1 to 9 in the counter while elapsed stays under 600; the tenth call, or any
    // call at 600 or more, resets the counter and requests the config again.
    long elapsed = TGSDKUtil.getNowTimestamp() - this.lastPreloadTime;
    int retry = this.preloadRetryCount + 1;
    TGSDKUtil.debug(String.format("TGSDK repreload %d/%d %d/%d", retry, this.preloadExpireLimit, elapsed, this.preloadExpireTime));
    if (retry < this.preloadExpireLimit && elapsed < this.preloadExpireTime) {
      this.preloadRetryCount = retry;
      return ;
    }
    TGSDKUtil.debug("TGSDK repreload ...");
    // Turning fill-rate off keeps the reload's callbacks from restarting the timer or notifying
    // the app again. The request is built directly because preload refuses once preloaded is set.
    this.fillRateEnabled = false;
    this.preloading = true;
    this.preloadRetryCount = 0;
    PreloadRequest req = new PreloadRequest(context, this);
    req.scene = "0";
    if (this.installedSdkNames == null) {
      req.sdks  = "";
    } else {
      req.sdks  = this.installedSdkNames;
    }
    req.listener = new PreloadCallback(context);
    req.start();
  }

  /**
   * Starts at most one timer, and only after a preload and with a positive interval. The timer is
   * a daemon that runs at once and then every interval seconds, so 60 gives a period of 60000 ms.
   */
  public void startFillRateInterval() {
    if (fillRateTimer==null && this.preloaded && this.fillRateInterval>0) {
      fillRateTimer = new Timer(true);
      final TGSDKAD self = this;
      fillRateTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          try {
            self.fillRateCount += 1;
            if (self.configMap == null || self.configMap.isEmpty()) {
              return ;
            }
            // Sends one counter per distinct adtype; the first scene of each type in map iteration
            // order stands for the type.
            HashSet<Object> exist = new HashSet<Object>(self.configMap.size());
            for (Object objConfig : self.configMap.entrySet()) {
              Map.Entry e = (Map.Entry)objConfig;
              if (!exist.contains(((TGSDKADConfig)e.getValue()).adtype)) {
                exist.add(((TGSDKADConfig)e.getValue()).adtype);
              } else {
                continue;
              }

              TGSDKADConfig config = (TGSDKADConfig)e.getValue();
              try {
                JSONObject params = new JSONObject();
                params.put("adtype",      config.adtype);
                params.put("showtimes",   String.valueOf(TGDatabaseHelper.getInstance().getShowADTimes()));
                params.put("interval",    self.fillRateInterval);
                params.put("times",       self.fillRateCount);

                JSONArray couldList = new JSONArray();
                JSONArray initList = new JSONArray();
                // alllist holds every plugin asked to preload; readylist holds the subset whose
                // couldShow passes for this scene's config.
                for (Object obj : self.readySdkMap.entrySet()) {
                  Map.Entry ev = (Map.Entry)obj;
                  initList.put((String)ev.getKey());
                  if (((ITGSDKAD)ev.getValue()).couldShow(config)) {
                    couldList.put((String)ev.getKey());
                  }
                }
                params.put("readylist", couldList);
                params.put("alllist", initList);

                // Award and video scenes count as ad fill rate; every other type, banners
                // included, uses the CP key.
                String counterKey = "cp_cpfillrate";
                if (config.type == TGAdType.TGAdType3rdAward || config.type == TGAdType.TGAdType3rdVideo) {
                  counterKey = "ad_adfillrate";
                }
                TGSDK.SendCounter(counterKey, params, true);
              } catch (Throwable trh) {
                trh.printStackTrace();
              }
            }
          } catch (Throwable trh) {
            trh.printStackTrace();
          }
        }
      }, 0, this.fillRateInterval*1000);
    }
  }

  public void stopFillRateInterval() {
    if (fillRateTimer!=null) {
      fillRateTimer.cancel();
      fillRateTimer=null;
    }
  }

  /**
   * Returns the absolute path of the scene's cached image named by hashimg, or null when the scene
   * is unknown or the file is missing.
   */
  public String getCPImagePath(String sceneName) {
    TGSDKADConfig config = this.configMap.get(sceneName);
    if (config==null) {
      return null;
    }
    File image = new File(TGSDKUtil.localCachePath(), config.hashimg);
    if (!image.exists()) {
      return null;
    }
    String imagePath = image.getAbsolutePath();
    TGSDKUtil.debug("CP AD Image : "+imagePath);
    return imagePath;
  }
  /**
   * Records that the app showed its CP view. If the previous view got neither a click nor a close,
   * a close is sent for it first; then an ad view is reported with no plugin and the click and
   * close flags are reset.
   */
  public void showCPView(String sceneName) {
    if (!this.sceneShowReported) {
      this.reportAdShowInternal(sceneName, true);
    }
    this.sceneShowReported = false;

    if (!this.cpClicked && !this.cpClosed) {
      TGSDKUtil.debug("[Waring] You need to call TGSDK.reportCPClose:(\""+sceneName+"\") or TGSDK.reportCPClick(\""+sceneName+"\") when finished CP AD");
      this.reportCPClose(sceneName);
    }
    this.reportAdViewResult(null, sceneName, null);
    this.cpViewShown = true;
    this.cpClicked   = false;
    this.cpClosed    = false;
  }
  /**
   * Sends cp_adclick for the scene. If showCPView was not called first it is called here, which
   * also sends the ad view.
   */
  public void reportCPClick(String sceneName) {
    if (!this.cpViewShown) {
      TGSDKUtil.debug("[Waring] You need to call TGSDK.showCPView:(\""+sceneName+"\"); when you popup CP AD");
      this.showCPView(sceneName);
    }
    this.cpViewShown = false;

    if (this.cpClosed) {
      TGSDKUtil.debug("[Waring] You has called TGSDK.reportCPClose(\""+sceneName+"\") do not call TGSDK.reportCPClick(\""+sceneName+"\") at same time");
      return ;
    }

    this.cpClicked = true;
    TGSDKADConfig config = this.configMap.get(sceneName);
    this.sendAdCounter(config, "cp_adclick", null, null);
  }
  /**
   * Sends cp_adclose for the scene, calling showCPView first when the app skipped it.
   */
  public void reportCPClose(String sceneName) {
    if (!this.cpViewShown) {
      TGSDKUtil.debug("[Waring] You need to call TGSDK.showCPView:(\""+sceneName+"\"); when you popup CP AD");
      this.showCPView(sceneName);
    }
    this.cpViewShown = false;

    if (this.cpClicked) {
      TGSDKUtil.debug("[Waring] You has called TGSDK.reportCPClick(\""+sceneName+"\") do not call TGSDK.reportCPClose(\""+sceneName+"\") at same time");
      return ;
    }

    this.cpClosed = true;
    TGSDKADConfig config = this.configMap.get(sceneName);
    this.sendAdCounter(config, "cp_adclose", null, null);
  }

  /**
   * Counts a click only for CP scenes; other scene types and unknown scenes send nothing.
   */
  public void reportAD(String sceneName, String adName) {
    TGSDKADConfig config = this.configMap.get(sceneName);
    if (config != null && config.type == TGAdType.TGAdTypeCP) {
      this.sendAdCounter(config, "cp_adclick", null, null);
    }
  }

  //记录CPAD和三方的显示次数
  private void sendAdCounter(TGSDKADConfig config, String eventId, ITGSDKAD sdk, Map<String, String> params) {
    // Shorthand that marks the event as displayed.
    this.sendAdCounter(config, eventId, true, sdk, params);
  }
  /**
   * Builds and sends one counter; a null config sends nothing. cp_appid comes from the scene
   * config, or else from the current plugin when its platform id is "0". Caller params can
   * override the standard fields but not env and order, which are written last.
   */
  private void sendAdCounter(TGSDKADConfig config, String eventId, boolean isDisplayed, ITGSDKAD sdk, Map<String, String> params) {
    if (config==null) {
      return ;
    }

    String scene = config.scene;
    String toappid = null;
    if (this.configMap!=null && !this.configMap.isEmpty()) {
      TGSDKADConfig adConfig = this.configMap.get(scene);
      if (adConfig!=null && adConfig.toappid!=null && adConfig.toappid.length()>0) {
        toappid = adConfig.toappid;
      }
    }
    if (toappid==null && this.currentSdk!=null) {
      String platform = this.currentSdk.platformId();
      if (platform!=null && platform.equalsIgnoreCase("0")) {
        toappid = ((CPAdSdk)this.currentSdk).toappid();
      }
    }

    Map<String, String> counterParams = new HashMap<String, String>();
    if (sdk!=null) {
      counterParams.put("platform",    sdk.platformId());
      counterParams.put("adversion",   sdk.version());
      counterParams.put("adname",      sdk.name());
    } else {
      counterParams.put("platform",    "0");
      counterParams.put("adversion",   "0");
      counterParams.put("adname",      "");
    }

    counterParams.put("scene",     config.scene);
    counterParams.put("adtype",    config.adType());

    String pk = config.params_key;
    counterParams.put("params_key",pk==null ? "" : pk);
    if (toappid!=null) {
      counterParams.put("cp_appid",    toappid);
    }

    if (isDisplayed) {
      counterParams.put("display",     "1");
    } else {
      counterParams.put("display",     "0");
    }

    // is_auto is added only for ad_adshow and copies the displayed flag.
    if ("ad_adshow".equalsIgnoreCase(eventId)) {
      if (isDisplayed) {
        counterParams.put("is_auto",     "1");
      } else {
        counterParams.put("is_auto",     "0");
      }
    }

    if (params!=null && !params.isEmpty()) {
      for (Object objParams : params.entrySet()) {
        Map.Entry en = (Map.Entry)objParams;
        counterParams.put((String)en.getKey(), (String)en.getValue());
      }
    }
    counterParams.put("env",   String.valueOf(config.env));
    counterParams.put("order", String.valueOf(this.adOrder));
    TGSDK.SendCounter(eventId, counterParams, true);
  }

  // debug report of AD events, enabled by enableADTestReport
  private void showTestReport(final TGSDKADConfig config, final String adName, final String event, final String sdkName, final String scene, final String error) {
    String enableReport = this.getFromSGPROMO("enableADTestReport");
    if (TGSDK.getInstance().debugEnv && enableReport != null && enableReport.equalsIgnoreCase("yes")
            && config != null && adName != null && event != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          TGSDKUtil.debug("AD Test Report : [" + scene + "] " + sdkName + " " + event + " " + error);
        }
      });
    }
  }

  /**
   * A null or empty msg means success. A non-empty msg is sent as "error" with display 0. CP, pop
   * and third-party CP scenes count as cp_adview, all others as ad_adview.
   */
  private void reportAdViewResult(ITGSDKAD sdk, String scene, String msg) {
    TGSDKADConfig config = this.configMap.get(scene);
    Map<String, String> extParams = new HashMap<String, String>();
    boolean suc = true;
    if (msg==null || msg.length()==0) {
      suc = true;
    } else {
      extParams.put("error", msg);
      suc = false;
    }

    if (config == null) {
      extParams.put("scene", scene);
      extParams.put("adtype", "0");
    }

    if (config!=null && (TGAdType.TGAdTypeCP==config.type || TGAdType.TGAdType3rdPop==config.type || TGAdType.TGAdType3rdCP==config.type)) {
      this.sendAdCounter(config, "cp_adview", suc, sdk, extParams);
    } else {
      this.sendAdCounter(config, "ad_adview", suc, sdk, extParams);
    }
  }
  /**
   * Sends ad_addeny with display 0 and no plugin fields; unknown scenes send nothing.
   */
  public void reportADRejected(String scene) {
    TGSDKADConfig config = this.configMap.get(scene);
    if (config!=null) {
      this.sendAdCounter(config, "ad_addeny", false, null, null);
    }
  }
  // 报告唯一到达Show操作的广告
  private void reportAdShowInternal(String scene, boolean isShow) {
    TGSDKADConfig config = this.configMap.get(scene);
    if (config != null) {
      this.sceneShowReported = true;
      this.sendAdCounter(config, "ad_adshow", isShow, null, null);
    }
  }
  /**
   * Lets the app report the show early with is_auto 0; the following show then skips its own
   * ad_adshow.
   */
  public void reportADPreShow(String scene) {
    this.reportAdShowInternal(scene, false);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private ITGSDKAD pickLevelSdk(TGSDKADConfig config) {
    ITGSDKAD ret = null;
    if (this.levelConfig == null) {
      return ret;
    }

    this.levelConfig.refresh();
    if (!this.levelConfig.isActive()) {
      return ret;
    }
    List<String> list = this.levelConfig.getSdkNames();

    if (list==null || list.size()==0) {
      return ret;
    }

    for (int i=0; i<list.size(); i++) {
      String name = list.get(i);
      ret = this.getADSDK(name);
      if (ret!=null && ret.couldShow(config)) {
        this.levelIndex = i;
        TGSDKUtil.debug("levelAD choose : "+ret.name()+" at "+String.valueOf(i));
        return ret;
      }
      TGSDKUtil.debug("levelAD not choose : "+name);
    }
    return null;
  }

  /**
   * One configured name is used only if it can show. With several names, one ready SDK is picked
   * at random with equal odds; null means none is ready.
   */
  private ITGSDKAD pickTailSdk(TGSDKADConfig config) {
    ITGSDKAD ret = null;
    List<String> list = this.tailConfig.getSdkNames();
    if (list==null || list.isEmpty()) {
      return ret;
    }

    int listSize = list.size();
    if (1 == listSize) {
      String name = list.get(0);
      ret = this.getADSDK(name);
      if (ret!=null && ret.couldShow(config)) {
        TGSDKUtil.debug("tailAD choose : "+name);
        return ret;
      }
    } else {
      ArrayList<ITGSDKAD> couldShowList = new ArrayList<ITGSDKAD>(listSize);
      for (String name : list) {
        ITGSDKAD sdk = this.getADSDK(name);
        if (sdk != null && sdk.couldShow(config)) {
          couldShowList.add(sdk);
        }
      }
      listSize = couldShowList.size();
      if (1 == listSize) {
        ret = couldShowList.get(0);
        TGSDKUtil.debug("tailAD choose : "+ret.name());
        return ret;
      } else if(listSize > 1) {
        int idx = new Random().nextInt(listSize);
        ret = couldShowList.get(idx);
        TGSDKUtil.debug("tailAD choose : "+ret.name());
        return ret;
      }
    }
    return null;
  }

  /**
   * Asks each adflow SDK that exists for a price offer and returns the SDK of the best offer; SDKs
   * whose offer is null take no part. Null when there are no offers.
   */
  private ITGSDKAD pickFlowSdk(TGSDKADConfig config) {
    ITGSDKAD ret = null;
    List<TGSDKADFlow.AdFlow> list = new ArrayList<TGSDKADFlow.AdFlow>();
    if (this.adflow!=null && this.adflow.adflow!=null && this.adflow.adflow.size()!=0) {
      for (String name : this.adflow.adflow.keySet()) {
        ITGSDKAD sdk = getADSDK(name);
        if (sdk!=null) {
          TGSDKADFlow.AdFlow afResult = sdk.checkPrice(config);
          if (afResult!=null) {
            list.add(afResult);
          }
        }
      }

      int size = list.size();

      if (size==1) {
        TGSDKADFlow.AdFlow winner = list.get(0);
        ret = this.getADSDK(winner.name);
      } else if (size>1) {
        // Sorts by price difference cast to int with the higher price first, so offers 5 and 3 put
        // the 5 first.
        Collections.sort(list, new Comparator() {
          @Override
          public int compare(Object lhs, Object rhs) {
            TGSDKADFlow.AdFlow lhsFlow = (TGSDKADFlow.AdFlow)lhs;
            TGSDKADFlow.AdFlow rhsFlow = (TGSDKADFlow.AdFlow)rhs;
            return (int)(rhsFlow.price - lhsFlow.price);
          }
        });
        TGSDKADFlow.AdFlow winner = list.get(0);
        ret = this.getADSDK(winner.name);
      }
      if (ret!=null) {
        TGSDKUtil.debug("flowAD: "+" Winsdk name is "+ list.get(0).name+" and price is "+list.get(0).price);
      }
    }
    return ret;
  }

  /**
   * Weighted choice from the scene's content list, using the no-Wi-Fi list when isWIFI() is 0 and
   * that list is not empty. Weights are multiplied by 100. Entries whose plugin is missing, whose
   * weight is negative or unparsable, or whose platform is 0 with weight 0 are skipped, and so are
   * banner SDKs in prison or busy.
   */
  private ITGSDKAD pickContentSdk(TGSDKADConfig config) {
    ITGSDKAD ret = null;

    boolean isEmptyContent = !(  (config.adcontent != null && config.adcontent.size() != 0)
            || (config.adcontent_nowifi!=null && !config.adcontent_nowifi.isEmpty())
    );
    if (isEmptyContent) {
      return ret;
    }

    int max = -1;
    int all = 0;
    String maxName = null;
    Map<String, String> contentSource = config.adcontent;
    if (TGSDK.isWIFI() == 0 && config.adcontent_nowifi != null && !config.adcontent_nowifi.isEmpty()) {
      contentSource = config.adcontent_nowifi;
    }

    if(contentSource!=null) {
      Iterator it = contentSource.keySet().iterator();

      Integer weight = 0;
      String name;
      ITGSDKAD one;
      HashMap<String, Integer> couldUse = new HashMap<String, Integer>();

      // When every content entry is in prison, the prison is emptied first, so banners never stay
      // blocked for good.
      if (config.type == TGAdType.TGAdType3rdBanner) {
        if (this.bannerPrison.size() >= contentSource.size()) {
          this.bannerPrison.clear();
        }
      }
      while (it.hasNext()) {
        name = (String) it.next();
        one = this.getADSDK(name);
        if (one==null) {
          continue;
        }
        try {
          weight = Integer.parseInt(contentSource.get(name)) * 100;
        } catch (NumberFormatException e) {
          continue;
        }
        if (weight<0) {
          continue;
        }
        try {
          String tgPlatform = one.platformId();
          if (Integer.parseInt(tgPlatform)==0 && weight==0) {
            continue;
          }
        } catch (NumberFormatException e) {
          continue;
        }

        if (config.type == TGAdType.TGAdType3rdBanner && this.bannerPrison.containsKey(name)) {
          continue;
        }

        if (config.type == TGAdType.TGAdType3rdBanner && this.bannerSdkSet.containsKey(name)) {
          continue;
        }

        boolean couldShow = one.couldShow(config);
        if (couldShow) {
          all += weight;
          couldUse.put(name, weight);
          if (weight > max) {
            max = weight;
            maxName = name;
          }
        }
      }

      int goodSdkCount = couldUse.size();
      // A banner scene with no usable SDK also empties the prison, so the next attempt sees all
      // SDKs again.
      if (config.type == TGAdType.TGAdType3rdBanner && goodSdkCount == 0) {
        this.bannerPrison.clear();
      }

      ArrayList<ITGSDKAD> couldList;

      if (goodSdkCount > 0 ) {
        // A positive chooseType picks the highest weight; when weights tie, the first in iteration
        // order wins.
        if (config.chooseType>0 && maxName!=null) {
          // choose the SDK with the highest weight
          ret = this.getADSDK(maxName);
        } else {
          // weighted random choice, uniform when all weights are zero
          Random r = new Random();
          int random_using = 0;
          // All-zero weights give each candidate the same chance through an index draw; otherwise
          // the draw lies in [0, total).
          if (all==0) {
            random_using = r.nextInt(goodSdkCount);
          } else {
            random_using = r.nextInt(all);
          }
          int count=0;
          int index=0;
          for (Iterator iterator = couldUse.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Integer> item = (Map.Entry)iterator.next();
            String itemKey = item.getKey();
            Integer itemValue = item.getValue();
            if (goodSdkCount == 1) {
              ret = this.getADSDK(itemKey);
              break;
            } else if(all == 0 && random_using == index) {
              ret = this.getADSDK(itemKey);
              break;
            } else if(count<=random_using && random_using<count+itemValue.intValue()) {
              ret = this.getADSDK(itemKey);
              break;
            }
            count += itemValue.intValue();
            index++;
          }
        }
      } else {
        // With no usable content SDK, a scene whose backfill is positive picks a random CP plugin
        // that can show.
        if (this.cpSdkMap.isEmpty()||config.backfill<=0) {
          return ret;
        }

        // 使用CP广告补量
        couldList = new ArrayList<ITGSDKAD>();
        Iterator iterator = this.cpSdkMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, ITGSDKAD> item = (Map.Entry)iterator.next();
          ITGSDKAD cpOne = item.getValue();
          if (cpOne.couldShow(config)) {
            couldList.add(cpOne);
          }
        }
        goodSdkCount = couldList.size();
        if (1 == goodSdkCount) {
          ret = couldList.get(0);
        } else if(goodSdkCount > 0) {
          int idx = new Random().nextInt(goodSdkCount);
          ret = couldList.get(idx);
        }
      }
    }
    return ret;
  }
  /**
   * Returns the status show would meet, without showing. It follows the order not preloaded, no
   * network, unknown scene, isab 0, CP scene, fixed SDK, tail, level, content list and CP
   * backfill. The first SDK that can show gives TGADIsOK; flow bidding is not checked here.
   */
  public TGAdStatus getADStatus(String sceneName, String sdkName) {
    TGAdStatus retStatus = TGAdStatus.TGADNotReady;
    if (!this.preloaded) {
      // LOG : Can not to show AD because : You has not preloaded
      TGSDKUtil.warning("Can not to show AD [ "+sceneName+" ] because : You have not preloaded, Please call TGSDK.preloadAd");
      retStatus = TGAdStatus.TGADNotPreload;
    } else {
      String enableNoNetwork = getFromSGPROMO("enableNoNetworkMode");
      if (enableNoNetwork!=null && enableNoNetwork.equalsIgnoreCase("yes")) {
        if (TGSDK.isWIFI()==2) {
          retStatus = TGAdStatus.TGADNoNetwork;
          return retStatus;
        }
      }

      TGSDKADConfig config = this.configMap.get(sceneName);
      ITGSDKAD cpSdk = null;
      if (config == null) {
        // LOG : Can not to show AD because : This scene not belong this app
        TGSDKUtil.warning("Can not to show AD [ "+sceneName+" ] because : This scene not belong this app");
        retStatus =  TGAdStatus.TGADConfigNotFound;
      } else if(config.isab == 0) {
        TGSDKUtil.warning("Can not to show AD [ "+sceneName+" ] because : AD Config isab == 0");
        retStatus =  TGAdStatus.TGADIsABTest;
      } else if (config.type == TGAdType.TGAdTypeCP) {
        cpSdk = this.cpSdkMap.get(config.scene);
        if (cpSdk!=null && cpSdk.couldShow(config)) {
          retStatus =  TGAdStatus.TGADIsOK;
        } else {
          TGSDKUtil.warning("[ "+sceneName+" ] not ready");
          retStatus =  TGAdStatus.TGADNotReady;
        }
      } else {
        // A fixed SDK name that resolves to a plugin decides the answer alone. A name that does
        // not resolve falls through to the general checks.
        if (sdkName!=null) {
          ITGSDKAD fixSDK = getADSDK(sdkName);
          if (fixSDK!=null) {
            return (fixSDK.couldShow(config)) ? TGAdStatus.TGADIsOK : TGAdStatus.TGADNotReady;
          }
        }

        if (this.tailConfig != null && tailConfig.isActive()) {
          List<String> tmpList = this.tailConfig.getSdkNames();
          if (tmpList != null && !tmpList.isEmpty()) {
            for (String name : tmpList) {
              ITGSDKAD tsdk = getADSDK(name);
              if (tsdk != null && tsdk.couldShow(config)) {
                return TGAdStatus.TGADIsOK;
              }
            }
          }
        }

        if (this.levelConfig != null && this.levelConfig.isActive()) {
          List<String> list = this.levelConfig.getSdkNames();
          if (list!=null && list.size()>0) {
            String name;
            ITGSDKAD tsdk;
            for (int i=0; i<list.size(); i++) {
              name = list.get(i);
              tsdk = this.getADSDK(name);
              if (tsdk!=null && tsdk.couldShow(config)) {
                return TGAdStatus.TGADIsOK;
              }
            }
          }
        }
        // A scene with neither content list is not ready, even when tail or level SDKs were
        // checked above.
        if (config.adcontent==null && config.adcontent_nowifi==null) {
          TGSDKUtil.warning("Can not to show AD [ "+sceneName+" ] because : AD Content is null");
          return TGAdStatus.TGADNotReady;
        }
        if (!(
                (config.adcontent!=null && !config.adcontent.isEmpty()) ||
                        (config.adcontent_nowifi!=null && !config.adcontent_nowifi.isEmpty())
        )) {
          // 根本不存在广告列表
          TGSDKUtil.warning("Can not to show AD [ "+sceneName+" ] because : AD Content count == 0");
          return TGAdStatus.TGADNotReady;
        }
        // On Wi-Fi a scene with only a no-Wi-Fi list has no list to draw from.
        Map<String, String> contentList = config.adcontent != null ? config.adcontent : new HashMap<String, String>();
        if (TGSDK.isWIFI()==0 &&
                config.adcontent_nowifi!=null && !config.adcontent_nowifi.isEmpty()) {
          contentList = config.adcontent_nowifi;
        }
        if (config.type == TGAdType.TGAdType3rdBanner) {
          if (this.bannerPrison.size() >= contentList.size()) {
            this.bannerPrison.clear();
          }
        }
        for (HashMap.Entry<String, String> en : contentList.entrySet()) {
          String name = en.getKey();
          ITGSDKAD tp = getADSDK(name);
          if (tp == null) {
            continue;
          }

          int platformInt = -1;
          int proportionInt = -1;

          try {
            platformInt = Integer.parseInt(tp.platformId());
            if (platformInt<0) {
              continue;
            }
          } catch(NumberFormatException e) {
            continue;
          }

          // An unparsable weight stays at -1 and is then skipped like a negative one.
          try {
            proportionInt = Integer.parseInt(en.getValue());
          } catch(NumberFormatException e) {
            //do nothing
          }

          if (proportionInt<0 || (platformInt==0 && proportionInt==0)) {
            continue;
          }

          if (config.type == TGAdType.TGAdType3rdBanner && this.bannerPrison.containsKey(name)) {
            TGSDKUtil.debug(name+" in bannerPrison");
            continue;
          }

          if (config.type == TGAdType.TGAdType3rdBanner && this.bannerSdkSet.containsKey(name)) {
            TGSDKUtil.debug(name+" in bannerSDKSet");
            continue;
          }

          if (tp.couldShow(config)) {
            return TGAdStatus.TGADIsOK;
          }
        }

        // CP backfill
        if (config.backfill>0 && this.cpSdkMap!=null && !this.cpSdkMap.isEmpty()) {
          Iterator iterator = this.cpSdkMap.values().iterator();
          while (iterator.hasNext()) {
            cpSdk = (ITGSDKAD)iterator.next();
            if (cpSdk.couldShow(config)) {
              return TGAdStatus.TGADIsOK;
            }
          }
        }
        TGSDKUtil.warning("[ "+sceneName+" ] not ready");
        return TGAdStatus.TGADNotReady;
      }
    }
    return retStatus;
  }

  public TGAdStatus getADStatus(String sceneName) {
    return this.getADStatus(sceneName, null);
  }
  /**
   * True only when getADStatus returns TGADIsOK.
   */
  public boolean couldShow(String sceneName, String sdkName) {
    return TGAdStatus.TGADIsOK == this.getADStatus(sceneName, sdkName);
  }
  public boolean couldShow(String sceneName) {
    return this.couldShow(sceneName, null);
  }

  public void setADListener(ITGADListener cb) {
    this.adListener = cb;
  }

  public void setRewardVideoADListener(ITGRewardVideoADListener cb) {
    this.rewardVideoListener = cb;
  }

  public void setMonitorListener(ITGADMonitorListener cb) {
    this.monitorListener = cb;
  }

  // External config , from sgpromo.plist
  public String getFromSGPROMO(String key) {
    return TGSDK.getSDKConfig(key);
  }

  /**
   * Runs on the UI thread. "tgcpad" resolves to the scene's CP plugin, and other names are created
   * once through the factory, initialized and stored. During a reload an existing plugin is only
   * preloaded again, without the listener, cache cleaning or readySdkMap steps.
   */
  private void preloadSdk(final Activity context, final String sdkName, final TGSDKADConfig config) {
    final TGSDKAD self = this;
    TGSDK.getInstance().runAtUIThread(new Runnable() {
      @Override
      public void run() {
        ITGSDKAD adSDK = null;
        //初始化tgcpad
        if (sdkName.equalsIgnoreCase("tgcpad")) {
          adSDK = self.cpSdkMap.get(config.scene);
        } else {
          ITGSDKAD exsit = self.sdkMap.get(sdkName);
          if (exsit!=null && !self.fillRateEnabled) {
            exsit.preload(context, self, config, self);
            return ;
          }

          adSDK = self.sdkMap.get(sdkName);
          if (adSDK == null) {
            // 初始化不同插件
            adSDK = TGSDKADSDKFactory.sdk(context, sdkName);
            if (adSDK != null) {
              adSDK.init(self);
              self.sdkMap.put(sdkName, adSDK);
            }
          }
        }

        if (adSDK != null && config != null) {
          adSDK.setADMonitorListener(self);

          // Cache cleaning, when enabled, runs before every preload of the plugin.
          if (self.enableCleanCache) {
            adSDK.cleanCache();
          }

          adSDK.preload(context, self, config, self);

          // The plugin is marked ready when asked to preload, not when its load completes.
          self.readySdkMap.put(sdkName, adSDK);
        }
      }
    });
  }

  /**
   * Checks the scene-keyed CP map first and then the SDK map; null when neither has the name.
   */
  public ITGSDKAD getADSDK(String sdkName) {
    ITGSDKAD ret = this.cpSdkMap.get(sdkName);
    if (ret == null) {
      ret = this.sdkMap.get(sdkName);
    }
    return ret;
  }

  /**
   * Returns null when the cache file is missing, empty or not valid JSON; read and parse errors
   * are only logged.
   */
  private static JSONObject readLocalAdConfig() {
    String jsonString = null;
    try{
      jsonString = TGSDKUtil.readFromTGCache("adconfig.json");
    } catch (Exception e){
      e.printStackTrace();
    }
    JSONObject config = null;
    if (!TextUtils.isEmpty(jsonString)) {
      try {
        config = new JSONObject(jsonString);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return config;
  }

  /**
   * The order matters: plugin detection must run before the first preload so that
   * installedSdkNames is sent. The final onResume registers the connectivity receiver. context
   * must be an Activity, because it is cast.
   */
  private TGSDKAD(Context context) {
    this.sdkMap             = new HashMap<String, ITGSDKAD>();
    this.configMap          = new HashMap<String, TGSDKADConfig>();
    this.cpSdkMap           = new HashMap<String, ITGSDKAD>();
    this.bannerPrison       = new ConcurrentHashMap<String, Boolean>(8);
    this.bannerViews        = new ConcurrentHashMap<String, BannerAdView>(4);
    this.bannerSdkSet       = new ConcurrentHashMap<String, Boolean>(4);

    this.networkType        = TGSDK.isWIFI();
    this.prefs              = context.getSharedPreferences("TGCPADCount", Activity.MODE_PRIVATE);
    TGDatabaseHelper.setup(context);

    // Clean cache
    TGSDKUtil.cleanTGSDKCache();

    // Load CP Ad Count
    this.loadCpCounts();
    // Detect Installed SDK
    detectInstalledSdks((Activity)context);

    onResume((Activity)context);
  }

  // INTERFACE  ITGADListener BEGIN
  @Override
  public void onShowSuccess(final String adName) {
    if (this.adListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          adListener.onShowSuccess(adName);
        }
      });
    }
    // Server-to-server reporting covers only award scenes; the returned adid lands in lastAdId
    // through requestCallback.
    if (this.enableS2S
            && this.currentConfig != null
            && this.currentConfig.type == TGAdType.TGAdType3rdAward
            ) {
      if (TextUtils.isEmpty(userData)) {
        userData = "";
      }
      AdShowRequest req = new AdShowRequest().setAdName(adName).setScene(this.currentConfig.scene).setUserData(userData);
      req.listener = requestCallback;
      req.start();
    }
  }

  @Override
  public void onShowFailed(final String adName, final String msg) {
    String warnMessage = "AD Show fail : ["+adName+"] "+msg;
    // Every show failure is also posted as a caught exception through TGSDKUtil, whether or not an
    // app listener is set.
    TGSDKUtil.postCatchedExceptionToBugly(new TGSDKADShowADFailException(warnMessage));
    if (this.adListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          adListener.onShowFailed(adName, msg);
        }
      });
    }
  }

  @Override
  public void onADClick(final String adName) {
    if (this.adListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          adListener.onADClick(adName);
        }
      });
    }
  }

  @Override
  public void onADClose(final String adName) {
    if (this.adListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          adListener.onADClose(adName);
        }
      });
    }
  }

  @Override
  public void onADComplete(final String adName) {
    if (this.adListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          adListener.onADComplete(adName);
        }
      });
    }
  }

  // INTERFACE ITGADLISTER END

  public void showTestView(final Activity context, final String sceneName) {
    if (this.testView != null || TextUtils.isEmpty(sceneName)) {
      return ;
    }

    if (!preloaded) {
      TGSDKUtil.warning("Can not to show TestView because : You have not preloaded, Please call TGSDK.preloadAd");
      return ;
    }

    TGSDKADConfig config = this.configMap.get(sceneName);
    if (config==null || !(
                    (config.adcontent!=null && config.adcontent.size()!=0) || (config.adcontent_nowifi!=null && !config.adcontent_nowifi.isEmpty())
            )
            ) {
      return ;
    }
    Map<String, String> usingContent = config.adcontent != null ? config.adcontent : new HashMap<String, String>();
    if (TGSDK.isWIFI()==0 && config.adcontent_nowifi!=null && !config.adcontent_nowifi.isEmpty()) {
      usingContent = config.adcontent_nowifi;
    }

    ArrayList<String> sdkNames = new ArrayList<String>();
    sdkNames.addAll(usingContent.keySet());

    if (config.type==TGAdType.TGAdType3rdAward || config.type==TGAdType.TGAdType3rdVideo) {
      // append ad level group
      if (this.levelConfig != null) {
        this.levelConfig.refresh();
        if (this.levelConfig.isActive()) {
          List<String> l = this.levelConfig.getSdkNames();
          if (l!=null && !l.isEmpty()) {
            for (String ad : l) {
              if (!sdkNames.contains(ad)) {
                sdkNames.add(ad);
              }
            }
          }
        }
      }
    }

    // The names are joined with commas and split again, so each item is an SDK name found by
    // getADSDK.
    String fixAdList = "";
    for (String adName : sdkNames) {
      ITGSDKAD sdkRef = getADSDK(adName);
      if (sdkRef!=null) {
        if (!TextUtils.isEmpty(fixAdList)) {
          fixAdList += ","+adName;
        } else {
          fixAdList = adName;
        }
      }
    }
    if (TextUtils.isEmpty(fixAdList) || context==null) {
      if (TextUtils.isEmpty(fixAdList)) {
        TGSDKUtil.debug("No Ad plugin found");
      } else if(context==null) {
        TGSDKUtil.debug("Context is null");
      }
      return ;
    }
    List<TestSuiteItem> mList = new ArrayList<TestSuiteItem>();
    String[] fixArr = fixAdList.split(",");
    for (String item : fixArr) {
      boolean couldShow = TGSDKAD.getInstance().couldShow(sceneName, item);
      boolean inited = sdkMap.get(item).checkParams(this);
      mList.add(new TestSuiteItem(item, inited, couldShow));
    }

    this.testView = new TestSuiteView(context, sceneName, mList).show();
    final TGSDKAD self = this;
    // Clearing testView on close lets showTestView open the view again.
    this.testView.setListener(new TestSuiteView.TestSuiteViewListener() {
      @Override
      public void onClose() {
        self.testView = null;
      }
    });
  }
  public void preload(final Activity context) {
    this.preload(context, null);
  }
  /**
   * Result handler for PreloadRequest. parseResponse has already run loadFromJSON when onSuccess
   * is called, so an empty configMap there means the response had no usable scenes and is treated
   * as a failure.
   */
  final class PreloadCallback implements BaseRequest.RequestListener {

    private Activity activity;
    private TGSDKAD owner = TGSDKAD.this;

    PreloadCallback(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onSuccess(BaseRequest request, Map<String, String> info) {
      if (owner.configMap!=null && !owner.configMap.isEmpty()) {
        owner.preloading = false;
        owner.preloaded = true;
        owner.lastPreloadTime = TGSDKUtil.getNowTimestamp();
        // The app is notified, and the data plugin loaded, only when a preload listener was given;
        // without one, the timer also does not start here.
        if (owner.preloadListener!=null) {
          StringBuilder nameList = new StringBuilder();
          if (owner.configMap != null && !owner.configMap.isEmpty()) {
            Iterator it = owner.configMap.keySet().iterator();
            while (it.hasNext()) {
              nameList.append((String) it.next());
              if (it.hasNext()) {
                nameList.append(",");
              }
            }
          }
          owner.onPreloadSuccess(nameList.toString());

          owner.dataSdkPreload(activity);
        }
      } else {
        onFailure(request, "Info not found from preload response");
      }
    }

    /**
     * Falls back in order to the cached adconfig.json with an "info" key, then to scenes built
     * from the SGPROMO keys. Only when both are missing or fail does the app get onPreloadFailed
     * with the request's message.
     */
    @Override
    public void onFailure(BaseRequest request, String msg) {
      owner.preloading = false;
      Log.e("TGSDK", "preload Error : " + msg);

      JSONObject cacheInfo = readLocalAdConfig();
      if (cacheInfo != null && cacheInfo.has("info")) {
        TGSDKUtil.warning("WARING : I can not fetch config data from TGServer, So load from location");
        owner.loadFromJSON(activity, cacheInfo);
        owner.preloaded = true;
        if (owner.preloadListener != null) {
          StringBuilder nameList = new StringBuilder();
          if (owner.configMap != null && !owner.configMap.isEmpty()) {
            Iterator it = owner.configMap.keySet().iterator();
            while (it.hasNext()) {
              nameList.append((String) it.next());
              if (it.hasNext()) {
                nameList.append(",");
              }
            }
          }
          owner.onPreloadSuccess(nameList.toString());
        }
      } else {

        // Without a server answer the country stays unknown; "-1" marks that.
        if (owner.countryId==null) {
          owner.countryId = "-1";
        }
        JSONObject plistInfo = new JSONObject();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String addTime = fmt.format(new Date());

        plistInfo = owner.addSgpromoScenes(plistInfo, "CPAdScenes",             "1", addTime);
        plistInfo = owner.addSgpromoScenes(plistInfo, "IncentivizedAdScenes",   "2", addTime);
        plistInfo = owner.addSgpromoScenes(plistInfo, "VideoADScenes",          "3", addTime);
        plistInfo = owner.addSgpromoScenes(plistInfo, "InterstitialAdScenes",   "4", addTime);
        if (plistInfo.length() > 0) {
          JSONObject config = new JSONObject();
          try {
            config.put("info", plistInfo);
            // __islocal__ stops loadFromJSON from writing this built config over the cached server
            // config.
            config.put("__islocal__", true);
            TGSDKUtil.warning("WARING : I can not fetch config data from TGServer, So load from sgpromo.plist");
            owner.loadFromJSON(activity, config);
            owner.preloaded = true;
            if (owner.preloadListener != null) {
              StringBuilder nameList = new StringBuilder();
              if (owner.configMap != null && !owner.configMap.isEmpty()) {
                Iterator it = owner.configMap.keySet().iterator();
                while (it.hasNext()) {
                  nameList.append((String) it.next());
                  if (it.hasNext()) {
                    nameList.append(",");
                  }
                }
              }
              owner.onPreloadSuccess(nameList.toString());
            }
            return;
          } catch (JSONException err) {
            TGSDKUtil.warning("WARING : I can't fetch config data from TGServer, But when I try to load from sgpromo.plist I catch an error : " + err.getLocalizedMessage());
          }
        }
        owner.onPreloadFailed("", msg);
      }
    }
  }

  /**
   * Config request for scene "0" with the installed plugin list, device and app facts, the show
   * count and CP counts.
   */
  final static class PreloadRequest extends BaseRequest {
    private Activity activity;
    private TGSDKAD owner = null;
    public String scene = null;
    public String sdks = null;
    PreloadRequest(Activity activity, TGSDKAD owner) {
      this.activity = activity;
      this.owner = owner;
    }

    @Override
    protected String getUrl() {
      return "api.adsdk.example/api.php?";
    }

    @Override
    protected void buildParams() {
      super.buildParams();
      params.put("c", "adsense");
      params.put("a", "api");

      String tgid = TGSDK.getInstance().tgid;
      // Missing tgid and register time are sent as empty strings; the register time is URL-encoded
      // in UTF-8.
      if (tgid == null) {
        tgid = "";
      }
      params.put("tgid", tgid);

      String register_time = TGSDK.getInstance().userRegisterDate;
      if (register_time == null) {
        register_time = "";
      } else {
        try {
          register_time = URLEncoder.encode(register_time, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          register_time = "";
          e.printStackTrace();
        }
      }
      params.put("register_time", register_time);

      params.put("scene", scene);
      params.put("sdks", sdks);
      params.put("appid", TGSDK.getInstance().appID);
      params.put("iswifi", String.valueOf(TGSDK.isWIFI()));
      params.put("bundleid", TGSDK.getInstance().bundleID);
      params.put("version", TGSDK.SDK_VERSION);
      params.put("appversion", TGSDK.getInstance().bundleVersion);
      params.put("osversion", String.valueOf(Build.VERSION.SDK_INT));

      params.put("show_ad_times", String.valueOf(TGDatabaseHelper.getInstance().getShowADTimes()));

      // In the debug environment a GMT timestamp as yyyyMMddHHmmss is added as nocache, so each
      // debug request differs.
      if (TGSDK.getInstance().debugEnv) {
        params.put("debug", "yes");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = fmt.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
        params.put("nocache", date);
      }

      // report CP AD show counts
      if (this.owner.cpAdCounts!=null && !this.owner.cpAdCounts.isEmpty()) {
        for (Object obj : this.owner.cpAdCounts.keySet()) {
          String adid = (String)obj;
          long times = this.owner.cpAdCounts.get(adid);
          params.put(adid, String.valueOf(times));
        }
      }
    }

    @Override
    protected Map<String, String> parseResponse(JSONObject jo) {
      // Loads the config before the listener's onSuccess runs, and returns an empty map because
      // callers need no response fields.
      owner.loadFromJSON(activity, jo);
      return new HashMap<String, String>(1);
    }


  }

  /**
   * Refuses while a request is in flight and after a finished preload. With no network the
   * listener is kept and the preload waits for the connectivity receiver.
   */
  public synchronized void preload(final Activity context, final ITGPreloadListener listener) {
    if (this.preloading) {
      TGSDKUtil.warning("[Waring] TGSDK is preloading...wait please.");
      return;
    }
    if (this.preloaded) {
      TGSDKUtil.warning("[Waring] TGSDK has preloaded do not try again.");
      return;
    }

    if (2 == TGSDK.isWIFI()) {
      // no network: preload once the connectivity changes
      if (listener != null) {
        this.preloadListener = listener;
      }
      this.preloadPending = true;
      return;
    }

    this.preloading = true;
    if (listener != null) {
      this.preloadListener = listener;
    }

    // do-while(false) acts as a block that break can leave when the self-healing cache file is
    // missing or empty; a parse error leaves the filter null.
    do {
      String res = null;
      try {
        res = TGSDKUtil.readFromTGCache("selfhealing.1.8.1.json");
      } catch (Exception e) {}
      if(TextUtils.isEmpty(res)) {
        break;
      }

      TGSDKUtil.debug("Load Self-Healing filter : "+res);
      try {
        JSONObject filterObj = new JSONObject(res);
        Iterator it = filterObj.keys();
        this.selfHealingFilter = new Hashtable<String, String>(filterObj.length());
        while(it.hasNext()) {
          String className = (String)it.next();
          this.selfHealingFilter.put(className, className);
        }
      } catch (Exception e) {
        this.selfHealingFilter = null;
      }
    } while (false);

    PreloadRequest req = new PreloadRequest(context, this);
    req.scene = "0";
    if (this.installedSdkNames == null) {
      req.sdks  = "";
    } else {
      req.sdks  = this.installedSdkNames;
    }
    req.listener = new PreloadCallback(context);
    req.start();
  }

  /**
   * Asks the factory for each known plugin name without creating it for use, and keeps the names
   * whose checkADSDK passes. Two passing plugins a and b give "a,b" and a count of 2; when none
   * pass the names stay null and preload sends an empty string.
   */
  private void detectInstalledSdks(Activity context) {
    StringBuilder clientSdks = new StringBuilder();
    String[] adsdks = ADPlatform.ADSDK_NAMES;
    boolean hasAdd = false;
    for (String sdkName : adsdks) {
      ITGSDKAD adsdk = TGSDKADSDKFactory.sdk(context, sdkName, false);
      if (adsdk == null) {
        continue;
      }

      if (adsdk.checkADSDK(this)) {
        if (hasAdd) {
          clientSdks.append(",");
        }
        clientSdks.append(adsdk.name());
        this.installedSdkCount += 1;

        hasAdd = true;
      }
    }

    if (hasAdd) {
      this.installedSdkNames = clientSdks.toString();
      TGSDKUtil.debug("Install AD Plugins : "+this.installedSdkNames);
    }
  }

  /**
   * Registers the static receiver once; a registration error leaves it null so a later call tries
   * again. Then forwards the resume to each loaded plugin, catching each plugin's exception so the
   * others still run.
   */
  public void onResume(final Activity context) {
    if (connectivityReceiver==null) {
      try{
        connectivityReceiver = new NetworkChangeReceiver(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);
      } catch (Throwable trh) {
        connectivityReceiver = null;
      }
    }
    if(this.sdkMap==null || this.sdkMap.isEmpty()) {
      return ;
    }

    for (String key : this.sdkMap.keySet()) {
      ITGSDKAD someone = this.getADSDK(key);
      if (someone==null) {
        continue;
      }
      try {
        someone.onResume(context);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }

  /**
   * The receiver is unregistered and adOrder reset only while no ad has had a show success, so an
   * ad on screen keeps both.
   */
  public void onPause(Activity context) {
    if(connectivityReceiver!=null && !this.adShowSuccess) {
      try {
        context.unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
      } catch (Throwable trh) {
        trh.printStackTrace();
      }
    }
    if (!this.adShowSuccess) {
      this.adOrder = 0;
    }
    if (this.sdkMap==null || this.sdkMap.isEmpty()) {
      return ;
    }
    for (String key : this.sdkMap.keySet()) {
      ITGSDKAD someone = this.getADSDK(key);
      if (someone==null) {
        continue;
      }
      try {
        someone.onPause(context);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }

  public void onStart(Activity context) {
    if (this.sdkMap==null || this.sdkMap.isEmpty()) {
      return ;
    }
    for (String key : this.sdkMap.keySet()) {
      ITGSDKAD someone = this.getADSDK(key);
      if (someone==null) {
        continue;
      }
      try {
        someone.onStart(context);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }

  public void onStop(Activity context) {
    if (this.sdkMap==null || this.sdkMap.isEmpty()) {
      return ;
    }
    for (String key : this.sdkMap.keySet()) {
      ITGSDKAD someone = this.getADSDK(key);
      if (someone==null) {
        continue;
      }
      try {
        someone.onStop(context);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }

  /**
   * Cleans each plugin's cache before destroying it when cleaning is enabled.
   */
  public void onDestroy(Activity context) {
    if (this.sdkMap==null || this.sdkMap.isEmpty()) {
      return ;
    }
    for (String key : this.sdkMap.keySet()) {
      ITGSDKAD someone = this.getADSDK(key);
      if (someone==null) {
        continue;
      }
      try {
        if (this.enableCleanCache) {
          someone.cleanCache();
        }
        someone.onDestroy(context);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }

  public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
    if (this.sdkMap==null || this.sdkMap.isEmpty()) {
      return ;
    }
    for (String key : this.sdkMap.keySet()) {
      ITGSDKAD someone = this.getADSDK(key);
      if (someone==null) {
        continue;
      }
      try {
        someone.onActivityResult(context, requestCode, resultCode, data);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }

  public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
    if (this.sdkMap==null || this.sdkMap.isEmpty()) {
      return ;
    }
    for (String key : this.sdkMap.keySet()) {
      ITGSDKAD someone = this.getADSDK(key);
      if (someone==null) {
        continue;
      }
      try {
        someone.onRequestPermissionsResult(context, requestCode, permissions, grantResults);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // INTERFACE  ITGPreloadListener
  @Override
  public void onPreloadSuccess(final String adName) {
    if (fillRateEnabled) {
      this.startFillRateInterval();
      if (this.preloadListener != null) {
        TGSDK.getInstance().runAtUIThread(new Runnable() {
          @Override
          public void run() {
            preloadListener.onPreloadSuccess(adName);
          }
        });
      }
    }
  }

  @Override
  public void onPreloadFailed(final String adName, final String error) {
    // Like success, failures reach the app only while fill-rate is on.
    if (this.preloadListener != null && fillRateEnabled) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          preloadListener.onPreloadFailed(adName, error);
        }
      });
    }
  }
  // End - INTERFACE  ITGPreloadListener

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // INTERFACE  ITGADMonitorListener
  @Override
  public void onCPADLoaded(final String adName) {
    {
      Map<String, String> params = new HashMap<String, String>(1);
      if (adName != null) {
        params.put("adname", adName);
      } else {
        params.put("adname", "unknow");
      }
      TGSDK.SendCounter("cp_adloaded", params);
    }
    if (this.preloadListener != null) {
      final TGSDKAD self = this;
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          if (self.testView != null) {
            self.testView.refresh();
          }
          preloadListener.onCPADLoaded(adName);
        }
      });
    } else {
      final TGSDKAD self = this;
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          if (self.testView != null) {
            self.testView.refresh();
          }
        }
      });
    }
  }


  @Override
  public void onVideoADLoaded(final String adName) {
    {
      Map<String, String> params = new HashMap<String, String>(1);
      if (!TextUtils.isEmpty(adName)) {
        params.put("adname", adName);
      } else {
        params.put("adname", "unknow");
      }
      TGSDK.SendCounter("ad_adloaded", params);
    }
    if (this.preloadListener != null) {
      final TGSDKAD self = this;
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          if (self.testView != null) {
            self.testView.refresh();
          }
          preloadListener.onVideoADLoaded(adName);
        }
      });
    } else {
      final TGSDKAD self = this;
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          if (self.testView != null) {
            self.testView.refresh();
          }
        }
      });
    }
  }

  /**
   * Fetch failures without an ad name are ignored. Others are logged, counted with "unknow" for a
   * null error, passed to the monitor listener and posted as a caught exception.
   */
  @Override
  public void onADFetchFailed(final String adName, String error) {
    if (adName == null || adName.length() == 0) {
      return;
    }

    Map<String, String> params = new HashMap<String, String>();
    params.put("adname", adName);
    final String errorMsg = (error == null) ? "unknow" : error;
    params.put("error", errorMsg);

    String warnMessage = "Fetch AD fail : ["+adName+"] "+errorMsg;

    TGSDKUtil.warning(warnMessage);
    TGSDK.SendCounter("ad_fetchfail", params, true);
    if (this.monitorListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          monitorListener.onADFetchFailed(adName, errorMsg);
        }
      });
    }
    TGSDKUtil.postCatchedExceptionToBugly(new TGSDKADFetchFailException(warnMessage));
  }

  // END - INTERFACE  ITGADMonitorListener

  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onADSkip(final String adName) {
    this.sendAdCounter(this.currentConfig, "ad_adskip", this.currentSdk, null);
    if (this.monitorListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          monitorListener.onADSkip(adName);
        }
      });
    }
  }

  @Override
  public void onADAward(boolean flag, String msg) {
    TGSDKUtil.debug("onAdAward:   " + flag + "[ " + lastAdId + " ]");
    if (this.enableS2S && !TextUtils.isEmpty(lastAdId)) {
      AwardRequest request = new AwardRequest(lastAdId, flag ? 1 : 0);
      request.listener = requestCallback;
      request.start();
    }
  }

  @Override
  public void onADAwardSuccess(final String adName) {
    // awardSent turns duplicate success callbacks within one show into a single notice; failures
    // are always forwarded.
    if (this.rewardVideoListener != null && !this.awardSent) {
      this.awardSent = true;
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          rewardVideoListener.onADAwardSuccess(adName);
        }
      });
    }
  }

  @Override
  public void onADAwardFailed(final String adName, final String msg) {
    if (this.rewardVideoListener != null) {
      TGSDK.getInstance().runAtUIThread(new Runnable() {
        @Override
        public void run() {
          rewardVideoListener.onADAwardFailed(adName, msg);
        }
      });
    }
  }

  /**
   * Loads the optional data plugin after a preload succeeds. Its close or show failure ends the ad
   * close that show held back.
   */
  private void dataSdkPreload(Activity context) {
    ITGDATASDK sdk = TGSDKADSDKFactory.dataSdk(context, "data");
    if (sdk == null) {
      this.dataPluginReady = false;
      return ;
    }
    this.dataSdk = sdk;
    this.dataPluginReady = true;
    final TGSDKAD self = this;
    // the data plugin is shown after an AD closes, so its close finishes the pending AD
    this.dataSdk.setADListener(new ITGADListener() {
      @Override
      public void onShowSuccess(String adName) {
      }

      @Override
      public void onShowFailed(String adName, String msg) {
        self.onADClose(self.pendingAdName);
      }

      @Override
      public void onADComplete(String adName) {
      }

      @Override
      public void onADClick(String adName) {
      }

      @Override
      public void onADClose(String adName) {
        self.onADClose(self.pendingAdName);
      }
    });
    // forward pay callbacks to the listener set by setPayListener
    this.dataSdk.setDataPayListener((ITGDataPayListener) Proxy.newProxyInstance(
            ITGDataPayListener.class.getClassLoader(),
            new Class<?>[]{ITGDataPayListener.class},
            new InvocationHandler() {
              @Override
              public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (self.payListener != null) {
                  return method.invoke(self.payListener, args);
                }
                return null;
              }
            }));
    this.dataSdk.preload(context, this, null, null);
  }

  // fallback scene config built from the sgpromo.plist keys
  private JSONObject addSgpromoScenes(JSONObject info, String key, String type, String addTime) {
    String scenes;
    if (TGSDK.getInstance().debugEnv) {
      scenes = getFromSGPROMO("Dev" + key);
    } else {
      scenes = getFromSGPROMO(key);
    }
    if (scenes != null) {
      scenes = scenes.trim();
    }
    if (scenes == null || scenes.length() == 0) {
      return info;
    }
    String[] names = scenes.split(",");
    if (names.length > 0) {
      try {
        for (String name : names) {
          JSONObject scene = new JSONObject();
          scene.put("id", "-1");
          scene.put("name", name);
          scene.put("starttime", "0000-00-00 00:00:00");
          scene.put("endtime", "0000-00-00 00:00:00");
          scene.put("url", "");
          scene.put("img", "");
          scene.put("info", "");
          scene.put("addtime", addTime);
          scene.put("platform", "0");
          scene.put("appid", getFromSGPROMO("appid"));
          scene.put("toappid", "");
          scene.put("scene", name);
          scene.put("status", "0");
          scene.put("ab", "0");
          scene.put("type", type);
          if (type.equalsIgnoreCase("1")) {
            scene.put("cpadnetwork", "heyzap_cp");
          } else {
            scene.put("cpadnetwork", "");
          }
          scene.put("reward", "");
          scene.put("is_level", "1");
          scene.put("scene_name", name);
          scene.put("status_name", "");
          scene.put("isab", "1");
          JSONObject adcontent = new JSONObject();
          adcontent.put("third_unityads", "40");
          adcontent.put("third_vungle", "40");
          adcontent.put("third_domob", "40");
          adcontent.put("third_oneway", "40");
          scene.put("adcontent", adcontent);
          scene.put("params_key", "local");
          info.put(name, scene);
        }
      } catch (JSONException e) {
        TGSDKUtil.debug("WARING : I can't fetch config data from TGServer, But when I try to load from sgpromo.plist I catch an error : "
                + e.getLocalizedMessage());
      }
    }
    return info;
  }

  /**
   * Applies one config object and then starts the plugin preloads, possibly after a consent
   * dialog. Server responses with "info" are cached; a JSON error in the main fields ends loading
   * with a log line.
   */
  private void loadFromJSON(final Activity context, JSONObject jo) {
    try {
      boolean isPreloadLevelAd = false;
      if (jo != null && jo.length() > 0 && jo.has("info") && !jo.has("__islocal__")) {
        String outData = jo.toString();
        try {
          TGSDKUtil.writeToTGCache("adconfig.json", outData);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      boolean sdkLoaded = false;
      if (jo.has("sdk")) {
        try {
          JSONObject sdks = jo.getJSONObject("sdk");
          Iterator it = sdks.keys();
          while (it.hasNext()) {
            String key = (String) it.next();
            try {
              JSONObject aSdk = sdks.getJSONObject(key);
              // Per-plugin parameters go into the SDK config only where that key has no value yet,
              // so local settings win.
              if (aSdk.has("params")) {
                JSONObject params = aSdk.getJSONObject("params");
                Iterator itParams = params.keys();
                while (itParams.hasNext()) {
                  String pramsName = (String) itParams.next();
                  String paramsVal = String.valueOf(params.get(pramsName));
                  if (TextUtils.isEmpty(TGSDK.getSDKConfig(pramsName))) {
                    TGSDK.setSDKConfig(pramsName, paramsVal);
                  }
                }
              }
            } catch (JSONException e) {

            }
          }
          sdkLoaded = true;
        } catch (JSONException e) {

        }
      }
      if (!sdkLoaded) {
        TGSDKUtil.warning("Your AppID or Bundle ID (Package Name) is not as same as which you registed on AdCenter");
      }

      // channelID is taken only when the response's bundle id matches this app's.
      if (jo.has("bundleid")) {
        try {
          if (String.valueOf(jo.get("bundleid")).equalsIgnoreCase(TGSDK.getInstance().bundleID) && jo.has("channelid")) {
            TGSDK.getInstance().channelID = String.valueOf(jo.get("channelid"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      if (jo.has("country_id")) {
        this.countryId = String.valueOf(jo.get("country_id"));
      }

      // Expire time: default first, then the response, then the SDK config. A response of 300 with
      // "900" in the config gives 900; an unparsable value keeps the earlier one.
      this.preloadExpireTime = DEFAULT_PRELOAD_EXPIRE_TIME;
      if (jo.has("expire_time")) {
        try {
          this.preloadExpireTime = Integer.parseInt(String.valueOf(jo.get("expire_time")));
        } catch (NumberFormatException e) {}
      }
      String expireTime = TGSDK.getSDKConfig("tgsdk_preload_expire_time");
      if (expireTime != null) {
        try {
          this.preloadExpireTime = Integer.parseInt(expireTime);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }

      this.preloadExpireLimit = DEFAULT_PRELOAD_EXPIRE_LIMIT;
      if (jo.has("expire_limit")) {
        try {
          this.preloadExpireLimit = Integer.parseInt(String.valueOf(jo.get("expire_limit")));
        } catch (NumberFormatException e) {}
      }
      String expireLimit = TGSDK.getSDKConfig("tgsdk_preload_expire_limit");
      if (expireLimit != null) {
        try {
          this.preloadExpireLimit = Integer.parseInt(expireLimit);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }

      // Fill-rate interval has no SDK config override and goes back to the default on every load.
      this.fillRateInterval = DEFAULT_FILL_RATE_INTERVAL;
      if (jo.has("fill_rate_interval")) {
        try {
          this.fillRateInterval = Integer.parseInt(String.valueOf(jo.get("fill_rate_interval")));
        } catch (NumberFormatException e) {}
      }

      if (jo.has("enable_clean_cache")) {
        this.enableCleanCache = !String.valueOf(jo.get("enable_clean_cache")).equalsIgnoreCase("no");
      }
      if (jo.has("enable_s2s")) {
        this.enableS2S = jo.optString("enable_s2s").equalsIgnoreCase("yes");
      }
      if (jo.has("enable_show_lock")) {
        if ("no".equalsIgnoreCase(String.valueOf(jo.get("enable_show_lock")))) {
          this.enableShowLock = false;
        } else {
          this.enableShowLock = true;
        }
      }

      if (jo.has("self_healing")) {
        try {
          JSONObject rules = jo.getJSONObject("self_healing");
          Iterator it = rules.keys();
          this.selfHealingRules = new Hashtable<String, String>(16);
          while (it.hasNext()) {
            String key = (String) it.next();
            try {
              this.selfHealingRules.put(key, rules.getString(key));
            } catch (JSONException e) {}
          }
        } catch (Exception e) {
          this.selfHealingRules = null;
        }
      }

      // Level rules are built only on the first load that has them; later reloads keep the
      // existing object and its consumed entries.
      if (jo.has("level") && this.levelConfig == null) {
        try {
          this.levelConfig = new LevelAdConfig(context, jo.getJSONObject("level"));
          isPreloadLevelAd = this.levelConfig.isActive();
        } catch (JSONException e) {
          e.printStackTrace();
          this.levelConfig = null;
        }
      }

      if (jo.optJSONObject("adflow") != null && this.adflow == null) {
        this.adflow = new TGSDKADFlow(jo.optJSONObject("adflow"));
      } else if (jo.optJSONObject("adflow") == null) {
        this.adflow = null;
      }

      // Tail rules are reloaded into the same object each time; a JSON error drops them.
      if (jo.has("ad_tail")) {
        try {
          JSONObject tail = jo.getJSONObject("ad_tail");
          if (this.tailConfig == null) {
            this.tailConfig = new TailAdConfig();
          }
          this.tailConfig.load(tail);
        } catch (JSONException e) {
          e.printStackTrace();
          this.tailConfig = null;
        }
      }

      if (!jo.has("info")) {
        TGSDKUtil.debug("loadFromJSON not found info");
        return;
      }
      JSONObject info = jo.getJSONObject("info");
      Iterator it = info.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        // Existing configs are updated in place. Each scene sends ad_grayscle with hit false when
        // isab is 0.
        TGSDKADConfig config = this.configMap.get(key);
        if (config == null) {
          config = new TGSDKADConfig();
          this.configMap.put(key, config);
        }
        TGSDKUtil.debug("adConfig loadFromeJSON : " + key);
        try {
          config.loadFromJSON(info.getJSONObject(key));
          try {
            JSONObject grayscale = new JSONObject();
            grayscale.put("scene", key);
            if (config.isab == 0) {
              grayscale.put("hit", false);
            } else {
              grayscale.put("hit", true);
            }
            TGSDK.SendCounter("ad_grayscle", grayscale, true);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } catch (JSONException e) {}
      }

      // publish the scene names of each AD type
      JSONObject sceneInfo = jo.optJSONObject("info");
      if (sceneInfo != null) {
        it = sceneInfo.keys();
        StringBuilder rewardScenes = new StringBuilder();
        StringBuilder videoScenes = new StringBuilder();
        StringBuilder interstitialScenes = new StringBuilder();
        while (it.hasNext()) {
          String key = (String) it.next();
          TGSDKADConfig config = this.configMap.get(key);
          if (config == null) {
            continue;
          }
          switch (config.type) {
            case TGAdType3rdCP:
            case TGAdType3rdPop:
              if (interstitialScenes.length() != 0) {
                interstitialScenes.append(",");
              }
              interstitialScenes.append(config.scene);
              break;
            case TGAdType3rdVideo:
              if (videoScenes.length() != 0) {
                videoScenes.append(",");
              }
              videoScenes.append(config.scene);
              break;
            case TGAdType3rdAward:
              if (rewardScenes.length() != 0) {
                rewardScenes.append(",");
              }
              rewardScenes.append(config.scene);
              break;
            default:
              break;
          }
        }
        TGSDK.setSDKConfig("rewardScene", rewardScenes.toString());
        TGSDK.setSDKConfig("videoScene", videoScenes.toString());
        TGSDK.setSDKConfig("interstitialScene", interstitialScenes.toString());
      }

      final boolean levelAd = isPreloadLevelAd;
      // A stored consent answer or a missing gdpr object preloads at once. Otherwise a dialog that
      // cannot be cancelled asks first, with defaults filling empty texts, and either answer is
      // stored and then leads to the preload.
      if (!TextUtils.isEmpty(TGSDK.getUserGDPRConsentStatus())) {
        this.preloadAllSdks(context, levelAd);
        return;
      }
      JSONObject gdpr = jo.optJSONObject("gdpr");
      if (gdpr == null) {
        this.preloadAllSdks(context, levelAd);
        return;
      }
      final String title = TextUtils.isEmpty(gdpr.optString("title")) ? "GDPR" : gdpr.optString("title");
      final String content = TextUtils.isEmpty(gdpr.optString("content")) ? "Can we continue to use your data to tailor ads for you?" : gdpr.optString("content");
      final String yes = TextUtils.isEmpty(gdpr.optString("yes")) ? "yes" : gdpr.optString("yes");
      final String no = TextUtils.isEmpty(gdpr.optString("no")) ? "no" : gdpr.optString("no");
      if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !TextUtils.isEmpty(yes) && !TextUtils.isEmpty(no)) {
        final TGSDKAD self = this;
        // ask for consent, then preload the SDKs
        TGSDK.getInstance().runAtUIThread(new Runnable() {
          @Override
          public void run() {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(content)
                    .setCancelable(false)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        TGSDK.setUserGDPRConsentStatus("yes");
                        self.preloadAllSdks(context, levelAd);
                      }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        TGSDK.setUserGDPRConsentStatus("no");
                        self.preloadAllSdks(context, levelAd);
                      }
                    })
                    .show();
          }
        });
      }
    } catch (JSONException e) {
      Log.e("TGSDK", "loadFromJSON ERROR : " + e.getLocalizedMessage());
    }
  }


  /**
   * Asks every plugin named by each scene to preload. Names are collected in a set, so
   * ad_adpreload lists each SDK once, and a banner of scene names and SDKs is logged.
   */
  private void preloadAllSdks(final Activity context, boolean isPreloadLevelAd) {
    if (this.configMap == null || this.configMap.isEmpty()) {
      TGSDKUtil.debug("loadFromJSON not found info");
      return;
    }

    StringBuilder loadedADName = new StringBuilder();
    loadedADName.append("\n+------------------------------+\n|   TGSDK  PRELOAD  FINISHED   |");

    Set<String> adList = new HashSet<String>(16);
    for (Object objItem : this.configMap.entrySet()) {
      Map.Entry entry = (Map.Entry)objItem;
      String sceneName = (String)entry.getKey();
      TGSDKADConfig one = (TGSDKADConfig)entry.getValue();
      loadedADName.append("\n+------------------------------+\n| ").append(sceneName).append(" : ");
      String img = one.img;
      String url = one.url;
      String toAppID = one.toappid;
      // A CP scene needs a non-empty name, image, URL and target app id; each one gets a new
      // tgcpad plugin stored under the scene name.
      if (
              sceneName != null && sceneName.length() > 0
                      && img != null && img.length() > 0
                      && url != null && url.length() > 0
                      && toAppID != null && toAppID.length() > 0
                      && one.type == TGAdType.TGAdTypeCP
              ) {
        ITGSDKAD sdk = TGSDKADSDKFactory.sdk(context, "tgcpad");
        sdk.init(this);
        cpSdkMap.put(sceneName, sdk);
        preloadSdk(context, "tgcpad", one);
        loadedADName.append("tgcpad, ");
      }
      if (one.type == TGAdType.TGAdType3rdAward || one.type == TGAdType.TGAdType3rdVideo) {
        // When level ads are active, award and video scenes also preload the level SDKs (skipping
        // one hard-coded name) and always the tail SDKs.
        if (isPreloadLevelAd) {
          List<String> list = levelConfig.getSdkNames();
          if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
              String sdkName = list.get(i);
              if (sdkName.equalsIgnoreCase("heyzap")) {
                TGSDKUtil.debug("Waring : TGSDKADRecord has heyzap!!!");
                continue;
              }
              preloadSdk(context, sdkName, one);
              adList.add(sdkName);
              loadedADName.append(sdkName).append(", ");
            }
          }
        }

        if (this.tailConfig != null && this.tailConfig.hasSdks()) {
          for (String adName : this.tailConfig.getSdkNames()) {
            preloadSdk(context, adName, one);
            adList.add(adName);
            loadedADName.append(adName).append(", ");
          }
        }
      }
      Map<String, String> adcontent_nowifi = one.adcontent_nowifi;
      if (adcontent_nowifi != null && !adcontent_nowifi.isEmpty()) {
        for (Object objEntry: adcontent_nowifi.entrySet()) {
          Map.Entry nowifiEntry = (Map.Entry)objEntry;
          String key = (String)nowifiEntry.getKey();
          preloadSdk(context, key, one);
          adList.add(key);
          loadedADName.append(key).append(", ");
        }
      }
      // The no-Wi-Fi list is always preloaded. When isWIFI() is 0 and that list exists, the
      // regular content list is skipped.
      if (TGSDK.isWIFI() == 0 && adcontent_nowifi != null && !adcontent_nowifi.isEmpty()) {
        continue;
      }
      Set<String> adnames = one.getADNames();
      if (adnames == null) {
        continue;
      }
      for (String adName : adnames) {
        if (adName.equalsIgnoreCase("heyzap") && isPreloadLevelAd) {
          continue;
        }
        TGSDKUtil.debug("Load AD SDK : " + adName);
        preloadSdk(context, adName, one);
        adList.add(adName);
        loadedADName.append(adName).append(", ");
      }
    }
    loadedADName.append("\n+------------------------------+\n");
    TGSDKUtil.debug(loadedADName.toString());
    if (!adList.isEmpty()) {
      try {
        JSONArray jsonADList = new JSONArray(adList);
        JSONObject adListObj = new JSONObject();
        adListObj.put("adlist", jsonADList);
        TGSDK.SendCounter("ad_adpreload", adListObj, true);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void loadCpCounts() {
    if (this.prefs == null) {
      return;
    }

    String adStoreInfo = this.prefs.getString("TGCPADCount", null);
    if (adStoreInfo == null || adStoreInfo.length() == 0) {
      return;
    }

    if (this.cpAdCounts==null) {
      this.cpAdCounts = new HashMap<String, Long>();
    }
    try {
      JSONObject adStoreObj = new JSONObject(adStoreInfo);
      Iterator keys = adStoreObj.keys();
      while (keys.hasNext()) {
        String scene = (String)keys.next();
        long aCount = adStoreObj.getLong(scene);
        this.cpAdCounts.put(scene, aCount);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the whole map as one JSON string with commit, which blocks until written; an empty map
   * is not written.
   */
  private void saveCpCounts() {
    if (this.cpAdCounts==null || this.cpAdCounts.isEmpty()) {
      return ;
    }
    if (this.prefs == null) {
      return ;
    }
    SharedPreferences.Editor e = this.prefs.edit();
    if (e == null) {
      return ;
    }
    try {
      JSONObject saveObj = new JSONObject();
      for (Object obj : this.cpAdCounts.entrySet()) {
        Map.Entry entry = (Map.Entry)obj;
        String scene = (String)entry.getKey();
        long aCount = (long)entry.getValue();
        saveObj.put(scene, aCount);
      }
      e.putString("TGCPADCount", saveObj.toString());
      e.commit();
    } catch (JSONException err) {
      err.printStackTrace();
    }
  }
  /**
   * Adds one to the scene's count and saves it: a missing scene becomes 1, and a stored 4 becomes
   * 5.
   */
  public long countTGCPAD(String scene) {
    long aCount = 0;
    if (this.cpAdCounts == null) {
      this.cpAdCounts = new HashMap<String, Long>();
    }
    Long count = this.cpAdCounts.get(scene);
    if (count == null) {
      this.cpAdCounts.put(scene, (long) 1);
      aCount = 1;
      this.saveCpCounts();
    } else {
      this.cpAdCounts.put(scene, count+1);
      aCount = count + 1;
      this.saveCpCounts();
    }
    return aCount;
  }

  /**
   * A zero count is ignored, so this cannot reset a count to zero.
   */
  public void setTGCPADCount(String scene, long newCount) {
    if (0L == newCount) {
      return ;
    }
    if (this.cpAdCounts == null) {
      this.cpAdCounts = new HashMap<String, Long>();
    }
    this.cpAdCounts.put(scene, newCount);
    this.saveCpCounts();
  }

  /**
   * Returns 0 for unknown scenes or when no counts exist.
   */
  public long getTGCPADCount(String scene) {
    long aCount = 0;
    if(this.cpAdCounts != null && !this.cpAdCounts.isEmpty()) {
      Long count = this.cpAdCounts.get(scene);
      if (count == null) {
        aCount = 0;
      } else {
        aCount = count;
      }
    } else {
      aCount = 0;
    }
    return aCount;
  }

  /**
   * Returns null when the scene or its parameter map is missing.
   */
  public Object parameterFromScene(String scene, String key) {
    if (this.configMap == null) {
      return null;
    }

    TGSDKADConfig config = this.configMap.get(scene);
    if (config == null || config.params_value == null) {
      return null;
    }
    return config.params_value.get(key);
  }

  public boolean isInSelfHealingFilter(String className) {
    if (this.selfHealingFilter == null || this.selfHealingFilter.isEmpty()) {
      return false;
    }

    return this.selfHealingFilter.containsKey(className);
  }

  /**
   * Finds the first rule, in Hashtable iteration order, with a non-empty fragment contained in the
   * stack. A rule "x|y" matches any stack containing x or y. The matching filter name is added to
   * the cached filter file, while the in-memory filter stays as it was until the next preload
   * reads the file. Returns the name, or null when nothing matches.
   */
  public String updateSelfHealingFilterByCrashStack(String fullStacks) {
    if (this.selfHealingRules == null || this.selfHealingRules.isEmpty()) {
      return null;
    }
    String className = null;
    for (Object objItem : this.selfHealingRules.entrySet()) {
      Map.Entry entry  = (Map.Entry)objItem;
      String filterName = (String)entry.getKey();
      String ruler     = (String)entry.getValue();
      try {
        String[] splits = ruler.split("\\|");
        for (String s : splits) {
          if (TextUtils.isEmpty(s)) {
            continue;
          }
          if (fullStacks.contains(s)) {
            className = filterName;
            break;
          }
        }
        if (!TextUtils.isEmpty(className)) {
          break;
        }
      } catch (Exception e) {
        // do nothing
      }
    }
    if (!TextUtils.isEmpty(className)) {
      try {
        JSONObject newClasses = new JSONObject();
        if (this.selfHealingFilter!=null && !this.selfHealingFilter.isEmpty()) {
          for (Object objItem : this.selfHealingFilter.entrySet()) {
            Map.Entry entry = (Map.Entry) objItem;
            try {
              newClasses.put((String) entry.getKey(), (String) entry.getValue());
            } catch (Exception err) {
              // do nothing
            }
          }
        }
        try {
          newClasses.put(className, className);
        } catch (Exception err) {
          err.printStackTrace();
        }
        String filterValue = newClasses.toString();
        TGSDKUtil.debug("Upgrade Self-Healing filter : "+filterValue);
        TGSDKUtil.writeToTGCache("selfhealing.1.8.1.json", filterValue);
      } catch (Exception err) {
        err.printStackTrace();
      }
      return className;
    }
    return null;
  }

  /**
   * Runs the view's close task on the UI thread; an unknown scene only logs a warning.
   */
  public void closeBanner(Activity context, String scene) {
    TGSDKUtil.warning("Android  closeBanner: "+scene);
    BannerAdView bav = this.bannerViews.get(scene);
    if (bav != null) {
      TGSDK.getInstance().runAtUIThread(bav.closeTask(context));
    } else {
      TGSDKUtil.warning("No banner["+scene+"] to close");
    }
  }
  /**
   * Ignored when setBannerConfig has not been called for the scene.
   */
  public void setBannerView(Activity context, View banner, String scene) {
    BannerAdView bav = this.bannerViews.get(scene);
    if (bav!=null) {
      bav.setView(context, banner);
    }
  }

  /**
   * An interval outside 30 to 120 seconds is replaced by 30, so 150 becomes 30. A new view
   * replaces any earlier one for the key.
   */
  public void setBannerConfig(String key, TGBannerType type, FrameLayout.LayoutParams params, int loopInterval) {
    if (30 > loopInterval || loopInterval > 120) {
      String errMsg = "Banner interval should in 30-120s, please check it";
      TGSDKUtil.warning(errMsg);
      loopInterval = 30;
    }
    BannerAdView bav = new BannerAdView(key, type, params, loopInterval);
    this.bannerViews.put(key, bav);
  }
  ////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Network change Receiver
   */
  final class NetworkChangeReceiver extends BroadcastReceiver {
    private TGSDKAD owner = TGSDKAD.this;
    private Activity activity;

    public NetworkChangeReceiver(Activity activity) {
      this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
      int newNetwork = TGSDK.isWIFI();
      if (newNetwork != owner.networkType && owner.networkType == 2) {
        if (owner.preloadPending && !owner.preloaded && !owner.preloading) {
          owner.preload(activity, owner.preloadListener);
        } else {
          Iterator iterator = owner.sdkMap.values().iterator();
          while (iterator.hasNext()) {
            ITGSDKAD any = (ITGSDKAD) iterator.next();
            any.reloadAd(activity, TGSDKAD.getInstance());
          }
        }
      }
      owner.networkType = newNetwork;
    }
  }

}
