/*
 * Base of the bridge tests. Before each test it clears the SDK's static singletons and flags by
 * reflection, starts the ad server, builds an activity, makes it Unity's current one and points
 * the SDK at the server. Tests then drive the SDK and poll with await, which advances the paused
 * main looper while it waits. They read results from the messages UnityPlayer records and the
 * counter requests the server saw.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixderia.sgsdk.stub.AdServerStub;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.database.TGDatabaseHelper;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts each test as a fresh app process would: no SDK state, the ad-server stand-in running and
 * pointed at by the "TGSDKServer" setting, and Unity's current activity set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected AdServerStub server;
    protected Activity activity;

    @Before
    public void startApp() throws Exception {
        // Static fields outlive a test in the same JVM, so without these resets a later test would
        // reuse an earlier one's SDK, database helper and connection state.
        reset(TGSDKAD.class, "instance", null);
        reset(TGSDKAD.class, "connectivityReceiver", null);
        reset(TGSDK.class, "instance", null);
        reset(TGSDK.class, "crashHandlerInstalled", false);
        reset(TGDatabaseHelper.class, "instance", null);
        reset(Tapjoy.class, "connected", false);
        ((Map<?, ?>) field(TGSDK.class, "sdkConfig").get(null)).clear();
        TGSDK.testServer = false;
        TJPlacement.userSkipsVideo = false;
        UnityPlayer.messages.clear();
        server = AdServerStub.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // This needs the server started above, since its URL is only known once it runs.
        TGSDKUnityMethods.setSDKConfig("TGSDKServer", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        // A null target sets the static field.
        field(owner, name).set(null, value);
    }

    /** Sets the active network: a connected one of that type, or none. */
    protected void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing connected as false leaves no active network at all, rather than a disconnected
        // one.
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Lets the main looper's clock follow real time, so delayed tasks run. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    protected static void await(String what, BooleanSupplier done) {
        // The condition is checked first, so one that is already true returns without idling.
        // Otherwise await polls every 10 ms of real time, advances the looper by as much each
        // time, and fails after 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Payloads that Unity received for a method, oldest first. */
    protected static List<String> sent(String method) {
        List<String> out = new ArrayList<String>();
        // Each recorded message holds the method at index 1 and the payload at index 2.
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals(method)) {
                out.add(m[2]);
            }
        }
        return out;
    }

    protected static String awaitMessage(String method) {
        await(method, () -> !sent(method).isEmpty());
        // This returns the oldest payload, so a test waiting for a second message of the same
        // method must clear the list first or count with sent.
        return sent(method).get(0);
    }

    /** Counters of that name that reached the stand-in. */
    protected List<Map<String, String>> counters(String name) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : server.requests("counter", "send")) {
            if (name.equals(r.get("name"))) {
                out.add(r);
            }
        }
        return out;
    }

    protected void initialize() {
        TGSDKUnityMethods.initialize("test-app", "10035");
        awaitMessage("initSDK");
    }

    /** Initializes, preloads and waits until the reward video is loaded. */
    protected void preload() {
        initialize();
        TGSDKUnityMethods.preloadAd();
        awaitMessage("onPreloadSuccess");
        // The reward video's readiness is waited for separately from onPreloadSuccess.
        await("reward ready", () -> TGSDKUnityMethods.couldShowAd("reward"));
    }
}
