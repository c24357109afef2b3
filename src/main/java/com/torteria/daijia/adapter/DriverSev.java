/*
 * Holds one driver record from a service history: the same fields as Driver plus whether the
 * service can be evaluated, a service id and a time. getDriver copies the shared fields into a
 * Parcelable Driver and drops the three extra ones.
 */
package com.torteria.daijia.adapter;

import com.torteria.daijia.util.InputUtil;

public final class DriverSev {
    public String imageUrl, name, town, phone, license;
    public int id, state, count, year;
    public boolean evalable;
    public int authed;
    public double latitude, longitude;
    public float star, distance;
    public int car;
    public String sevId;
    public String time;

    public DriverSev(String imageUrl, String name, String town, String phone, String license, int id, int state, int count, int year, int authed,
	    double latitude, double longitude, float star, float distance, int car, int evalable, String sevId, String time) {
	this.imageUrl = imageUrl;
	// The name is stored after passing through InputUtil.hideName, so getDriver and toString carry
	// that form, not the raw name.
	this.name = InputUtil.hideName(name);
	this.town = town;
	this.phone = phone;
	this.license = license;
	this.id = id;
	this.state = state;
	this.count = count;
	this.year = year;
	this.authed = authed;
	this.latitude = latitude;
	this.longitude = longitude;
	this.star = star;
	this.distance = distance;
	this.car = car;
	// Any non-zero value counts as evaluable; for example, 2 gives true.
	if (evalable == 0) {
	    this.evalable = false;
	} else {
	    this.evalable = true;
	}
	this.sevId = sevId;
	this.time = time;
    }

    public final Driver getDriver() {
	return new Driver(imageUrl, name, town, phone, license, id, state, count, year, authed, latitude, longitude, star, distance, car);
    }

    @Override
    public String toString() {
	// authed and evalable are left out of this text.
	return new StringBuilder().append("url:").append(imageUrl).append("name:").append(name).append("town:").append(town).append("phone")
		.append(phone).append("license").append(license).append("id").append(id).append("state").append(state).append("count:")
		.append(count).append("year").append(year).append("latitude:").append(latitude).append("longitude:").append(longitude)
		.append("star:").append(star).append("distance:").append(distance).append("car:").append(car).append("sevId:").append(sevId).append("time:").append(time)
		.toString();
    }
}
