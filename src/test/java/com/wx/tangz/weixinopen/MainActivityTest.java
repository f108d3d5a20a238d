/*
 * Registers with WeChat on a Robolectric application, then sends a request, and checks both status
 * strings and that the send starts an activity in WeChat's package.
 */
package com.wx.tangz.weixinopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void registersThenHandsTheTextMessageToWeChat() {
        Application app = RuntimeEnvironment.getApplication();
        // Created with new rather than through Robolectric, so it is never attached or started;
        // its methods are called as on a plain object.
        MainActivity plugin = new MainActivity();

        assertEquals("RegFinish", plugin.RegToWx(app));
        assertEquals("SendFinish", plugin.SendReq());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the SDK hands the request to the WeChat app", started);
        assertEquals("com.tencent.mm", started.getComponent().getPackageName());
    }
}
