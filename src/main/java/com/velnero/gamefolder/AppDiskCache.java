/*
 * Gives Glide a least-recently-used disk cache in the folder game_image_cache.
 */
package com.velnero.gamefolder;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

/**
 * Glide's disk cache for the game and ad images: a folder in the app's cache directory.
 */
public class AppDiskCache extends DiskLruCacheFactory {
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, the cap before old entries are evicted.
     */
    private static final int CACHE_SIZE = 100 * 1024 * 1024;

    public AppDiskCache(Context context) {
        super(context.getCacheDir().getPath(), "game_image_cache", CACHE_SIZE);
    }
}
