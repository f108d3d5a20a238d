/*
 * Paying-user tiers; tagPayingUser sends the constant's name as usertype.
 */
package com.ixderia.sgsdk.tgsdklib;

public enum TGPayingUser {
    TGNonPayingUser,
    TGSmallPaymentUser,
    TGMediumPaymentUser,
    TGLargePaymentUser
}
