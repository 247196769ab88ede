/*
 * Static fields live as long as the process, not the activity; DashboardActivity reads both in
 * onCreate.
 */
package com.raltemex.ceramahhabibluthfioffline;

/**
 * What a dashboard keeps across its instances: whether its grid still plays the entry animation,
 * and the position the grid opens at.
 */
public final class DashboardState
{
	public static boolean animated = true;
	public static int scrollPosition = 0;

	private DashboardState()
	{
	}
}
