/*
 * start() clears and rebuilds the params, builds the URL and enqueues a GET on a shared OkHttp
 * client. The answer must be HTTP 2xx and a JSON object without an "error" key; subclasses turn it
 * into a map in parseResponse. Every outcome, including a malformed URL, goes through deliver,
 * which posts exactly one listener call to the main looper. A request may be started again, since
 * its params are rebuilt each time.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET to the ad server: getUrl() gives host and path ("api.adsdk.example/api.php?"), the params
 * go in the query as they are (so values are put URL-encoded), and the answer is a JSON object;
 * {"error": "..."} is a failure. The SDK config "TGSDKServer" (e.g. "http://127.0.0.1:8080")
 * replaces the default "https://" + host. Listener callbacks run on the main thread.
 */
public abstract class BaseRequest {
    public interface RequestListener {
        void onFailure(BaseRequest request, String msg);

        void onSuccess(BaseRequest request, Map<String, String> info);
    }

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * With no listener, results are dropped in deliver.
     */
    public RequestListener listener = null;
    protected Map<String, String> params = new HashMap<String, String>();

    protected abstract String getUrl();

    protected abstract Map<String, String> parseResponse(JSONObject jo) throws JSONException;

    /**
     * Subclasses must call super to keep the common fields; values are URL-encoded here because
     * buildUrl appends them unchanged.
     */
    protected void buildParams() {
        TGSDK sdk = TGSDK.getInstance();
        params.put("appid", encode(sdk.appID));
        params.put("tgid", encode(sdk.tgid));
        params.put("channelid", encode(sdk.channelID));
        params.put("bundleid", encode(sdk.bundleID));
        params.put("platform", "android");
        params.put("sdkversion", TGSDK.SDK_VERSION);
    }

    String buildUrl() {
        String url = getUrl();
        // A non-empty TGSDKServer override wins over the https default and testServer.
        String server = TGSDK.getSDKConfig("TGSDKServer");
        if (TextUtils.isEmpty(server)) {
            url = (TGSDK.testServer ? "https://test." : "https://") + url;
        } else {
            url = server + url.substring(url.indexOf('/'));
        }
        StringBuilder query = new StringBuilder(url);
        for (Map.Entry<String, String> e : params.entrySet()) {
            // No '&' directly after the '?', so params a=1 and b=2 give "...?a=1&b=2"; their order
            // follows HashMap iteration.
            if (query.charAt(query.length() - 1) != '?') {
                query.append('&');
            }
            query.append(encode(e.getKey())).append('=').append(nonNull(e.getValue()));
        }
        return query.toString();
    }

    public void start() {
        // Cleared so a restarted request does not keep params from the previous run.
        params.clear();
        buildParams();
        Request request;
        try {
            // The builder rejects a malformed URL; the error is delivered like any other failure.
            request = new Request.Builder().url(buildUrl()).build();
        } catch (IllegalArgumentException e) {
            deliver(null, e.getLocalizedMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // Non-2xx codes fail with e.g. "HTTP 500" and skip body parsing.
                        deliver(null, "HTTP " + response.code());
                        return;
                    }
                    JSONObject jo = new JSONObject(response.body().string());
                    // Any "error" key makes the call a failure, whatever the other fields hold.
                    if (jo.has("error")) {
                        deliver(null, jo.optString("error"));
                    } else {
                        deliver(parseResponse(jo), null);
                    }
                } catch (JSONException e) {
                    deliver(null, e.getLocalizedMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Posting to the main looper makes every callback run on the UI thread; a null error selects
     * onSuccess.
     */
    private void deliver(final Map<String, String> info, final String error) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onSuccess(BaseRequest.this, info);
                } else {
                    listener.onFailure(BaseRequest.this, error);
                }
            }
        });
    }

    static String nonNull(String s) {
        return s == null ? "" : s;
    }

    static String encode(String s) {
        try {
            // UTF-8 is always supported, so the empty fallback does not happen in practice.
            return URLEncoder.encode(nonNull(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
