/*
 * DashboardAdapter calls it with the clicked card's root view and its holder.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.view.View;

public interface ItemClickListener
{
	void onItemClick(View view, ItemViewHolder holder);
}
