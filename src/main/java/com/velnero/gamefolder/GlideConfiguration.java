/*
 * Glide module that swaps Glide's default disk cache for AppDiskCache while Glide is being built;
 * it registers no extra components.
 */
package com.velnero.gamefolder;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new AppDiskCache(context));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
