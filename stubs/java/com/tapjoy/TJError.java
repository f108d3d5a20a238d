// Stand-in for the Tapjoy SDK's request error: the reason a placement failed to load.
package com.tapjoy;

public class TJError {
    public String message;

    public TJError(String message) {
        this.message = message;
    }
}
