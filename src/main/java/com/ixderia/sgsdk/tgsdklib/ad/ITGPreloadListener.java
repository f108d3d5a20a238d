/*
 * Preload callbacks: success or failure, plus notices when a CP or video ad has loaded.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGPreloadListener {
    void onPreloadSuccess(String adName);

    void onPreloadFailed(String adName, String error);

    void onCPADLoaded(String adName);

    void onVideoADLoaded(String adName);
}
