/*
 * Queries the user's state through BaseRequest.send. It POSTs the common fields plus type, and
 * email when it is non-empty; code "1" succeeds with a null map.
 */
package com.pelnotra.data.sdk.request;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 查询是否可刷的结果
 */
public final class UserStateRequest extends BaseRequest {

    private String type;
    private String email = "";

    public UserStateRequest(String email, String type) {
        this.type = type;
        this.email = email;
    }

    @Override
    protected final String getUrl() {
        return baseUrl + "/api/user/state";
    }

    @Override
    protected final Map<String, String> buildParams(JSONObject json) {
        return null;
    }

    @Override
    protected final void addCommonParams() {
        super.addCommonParams();
        // A null or empty email is left out, while type is always put; org.json drops it if null.
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }
        params.put("type", type);
    }
}
