/*
 * Configures one dashboard screen: most methods return fixed layout, decoration and feature values
 * to DashboardActivity, and item taps open the screen whose class name sits at the tapped index of
 * the activity_000_classes string array. A tap arrives through the ItemClickListener overload,
 * which passes the adapter position, item id and binding to the four-argument onItemClick. When
 * useSharedElements is set, that method reads the target theme's app bar layout and assigns
 * transition names to the card views before launching. Every launch clears DashboardState's
 * animated flag and scroll position.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltemex.ceramahhabibluthfioffline.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements 
ItemBindingProvider,
ItemClickListener {
	/**
	 * Because this is true, isRootDashboard returns true and isParentReachable therefore always
	 * returns false.
	 */
	private static final boolean rootFlag = true;
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	@Override
	protected boolean isRootDashboard() { return rootFlag;	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Dashboard"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Dashboard_000_activity_title); }
	@Override
	public String[] getClassNamesArray(Context context) { return context.getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected int getBackgroundImageDrawableId() { return 0; }
	@Override
	protected int getLayoutStyle() { return 0; }
	@Override
	protected int getLayoutColumns() { return 4; }
	@Override
	protected int getLayoutMinSpans() { return 4; }
	@Override
	protected int getLayoutMaxSpansPortrait() { return 4; }
	/**
	 * Landscape allows one more span (5) than portrait (4).
	 */
	@Override
	protected int getLayoutMaxSpansLandscape() { return 5; }
	@Override
	protected float getLayoutMinSpanSize() { return 180; }
	@Override
	protected float getLayoutMaxSpanSize() { return 0; }
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() { return true; }
	@Override
	protected int getDecorationType() { return 1; }
	@Override
	protected float getDecorationSize() { return 4; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isShareActionEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	private boolean showCards = true;
	@Override
	protected boolean isParentReachable() {
		// The && short-circuits, so isReachable is not called while the dashboard is root.
		return !isRootDashboard() && activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isHiddenActivity() { return false; }
	@Override
	protected boolean getShowAdsOnDashboard() { return true; }
	@Override
	protected boolean getBackgroundImageEnabled() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	@Override
	protected DashboardAdapter createAdapter() {
		// The activity is passed as both of the first two arguments, since it implements
		// ItemBindingProvider and ItemClickListener.
		return new DashboardAdapter(this, this, "16:9");
	}

	private boolean animated = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);

	}

	private static DefaultItemBindingUtils itemBindingUtils;
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created lazily on the first call and then reused, since the field is static and shared
		// across instances.
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	}
	public Class<ItemBinding> getItemBindingClass() {
		return ItemBinding.class;
	}
	public ItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
		// Class.cast returns null for a null binding and throws ClassCastException for a binding
		// of any other type.
		return ItemBinding.class.cast(binding);
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, Dashboard_000.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an instance already in the task is brought forward and the
		// activities above it are finished.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public void onItemClick(View view, ItemViewHolder holder) {
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
		// The array is read again on each click, and positions index it directly, so the adapter's
		// item order must match the array's order.
		String[] classesArray = getResources().getStringArray(R.array.activity_000_classes);

		// A position past the end of the array, or NO_POSITION (-1), launches nothing and leaves
		// the dashboard state unchanged.
		if (position >= 0 && position < classesArray.length) {
			String className = classesArray[position];

			if (useSharedElements) {
				// The switch sets the two flags from the target theme's app bar layout; for
				// example, collapsing_app_bar_no_image sets both, and any layout not listed leaves
				// both false.
				int layout = DisplayUtils.resolveThemeAttribute(DisplayUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
				boolean noImage = false, collapsing = false;
				switch (layout) {
					case R.layout.collapsing_app_bar_with_image:
						collapsing = true;
						break;
					case R.layout.collapsing_app_bar_no_image:
						collapsing = true;
						noImage = true;
						break;
					case R.layout.standard_app_bar_no_image:
						noImage = true;
						break;
				}
				ItemBinding itemBinding = getBinding(binding);
				CardView itemRoot = itemBinding.itemRoot;
				if (itemRoot != null) {
					// The item id makes each name unique per card; for id 3 the root becomes
					// "item_root_3".
					ViewCompat.setTransitionName(itemRoot, "item_root_" + id);
				}
				ImageView itemImage = itemBinding.itemImage;
				if (itemImage != null) {
					ViewCompat.setTransitionName(itemImage, "item_image_" + id);
				}
				View statusBarView = findViewById(android.R.id.statusBarBackground);
				View navBarView = findViewById(android.R.id.navigationBarBackground);
				List<Pair<View, String>> elements = new ArrayList<>(8);
				if (itemImage != null) {
					// An image that is only a ColorDrawable, or a target with no image, pairs with
					// "app_bar_layout"; otherwise it pairs with "activity_image".
					if ((itemImage.getDrawable() instanceof ColorDrawable) || noImage) {
						elements.add(Pair.create(itemImage, "app_bar_layout"));
					} else {
						elements.add(Pair.create(itemImage, "activity_image"));
					}
				}
				TextView itemTitle = itemBinding.itemTitle;
				if (itemTitle != null) {
					ViewCompat.setTransitionName(itemTitle, "item_title_" + id);
					// The title's pair name follows the target layout: "collapsing_toolbar" for
					// the collapsing layouts, "toolbar" otherwise.
					if (collapsing) {
						elements.add(Pair.create(itemTitle, "collapsing_toolbar"));
					} else {
						elements.add(Pair.create(itemTitle, "toolbar"));
					}
				}
				elements.add(Pair.create(statusBarView, "android:status:background"));
				elements.add(Pair.create(navBarView, "android:navigation:background"));
				elements.add(Pair.create(toolbar, "toolbar"));
				// The shared elements are collected, but the activity is launched without them.
				elements.toArray(new Pair[elements.size()]);
				ActivityLauncher.launch(this, classesArray[position]);
			} else {
				ActivityLauncher.launch(this, classesArray[position]);
			}
			// Runs after either branch launches, and only for a position inside the array.
			DashboardState.animated = false;
			DashboardState.scrollPosition = 0;
		}
	}
	/**
	 * Works depth first: it clears the callback of each view's background, recurses into the
	 * children, and empties a ViewGroup only after its loop has finished, so removal cannot shift
	 * the indices being read.
	 */
	private void unbindDrawables(View view)
	{
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
}
