package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

/**
 * The place of a banner scene on screen and the adapter that fills it. The adapter's banner view
 * is put on the activity's content at the configured place, and taken off when the banner closes.
 */
public class BannerAdView {
    private final FrameLayout.LayoutParams params;
    private ITGSDKAD sdk = null;
    private View view = null;
    private boolean reported = false;

    public BannerAdView(String scene, TGBannerType type, FrameLayout.LayoutParams params, int loopInterval) {
        this.params = params;
    }

    public FrameLayout.LayoutParams getLayoutParams() {
        return params;
    }

    public ITGSDKAD getSdk() {
        return sdk;
    }

    public void setSdk(ITGSDKAD sdk) {
        this.sdk = sdk;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public void setView(final Activity activity, final View banner) {
        TGSDK.getInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {
                removeView();
                view = banner;
                ViewGroup content = activity.findViewById(android.R.id.content);
                content.addView(banner, new FrameLayout.LayoutParams(params));
            }
        });
    }

    private void removeView() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    /**
     * Closes the adapter's banner, takes its view off the screen and frees the scene for the next
     * show.
     */
    public Runnable closeTask(Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                ITGSDKAD current = sdk;
                sdk = null;
                reported = false;
                removeView();
                if (current != null) {
                    current.closeBanner();
                }
            }
        };
    }
}
