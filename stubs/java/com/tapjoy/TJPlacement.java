// Stand-in for the Tapjoy SDK's placement: requestContent loads when connected and named, and
// showContent plays the content (show, video start, then after the video's length complete unless
// userSkipsVideo, and dismiss).
// Every callback arrives on the main looper.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays placements without any network or ad activity, unlike the real SDK, which fetches content
 * from its servers and opens its ad activity to show it. A request on a connected SDK with a
 * non-empty name always succeeds, and a show only posts the listener callbacks, with completion
 * and dismissal after VIDEO_MILLIS.
 */
public class TJPlacement {

    /** Set by a test: the user closes the next shown video before it completes. */
    public static boolean userSkipsVideo = false;
    /** How long a video plays, in milliseconds of the main looper's clock. */
    public static final long VIDEO_MILLIS = 500;

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private String mediationName;
    private String adapterVersion;
    private boolean contentReady = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        Tapjoy.log("request " + name + " via " + mediationName + " " + adapterVersion);
        final TJPlacement self = this;
        // Only a missing connection or an empty name fails here, whereas the real SDK also reports
        // failures from its servers.
        if (!Tapjoy.isConnected() || name == null || name.length() == 0) {
            final TJError error = new TJError(!Tapjoy.isConnected()
                    ? "Tapjoy is not connected" : "Placement name is empty");
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRequestFailure(self, error);
                    }
                }
            });
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestSuccess(self);
                }
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                contentReady = true;
                TapjoyCache.getInstance().add(name);
                if (listener != null) {
                    listener.onContentReady(self);
                }
            }
        });
    }

    public void showContent() {
        final TJPlacement self = this;
        if (!contentReady || !Tapjoy.isConnected()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (videoListener != null) {
                        videoListener.onVideoError(self, "No content ready for " + name);
                    }
                }
            });
            return;
        }
        // The content is used up by this show.
        contentReady = false;
        final boolean skips = userSkipsVideo;
        Tapjoy.log("show " + name + (skips ? " (user skips)" : ""));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onContentShow(self);
                }
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                if (videoListener != null) {
                    videoListener.onVideoStart(self);
                }
            }
        });
        if (!skips) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoListener != null) {
                        videoListener.onVideoComplete(self);
                    }
                }
            }, VIDEO_MILLIS);
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onContentDismiss(self);
                }
            }
        }, VIDEO_MILLIS);
    }
}
