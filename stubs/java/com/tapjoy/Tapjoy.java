// Stand-in for the Tapjoy SDK entry point: connect with an SDK key (a non-empty key connects), user
// id, debug logging and activity start/stop. The connect result arrives on the main looper.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Connects without contacting any server, unlike the real SDK, which checks the key remotely: here
 * any non-null, non-empty key succeeds, and a null or empty key fails.
 */
public class Tapjoy {

    private static boolean connected = false;
    private static boolean debug = false;
    private static String userId = null;
    private static int startedActivities = 0;

    public static void connect(Context context, String key, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        if (flags != null && "true".equals(String.valueOf(flags.get("TJC_OPTION_ENABLE_LOGGING")))) {
            debug = true;
        }
        final boolean ok = key != null && key.length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    connected = true;
                }
                log("connect " + (ok ? "succeeded" : "failed: no SDK key"));
                if (listener != null) {
                    if (ok) {
                        listener.onConnectSuccess();
                    } else {
                        listener.onConnectFailure();
                    }
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static void setUserID(String id) {
        userId = id;
        log("user id " + id);
    }

    public static void onActivityStart(Activity activity) {
        startedActivities++;
        log("session activities " + startedActivities);
    }

    public static void onActivityStop(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        log("session activities " + startedActivities);
    }

    static void log(String text) {
        if (debug) {
            System.out.println("Tapjoy: " + text);
        }
    }
}
