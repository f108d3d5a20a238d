/*
 * Creates ad adapters by name through reflection: a lowercased name is looked up in a fixed table
 * of class names, and make loads and constructs that class with its no-argument constructor. make
 * returns null for an unknown name, for a class held in TGSDKAD's self-healing filter, and for any
 * class that fails to load or construct, so callers must null-check what they get. The two check
 * methods let an adapter confirm, before it starts, that its config key is set and its activity is
 * declared in the manifest; each logs a warning when the answer is no.
 */
package com.ixderia.sgsdk.adsdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.data.ITGDATASDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes an adapter from its name. An adapter whose class is missing from the app, or that the
 * self-healing filter holds after it crashed the app, is not made.
 */
public class TGSDKADSDKFactory {
    /**
     * Keys are all lowercase because sdk lowercases the requested name, so "Tapjoy" and "TAPJOY"
     * both find the tapjoy adapter.
     */
    private static final Map<String, String> CLASSES = new HashMap<String, String>();

    static {
        CLASSES.put("tapjoy", "com.ixderia.sgsdk.adsdk.TGSDKADTapjoy");
        CLASSES.put("yowx", "com.ixderia.sgsdk.adsdk.TGSDKADYowx");
        CLASSES.put("tgcpad", "com.ixderia.sgsdk.tgsdklib.ad.CPAdSdk");
    }

    public static ITGSDKAD sdk(Context context, String name) {
        return sdk(context, name, true);
    }

    /**
     * log: warn when no adapter is made for the name.
     */
    public static ITGSDKAD sdk(Context context, String name, boolean log) {
        // An unknown name gives a null class name, which make turns into a null result without
        // trying to load anything.
        Object made = make(CLASSES.get(name.toLowerCase()));
        if (made == null && log) {
            TGSDKUtil.warning("AD SDK [" + name + "] not found");
        }
        return (ITGSDKAD) made;
    }

    public static ITGDATASDK dataSdk(Context context, String name) {
        // Unlike sdk, this match is exact and case-sensitive: only "data" makes the data plugin,
        // and any other name gives null.
        return "data".equals(name) ? (ITGDATASDK) make("com.ixderia.sgsdk.adsdk.TGSDKADData") : null;
    }

    private static Object make(String className) {
        if (className == null) {
            return null;
        }
        TGSDKAD ad = TGSDKAD.getInstance();
        // The filter is checked before the class is loaded, so an adapter that crashed the app
        // earlier is never touched again; before TGSDKAD is set up there is no filter and every
        // class may be made.
        if (ad != null && ad.isInSelfHealingFilter(className)) {
            TGSDKUtil.warning("Self-Healing : " + className + " is disabled");
            return null;
        }
        try {
            // Catching LinkageError as well covers an adapter class whose own SDK is missing from
            // the app, which fails while the class is linked rather than when it is looked up.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public static boolean checkADSDKParams(String sdkName, String key) {
        // An unset key gives null from getSDKConfig, and TextUtils.isEmpty treats null and ""
        // alike as not set.
        if (TextUtils.isEmpty(TGSDK.getSDKConfig(key))) {
            TGSDKUtil.warning(sdkName + " : " + key + " is not set");
            return false;
        }
        return true;
    }

    /**
     * Whether the app's manifest declares the activity that the SDK needs.
     */
    public static boolean checkADSDKActivity(String sdkName, String activityName) {
        Context context = TGSDK.getInstance().context;
        try {
            // Only with GET_ACTIVITIES is info.activities filled; it stays null when the manifest
            // declares no activities, hence the check below. The name must match the fully
            // qualified class name as declared.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo a : info.activities) {
                    if (activityName.equals(a.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package falls through to the warning and a false result.
            e.printStackTrace();
        }
        TGSDKUtil.warning(sdkName + " : " + activityName + " is not declared in AndroidManifest.xml");
        return false;
    }
}
