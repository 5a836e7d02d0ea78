/*
 * Reads dimensions and theme colors for widgets. dpToPx scales a dp value by the display density.
 * Each public color helper picks the platform attribute on API 21 and later, or the support
 * library attribute before that, and hands it to getColor. getColor resolves the attribute against
 * the context's theme and falls back to the caller's default. getType gives a TypedArray entry's
 * value type on every API level, and all color lookups share the single static TypedValue.
 */
package com.rey.material.c;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.R;
import android.util.TypedValue;

public class ThemeUtil {
    /**
     * Filled in place by every getColor call and never cleared, so after a call it holds whatever
     * the last resolution left there.
     */
    private static TypedValue value;

    /**
     * Converts dp to pixels. The 0.5 added before the int cast rounds positive values to the
     * nearest pixel; for example, 3 dp at density 1.5 is 4.5, plus 0.5 is 5.0, which casts to 5.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Resolves a theme attribute to a color int and reuses one static TypedValue across calls.
     */
    private static int getColor(Context context, int resId, int defaultValue) {
        // Created on the first color lookup only; later lookups overwrite the same object.
        if (value == null)
            value = new TypedValue();

        try {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                // Passing true follows references, so an attribute that points at another
                // attribute or at a color resource yields the final value; a false return means
                // the theme does not define the attribute.
                if (theme.resolveAttribute(resId, value, true)) {
                    // Integer-typed values, color literals included, carry the color directly in
                    // data.
                    if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
                        return value.data;
                    }

                    // A string type means the attribute resolved to a file instead of a literal,
                    // so the color is loaded through its resource id.
                    if (value.type == TypedValue.TYPE_STRING)
                        return context.getResources().getColor(value.resourceId);
                }
            }
        } catch (Exception e) {
        }

        // A missing theme, an unresolved attribute, an unhandled type or any exception all give
        // defaultValue.
        return defaultValue;
    }

    /**
     * TargetApi only silences lint about the API 21 platform attributes; the runtime check below
     * keeps older devices on the support library attribute.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int colorPrimary(Context context, int defaultValue) {
        // From API 21 the platform attribute is read; below that, the support library's attribute
        // of the same name is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getColor(context, android.R.attr.colorPrimary, defaultValue);
        // R here is android.support.design.R, so this is the support library's attribute id, which
        // a support theme defines on any API level.
        return getColor(context, R.attr.colorPrimary, defaultValue);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int colorAccent(Context context, int defaultValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getColor(context, android.R.attr.colorAccent, defaultValue);
        return getColor(context, R.attr.colorAccent, defaultValue);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int colorControlNormal(Context context, int defaultValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getColor(context, android.R.attr.colorControlNormal, defaultValue);
        return getColor(context, R.attr.colorControlNormal, defaultValue);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int colorControlActivated(Context context, int defaultValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getColor(context, android.R.attr.colorControlActivated, defaultValue);
        return getColor(context, R.attr.colorControlActivated, defaultValue);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int colorControlHighlight(Context context, int defaultValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getColor(context, android.R.attr.colorControlHighlight, defaultValue);
        return getColor(context, R.attr.colorControlHighlight, defaultValue);
    }

    /**
     * The result is one of the TypedValue.TYPE_ constants, so the 0 returned for an empty index
     * equals TypedValue.TYPE_NULL.
     */
    public static int getType(TypedArray array, int index)
    {
        // TypedArray.getType exists only from API 21. Older versions read the type from peekValue
        // and return 0 when the index holds no value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return array.getType(index);

        TypedValue value = array.peekValue(index);
        return value == null ? 0 : value.type;
    }
}
