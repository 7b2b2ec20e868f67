package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide cache of the bitmaps passed between the SDK's screens, sized in kilobytes to an
 * eighth of the heap. Mutable bitmaps that leave it are kept softly so a later decode can draw
 * into one of them (ImageUtils.addInBitmapOptions).
 */
class BitmapLruCache extends LruCache<String, Bitmap> {

    private static BitmapLruCache sInstance;

    private final Set<SoftReference<Bitmap>> reusableBitmaps = new HashSet<SoftReference<Bitmap>>();

    private BitmapLruCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    static synchronized BitmapLruCache getInstance() {
        if (sInstance == null)
            sInstance = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        return sInstance;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getAllocationByteCount() / 1024;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        if (oldValue.isMutable() && oldValue != newValue) {
            synchronized (reusableBitmaps) {
                reusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
            }
        }
    }

    Bitmap getBitmap(String key) {
        return get(key);
    }

    void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    /**
     * Empties the cache. The bitmaps let go here are not offered for reuse, since the edited one
     * has been handed to the app.
     */
    void clearCache() {
        evictAll();
        synchronized (reusableBitmaps) {
            reusableBitmaps.clear();
        }
    }

    /**
     * Takes out a kept bitmap large enough for the decode that options describe, or returns null.
     */
    Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> it = reusableBitmaps.iterator();
            while (it.hasNext()) {
                Bitmap candidate = it.next().get();
                if (candidate == null || candidate.isRecycled()) {
                    it.remove();
                } else if (canHold(candidate, options)) {
                    it.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * The decode gives ARGB_8888, 4 bytes a pixel, at the bounds divided by inSampleSize, rounded
     * up.
     */
    private static boolean canHold(Bitmap candidate, BitmapFactory.Options options) {
        int sample = Math.max(1, options.inSampleSize);
        long width = (options.outWidth + sample - 1) / sample;
        long height = (options.outHeight + sample - 1) / sample;
        return width * height * 4 <= candidate.getAllocationByteCount();
    }
}
