/*
 * Base for the SDK's HTTP calls: a subclass supplies the URL, any extra parameters and the mapping
 * of a decoded reply, and this class builds the request, sends it asynchronously with OkHttp and
 * reports the outcome to one RequestCallback. The default send fills params, turns them into JSON,
 * encrypts that text with the appId as key and POSTs it. The reply is decrypted with the same key
 * and parsed as JSON. Success and failure are both handed to Pelnotra.runAtUIThread rather than
 * run on OkHttp's callback thread.
 */
package com.pelnotra.data.sdk.request;

import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.data.Logger;
import com.pelnotra.data.sdk.utils.AesHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求包装基类
 */
public abstract class BaseRequest {
    /**
     * One callback per request; while it is null, outcomes are dropped without notice.
     */
    private RequestCallback listener = null;
    /**
     * Kept across sends of the same instance; each send puts the same keys again, so values are
     * overwritten rather than duplicated.
     */
    protected Map<String, String> params = new HashMap<>();
    /**
     * Built by getClient on first use and reused by later sends of this instance.
     */
    private OkHttpClient client = null;
    /**
     * Public and mutable; subclass getUrl implementations append their paths to it. The system
     * property pelnotra.baseUrl points a run at another server.
     */
    public String baseUrl = System.getProperty("pelnotra.baseUrl", "https://api.example");

    /**
     * Turns the decrypted reply into the map given to onSuccess; implementations may return null,
     * which is passed on unchanged.
     */
    protected abstract Map<String, String> buildParams(JSONObject json);

    /**
     * Copies each entry into a JSONObject under the key's string form, skipping any entry whose
     * put throws JSONException. With org.json a null value leaves its key out, so {appId=a,
     * email=null} yields only the appId field.
     */
    static String toJson(Map map) {
        JSONObject json = new JSONObject();
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            try {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            } catch (JSONException ignored) {
            }
        }
        return json.toString();
    }

    public interface RequestCallback {
        void onFailure(BaseRequest request, String message);

        void onSuccess(BaseRequest request, Map<String, String> result);
    }

    /**
     * Returns this so a call can be chained, e.g. new UserStateRequest(email,
     * type).setListener(cb).send().
     */
    public final BaseRequest setListener(RequestCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Default endpoint text. Every request class here except ImageRequest overrides it, and
     * ImageRequest replaces send so it never reads it.
     */
    protected String getUrl() {
        return "s.example/api_open.php?";
    }

    /**
     * Does nothing without a listener; otherwise the call is queued through runAtUIThread instead
     * of running on OkHttp's thread.
     */
    final void notifyFailure(final String message) {
        if (this.listener != null) {
            Pelnotra.getInstance().runAtUIThread(new Runnable() {
                @Override
                public final void run() {
                    listener.onFailure(BaseRequest.this, message);
                }
            });
        }
    }

    final void notifySuccess(final Map<String, String> result) {
        if (this.listener != null) {
            Pelnotra.getInstance().runAtUIThread(new Runnable() {
                @Override
                public final void run() {
                    listener.onSuccess(BaseRequest.this, result);
                }
            });
        }
    }

    /**
     * Builds language as language_country, e.g. en-US gives "en_US" and a locale with no country
     * gives "en_". From Android N the first entry of the default LocaleList is used instead of
     * Locale.getDefault().
     */
    protected void addCommonParams() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String lang = language + "_" + country;

        this.params.put("deviceId", Pelnotra.getInstance().deviceId);
        this.params.put("appId", Pelnotra.getInstance().appId);
        this.params.put("language", lang);
    }

    /**
     * Posts the params as JSON encrypted by AesHelper with appId as key, and decrypts the reply
     * with the same key. Code "1" is success; anything else passes the server's "message" to
     * onFailure.
     */
    public void send() {
        // getUrl is read first, then addCommonParams runs, then params are serialised. Subclasses
        // that add fields in addCommonParams rely on it running before toJson.
        try {
            String requestUrl = getUrl();
            String key = Pelnotra.getInstance().appId;
            addCommonParams();
            String json = toJson(params);
            String data = AesHelper.encrypt(json, key);
            URL url = new URL(requestUrl);
            Request.Builder builder = new Request.Builder().url(url).addHeader("User-Agent", "TGSDK");
            builder.addHeader("Content-Type", "text/plain");
            builder.addHeader("PelnoTra-App-ID", key);
            builder.addHeader("PelnoTra-SDK-Version", Pelnotra.SDKVersion());
            // The body is the encrypted text rather than raw JSON, sent as UTF-8 text/plain.
            Request request = builder.post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data)).build();
            // enqueue returns at once; both callbacks below run later on an OkHttp thread.
            getClient().newCall(request).enqueue(new Callback() {
                @Override
                public final void onFailure(Call call, IOException e) {
                    Logger.log("Request Error : " + e.getLocalizedMessage());
                    notifyFailure(e.getLocalizedMessage());
                }


                @Override
                public final void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx statuses go through this callback's own onFailure, so they are
                    // logged and the listener gets text such as "TGSDK HTTP STATUS ERROR : [url]
                    // Statue = 500".
                    if (!response.isSuccessful()) {
                        int statue = response.code();
                        response.close();
                        onFailure(call, new DTHttpException("TGSDK HTTP STATUS ERROR", "[" + requestUrl + "] Statue = " + String.valueOf(statue)));
                        return;
                    }

                    ResponseBody body = response.body();
                    String res = body.string();
                    String decrypt = AesHelper.decrypt(res, key);
                    // A null or empty decryption result is an error before any JSON parsing is
                    // tried.
                    if (TextUtils.isEmpty(decrypt) || decrypt.length() == 0) {
                        body.close();
                        onFailure(call, new DTHttpException("TGSDK HTTP ERROR", "[" + requestUrl + "] Body is empty"));
                        return;
                    }

                    try {
                        JSONObject reply = new JSONObject(decrypt);
                        String code = reply.optString("code");
                        // optString turns a numeric 1 into "1" and gives "" for a missing code,
                        // which counts as failure. A missing message likewise reaches onFailure as
                        // "".
                        if ("1".equals(code)) {
                            notifySuccess(buildParams(reply));
                        } else {
                            notifyFailure(reply.optString("message"));
                        }
                    } catch (JSONException e) {
                        // Malformed JSON ends in the same failure path as network errors, and the
                        // finally block closes the body on every branch.
                        onFailure(call, new DTHttpException("TGSDK HTTP RESPONSE PARSE ERROR", "[" + requestUrl + "] " + e.getLocalizedMessage()));
                    } finally {
                        body.close();
                    }

                }
            });

        } catch (MalformedURLException e) {
            // Only these two are caught while building the request; any other exception thrown
            // before enqueue reaches the caller of send.
            notifyFailure(e.getLocalizedMessage());
        } catch (NoSuchMethodError e) {
            notifyFailure(e.getLocalizedMessage());
        }
    }


    public final OkHttpClient getClient() {
        if (this.client == null) {
            this.client = new OkHttpClient.Builder().build();
        }
        return this.client;
    }
}
