/*
 * Reports whether a reward video earned its award, with a failure message.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGRewardVideoADListener {
    void onADAwardSuccess(String adName);

    void onADAwardFailed(String adName, String msg);
}
