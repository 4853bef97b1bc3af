/*
 * Makes the two redundancy parameters of MLRParamsAC, the level and the payload type, Parcelable
 * as two ints written and read in the same order. CREATOR rebuilds an instance through the private
 * Parcel constructor.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.MLRParamsAC;

public class RedundancyConfiguration extends MLRParamsAC implements
		Parcelable {

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// RedundancyLevel goes first and MLRPayloadType second; readFromParcel relies on this
		// order.
		dest.writeInt(this.RedundancyLevel);
		dest.writeInt(this.MLRPayloadType);
	}

	public static final Parcelable.Creator<RedundancyConfiguration> CREATOR = new Parcelable.Creator<RedundancyConfiguration>() {
		public RedundancyConfiguration createFromParcel(Parcel in) {
			return new RedundancyConfiguration(in);
		}

		public RedundancyConfiguration[] newArray(int size) {
			return new RedundancyConfiguration[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "RedundancyConfiguration [RedundancyLevel=" + RedundancyLevel
				+ ", MLRPayloadType=" + MLRPayloadType + "]";
	}
	
	public void readFromParcel(Parcel in) {
		this.RedundancyLevel = in.readInt();
		this.MLRPayloadType = in.readInt();
	}

	/**
	 * Called only from CREATOR; it reads both ints right after the parent constructor runs.
	 */
	private RedundancyConfiguration(Parcel in) {
		super();
		readFromParcel(in);
	}

	/**
	 * Copies the given redundancy parameters.
	 */
	public RedundancyConfiguration(MLRParamsAC params) {
		// Copies both values from params, which must not be null.
		super();
		this.RedundancyLevel = params.RedundancyLevel;
		this.MLRPayloadType = params.MLRPayloadType;
	}
	
	public RedundancyConfiguration() {
		super();
	}
}
