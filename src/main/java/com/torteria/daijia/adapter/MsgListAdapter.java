/*
 * Binds a list of MsgListItem records to rows of the listitem_msg layout for a ListView, filling
 * phone, a rating label, date and time, and content per row. Views are recycled through a Holder
 * kept in each row's tag, and no row can be selected or clicked.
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

public class MsgListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<MsgListItem> list = null;
	private Holder holder = null;

	/**
	 * A null list is replaced by an empty one, so getCount and getView never see null.
	 */
	public MsgListAdapter(Context context, ArrayList<MsgListItem> list) {
		if (list != null) {
			this.list = list;
		} else
			this.list = new ArrayList<MsgListItem>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes all rows non-clickable and non-selectable.
		return false;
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
		// View lookups run once per inflated row; a recycled row reuses the Holder from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_msg, parent, false);
			holder = new Holder();
			holder.phone = (TextView) convertView.findViewById(R.id.msg_driver_phone);
			holder.evaluation = (TextView) convertView.findViewById(R.id.msg_driver_evaluation);
			holder.time = (TextView) convertView.findViewById(R.id.msg_driver_time);
			holder.content = (TextView) convertView.findViewById(R.id.msg_driver_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		MsgListItem item = list.get(position);

		holder.phone.setText(item.phone);

		// Only the eval values 0, 5, 3 and 1 set a label; any other value leaves the field's text
		// unchanged.
		if (item.eval == 0) {
			holder.evaluation.setText("未评");
		}
		if (item.eval == 5) {
			holder.evaluation.setText("好评");
		}
		if (item.eval == 3) {
			holder.evaluation.setText("中评");
		}
		if (item.eval == 1) {
			holder.evaluation.setText("差评");
		}

		holder.content.setText(item.content);
		holder.time.setText(item.date + "  " + item.time);

		return convertView;
	}

	static class Holder {
		TextView phone;
		TextView evaluation;
		TextView time;
		TextView content;
	}
}
