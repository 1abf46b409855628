/*
 * Shows each MenuItem2 as a row containing its title and icon.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;

import java.util.List;

public class MenuItemAdapter extends ArrayAdapter<MenuItem2> {

	protected Activity activity;
	protected int layoutResId;
	protected List<MenuItem2> items;
	
	public MenuItemAdapter(Activity activity, int layoutResId, List<MenuItem2> items) {
		super(activity, layoutResId, items);
		
		this.activity = activity;
		this.layoutResId = layoutResId;
		this.items = items;
		
	}

	/**
	 * Inflates a new view on every call and ignores convertView. The layout must contain
	 * textViewTitle and imageViewIcon, because the setters below are called on the found views.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = activity.getLayoutInflater().inflate(layoutResId, parent, false);
		TextView titleView = (TextView) view.findViewById(IdRes.textViewTitle);
		ImageView imageView = (ImageView) view.findViewById(IdRes.imageViewIcon);
		
		MenuItem2 item = items.get(position);
		
		titleView.setText(item.getTitle());
		imageView.setImageResource(item.getIconResId());

		return view;
	}

}
