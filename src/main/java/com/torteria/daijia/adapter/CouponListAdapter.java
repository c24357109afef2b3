/*
 * Adapts a list of Coupon objects to rows of three text views (id, amount and expiry), each built
 * by prefixing a fixed label, inflated from listitem_coupon. Rows are recycled through a Holder
 * kept as the view's tag.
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
import java.util.List;

public class CouponListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private List<Coupon> list = null;
    private Holder holder = null;

    public CouponListAdapter(Context context, List<Coupon> list) {
	// A null list becomes an empty one so getCount and getItem never see null; a non-null list is
	// used as given, so later changes to it show after notifyDataSetChanged.
	if (list != null) {
	    this.list = list;
	} else {
	    this.list = new ArrayList<Coupon>();
	}
	this.inflater = LayoutInflater.from(context);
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
	// A fresh row has its text views looked up once and stored in the tag; a recycled row reads
	// them back instead of searching again.
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.listitem_coupon, parent, false);
	    holder = new Holder();
	    holder.id = (TextView) convertView.findViewById(R.id.coupon_id);
	    holder.amount = (TextView) convertView.findViewById(R.id.coupon_amount);
	    holder.deadline = (TextView) convertView.findViewById(R.id.coupon_deadline);
	    convertView.setTag(holder);
	} else {
	    holder = (Holder) convertView.getTag();
	}
	Coupon coupon = list.get(position);
	holder.id.setText(initId(coupon.id));
	holder.amount.setText(initAmount(coupon.amount));
	holder.deadline.setText(initDeadline(coupon.deadline));
	return convertView;
    }

    private static class Holder {
	TextView id;
	TextView amount;
	TextView deadline;
    }

    private final String initId(String s) {
	return "编号:" + s;
    }

    private final String initAmount(String s) {
	// For an amount of "50" the row reads the amount label, then 50, then the currency suffix.
	return "金额:" + s + "元";
    }

    private final String initDeadline(String s) {
	return "有效期至:" + s;
    }

}
