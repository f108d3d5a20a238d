/*
 * load() replaces both the flag and the list on each call. isActive requires the flag and at least
 * one name; hasSdks checks the list alone.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tail ads: {"enable":"yes","list":["sdk", ...]}; while enabled they are chosen before level ads.
 */
public class TailAdConfig {
    private boolean enabled = false;
    private List<String> sdkNames = new ArrayList<String>();

    public void load(JSONObject jo) {
        enabled = "yes".equalsIgnoreCase(jo.optString("enable"));
        // A new list each load, so earlier names never carry over; a missing "list" leaves it
        // empty.
        sdkNames = new ArrayList<String>();
        JSONArray list = jo.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            sdkNames.add(list.optString(i));
        }
    }

    public boolean isActive() {
        return enabled && hasSdks();
    }

    public boolean hasSdks() {
        return !sdkNames.isEmpty();
    }

    public List<String> getSdkNames() {
        return sdkNames;
    }
}
