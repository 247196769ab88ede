/*
 * Gives the app's activities a common base and the nested ActivityHelper, whose one check tells
 * whether the task holds an activity below the caller.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.Activity;

/**
 * The base of the app's activities.
 */
public abstract class AndromoActivity extends Activity
{
	public static class ActivityHelper
	{
		/**
		 * Whether the activity has one below it in its task to go up to. The layout style the
		 * caller names doesn't change the answer.
		 */
		public boolean isReachable(Activity activity, String layoutStyle)
		{
			return !activity.isTaskRoot();
		}
	}
}
