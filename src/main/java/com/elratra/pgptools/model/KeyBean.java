/*
 * Holds a key's fingerprints and name and can be passed through an Android Parcel. setName also
 * fills shortName, and writeToParcel and the Parcel constructor must use the same field order.
 */
package com.elratra.pgptools.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyBean implements Parcelable {

	protected static final String TAG = KeyBean.class.getSimpleName();

	protected String fingerprint;
	protected String subFingerprint;
	protected String ssbFingerprint;

	protected String name;
	protected String shortName;

	/**
	 * Placeholder texts mark a bean whose fingerprint or name was never set; shortName and both
	 * sub fingerprints stay null.
	 */
	public KeyBean() {
		fingerprint = "error, fpr is empty";
		name = "error, name is empty";
	}

	public String getShortName() {
		return shortName;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getSubFingerprint() {
		return subFingerprint;
	}

	public void setSubFingerprint(String subFingerprint) {
		this.subFingerprint = subFingerprint;
	}

	public String getSsbFingerprint() {
		return ssbFingerprint;
	}

	public void setSsbFingerprint(String ssbFingerprint) {
		this.ssbFingerprint = ssbFingerprint;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.shortName = name.split(" ")[0];
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here (fingerprint, name, shortName, subFingerprint, ssbFingerprint) must match the
	 * reads in the Parcel constructor, or the fields come back swapped.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fingerprint);
		dest.writeString(name);
		dest.writeString(shortName);
		dest.writeString(subFingerprint);
		dest.writeString(ssbFingerprint);
	}

	protected KeyBean(Parcel source) {
		fingerprint = source.readString();
		name = source.readString();
		shortName = source.readString();
		subFingerprint = source.readString();
		ssbFingerprint = source.readString();
	}

	/**
	 * createFromParcel always builds a plain KeyBean through the protected constructor.
	 */
	public static final Parcelable.Creator<KeyBean> CREATOR = new Parcelable.Creator<KeyBean>() {

		@Override
		public KeyBean createFromParcel(Parcel source) {
			return new KeyBean(source);
		}

		@Override
		public KeyBean[] newArray(int size) {
			return new KeyBean[size];
		}

	};

}
