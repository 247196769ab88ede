/*
 * Robolectric tests of the Dashboard_000 launcher activity: the toolbar, the card grid, tapping a
 * card, the column count and the Glide settings. Because DashboardState keeps animation and scroll
 * state in static fields, these are reset before each test so results don't leak between tests.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.raltemex.ceramahhabibluthfioffline.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	@Before
	public void freshState()
	{
		// These are static fields and outlive any single activity, so without this reset a tap in
		// one test would change the next.
		DashboardState.animated = true;
		DashboardState.scrollPosition = 0;
	}

	private static Dashboard_000 launch()
	{
		// Confirms that the launcher intent resolves to Dashboard_000; setup() then runs the
		// activity through to resumed and visible, so the grid has laid out its cards.
		final Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(Dashboard_000.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
	}

	private static RecyclerView grid(Dashboard_000 dashboard)
	{
		return (RecyclerView) dashboard.findViewById(R.id.recycler_view);
	}

	@Test
	public void launcherIntentShowsTheCardsUnderTheToolbarTitle()
	{
		final Dashboard_000 dashboard = launch();

		assertEquals(app().getString(R.string.Dashboard_000_activity_title),
			((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle().toString());
		// The home-as-up flag is off, so the dashboard shows no up arrow.
		assertEquals(0, dashboard.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		final RecyclerView grid = grid(dashboard);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		// One card per entry in R.array.activity_000_titles, in the same order.
		assertEquals(Arrays.asList(app().getResources().getStringArray(R.array.activity_000_titles)), titles);
		// On the default display, the grid has 4 columns, and the first card sits 4 pixels from
		// the left edge.
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		assertEquals(4, grid.getChildAt(0).getLeft());

		assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_share));
		final Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tapStartsTheNamedActivityAndAPositionPastTheEndStartsNothing()
	{
		final Dashboard_000 dashboard = launch();
		final View card = grid(dashboard).getChildAt(0);
		final ItemViewHolder holder = (ItemViewHolder) grid(dashboard).getChildViewHolder(card);
		// While DashboardState.animated is still true, a newly created dashboard's grid starts at
		// alpha 0.
		assertEquals(0f, grid(Robolectric.buildActivity(Dashboard_000.class).create().get()).getAlpha(), 0f);

		card.performClick();

		final Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(app().getResources().getStringArray(R.array.activity_000_classes)[0],
			started.getComponent().getClassName());
		// The activity is started with FLAG_ACTIVITY_CLEAR_TOP, and the tapped card's transition
		// name is "item_root_" plus its item id.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("item_root_" + holder.getItemId(), card.getTransitionName());
		assertFalse(DashboardState.animated);

		DashboardState.scrollPosition = 5;
		// A position equal to the array length is one past the end. Neither it nor NO_POSITION
		// starts an activity, and scrollPosition stays at 5.
		dashboard.onItemClick(card, app().getResources().getStringArray(R.array.activity_000_classes).length,
			holder.getItemId(), holder.binding);
		dashboard.onItemClick(card, RecyclerView.NO_POSITION, holder.getItemId(), holder.binding);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertEquals(5, DashboardState.scrollPosition);

		// After the tap has cleared DashboardState.animated, a dashboard reopened with that intent
		// shows its grid at alpha 1.
		final Dashboard_000 reopened = Robolectric.buildActivity(Dashboard_000.class, started).create().get();
		assertEquals(1f, grid(reopened).getAlpha(), 0f);
	}

	@Test
	@Config(qualifiers = "w2160dp-h1080dp-mdpi")
	public void wideScreenRaisesTheColumnCount()
	{
		final RecyclerView grid = grid(launch());
		assertEquals(2160, grid.getWidth());
		assertEquals(8, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		final ViewGroup parent = (ViewGroup) grid.getParent();
		// Detaching and reattaching the grid keeps 8 columns.
		parent.removeView(grid);
		parent.addView(grid);
		assertEquals(8, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void glideDecodesAsGlideConfigurationSays() throws Exception
	{
		// getDecodeFormat is not public, so it is read by reflection; the app's Glide instance
		// must prefer ARGB_8888.
		final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app())));
	}

	@Test
	public void detachedGridDropsItsAdapter()
	{
		final RecyclerView grid = grid(launch());
		assertTrue(grid.getAdapter() instanceof DashboardAdapter);
		((ViewGroup) grid.getParent()).removeView(grid);
		assertNull(grid.getAdapter());
	}
}
