package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Scene types; code is the "type" of a scene in the ad server's config.
 */
public enum TGAdType {
    TGAdTypeCP("1"),
    TGAdType3rdAward("2"),
    TGAdType3rdVideo("3"),
    TGAdType3rdCP("4"),
    TGAdType3rdPop("5"),
    TGAdType3rdBanner("6");

    public final String code;

    TGAdType(String code) {
        this.code = code;
    }

    public static TGAdType fromCode(String code) {
        for (TGAdType t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return null;
    }
}
