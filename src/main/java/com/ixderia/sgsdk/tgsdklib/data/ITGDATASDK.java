package com.ixderia.sgsdk.tgsdklib.data;

import android.app.Activity;

import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

/**
 * The data plugin as TGSDKAD drives it: shown after an ad closes, and the points and pay calls.
 */
public interface ITGDATASDK {
    void setADListener(ITGADListener listener);

    void setDataPayListener(ITGDataPayListener listener);

    void preload(Activity activity, TGSDKAD ad, TGSDKADConfig config, ITGPreloadListener preloadListener);

    void show(Activity activity, TGSDKAD ad, TGSDKADConfig config);

    void checkPoints();

    void checkPay(String orderId);

    void dataPay(double amount, String customInfo);
}
