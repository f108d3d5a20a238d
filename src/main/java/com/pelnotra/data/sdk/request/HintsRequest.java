/*
 * Fetches hints for this device with a GET whose query carries the device id and locale. It is the
 * base of CheckInPopupRequest and DoCheckInRequest, which change the URL and, for the popup, the
 * reply handling. The reply is decrypted with the appId as key and parsed into userInfo, and its
 * "state" field then decides the outcome. buildParams returns null here, so on success the
 * listener gets a null map and finds the parsed reply only in userInfo.
 */
package com.pelnotra.data.sdk.request;

import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.data.Logger;
import com.pelnotra.data.sdk.utils.AesHelper;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ask for hints
 */
public class HintsRequest extends BaseRequest {

    /**
     * Replaced by each parsed reply on OkHttp's thread before the listener is notified; it stays
     * unchanged when the reply is empty or fails to parse.
     */
    public JSONObject userInfo;

    @Override
    protected String getUrl() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String lang = language + "_" + country;

        return String.format(baseUrl + "/api/user/getHints?deviceId=%s&language=%s&system=android", Pelnotra.getInstance().deviceId, lang);
    }

    @Override
    protected Map<String, String> buildParams(JSONObject json) {
        return null;
    }

    /**
     * final, so subclasses keep the common parameters as they are; the send here builds its
     * request from getUrl alone and never calls this.
     */
    @Override
    protected final void addCommonParams() {
        super.addCommonParams();
    }

    /**
     * Decrypts the reply with appId as key. A "state" of "0" is reported as failure, and any other
     * state is reported as success with buildParams(userInfo); a reply with no state fails.
     */
    @Override
    public void send() {
        try {
            final String key = Pelnotra.getInstance().appId;
            final String requestUrl = getUrl();
            // No body is set, so OkHttp sends a GET. OkHttp's url(String) rejects a malformed URL
            // with an unchecked exception, which reaches the caller because only NoSuchMethodError
            // is caught.
            Request request = new Request.Builder().url(requestUrl)
                    .addHeader("User-Agent", "Pelnotra")
                    .addHeader("Content-Type", "text/plain")
                    .addHeader("PelnoTra-App-ID", key)
                    .addHeader("PelnoTra-SDK-Version", Pelnotra.SDKVersion())
                    .build();
            getClient().newCall(request).enqueue(new Callback() {
                @Override
                public final void onFailure(Call call, IOException e) {
                    Logger.log("Request Error : " + e.getLocalizedMessage());
                    notifyFailure(e.getLocalizedMessage());
                }


                @Override
                public final void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        int statue = response.code();
                        response.close();
                        // Status errors go through this callback's onFailure, so they are logged
                        // and the listener gets the DTHttpException text.
                        onFailure(call, new DTHttpException("Pelnotra HTTP STATUS ERROR", "[" + requestUrl + "] Statue = " + String.valueOf(statue)));
                        return;
                    }
                    ResponseBody body = response.body();
                    String res = body.string();
                    String decrypt = AesHelper.decrypt(res, key);

                    if (TextUtils.isEmpty(decrypt) || decrypt.length() == 0) {
                        body.close();
                        onFailure(call, new DTHttpException("Pelnotra HTTP ERROR", "[" + requestUrl + "] Body is empty"));
                        return;
                    }

                    try {
                        userInfo = new JSONObject(decrypt);
                        // optString gives "" for a missing state, so the has check below tells a
                        // missing state from a present one. Example: {"state":0} fails,
                        // {"state":2} succeeds, {} fails with "stage not found".
                        String state = userInfo.optString("state");
                        if ("0".equals(state)) {
                            notifyFailure("Can not sue");
                            // This return still runs the finally block, so the body is closed.
                            return;
                        } else if (userInfo.has("state")) {
                            notifySuccess(buildParams(userInfo));
                        } else {
                            onFailure(call, new DTHttpException("Pelnotra HTTP ERROR", "[" + requestUrl + "] stage not found"));
                        }
                    } catch (JSONException e) {
                        onFailure(call, new DTHttpException("Pelnotra HTTP RESPONSE PARSE ERROR", "[" + requestUrl + "] " + e.getLocalizedMessage()));
                    } finally {
                        body.close();
                    }
                }
            });

        } catch (NoSuchMethodError e) {
            notifyFailure(e.getLocalizedMessage());
        }
    }
}
