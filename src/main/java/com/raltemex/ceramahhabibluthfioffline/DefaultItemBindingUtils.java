/*
 * Every card shows the same drawable, center-cropped by Glide into the image view; only the title
 * differs from card to card.
 */
package com.raltemex.ceramahhabibluthfioffline;

import com.bumptech.glide.Glide;
import com.raltemex.ceramahhabibluthfioffline.databinding.ItemBinding;

/**
 * Shows the item's title, and its image loaded through Glide.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils
{
	@Override
	public void bind(ItemBinding binding, String title)
	{
		binding.itemTitle.setText(title);
		Glide.with(binding.itemImage.getContext())
			.load(R.drawable.dashboard_item_image)
			.centerCrop()
			.into(binding.itemImage);
	}
}
