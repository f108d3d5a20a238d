package com.ixderia.sgsdk.adsdk;

/**
 * The third-party ad SDKs that TGSDKAD looks for on the device.
 */
public class ADPlatform {
    public static final String[] ADSDK_NAMES = {"tapjoy", "yowx"};
}
