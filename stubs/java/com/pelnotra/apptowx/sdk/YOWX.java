// Stand-in for the YOWX ad SDK: initiate with the app's ids, one listener, and a placeholder banner
// put in the caller's container. Load and show results arrive on the main looper.
package com.pelnotra.apptowx.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnotra.apptowx.sdk.ad.IPelnoTraAdListener;

public class YOWX {

    private static String appId;
    private static String wxId;
    private static IPelnoTraAdListener listener;
    private static int bannerCount = 0;

    public static void initiate(Activity activity, String yowxAppId, String yowxWxId, String tgAppId,
                                String publisherId, String channelId, String tgid) {
        appId = yowxAppId;
        wxId = yowxWxId;
    }

    public static void setAdListener(IPelnoTraAdListener adListener) {
        listener = adListener;
    }

    public static void showBanner(Activity activity, String scene, FrameLayout container) {
        Handler main = new Handler(Looper.getMainLooper());
        if (appId == null || appId.length() == 0 || wxId == null || wxId.length() == 0) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdFailedToLoad("YOWX is not initiated");
                    }
                }
            });
            return;
        }
        bannerCount++;
        final String bannerId = appId + ":" + scene + ":" + bannerCount;

        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(46, 125, 50));
        banner.setGravity(Gravity.CENTER);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick(bannerId);
                }
            }
        });
        container.addView(banner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow(bannerId);
                }
            }
        });
    }
}
