/*
 * loadFromJSON fills one scene from its JSON object. "type" is required; every other key falls
 * back to a default. The type code is mapped to TGAdType, the adcontent maps are converted to
 * string maps, and hashimg is derived from img. params_value is copied key by key with the JSON
 * value types kept.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scene of the ad server's config ("info" entry).
 */
public class TGSDKADConfig {
    public String scene;
    public TGAdType type;
    public String adtype;
    public Map<String, String> adcontent;
    public Map<String, String> adcontent_nowifi;
    /**
     * Defaults to 1, both before loading and when "isab" is absent.
     */
    public int isab = 1;
    public int backfill = 0;
    public int chooseType = 0;
    public int env = 0;
    public String img;
    public String url;
    public String toappid;
    /**
     * File name of the cached CP image: the MD5 of its address.
     */
    public String hashimg;
    public String params_key;
    public Map<String, Object> params_value;

    public String adType() {
        return adtype;
    }

    /**
     * Returns the adcontent key set itself, or null when there is no map.
     */
    public Set<String> getADNames() {
        return adcontent == null ? null : adcontent.keySet();
    }

    public void loadFromJSON(JSONObject jo) throws JSONException {
        // Falls back to "name" when "scene" is absent.
        scene = jo.optString("scene", jo.optString("name"));
        // Throws JSONException when "type" is missing, leaving scene already set from this object.
        adtype = jo.getString("type");
        // An unknown code leaves type null.
        type = TGAdType.fromCode(adtype);
        adcontent = TGSDKUtil.stringMap(jo.optJSONObject("adcontent"));
        adcontent_nowifi = TGSDKUtil.stringMap(jo.optJSONObject("adcontent_nowifi"));
        isab = jo.optInt("isab", 1);
        backfill = jo.optInt("backfill", 0);
        chooseType = jo.optInt("choose_type", 0);
        env = jo.optInt("env", 0);
        img = jo.optString("img");
        url = jo.optString("url");
        toappid = jo.optString("toappid");
        // Computed even when img is empty, so hashimg is never null.
        hashimg = md5(img);
        params_key = jo.optString("params_key");
        // Cleared first, so reloading from JSON without params_value drops the previous map.
        params_value = null;
        JSONObject values = jo.optJSONObject("params_value");
        if (values != null) {
            params_value = new HashMap<String, Object>();
            Iterator<String> it = values.keys();
            while (it.hasNext()) {
                String key = it.next();
                params_value.put(key, values.get(key));
            }
        }
    }

    /**
     * Hashes the text's bytes in the platform charset; %032x zero-pads to 32 lowercase hex digits,
     * so a digest with a leading zero byte still gives 32 characters.
     */
    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Fallback is the decimal String.hashCode, used only if MD5 is unavailable.
            return String.valueOf(text.hashCode());
        }
    }
}
