/*
 * Show, completion, click and close callbacks for an ad, each naming the adapter.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGADListener {
    void onShowSuccess(String adName);

    void onShowFailed(String adName, String msg);

    void onADComplete(String adName);

    void onADClick(String adName);

    void onADClose(String adName);
}
