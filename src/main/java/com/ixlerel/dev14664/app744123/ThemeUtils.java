/*
 * Resolves values from a context's theme and resources. Attribute lookups go through
 * Theme.resolveAttribute and give 0 when nothing is set. The text colour helpers work as a pair:
 * getStyleAttributes builds the TypedArray, and getTextColor and getSecondaryTextColor read it by
 * position in TEXT_COLOR_ATTRS. The grid helpers read a boolean and a dimension from the app's
 * resources.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the theme: attribute references and colours, the text colours of a style, and the grid
 * settings of the screens' column layouts.
 */
public final class ThemeUtils {

    /**
     * The order matters: index 0 is the primary colour and index 1 the secondary, which are the
     * indices the two getters read.
     */
    private static final int[] TEXT_COLOR_ATTRS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme refers to, or 0 when it is not set. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With false, references are not followed, so a reference comes back as itself and its id
        // sits in data.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        // Inline values such as a colour int or a dimension give 0, because only a reference
        // carries a resource id.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The text colour attributes of a style, for getTextColor and getSecondaryTextColor. */
    public static TypedArray getStyleAttributes(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLOR_ATTRS);
    }

    /** The style's primary text colour; white when the style sets none. */
    public static int getTextColor(TypedArray attributes) {
        return attributes.getColor(0, Color.WHITE);
    }

    /**
     * The style's secondary text colour. When the style sets none, the primary colour at 70%
     * opacity is used.
     */
    public static int getSecondaryTextColor(TypedArray attributes, int primaryColor) {
        if (attributes.hasValue(1)) {
            return attributes.getColor(1, primaryColor);
        }
        // Integer division rounds down: an opaque colour's alpha of 255 becomes 255 * 70 / 100 =
        // 178.
        int alpha = Color.alpha(primaryColor) * 70 / 100;
        // Clears the old alpha byte and puts the scaled alpha in its place, so the RGB part stays
        // unchanged.
        return (primaryColor & 0x00FFFFFF) | (alpha << 24);
    }

    /** The colour a theme attribute resolves to (following references), or 0 when it is not set. */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A value that is not an inline colour, such as one pointing to a colour file, is read
        // through its resource id.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : 0;
    }

    /** Whether column grids choose their column count from the width they are given. */
    public static boolean useAdaptiveSpanCount(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_span_count);
    }

    /** The width in pixels that a grid's minimum column count is meant to fill. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
