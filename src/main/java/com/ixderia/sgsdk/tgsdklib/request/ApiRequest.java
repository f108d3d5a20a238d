package com.ixderia.sgsdk.tgsdklib.request;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * A call of the ad server's api.php ("c" and "a" pick it) whose answer fields are handed on as they
 * are: init, counters and user accounts.
 */
public class ApiRequest extends BaseRequest {
    private final String c;
    private final String a;
    private final Map<String, String> extra;

    public ApiRequest(String c, String a, Map<String, String> extra) {
        this.c = c;
        this.a = a;
        this.extra = extra;
    }

    Map<String, String> extra() {
        return extra;
    }

    @Override
    protected String getUrl() {
        return "api.adsdk.example/api.php?";
    }

    @Override
    protected void buildParams() {
        super.buildParams();
        params.put("c", c);
        params.put("a", a);
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                params.put(e.getKey(), encode(e.getValue()));
            }
        }
    }

    @Override
    protected Map<String, String> parseResponse(JSONObject jo) {
        return TGSDKUtil.stringMap(jo);
    }
}
