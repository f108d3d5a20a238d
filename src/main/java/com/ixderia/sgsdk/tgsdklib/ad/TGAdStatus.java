/*
 * Status codes an ad check can return, TGADIsOK through TGADNoNetwork.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public enum TGAdStatus {
    TGADIsOK,
    TGSDKNotInitialize,
    TGADNotPreload,
    TGADConfigNotFound,
    TGADIsABTest,
    TGADNotReady,
    TGADNoNetwork
}
