/*
 * Receives the outcome of TGSDK's server calls: response map or error text.
 */
package com.ixderia.sgsdk.tgsdklib;

import java.util.Map;

public interface TGSDKServiceResultCallBack {
    void onSuccess(Object result, Map<String, String> response);

    void onFailure(Object result, String error);
}
