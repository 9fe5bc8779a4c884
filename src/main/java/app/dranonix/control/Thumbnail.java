/*
 * Puts thumbnail images into ImageViews. The URL is cleaned, then served from an in-memory bitmap
 * cache if present, otherwise downloaded on a small thread pool, downsampled and posted back to
 * the main thread. Each view's tag holds the URL it currently wants, so a late result for a reused
 * view is dropped.
 */
package app.dranonix.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dranonix.control.util.YouTubeHosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Loads small video thumbnails on a bounded pool and caches decoded bitmaps. */
final class Thumbnail {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Capacity is in KiB, about 4 MiB in all, because sizeOf reports each bitmap's allocation in
     * KiB with a minimum of 1.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4096) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getAllocationByteCount() / 1024);
        }
    };
    /**
     * Two threads and a queue of 64 waiting loads; when the queue is full, the oldest waiting load
     * is discarded so newer requests still run.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(64),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    static {
        // Lets idle threads end after 30 seconds, so the pool holds no threads when unused.
        IO.allowCoreThreadTimeOut(true);
    }

    private Thumbnail() { }

    static ImageView view(Context context, String url, int sizeDp) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context, sizeDp), Ui.dp(context, sizeDp)));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The launcher icon is shown until a bitmap arrives or when loading fails.
        view.setImageResource(R.mipmap.ic_launcher);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        load(view, url);
        return view;
    }

    static void load(ImageView view, String url) {
        String clean = YouTubeHosts.cleanThumbnail(url);
        // An empty cleaned URL clears the tag, so any pending result for this view no longer
        // matches and is not applied.
        if (clean.isEmpty()) {
            view.setTag(null);
            return;
        }
        view.setTag(clean);
        Bitmap cached = CACHE.get(clean);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // A weak reference keeps the download from holding the view alive.
        WeakReference<ImageView> reference = new WeakReference<>(view);
        IO.execute(() -> {
            try {
                byte[] bytes;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(clean).openConnection();
                    // Redirects are not followed, so only the cleaned URL itself is fetched.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    connection.setUseCaches(false);
                    if (connection.getResponseCode() != 200) return;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    try (InputStream input = connection.getInputStream()) {
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // Gives up once the body would pass 1 MiB, leaving the current image.
                            if (output.size() + read > 1024 * 1024) return;
                            output.write(buffer, 0, read);
                        }
                    }
                    bytes = output.toByteArray();
                } finally {
                    if (connection != null) connection.disconnect();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first decode reads only the dimensions, without allocating pixels.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || bounds.outWidth > 8192 || bounds.outHeight > 8192) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until both sides are at most 480, e.g. 1280x720 needs 4
                // (320x180), since at 2 the width is still 640.
                while (bounds.outWidth / options.inSampleSize > 480
                        || bounds.outHeight / options.inSampleSize > 480) {
                    options.inSampleSize *= 2;
                }
                // RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
                // ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return;
                CACHE.put(clean, bitmap);
                MAIN.post(() -> {
                    ImageView target = reference.get();
                    // The tag check drops the result if the view now wants a different URL.
                    if (target != null && clean.equals(target.getTag())) {
                        target.setImageBitmap(bitmap);
                    }
                });
            } catch (IOException | RuntimeException ignored) {
                // A failed load leaves the current image in place.
            }
        });
    }
}
