/*
 * Binds a list of MenuPopupItem entries to rows of a caller-chosen layout, showing each item's
 * name and icon.
 */
package com.peltadex.android.horizoncall.support;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;

import java.util.List;

public class MenuArrayAdapter extends ArrayAdapter<MenuPopupItem> 
{
	protected Activity activity;
	/**
	 * The layout must contain views with ids textViewTitle and imageViewIcon, or getView fails
	 * when it fills them.
	 */
	protected int layoutResourceId;
	protected List<MenuPopupItem> listItems;
	
	public MenuArrayAdapter(Activity activity, int layoutResourceId, List<MenuPopupItem> listItems)
	{
		super(activity, layoutResourceId, listItems);
		this.activity = activity;
		this.layoutResourceId = layoutResourceId;
		this.listItems = listItems;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        LayoutInflater inflater = activity.getLayoutInflater();
        
        // A fresh row is inflated for each position and convertView is ignored; the item is read
        // from the same list given to the ArrayAdapter superclass.
        View view = inflater.inflate(layoutResourceId,parent, false);
        
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
                
        MenuPopupItem listItem = listItems.get(position);
        
        textViewTitle.setText(listItem.GetName());
        imageViewIcon.setImageResource(listItem.GetIcon());
        
        return view;
	}

}
