/*
 * Makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding images.
 */
package com.evvelin.mobilelegendsringtone;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }
    /**
     * Registers no components of its own.
     */
    @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
