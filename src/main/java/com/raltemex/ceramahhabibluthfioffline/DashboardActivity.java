/*
 * Builds the dashboard in onCreate from the subclass's answers: its layout, an optional toolbar
 * used as the action bar, a grid with even spacing around each card, and its adapter.
 * DashboardState supplies the entry fade and the start position, so they carry over between
 * instances. The options menu adds a share action when enabled, and the home button closes the
 * screen.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * A screen of cards in a grid under a toolbar. The subclass names its layout, which holds the
 * toolbar (R.id.toolbar) and the grid (R.id.recycler_view), and the adapter of its cards. Hooks
 * for services this project doesn't have (ads, analytics, a background image) are declared only.
 */
public abstract class DashboardActivity extends AndromoActivity
{
	protected Toolbar toolbar;
	/**
	 * On where the platform has activity transitions.
	 */
	protected boolean useSharedElements = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	protected abstract boolean isRootDashboard();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract String getActivityTitleForAnalytics();
	public abstract String[] getClassNamesArray(Context context);
	public abstract String[] getParentClassNamesArray();
	protected abstract int getBackgroundImageDrawableId();
	protected abstract int getLayoutStyle();
	protected abstract int getLayoutColumns();
	protected abstract int getLayoutMinSpans();
	protected abstract int getLayoutMaxSpansPortrait();
	protected abstract int getLayoutMaxSpansLandscape();
	protected abstract float getLayoutMinSpanSize();
	protected abstract float getLayoutMaxSpanSize();
	protected abstract boolean getLayoutMatchNaturalSpanSize();
	protected abstract int getDecorationType();
	/**
	 * The space around each card, in dp.
	 */
	protected abstract float getDecorationSize();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isShareActionEnabled();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isParentReachable();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isHiddenActivity();
	protected abstract boolean getShowAdsOnDashboard();
	protected abstract boolean getBackgroundImageEnabled();
	protected abstract void setContentView();
	protected abstract DashboardAdapter createAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass's layout must be in place before the findViewById calls below, which would
		// otherwise return null.
		setContentView();

		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setActionBar(toolbar);
			// getActionBar returns the toolbar set just above; the up arrow shows only when the
			// subclass says the parent is reachable.
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}

		final RecyclerView grid = (RecyclerView) findViewById(R.id.recycler_view);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
		// Converts dp to pixels: 4 dp at density 2.0 gives 8 px, and since each card gets this on
		// all four sides, two neighbouring cards sit 16 px apart.
		final int spacing = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
		grid.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				outRect.set(spacing, spacing, spacing, spacing);
			}
		});
		// Each new instance fades in for as long as the flag stays true; nothing in this class
		// clears it.
		if (DashboardState.animated)
		{
			// The entry animation: the grid fades in.
			grid.setAlpha(0f);
			grid.animate().alpha(1f);
		}
		grid.setAdapter(createAdapter());
		// Runs after setAdapter so the saved position has items to refer to.
		grid.scrollToPosition(DashboardState.scrollPosition);
	}

	protected void setToolbarTitle(int titleId)
	{
		// The toolbar stays null when the subclass disables it, so the title is then skipped.
		if (toolbar != null)
		{
			toolbar.setTitle(titleId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (isShareActionEnabled())
		{
			// Added in code with its own id rather than from a menu resource;
			// SHOW_AS_ACTION_IF_ROOM puts it in the bar when there is space.
			menu.add(Menu.NONE, R.id.action_share, Menu.NONE, R.string.action_share)
				.setIcon(android.R.drawable.ic_menu_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_share)
		{
			// Shares plain text, the app's name; the chooser lets the user pick the target app
			// each time.
			final Intent share = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
			startActivity(Intent.createChooser(share, getString(R.string.action_share)));
			return true;
		}
		if (item.getItemId() == android.R.id.home)
		{
			// The up arrow closes this screen, returning to whatever is below it in the task.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
