/*
 * Binds city names to rows of a single text view, holding the caller's list by reference so
 * additions show after notifyDataSetChanged.
 */
package com.torteria.daijia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torteria.daijia.R;

import java.util.ArrayList;

/**
 * Adapter for city rows. A null list becomes an empty list.
 */
public class CityListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<String> list = null;

	public CityListAdapter(Context context, ArrayList<String> list) {
		if (list != null) {
			this.list = list;
		} else
			this.list = new ArrayList<String>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no row can be reused; a reused row keeps its view and only its text
		// changes, and with no holder the text view is looked up on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_pickcity, parent, false);
		}
		((TextView) convertView.findViewById(R.id.list_city)).setText(list.get(position));
		return convertView;
	}
}
