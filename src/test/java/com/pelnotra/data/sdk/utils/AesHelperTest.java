/*
 * Checks that AesHelper.encrypt with an app id changes the body and that decrypt with the same id
 * restores it exactly. Also checks that decrypt returns a plain JSON object unchanged.
 */
package com.pelnotra.data.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesHelperTest {

    @Test
    public void bodyEncryptedWithTheAppIdDecryptsBack() {
        String body = "{\"deviceId\":\"d1\",\"amount\":\"2.5\"}";
        String sealed = AesHelper.encrypt(body, "app-1");

        assertNotEquals(body, sealed);
        assertEquals(body, AesHelper.decrypt(sealed, "app-1"));
    }

    @Test
    public void plainJsonObjectPassesThrough() {
        // Input that is already a JSON object comes back as given instead of being decrypted.
        assertEquals("{\"code\":\"1\"}", AesHelper.decrypt("{\"code\":\"1\"}", "app-1"));
    }
}
