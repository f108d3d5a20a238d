package com.pelnotra.data.sdk.request;

import java.io.IOException;

class DTHttpException extends IOException {
    public DTHttpException(String domain, String message) {
        // The message reads "domain : message", e.g. "Pelnotra HTTP ERROR : [url] Body is empty".
        super(domain + " : " + message);
    }
}
