/*
 * Shows one house cross-promotion scene: preload downloads the scene's image with OkHttp into the
 * TG cache under hashimg, unless that file already exists, then reports onCPADLoaded on the UI
 * thread. Until the first preload, config is null, so couldShow is false, show fails and reloadAd
 * does nothing. couldShow and show ignore the config passed in and use the stored one, checking
 * only that the cached file exists. show builds a translucent dialog with the image and a Close
 * label, counts the show through TGSDKAD and reports success. Image taps and dismissals are
 * reported through the ad listener.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The house cross-promotion ad of a CP scene: its image is cached as the scene's hashimg, a tap
 * opens its link, and each show is counted. It answers and shows from its own scene, whichever
 * scene asks, so a backfill shows it too.
 */
public class CPAdSdk implements ITGSDKAD {
    /**
     * One OkHttp client shared by every instance, so all image downloads share its connection pool
     * and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Set by each preload and kept afterwards; null before the first preload.
     */
    private TGSDKADConfig config = null;
    private ITGADListener listener = null;
    /**
     * Only replaced by a non-null listener, so reloadAd's null keeps the earlier listener
     * receiving onCPADLoaded.
     */
    private ITGPreloadListener preloadListener = null;
    /**
     * Receives download failures; with none set, a failed fetch is reported nowhere.
     */
    private ITGADMonitorListener monitorListener = null;

    /**
     * Null until a preload has stored a config.
     */
    public String toappid() {
        return config == null ? null : config.toappid;
    }

    @Override
    public String version() {
        return TGSDK.SDK_VERSION;
    }

    @Override
    public String name() {
        return "tgcpad";
    }

    @Override
    public String platformId() {
        return "0";
    }

    @Override
    public void init(TGSDKAD ad) {
    }

    @Override
    public boolean checkParams(TGSDKAD ad) {
        return true;
    }

    @Override
    public boolean checkADSDK(TGSDKAD ad) {
        return true;
    }

    /**
     * The file name is hashimg, which TGSDKADConfig sets to the MD5 hex of img.
     */
    private static File imageFile(TGSDKADConfig config) {
        return new File(TGSDKUtil.localCachePath(), config.hashimg);
    }

    @Override
    public void preload(Activity activity, TGSDKAD ad, final TGSDKADConfig config, ITGPreloadListener preloadListener) {
        this.config = config;
        if (preloadListener != null) {
            this.preloadListener = preloadListener;
        }
        // A cached image counts as loaded at once, with no network call; cleanCache never deletes
        // it.
        if (imageFile(config).exists()) {
            loaded();
            return;
        }
        // enqueue runs the download and these callbacks on OkHttp's threads, not the main thread.
        client.newCall(new Request.Builder().url(config.img).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The preload listener is not told of a failure, so onCPADLoaded simply never
                // arrives for this attempt.
                if (monitorListener != null) {
                    monitorListener.onADFetchFailed(name(), e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Non-2xx answers go through onFailure; a 404, for example, is reported as
                    // "HTTP 404".
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    // The whole body is read into memory and written before loaded() runs, so the
                    // file exists by the time listeners hear of it.
                    TGSDKUtil.writeToTGCache(config.hashimg, response.body().bytes());
                    loaded();
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Moves the preload callback onto the UI thread, whichever thread the load finished on.
     */
    private void loaded() {
        TGSDK.getInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {
                if (preloadListener != null) {
                    preloadListener.onCPADLoaded(name());
                }
            }
        });
    }

    /**
     * Repeats preload with the stored config; a cached image reports loaded again immediately.
     */
    @Override
    public void reloadAd(Activity activity, TGSDKAD ad) {
        if (config != null) {
            preload(activity, ad, config, null);
        }
    }

    /**
     * The argument is not used; readiness depends only on the stored config's cached file.
     */
    @Override
    public boolean couldShow(TGSDKADConfig asked) {
        return config != null && imageFile(config).exists();
    }

    @Override
    public void show(final Activity activity, final TGSDKAD ad, TGSDKADConfig asked) {
        // Copied so the UI runnable keeps the config in effect at show time even if a later
        // preload replaces the field.
        final TGSDKADConfig config = this.config;
        // This failure is reported on the caller's thread, before any UI work is posted.
        if (!couldShow(config)) {
            if (listener != null) {
                listener.onShowFailed(name(), "CP image is not cached");
            }
            return;
        }
        TGSDK.getInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                FrameLayout root = new FrameLayout(activity);
                ImageView image = new ImageView(activity);
                // The image is decoded from the cache file each time the dialog is built.
                image.setImageBitmap(BitmapFactory.decodeFile(imageFile(config).getAbsolutePath()));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onADClick(name());
                        }
                        // The link opens before the dismiss, and the dismiss fires onADClose, so a
                        // tap reports click and then close.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.url)));
                        dialog.dismiss();
                    }
                });
                root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                TextView close = new TextView(activity);
                close.setText("Close");
                close.setTextColor(Color.WHITE);
                close.setBackgroundColor(Color.rgb(33, 33, 33));
                close.setTextSize(18);
                // 12 dp in pixels: at density 2.0 this gives 24 px left and right and 12 px top
                // and bottom.
                int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
                close.setPadding(pad, pad / 2, pad, pad / 2);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                dialog.setContentView(root);
                // Runs on every dismissal: the Close label, an image tap, or the dialog being
                // cancelled.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (listener != null) {
                            listener.onADClose(name());
                        }
                    }
                });
                dialog.show();
                // Counted against the stored config's scene, so a backfill show is counted for
                // this CP scene.
                ad.countTGCPAD(config.scene);
                if (listener != null) {
                    listener.onShowSuccess(name());
                }
            }
        });
    }

    /**
     * A null argument is ignored, so the current listener cannot be cleared this way.
     */
    @Override
    public void setADListener(ITGADListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
        // A house ad gives no reward.
    }

    @Override
    public void setADMonitorListener(ITGADMonitorListener listener) {
        if (listener != null) {
            this.monitorListener = listener;
        }
    }

    @Override
    public void back(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The image stays cached, so couldShow stays true after this call.
     */
    @Override
    public void cleanCache() {
        TGSDKUtil.debug(name() + " keeps its cached image");
    }
}
