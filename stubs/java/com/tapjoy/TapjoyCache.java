// Stand-in for the Tapjoy SDK's content cache: names of the placements whose content was loaded.
// Clearing it drops the cached entries; content already loaded into a placement stays ready.
package com.tapjoy;

import java.util.HashSet;
import java.util.Set;

public class TapjoyCache {

    private static TapjoyCache instance;

    private final Set<String> cached = new HashSet<String>();

    public static synchronized TapjoyCache getInstance() {
        if (instance == null) {
            instance = new TapjoyCache();
        }
        return instance;
    }

    synchronized void add(String placementName) {
        cached.add(placementName);
    }

    public synchronized void clearTapjoyCache() {
        Tapjoy.log("cache cleared, " + cached.size() + " entries");
        cached.clear();
    }
}
