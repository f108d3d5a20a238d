/*
 * The full SDK list is read once from JSON, then refresh() either restores today's remaining names
 * from SharedPreferences or starts the day with the whole list. Each remove() persists the
 * shortened list under the stored day. The list is active only while enabled and non-empty, so it
 * runs out once every SDK has shown for the day.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Level ads: {"enable":"yes","list":["sdk", ...]}, an ordered list of SDKs for each day. A shown
 * SDK is removed, so the next show moves on; refresh() starts a new day with the whole list. The
 * day's remaining list is kept in SharedPreferences.
 */
public class LevelAdConfig {
    private final SharedPreferences prefs;
    private final boolean enabled;
    private final List<String> allNames = new ArrayList<String>();
    private List<String> sdkNames = new ArrayList<String>();

    public LevelAdConfig(Context context, JSONObject jo) {
        prefs = context.getSharedPreferences("TGLevelAD", Context.MODE_PRIVATE);
        // Only "yes", in any case, enables it; a missing key means disabled.
        enabled = "yes".equalsIgnoreCase(jo.optString("enable"));
        JSONArray list = jo.optJSONArray("list");
        // A missing list leaves allNames empty, so isActive stays false.
        for (int i = 0; list != null && i < list.length(); i++) {
            allNames.add(list.optString(i));
        }
        refresh();
    }

    public void refresh() {
        // The day key uses the default time zone; the first call after midnight gives a new key
        // and resets the list.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        sdkNames = new ArrayList<String>();
        if (today.equals(prefs.getString("day", null))) {
            String left = prefs.getString("left", "");
            // Saved names no longer in the configured list are dropped, so a changed config never
            // restores removed SDKs.
            for (String name : left.split(",")) {
                if (allNames.contains(name)) {
                    sdkNames.add(name);
                }
            }
        } else {
            // A new day starts from the full list and is saved immediately with today's key.
            sdkNames.addAll(allNames);
            save(today);
        }
    }

    public boolean isActive() {
        return enabled && !sdkNames.isEmpty();
    }

    public List<String> getSdkNames() {
        return sdkNames;
    }

    /**
     * The index must be valid for sdkNames; the stored day is kept rather than recomputed.
     */
    public void remove(int index) {
        sdkNames.remove(index);
        save(prefs.getString("day", ""));
    }

    private void save(String day) {
        // Joins the names with commas, e.g. [a, b] is saved as "a,b", the form refresh() splits.
        StringBuilder left = new StringBuilder();
        for (String name : sdkNames) {
            if (left.length() > 0) {
                left.append(",");
            }
            left.append(name);
        }
        prefs.edit().putString("day", day).putString("left", left.toString()).apply();
    }
}
