package com.pelnotra.data.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnotra.data.sdk.request.BaseRequest;
import com.pelnotra.data.stub.PointsServerStub;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the points server stand-in and points the SDK's requests at it. */
public abstract class PointsServerTestBase {
    protected PointsServerStub server;

    @Before
    public void startServer() throws Exception {
        server = PointsServerStub.start();
        System.setProperty("pelnotra.baseUrl", server.baseUrl());
        Pelnotra.getInstance().appId = "points-app-1";
        Pelnotra.getInstance().deviceId = "device-1";
    }

    @After
    public void stopServer() {
        System.clearProperty("pelnotra.baseUrl");
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; OkHttp threads post their results there. The
     * clock moves on too, as a paused choreographer's frame holds back what is posted after it.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idleFor(10);
        }
    }

    /** Moves the clock a frame at a time, so animations run as they would on a device. */
    public static void idleFor(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Sends the request and waits for its answer: the success map's toString, or "failed: " and the message. */
    public static String result(BaseRequest request) throws Exception {
        final String[] result = {null};
        request.setListener(new BaseRequest.RequestCallback() {
            @Override
            public void onFailure(BaseRequest baseRequest, String message) {
                result[0] = "failed: " + message;
            }

            @Override
            public void onSuccess(BaseRequest baseRequest, Map<String, String> map) {
                result[0] = String.valueOf(map);
            }
        }).send();
        await(() -> result[0] != null);
        return result[0];
    }
}
