/*
 * Checked exception carrying only a message, for a failed ad show.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public class TGSDKADShowADFailException extends Exception {
    public TGSDKADShowADFailException(String message) {
        super(message);
    }
}
