/*
 * DashboardAdapter calls bind for each card as it is bound, with that position's title.
 */
package com.raltemex.ceramahhabibluthfioffline;

import com.raltemex.ceramahhabibluthfioffline.databinding.ItemBinding;

/**
 * Puts one dashboard item into its views.
 */
public interface ItemBindingUtils
{
	void bind(ItemBinding binding, String title);
}
