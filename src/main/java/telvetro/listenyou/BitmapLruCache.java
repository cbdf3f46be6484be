/*
 * Adapts an android LruCache to Volley's ImageLoader.ImageCache, keyed by image URL; size limits
 * and eviction come entirely from the cache passed in.
 */
package telvetro.listenyou;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache implements ImageLoader.ImageCache {

    private LruCache<String, Bitmap> cache;

    /**
     * Package-private; the caller builds and sizes the LruCache.
     */
    BitmapLruCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
