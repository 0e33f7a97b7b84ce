// Stand-in for the lanrania SDK's Offer: the click URL and the interstitial, passed to
// FullScreenAdActivity as a Parcelable extra.
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Offer implements Parcelable {

	private String clickUrl;
	private Interstitial interstitial;

	public Offer(String clickUrl, Interstitial interstitial) {
		this.clickUrl = clickUrl;
		this.interstitial = interstitial;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public Interstitial getInterstitial() {
		return interstitial;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(clickUrl);
		dest.writeString(interstitial.getUrl());
		dest.writeString(interstitial.getCountImpression());
		dest.writeInt(interstitial.getWidth());
		dest.writeInt(interstitial.getHeight());
	}

	public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
		@Override
		public Offer createFromParcel(Parcel in) {
			return new Offer(in.readString(), new Interstitial(in.readString(),
					in.readString(), in.readInt(), in.readInt()));
		}

		@Override
		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};
}
