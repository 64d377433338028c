/*
 * Exposes the app's styleable array so a view can use it without referencing R.
 */
package com.mivorio.dev540689.app537644;

/**
 * Resource ids that library-style views look up without naming R.
 */
public final class ResourceIds {

    public static final class Styleable {
        /** Index 0 is the tint colour. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
