/*
 * Fetches the check-in popup with a GET whose query carries the device id and locale, and decrypts
 * the reply with the appId as key. Unlike HintsRequest.send, which it replaces, it reports any
 * reply that parses as JSON as success. The parsed object is stored in userInfo, and the
 * buildParams inherited from HintsRequest passes null to onSuccess. A listener therefore reads the
 * data from the userInfo of the request it receives.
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ask for the check-in popup
 */
public final class CheckInPopupRequest extends HintsRequest {

    @Override
    protected final String getUrl() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String lang = language + "_" + country;
        // Example: deviceId "abc" and locale en-US give baseUrl +
        // "/api/user/checkInPopup?deviceId=abc&language=en_US&system=android".
        return String.format(baseUrl + "/api/user/checkInPopup?deviceId=%s&language=%s&system=android", Pelnotra.getInstance().deviceId, lang);
    }

    @Override
    public final void send() {
        try {
            final String key = Pelnotra.getInstance().appId;
            final String requestUrl = getUrl();
            // No body is set, so OkHttp sends a GET; addCommonParams is not called and params stay
            // empty.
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
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String res = body.string();
                        String decrypt = AesHelper.decrypt(res, key);
                        // An empty result goes through onFailure, so it is logged and the listener
                        // gets the DTHttpException text.
                        if (TextUtils.isEmpty(decrypt) || decrypt.length() == 0) {
                            body.close();
                            onFailure(call, new DTHttpException("Pelnotra HTTP ERROR", "[" + requestUrl + "] Body is empty"));
                            return;
                        }
                        try {
                            userInfo = new JSONObject(decrypt);
                            notifySuccess(buildParams(userInfo));
                        } catch (JSONException e) {
                            // A parse error passes the JSONException's own message to the
                            // listener, unlogged.
                            notifyFailure(e.getLocalizedMessage());
                        } finally {
                            body.close();
                        }
                    } else {
                        int statue = response.code();
                        response.close();
                        // A non-2xx status reaches the listener as the bare code text, e.g. "404",
                        // without the log line that onFailure writes.
                        notifyFailure( statue + "");

                    }
                }
            });
        } catch (NoSuchMethodError e) {
            notifyFailure(e.getLocalizedMessage());
        }
    }
}
