/*
 * An image view whose color filter follows a ColorStateList tint, taken from the first attribute
 * of its styleable in XML or set in code with setTint. The color for the current drawable state is
 * applied with the stored Porter-Duff mode, which is SRC_IN unless setTint changes it. Stateful
 * tints are applied again whenever the drawable state changes.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Provides means to tint an imageview icon
 */
public class TintableImageView extends ImageView {

    public TintableImageView(Context _context, AttributeSet _attrs, int _style) {
        super(_context, _attrs, _style);

        readTintAttributes(_context, _attrs, _style);
    }

    public TintableImageView(Context _context, AttributeSet _attrs)
    {
        super(_context, _attrs);

        readTintAttributes(_context, _attrs, 0);
    }

    private void applyTint()
    {
        if ( tintList != null )
        {
            // Transparent is the fallback when no state in the list matches the current drawable
            // state.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void readTintAttributes(@Nullable Context ctx, AttributeSet _attrs, int _defStyle)
    {
        if ( ctx != null )
        {
            TintTypedArray a = null;
            try
            {
                // Index 0 is the first attribute of the styleable; a resource reference is
                // resolved through AppCompatResources so color state lists load on older
                // platforms, and an inline color goes through getColorStateList.
                a = TintTypedArray.obtainStyledAttributes(ctx, _attrs, ResourceIds.Styleable.TintableImageView, _defStyle, 0);

                int id = a.getResourceId(0, 0);

                if ( id != 0 )
                {
                    tintList = AppCompatResources.getColorStateList(ctx, id);

                }
                else
                {
                    tintList = a.getColorStateList(0);
                }

                applyTint();
            }
            catch (Resources.NotFoundException e)
            {
                // to be expected
            }
            finally
            {
                if ( a != null )
                {
                    // Recycling in finally returns the typed array even when a lookup throws.
                    a.recycle();
                }
            }
        }
    }

    /**
     * These initializers run after the ImageView constructor returns and before
     * readTintAttributes, so a tint from XML is applied with SRC_IN.
     */
    private ColorStateList tintList = null;
    private Mode tintMode = Mode.SRC_IN;

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless tint has one color for every state, so there is nothing to reapply.
        if ( tintList != null && tintList.isStateful() )
        {
            applyTint();
        }
    }

    public final void setTint(ColorStateList _csl, Mode _mode)
    {

        tintList = _csl;
        tintMode = _mode;

        if ( tintList != null )
        {
            // SRC_IN keeps the drawable's shape and alpha but replaces its colors; a null list
            // removes the filter instead.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }
}
