// Stand-in for the lanrania SDK's interstitial Config (closing time, close button, orientation,
// pre-cache), passed to FullScreenAdActivity as a Parcelable extra.
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Config implements Parcelable {

	private long timerMilliseconds;
	private boolean showX;
	private String closeButtonUrl;
	private String orientation;
	private boolean preCache;
	private int closeButtonWidth;
	private int closeButtonHeight;

	public Config(long timerMilliseconds, boolean showX, String closeButtonUrl,
			String orientation, boolean preCache, int closeButtonWidth,
			int closeButtonHeight) {
		this.timerMilliseconds = timerMilliseconds;
		this.showX = showX;
		this.closeButtonUrl = closeButtonUrl;
		this.orientation = orientation;
		this.preCache = preCache;
		this.closeButtonWidth = closeButtonWidth;
		this.closeButtonHeight = closeButtonHeight;
	}

	public long getTimerMilliseconds() {
		return timerMilliseconds;
	}

	public boolean isShowX() {
		return showX;
	}

	public String getCloseButtonUrl() {
		return closeButtonUrl;
	}

	public String getOrientation() {
		return orientation;
	}

	public boolean isPreCache() {
		return preCache;
	}

	public int getCloseButtonWidth() {
		return closeButtonWidth;
	}

	public int getCloseButtonHeight() {
		return closeButtonHeight;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timerMilliseconds);
		dest.writeInt(showX ? 1 : 0);
		dest.writeString(closeButtonUrl);
		dest.writeString(orientation);
		dest.writeInt(preCache ? 1 : 0);
		dest.writeInt(closeButtonWidth);
		dest.writeInt(closeButtonHeight);
	}

	public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
		@Override
		public Config createFromParcel(Parcel in) {
			return new Config(in.readLong(), in.readInt() != 0, in.readString(),
					in.readString(), in.readInt() != 0, in.readInt(), in.readInt());
		}

		@Override
		public Config[] newArray(int size) {
			return new Config[size];
		}
	};
}
