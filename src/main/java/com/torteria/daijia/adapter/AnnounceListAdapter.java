/*
 * Binds Announce items to rows that show the title above the date. The list is kept by reference,
 * so items the caller adds appear after notifyDataSetChanged. Rows are recycled through a Holder
 * stored as the view's tag.
 */
package com.torteria.daijia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torteria.daijia.R;

import java.util.ArrayList;

/**
 * Adapter for announcement rows: the title over its date. A null list becomes an empty list.
 */
public class AnnounceListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<Announce> list = null;
	/**
	 * Reassigned on every getView call; it only carries the current row's views between the two
	 * branches.
	 */
	private Holder holder = null;

	public AnnounceListAdapter(Activity activity, ArrayList<Announce> list) {
		if (list != null) {
			this.list = list;
		} else
			this.list = new ArrayList<Announce>();
		inflater = LayoutInflater.from(activity);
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
		// Ids are positions, so they change when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_annouce, parent, false);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.annouce_item_title);
			holder.content = (TextView) convertView.findViewById(R.id.annouce_item_content);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its Holder, so its views are not looked up again.
			holder = (Holder) convertView.getTag();
		}
		Announce item = list.get(position);
		holder.title.setText(item.title);
		holder.content.setText(item.date);
		return convertView;
	}

	static class Holder {
		TextView title;
		TextView content;
	}
}
