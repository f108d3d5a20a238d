package com.pelnotra.data.sdk;

import android.os.Handler;
import android.os.Looper;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The points SDK's singleton: the ids every request sends, the hand-over to the main thread and
 * the counters of the dialog.
 */
public final class Pelnotra {
    private static final String SDK_VERSION = "1.0.0";
    private static Pelnotra mInstance = null;

    /**
     * Sent by every request; set by whoever sets the SDK up.
     */
    public String deviceId;
    /**
     * Sent by every request, and the AES key of their bodies.
     */
    public String appId;

    public static Pelnotra getInstance() {
        if (mInstance == null) {
            synchronized (Pelnotra.class) {
                if (mInstance == null) {
                    mInstance = new Pelnotra();
                }
            }
        }
        return mInstance;
    }

    /**
     * Sent as the PelnoTra-SDK-Version header.
     */
    public static String SDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Always posts, also from the main thread, so the runnable runs after the current work.
     */
    public void runAtUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void sendCounter(String name) {
        sendCounter(name, new HashMap<String, String>());
    }

    /**
     * Goes out with the ad SDK's counters, so it reaches the ad server with the app's ids.
     */
    public void sendCounter(String name, Map<String, String> data) {
        TGSDK.SendCounter(name, data, false);
    }
}
