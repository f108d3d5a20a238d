// Stand-in for the Tapjoy SDK's ad activity, which apps declare in their manifest. This stand-in
// plays placement content without starting it.
package com.tapjoy;

import android.app.Activity;

public class TJAdUnitActivity extends Activity {
}
