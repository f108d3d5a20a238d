/*
 * Asks the server to consume an amount of credits for this device. It POSTs the encrypted amount,
 * user data, email, device id and a seconds timestamp to the consumeCredits endpoint. A reply with
 * code "0" succeeds and yields the transactionId and userData sent back by the server;
 * ConfirmConsumeRequest sends a field under the same transactionId key. Transport, status,
 * empty-body and parse errors reach the listener as "Network disconnection" with details only in
 * the log, while a failure declared by the server passes on its message.
 */
package com.pelnotra.data.sdk.request;

import android.text.TextUtils;

import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.data.Logger;
import com.pelnotra.data.sdk.utils.AesHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consume credits
 */
public final class ConsumeCreditsRequest extends BaseRequest {
    private final double amount;
    private final String userData;
    private String email;

    public ConsumeCreditsRequest(double amount, String userData, String email) {
        this.amount = amount;
        this.userData = userData;
        this.email = email;
    }

    @Override
    protected final String getUrl() {
        return baseUrl + "/api/transaction/consumeCredits";
    }

    @Override
    protected final Map<String, String> buildParams(JSONObject json) {
        // optString gives "" for a missing key, so onSuccess always receives both keys, possibly
        // empty.
        Map<String, String> result = new HashMap<>(2);
        result.put("transactionId", json.optString("transactionId"));
        result.put("userData", json.optString("userData"));
        return result;
    }

    @Override
    protected final void addCommonParams() {
        super.addCommonParams();
        // Repeats the deviceId that super.addCommonParams has already set, with the same value.
        params.put("deviceId", Pelnotra.getInstance().deviceId);
        params.put("time", String.valueOf(System.currentTimeMillis()/1000));
        // String.valueOf(double) always has a decimal point, so 5 is sent as "5.0".
        params.put("amount", String.valueOf(amount));
        params.put("userData", userData);
        // A null userData or email is dropped from the JSON by org.json's put rather than sent as
        // null.
        params.put("email", email);
    }

    @Override
    public final void send() {
        try {
            // The appId serves both as the AES key for both directions and as the App-ID header
            // value.
            String key = Pelnotra.getInstance().appId;
            addCommonParams();
            final String requestUrl = getUrl();
            String json = toJson(params);
            String data = AesHelper.encrypt(json, key);
            URL url = new URL(requestUrl);
            Request.Builder builder = new Request.Builder().url(url).addHeader("User-Agent", "TGSDK");
            builder.addHeader("Content-Type", "text/plain");
            builder.addHeader("PelnoTra-App-ID", key);
            builder.addHeader("PelnoTra-SDK-Version", Pelnotra.SDKVersion());
            Request request = builder.post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data)).build();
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
                        if (TextUtils.isEmpty(decrypt) || decrypt.length() == 0) {
                            body.close();
                            Logger.log("TGSDK HTTP ERROR[" + requestUrl + "] Body is empty");
                            notifyFailure("Network disconnection");
                            return;
                        }
                        try {
                            JSONObject reply = new JSONObject(decrypt);
                            String code = reply.optString("code");
                            // The same "0" success rule as ConfirmConsumeRequest.
                            if ("0".equals(code)) {
                                notifySuccess(buildParams(reply));
                            } else {
                                // 支付失败回调处理
                                notifyFailure(reply.optString("message"));
                            }
                        } catch (JSONException e) {
                            // 支付失败回调处理
                            Logger.log("TGSDK HTTP RESPONSE PARSE ERROR [" + requestUrl + "] " + e.getLocalizedMessage());
                            notifyFailure("Network disconnection");
                        } finally {
                            body.close();
                        }
                    } else {
                        int statue = response.code();
                        response.close();
                        Logger.log("TGSDK HTTP STATUS ERROR [" + requestUrl + "] Statue = " + String.valueOf(statue));
                        // 支付失败回调处理
                        notifyFailure("Network disconnection");
                    }
                }
            });
        } catch (MalformedURLException | NoSuchMethodError e) {
            // Errors while building the request get the same generic text as network errors.
            notifyFailure("Network disconnection");
        }
    }
}
