/*
 * Banner callbacks for load, failure, click and close, each with an ad name and SDK name.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGBannerADListener {
    void onBannerLoaded(String adName, String sdkName);

    void onBannerFailed(String adName, String sdkName, String msg);

    void onBannerClick(String adName, String sdkName);

    void onBannerClose(String adName, String sdkName);
}
