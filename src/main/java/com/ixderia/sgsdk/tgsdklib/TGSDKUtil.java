package com.ixderia.sgsdk.tgsdklib;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logging, time, JSON objects as string maps and the SDK's file cache under the app's cache folder.
 */
public class TGSDKUtil {
    private static final String TAG = "TGSDK";
    /**
     * Cache files older than this are removed by cleanTGSDKCache; the ad config and the
     * self-healing filter stay, since the next preload reads them.
     */
    private static final long CACHE_MAX_AGE = 7L * 24 * 3600 * 1000;

    public static void debug(String msg) {
        if (TGSDK.getInstance().debugEnv) {
            Log.d(TAG, msg);
        }
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    /** Each key of the object with its value as text; null for no object. */
    public static Map<String, String> stringMap(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> it = jo.keys();
        while (it.hasNext()) {
            String key = it.next();
            map.put(key, jo.optString(key));
        }
        return map;
    }

    public static long getNowTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String localCachePath() {
        File dir = new File(TGSDK.getInstance().context.getCacheDir(), "tgsdk");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String readFromTGCache(String name) throws IOException {
        File file = new File(localCachePath(), name);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }

    public static void writeToTGCache(String name, String data) throws IOException {
        writeToTGCache(name, data.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeToTGCache(String name, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(localCachePath(), name))) {
            out.write(data);
        }
    }

    public static void cleanTGSDKCache() {
        File[] files = new File(localCachePath()).listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File f : files) {
            String name = f.getName();
            if (name.equals("adconfig.json") || name.startsWith("selfhealing.")) {
                continue;
            }
            if (now - f.lastModified() > CACHE_MAX_AGE) {
                f.delete();
            }
        }
    }

    /**
     * No crash reporting service is linked: a caught exception is written to the log.
     */
    public static void postCatchedExceptionToBugly(Throwable e) {
        Log.w(TAG, "Caught exception", e);
    }
}
