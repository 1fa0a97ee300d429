package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    /**
     * The resource id a theme attribute points to, or 0 when it does not resolve.
     */
    static int getThemeResId(final Context context, final int attrResId) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text colour of the given theme or style.
     */
    static int getTextColor(final Context context, final int themeResId) {
        final TypedArray a = new ContextThemeWrapper(context, themeResId)
                .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour with the 0xDF alpha of the screens' default tint.
     */
    static int adjustColor(final int color) {
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
