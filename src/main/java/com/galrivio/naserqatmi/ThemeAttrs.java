package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme and of the themes it names.
 */
public final class ThemeAttrs {

	/** The resource a theme attribute names, such as a style; 0 when the theme lacks it. */
	public static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour a theme attribute holds. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{ attr });
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	/** The context themed with the style, to read that style's values. */
	public static Context resolveStyle(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context. */
	public static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The colour dimmed as the themed context dims a disabled control. */
	public static int tintOf(Context themed, int color) {
		TypedArray values = themed.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
	}
}
