/*
 * Turns the title array into cards: the titles are read when the adapter is attached, each new
 * holder gets its click and layout listeners once, and binding only hands that position's title to
 * the provider's binder.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltemex.ceramahhabibluthfioffline.databinding.ItemBinding;

/**
 * The dashboard's cards, one for each entry of R.array.activity_000_titles, in order. Each card's
 * image keeps the aspect ratio given as "width:height".
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder>
{
	private final ItemBindingProvider provider;
	private final ItemClickListener listener;
	private final int widthRatio;
	private final int heightRatio;
	private String[] titles = new String[0];

	public DashboardAdapter(ItemBindingProvider provider, ItemClickListener listener, String aspectRatio)
	{
		this.provider = provider;
		this.listener = listener;
		// aspectRatio must be two integers around a colon, so "16:9" gives 16 and 9; the width
		// part must not be 0, since it is divided by below.
		final String[] ratio = aspectRatio.split(":");
		this.widthRatio = Integer.parseInt(ratio[0].trim());
		this.heightRatio = Integer.parseInt(ratio[1].trim());
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		// Until the adapter is attached the title array is empty, so the count is 0.
		titles = recyclerView.getResources().getStringArray(R.array.activity_000_titles);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent);
		final ItemViewHolder holder = new ItemViewHolder(binding);
		binding.itemRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				listener.onItemClick(view, holder);
			}
		});
		binding.itemImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(final View view, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// With 16:9 and an image 320 px wide, the height is 320 × 9 / 16 = 180 px, rounded
				// down by integer division.
				final int height = (right - left) * heightRatio / widthRatio;
				if (bottom - top != height)
				{
					view.getLayoutParams().height = height;
					// Layout is requested in a post because this runs during a layout pass; on the
					// next pass the height matches and nothing more is requested.
					view.post(new Runnable()
					{
						@Override
						public void run()
						{
							view.requestLayout();
						}
					});
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position)
	{
		provider.getItemBindingUtils().bind((ItemBinding) holder.binding, titles[position]);
	}

	@Override
	public int getItemCount()
	{
		return titles.length;
	}
}
