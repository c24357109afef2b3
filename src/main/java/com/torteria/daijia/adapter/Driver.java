/*
 * Carries one driver's listing data (profile strings, counters, state flags, location and rating)
 * and makes it Parcelable so it can be passed between Android components. The private Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, and CREATOR is how the
 * platform reaches that constructor.
 */
package com.torteria.daijia.adapter;

import android.os.Parcel;
import android.os.Parcelable;

public final class Driver implements Parcelable {
    public String imageUrl, name, town, phone, license;
    public int id, state, count, year;
    public int authed;
    public double latitude, longitude;
    public float star, distance;
    public int car;

    public Driver(String imageUrl, String name, String town, String phone, String license, int id, int state, int count, int year, int authed,
	    double latitude, double longitude, float star, float distance, int car) {
	this.imageUrl = imageUrl;
	this.name = name;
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
    }

    /**
     * Must match writeToParcel field for field: five strings, five ints, two doubles, two floats,
     * then car. Adding or moving a field in one place but not the other misreads every value after
     * it.
     */
    private Driver(Parcel in) {
	imageUrl = in.readString();
	name = in.readString();
	town = in.readString();
	phone = in.readString();
	license = in.readString();
	id = in.readInt();
	state = in.readInt();
	count = in.readInt();
	year = in.readInt();
	authed = in.readInt();
	latitude = in.readDouble();
	longitude = in.readDouble();
	star = in.readFloat();
	distance = in.readFloat();
	car = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
	out.writeString(imageUrl);
	out.writeString(name);
	out.writeString(town);
	out.writeString(phone);
	out.writeString(license);
	out.writeInt(id);
	out.writeInt(state);
	out.writeInt(count);
	out.writeInt(year);
	out.writeInt(authed);
	out.writeDouble(latitude);
	out.writeDouble(longitude);
	out.writeFloat(star);
	out.writeFloat(distance);
	out.writeInt(car);
    }

    @Override
    public int describeContents() {
	// 0 because no file descriptors are written into the parcel.
	return 0;
    }

    public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
	@Override
	public Driver createFromParcel(Parcel in) {
	    return new Driver(in);
	}

	@Override
	public Driver[] newArray(int size) {
	    return new Driver[size];
	}

    };

    @Override
    public String toString() {
	// Labels are appended with no separators between values, so the text suits logging, not
	// parsing.
	return new StringBuilder().append("url:").append(imageUrl).append("name:").append(name).append("town:").append(town).append("phone")
		.append(phone).append("license").append(license).append("id").append(id).append("state").append(state).append("count:")
		.append(count).append("year").append(year).append("authed").append(authed).append("latitude:").append(latitude)
		.append("longitude:").append(longitude).append("star:").append(star).append("distance:").append(distance).append("car:")
		.append(car).toString();
    }
}
