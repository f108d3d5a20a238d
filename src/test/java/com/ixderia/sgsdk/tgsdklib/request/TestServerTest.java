/*
 * Checks where an ApiRequest goes. With TGSDKServer unset, buildUrl uses the default host. After
 * enableTestServer, the same request's URL uses the test host and still carries the controller
 * name as c.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import static org.junit.Assert.assertTrue;

import com.ixderia.sgsdk.tgsdklib.BridgeTestBase;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import org.junit.Test;

public class TestServerTest extends BridgeTestBase {

    @Test
    public void requestsGoToTheDefaultHostOrItsTestHost() {
        TGSDK.setSDKConfig("TGSDKServer", null);
        ApiRequest req = new ApiRequest("counter", "send", null);
        req.buildParams();
        assertTrue(req.buildUrl().startsWith("https://api.adsdk.example/api.php?"));

        TGSDKUnityMethods.enableTestServer();
        assertTrue(req.buildUrl().startsWith("https://test.api.adsdk.example/api.php?"));
        assertTrue(req.buildUrl().contains("c=counter"));
    }
}
