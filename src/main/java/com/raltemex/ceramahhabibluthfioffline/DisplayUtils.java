/*
 * Reads theme values without an activity instance: one method rebuilds an activity's manifest
 * theme from its class name, the other resolves an attribute in a theme to a resource id.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	/**
	 * The theme that the manifest gives the named activity (or the application); the context's
	 * own theme when the package has no such activity.
	 */
	public static Resources.Theme getActivityTheme(Context context, String className)
	{
		try
		{
			final int themeId = context.getPackageManager()
				.getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
			final Resources.Theme theme = context.getResources().newTheme();
			// A new theme starts empty, so applying the style with force set fills it wholly from
			// that theme id.
			theme.applyStyle(themeId, true);
			return theme;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return context.getTheme();
		}
	}

	/**
	 * The resource id the theme's attribute refers to, or 0 when the theme doesn't set it.
	 */
	public static int resolveThemeAttribute(Resources.Theme theme, int attribute)
	{
		final TypedValue value = new TypedValue();
		return theme.resolveAttribute(attribute, value, true) ? value.resourceId : 0;
	}
}
