/*
 * Checks how request failures reach the listener. result() sends each request and returns "failed:
 * " plus the message, or the success map. The appId and deviceId set on Pelnotra decide what the
 * server answers. State zero or another code yields the server's own message, while an HTTP error
 * status or an empty body yields text naming the endpoint.
 */
package com.pelnotra.data.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.PointsServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestErrorPathsTest extends PointsServerTestBase {

    @Test
    public void stateZeroAndOtherCodesFailWithTheirMessage() throws Exception {
        // an unregistered device has no check-in day
        assertEquals("failed: Can not sue", result(new DoCheckInRequest()));

        // The first sign-up with this email succeeds with a null map. The same email from device-2
        // is then refused.
        assertEquals("null", result(new UserStateRequest("taken@mail.example", "0")));
        Pelnotra.getInstance().deviceId = "device-2";
        assertEquals("failed: Email is already in use", result(new UserStateRequest("taken@mail.example", "0")));
    }

    @Test
    public void httpErrorStatusReachesTheListenerOfEveryRequest() throws Exception {
        Pelnotra.getInstance().appId = "unknown-app";
        assertTrue(result(new HintsRequest()).matches("failed: .*getHints.* Statue = 403"));
        assertTrue(result(new UserStateRequest("a@mail.example", "0")).matches("failed: .*user/state.* Statue = 403"));
        // For these two requests the failure text is only the status code, or a fixed
        // disconnection message, with no endpoint.
        assertEquals("failed: 403", result(new CheckInPopupRequest()));
        assertEquals("failed: Network disconnection", result(new ConsumeCreditsRequest(5, "gold", "a@mail.example")));
    }

    @Test
    public void emptyBodyReachesTheListener() throws Exception {
        // the server has no popup for a device that has not signed up
        assertTrue(result(new CheckInPopupRequest()).matches("failed: .*checkInPopup.* Body is empty"));
    }
}
