// Stand-in for the Tapjoy SDK's purchase/reward action request (this stand-in never raises one).
package com.tapjoy;

public interface TJActionRequest {
}
