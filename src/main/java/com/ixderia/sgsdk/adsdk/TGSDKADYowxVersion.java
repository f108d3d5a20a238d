package com.ixderia.sgsdk.adsdk;

import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;

/**
 * Adapter version sent with every YOWX counter.
 */
public abstract class TGSDKADYowxVersion implements ITGSDKAD {

    @Override
    public String version() {
        return "1.0.0";
    }
}
