package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * What an adapter reports to TGSDKAD beside the app's callbacks.
 */
public interface ITGADMonitorListener {
    void onCPADLoaded(String adName);

    void onVideoADLoaded(String adName);

    void onADFetchFailed(String adName, String error);

    void onADSkip(String adName);

    void onADAward(boolean flag, String adName);
}
