/*
 * Three-string coupon record that can travel in an Intent. writeToParcel and the Parcel
 * constructor carry the fields through a Parcel, and CREATOR is what the platform uses to rebuild
 * the object on the other side.
 */
package com.torteria.daijia.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Coupon record passed to CouponUse as a Parcelable.
 */
public final class Coupon implements Parcelable {
    public String id, amount, deadline;

    public Coupon(String id, String amount, String deadline) {
	this.id = id;
	this.amount = amount;
	this.deadline = deadline;
    }

    /**
     * Reads in the same order writeToParcel writes: id, amount, deadline; changing one order
     * without the other mixes the fields up.
     */
    private Coupon(Parcel in) {
	id = in.readString();
	amount = in.readString();
	deadline = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
	out.writeString(id);
	out.writeString(amount);
	out.writeString(deadline);
    }

    @Override
    public int describeContents() {
	return 0;
    }

    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
	@Override
	public Coupon createFromParcel(Parcel in) {
	    return new Coupon(in);
	}

	@Override
	public Coupon[] newArray(int size) {
	    return new Coupon[size];
	}
    };
}
