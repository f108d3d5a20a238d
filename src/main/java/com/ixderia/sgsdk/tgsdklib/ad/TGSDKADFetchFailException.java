/*
 * Checked exception carrying only a message, for a failed ad fetch.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public class TGSDKADFetchFailException extends Exception {
    public TGSDKADFetchFailException(String message) {
        super(message);
    }
}
