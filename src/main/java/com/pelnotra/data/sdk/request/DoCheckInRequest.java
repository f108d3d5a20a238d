package com.pelnotra.data.sdk.request;

import com.pelnotra.data.sdk.Pelnotra;

import java.util.Map;

import org.json.JSONObject;

/**
 * Perform the check-in
 */
public final class DoCheckInRequest extends HintsRequest {

    /**
     * Uses HintsRequest.send: a GET where "state" "0" or no state fails and any other state
     * succeeds with a null map.
     */
    @Override
    protected final String getUrl() {
        return String.format(baseUrl + "/api/user/doCheckIn?deviceId=%s",Pelnotra.getInstance().deviceId);
    }

    @Override
    protected final Map<String, String> buildParams(JSONObject json) {
        return null;
    }


}
