/*
 * Drives the Unity-facing counter and account calls after initialize, then checks what reaches the
 * server or comes back as Unity messages. The counter test fires five calls. It then polls until
 * each counter kind has arrived before it reads the first entry of each. The account test chains
 * register, login, bind and partner calls. Each answer depends on the accounts made by the earlier
 * steps, so the order of the calls matters.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import org.json.JSONObject;
import org.junit.Test;

public class CountersAndUsersTest extends BridgeTestBase {

    @Test
    public void countersReachTheServer() throws Exception {
        initialize();
        TGSDKUnityMethods.sendCounter("level_up", "{\"lv\":3}");
        // Valid JSON data is forwarded as it is. This unparsable data instead arrives as an empty
        // object, which the assertion on "opened" checks.
        TGSDKUnityMethods.sendCounter("opened", "not json");
        TGSDKUnityMethods.paymentCounter("p1", "buy", "USD", "iap1", 0.99f, 1, 0.99f, 4);
        TGSDKUnityMethods.tagPayingUser("Small", "ads", 1f, 2f);
        // Only "Small" is expected to map to a paying user type, TGSmallPaymentUser. "huge" must
        // send nothing, and the size check after the sleep confirms it.
        TGSDKUnityMethods.tagPayingUser("huge", "ads", 1f, 2f);
        await("counters", () -> !counters("level_up").isEmpty() && !counters("opened").isEmpty()
                && !counters("payment").isEmpty() && !counters("paying_user").isEmpty());
        assertEquals("3", new JSONObject(counters("level_up").get(0).get("data")).getString("lv"));
        assertEquals("{}", counters("opened").get(0).get("data"));
        assertEquals("0.99", new JSONObject(counters("payment").get(0).get("data")).getString("amount"));
        assertEquals("TGSmallPaymentUser", new JSONObject(counters("paying_user").get(0).get("data")).getString("usertype"));
        // The sleep gives a wrongly sent second paying_user counter time to arrive, so the size
        // check can catch it.
        Thread.sleep(100);
        assertEquals("an invalid paying user sends nothing", 1, counters("paying_user").size());
    }

    @Test
    public void userAccountsAnswerTheIdOrTheReason() {
        initialize();
        TGSDKUnityMethods.userPlatformRegister("u1", "p-42");
        String id = awaitMessage("userPlatformRegisterSuccess");
        // The same platform id p-42 under another uuid is refused. The answer is the reason
        // prefixed with "Fail:", not an account id.
        TGSDKUnityMethods.userPlatformRegister("u2", "p-42");
        assertEquals("Fail:already registered", awaitMessage("userPlatformRegisterFailed"));
        TGSDKUnityMethods.userPlatformLogin("u1", "p-42");
        assertEquals(id, awaitMessage("userPlatformLoginSuccess"));
        // Partner id fb-1 is not bound yet, so this login fails. The bind that follows links it to
        // the first account, and the same login then returns that account's id.
        TGSDKUnityMethods.userPartnerLogin("u1", "fb-1");
        assertEquals("Fail:not registered", awaitMessage("userPartnerLoginFailed"));
        TGSDKUnityMethods.userPartnerBind("u1", "fb-1");
        assertEquals(id, awaitMessage("userPartnerBindSuccess"));
        TGSDKUnityMethods.userPartnerLogin("u1", "fb-1");
        assertEquals(id, awaitMessage("userPartnerLoginSuccess"));
        TGSDKUnityMethods.userPartnerRegister("u3", "gc-9");
        // Registering a new partner id creates a separate account, so its id differs from the
        // first one.
        assertTrue(!awaitMessage("userPartnerRegisterSuccess").equals(id));
        TGSDKUnityMethods.userPartnerBind("nobody", "gc-10");
        assertEquals("Fail:no account for uuid", awaitMessage("userPartnerBindFailed"));
    }
}
