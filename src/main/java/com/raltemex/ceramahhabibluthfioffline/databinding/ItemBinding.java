/*
 * Hand-written data binding for the dashboard card layout. It inflates the layout and looks up the
 * image and title views once. It satisfies ViewDataBinding with overrides that do nothing, because
 * the layout binds no variables and watches no fields.
 */
package com.raltemex.ceramahhabibluthfioffline.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltemex.ceramahhabibluthfioffline.R;

/**
 * The views of the dashboard item layout, R.layout.item, which has no variables to bind.
 */
public class ItemBinding extends ViewDataBinding
{
	public final CardView itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	private ItemBinding(View root)
	{
		// No binding component is passed, and there are zero local observable fields to track.
		super(null, root, 0);
		// The layout's root must be a CardView; any other root fails this cast with a
		// ClassCastException.
		itemRoot = (CardView) root;
		itemImage = (ImageView) root.findViewById(R.id.item_image);
		itemTitle = (TextView) root.findViewById(R.id.item_title);
	}

	public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent)
	{
		// attachToRoot is false, so parent only supplies layout params, and the caller must add
		// the view itself, as a RecyclerView adapter does.
		return new ItemBinding(inflater.inflate(R.layout.item, parent, false));
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId)
	{
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object value)
	{
		return false;
	}

	@Override
	protected void executeBindings()
	{
	}

	@Override
	public void invalidateAll()
	{
	}

	@Override
	public boolean hasPendingBindings()
	{
		return false;
	}
}
