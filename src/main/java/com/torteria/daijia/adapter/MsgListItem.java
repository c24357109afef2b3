/*
 * Plain data holder for one message row shown by MsgListAdapter.
 */
package com.torteria.daijia.adapter;

public class MsgListItem {
	public String phone;
	public int eval;
	public String time;
	public String date;
	public String content;

	/**
	 * Arguments take date before time, but each is assigned to its matching field.
	 */
	public MsgListItem(String phone, int eval, String date, String time, String content) {
		this.phone = phone;
		this.eval = eval;
		this.time = time;
		this.date = date;
		this.content = content;
	}
}
