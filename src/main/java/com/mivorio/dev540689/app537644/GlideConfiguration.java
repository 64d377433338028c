package com.mivorio.dev540689.app537644;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to prefer the ARGB_8888 bitmap format.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 keeps alpha and full colour at four bytes per pixel.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
