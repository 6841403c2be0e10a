/*
 * Fetches an image from a URL inside a task handed to TranssionPoolManager, decodes it, and scales
 * it to the requested width and height. It then reports the Bitmap or an error message to the
 * Callback, unless cancel was called first. The callback runs on whichever thread runs that task.
 */
package com.velnero.gamefolder.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.transsion.core.pool.TranssionPoolManager;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads one image at a given size off the main thread. After cancel, the answer is dropped.
 */
public class ImageDownloadTask {
    private final Callback callback;
    private final String url;
    private final int width;
    private final int height;
    /**
     * Volatile so that a cancel made on another thread is seen by the thread running the download
     * when it checks the flag.
     */
    private volatile boolean cancelled;

    public interface Callback {
        void onFailure(String errorMsg);

        void onSuccess(Object response);
    }

    public ImageDownloadTask(Callback callback, String url, int width, int height) {
        this.callback = callback;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public void start() {
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = null;
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap decoded = BitmapFactory.decodeStream(in);
                    if (decoded == null) {
                        error = "not an image: " + url;
                    } else {
                        // Width and height must be positive, or createScaledBitmap throws; that
                        // exception is caught below and reported as a failure.
                        bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
                    }
                } catch (Exception e) {
                    error = "image download failed: " + url + " " + e;
                }
                // The flag is checked only after the download and decode finish, so cancel does
                // not stop the network read. It only drops the result, and a cancel that comes
                // after this check still gets delivered.
                if (cancelled) {
                    return;
                }
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
