/*
 * Static helpers that compare the display's current width with its shorter side, so callers can
 * tell when it is wider than in portrait.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	/**
	 * The display's width in portrait, in pixels: the shorter side of the display.
	 */
	public static int getReferenceWidth(Context context)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 2160x1080 display gives 1080 in either orientation, because the smaller side is taken
		// whichever one is the width.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * True when the display is wider than its reference width, as in landscape.
	 */
	public static boolean shouldAdjustColumns(Context context)
	{
		// In that landscape case, 2160 > 1080 gives true; in portrait, 1080 > 1080 gives false.
		return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
	}
}
