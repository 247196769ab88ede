/*
 * Starts an activity known only by its class name, getting its launch intent through reflection,
 * so the caller needs no compile-time reference to that class.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class ActivityLauncher
{
	private ActivityLauncher()
	{
	}

	/**
	 * Starts the named activity with the intent from its static createIntent(Context).
	 */
	public static void launch(Activity activity, String className)
	{
		try
		{
			// invoke(null, ...) works only for a static createIntent taking a Context; the
			// activity itself is passed as that Context.
			final Intent intent = (Intent) Class.forName(className)
				.getMethod("createIntent", Context.class).invoke(null, activity);
			activity.startActivity(intent);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("No activity to launch: " + className, e);
		}
	}
}
