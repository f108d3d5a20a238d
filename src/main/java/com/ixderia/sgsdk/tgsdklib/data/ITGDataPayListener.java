/*
 * Data plugin callbacks: points received, order creation or failure, and each order's pay result.
 */
package com.ixderia.sgsdk.tgsdklib.data;

public interface ITGDataPayListener {
    void onReceivePoints(String award);

    void onOrderCreated(String orderId, String productId);

    void onOrderCreateFailed(String error);

    void onPayFailed(String orderId, String error);

    void onPaySuccess(String orderId);
}
