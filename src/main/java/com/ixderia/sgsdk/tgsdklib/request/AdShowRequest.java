package com.ixderia.sgsdk.tgsdklib.request;

import java.util.HashMap;

/**
 * Server-side record of a reward show; the answer's "adid" is what AwardRequest reports against.
 */
public class AdShowRequest extends ApiRequest {
    public int retryCount = 3;

    public AdShowRequest() {
        super("adsense", "show", new HashMap<String, String>());
    }

    public AdShowRequest setAdName(String adName) {
        extra().put("adname", adName);
        return this;
    }

    public AdShowRequest setScene(String scene) {
        extra().put("scene", scene);
        return this;
    }

    public AdShowRequest setUserData(String userData) {
        extra().put("userdata", userData);
        return this;
    }
}
