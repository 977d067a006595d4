/*
 * One shared instance queues each request on a small thread pool. Within a worker, getBitmap
 * checks the cache when the request asks for it, or else connects with the matching session
 * cookies, decodes the body and stores the bitmap if caching is set. downloadImage then posts
 * either the bitmap or the exception to the main looper for the receiver.
 */
package com.melvivik.android.etext.datastore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.melvivik.android.etext.util.Log;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Downloads images off the UI thread and hands them to the request's receiver on the UI thread.
 * Requests made with cache set are served from, and kept in, an in-memory cache keyed by URL.
 */
public class SimpleImageDownloader {

    private static SimpleImageDownloader instance;

    /**
     * At most three downloads run at once, and further requests wait in the pool's queue. Daemon
     * threads do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "SimpleImageDownloader");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Capacity is an eighth of the heap limit, counted in bytes because sizeOf returns each
     * bitmap's byte count. For example, a 256 MB limit gives about 32 MB of bitmaps before the
     * least recently used ones are evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Null until setCookies runs; downloads then go out with no cookies.
     */
    private CookieStore cookies;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SimpleImageDownloader getInstance() {
        if (instance == null) {
            instance = new SimpleImageDownloader();
        }
        return instance;
    }

    /**
     * The session cookies sent with each download to their domain, as the web client sends them:
     * page thumbnails are served only to a signed-in reader of the book.
     */
    public void setCookies(CookieStore cookies) {
        this.cookies = cookies;
    }

    /**
     * Fetches an image with no receiver, so that a later request for it is served from the cache.
     */
    public void downloadImage(String url, boolean cache) {
        downloadImage(new ImageRequest(url, cache, null, null));
    }

    /**
     * Returns at once, with the fetch and the callback happening later. Any exception from the
     * fetch, a runtime one included, is logged and passed to onImageError.
     */
    public void downloadImage(final ImageRequest request) {
        executor.execute(() -> {
            try {
                final Bitmap bitmap = getBitmap(request);
                if (request.receiver != null) {
                    mainHandler.post(() -> request.receiver.onImageReceived(request, bitmap));
                }
            } catch (final Exception e) {
                Log.e("SimpleImageDownloader", "Could not download image at " + request.getUrl(), e);
                if (request.receiver != null) {
                    mainHandler.post(() -> request.receiver.onImageError(request, e));
                }
            }
        });
    }

    private Bitmap getBitmap(ImageRequest request) throws IOException {
        // Two close requests for the same uncached URL both download, because the cache is filled
        // only once the first one finishes.
        if (request.cache) {
            Bitmap cached = cache.get(request.getUrl());
            if (cached != null) {
                return cached;
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (cookies != null) {
            for (Cookie cookie : cookies.getCookies()) {
                // A cookie goes only to a host its domain matches, and a secure cookie only over
                // https. Each one is added as its own Cookie request property.
                if (HttpCookie.domainMatches(cookie.getDomain(), connection.getURL().getHost())
                        && (!cookie.isSecure() || "https".equalsIgnoreCase(connection.getURL().getProtocol())))
                    connection.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
        }
        try {
            int responseCode = connection.getResponseCode();
            // Any status other than 200 fails the request, and the receiver gets the IOException.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + request.getUrl());
            }
            Bitmap bitmap;
            try (InputStream stream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
            // decodeStream returns null for data it cannot decode. That is turned into an error
            // rather than a null bitmap for the receiver.
            if (bitmap == null) {
                throw new IOException("Not an image: " + request.getUrl());
            }
            if (request.cache) {
                cache.put(request.getUrl(), bitmap);
            }
            return bitmap;
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            connection.disconnect();
        }
    }

    public static class ImageRequest {

        private String url;
        private boolean cache;
        private Object tag;
        private ImageReceiver receiver;

        public ImageRequest(String url, boolean cache, Object tag, ImageReceiver receiver) {
            this.url = url;
            this.cache = cache;
            this.tag = tag;
            this.receiver = receiver;
        }

        public String getUrl() {
            return url;
        }

        public Object getTag() {
            return tag;
        }
    }

    public interface ImageReceiver {
        void onImageReceived(ImageRequest request, Bitmap bitmap);
        void onImageError(ImageRequest request, Exception e);
    }
}
