package com.ixderia.sgsdk.tgsdklib.request;

import java.util.HashMap;

/**
 * Server-side award of the ad id that AdShowRequest got: award 1 when earned, 0 when not.
 */
public class AwardRequest extends ApiRequest {
    public int retryCount = 3;

    public AwardRequest(String adid, int award) {
        super("adsense", "award", new HashMap<String, String>());
        extra().put("adid", adid);
        extra().put("award", String.valueOf(award));
    }
}
