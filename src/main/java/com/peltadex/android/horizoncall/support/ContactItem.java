/*
 * Contract for items that build their own list row view and report their type.
 */
package com.peltadex.android.horizoncall.support;

import android.view.LayoutInflater;
import android.view.View;

public interface ContactItem {
     View getView(LayoutInflater layoutInflater, View convertView);
     int getViewType();
}
