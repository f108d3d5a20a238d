/*
 * Banner sizes a banner scene can request, passed to BannerAdView's constructor.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public enum TGBannerType {
    TGBannerNormal,
    TGBannerLarge,
    TGBannerMediumRectangle
}
