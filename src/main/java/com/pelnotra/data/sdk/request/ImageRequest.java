/*
 * Downloads an image with a plain GET and shows it in the given ImageView, without BaseRequest's
 * encryption, parameters or listener. The bytes are read on OkHttp's thread, then decoded and set
 * on the UI thread only if the view's tag still points at this request.
 */
package com.pelnotra.data.sdk.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pelnotra.data.sdk.Pelnotra;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Loads an image into an ImageView
 */
public final class ImageRequest extends BaseRequest {
    private final String url;
    final ImageView imageView;

    public ImageRequest(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
        // The view holds its newest request, so the late answer of an earlier one is not shown.
        imageView.setTag(this);
    }

    @Override
    protected final Map<String, String> buildParams(JSONObject json) {
       return null;
    }



    @Override
    public final void send() {
        Request request = new Request.Builder().url(url).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure only prints a stack trace; no listener is told and the view keeps its
                // current image.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A missing body throws NullPointerException here, which the catch below drops
                    // along with read errors.
                    final byte[] bytes = response.body().bytes();
                    Pelnotra.getInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (imageView.getTag() != ImageRequest.this) {
                                return;
                            }
                            // Bytes that are not a decodable image make decodeByteArray return
                            // null, which is then set on the view; the HTTP status is not checked
                            // first.
                            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            imageView.setImageBitmap(bmp);
                        }
                    });

                } catch (IOException | NullPointerException e) {
                }
            }
        });
    }
}
