// Stand-in for the YOWX ad SDK's listener: banner load, show, click, close and the SDK's counters.
package com.pelnotra.apptowx.sdk.ad;

import java.util.HashMap;

public interface IPelnoTraAdListener {
    void onAdLoaded();

    void onAdClosed();

    void onAdClick(String adId);

    void onAdShow(String adId);

    void onAdFailedToLoad(String reason);

    void onSendCounter(String name, HashMap<String, String> data);
}
