package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding and scaling for the SDK.
 */
class ImageUtils {

    /** The longest side a decoded photo keeps. */
    static final int MAX_SIDE = 1024;

    static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes the file with the given options; returns null when it can't be decoded.
     */
    static Bitmap createBitmap(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The smallest power of two that brings the longer side of the bounds in options to 1024 or
     * less.
     */
    static int calculateInSampleSize(BitmapFactory.Options options) {
        int longerSide = Math.max(options.outWidth, options.outHeight);
        int inSampleSize = 1;
        while (longerSide > MAX_SIDE * inSampleSize)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * Lets the decode draw into a bitmap that the cache gave up, when one is large enough. Such a
     * bitmap must be mutable, so the decode is made mutable too.
     */
    static void addInBitmapOptions(BitmapFactory.Options options, BitmapLruCache cache) {
        options.inMutable = true;
        Bitmap inBitmap = cache.getBitmapFromReusableSet(options);
        if (inBitmap != null)
            options.inBitmap = inBitmap;
    }
}
