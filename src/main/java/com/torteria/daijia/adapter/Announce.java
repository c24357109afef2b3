/*
 * Plain record of one announcement: its id, date and title, as shown in the announcement list.
 */
package com.torteria.daijia.adapter;

public class Announce {
	public String id;
	public String date;
	public String title;

	public Announce(String id, String date, String title) {
		this.id = id;
		this.date = date;
		this.title = title;
	}
}
