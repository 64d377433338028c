/*
 * A Glide module that sets the default decode format to prefer ARGB_8888 bitmaps and adds no
 * components of its own.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide to prefer the ARGB_8888 bitmap format.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Glide applies the options set here when it builds its instance, before any image loads.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
