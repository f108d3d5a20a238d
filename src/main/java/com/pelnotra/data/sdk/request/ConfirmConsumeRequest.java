/*
 * Confirms a credits transaction by POSTing the encrypted transactionId and a seconds timestamp,
 * plus the common device, app and language fields, to the confirmConsumingCredits endpoint. Its
 * send follows BaseRequest.send but treats code "0" as success. On success it hands back the
 * transactionId it was built with, ignoring the reply's contents. Transport, status, empty-body
 * and parse errors are logged in detail and reach the listener only as "Network disconnection",
 * while a failure declared by the server passes on its message.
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
 * Confirm credits consuming
 */
public final class ConfirmConsumeRequest extends BaseRequest {

    /**
     * Public and mutable; read once by addCommonParams and again by buildParams, so changing it
     * before the reply arrives changes what onSuccess reports.
     */
    public String transactionId;

    public ConfirmConsumeRequest(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    protected final String getUrl() {
        return baseUrl + "/api/transaction/confirmConsumingCredits";
    }

    @Override
    protected final Map<String, String> buildParams(JSONObject json) {
        // Sized for its single entry; the reply argument is never read.
        Map<String, String> result = new HashMap<>(1);
        result.put("transactionId", transactionId);
        return result;
    }

    @Override
    protected final void addCommonParams() {
        super.addCommonParams();
        params.put("transactionId", transactionId);
        // Whole seconds by integer division, e.g. 1234567 ms gives "1234".
        params.put("time", String.valueOf(System.currentTimeMillis()/1000));
    }

    @Override
    public final void send() {
        try {
            final String key = Pelnotra.getInstance().appId;
            // Params are filled before the URL is read, the reverse of BaseRequest.send; neither
            // step depends on the other.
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
                            // Success here is code "0", unlike the "1" that BaseRequest.send
                            // checks.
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
