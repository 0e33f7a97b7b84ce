// Stand-in for the lanrania SDK's interstitial description inside an Offer: image URL,
// impression URL and size in dp.
package com.lanrania.sdk.data;

public class Interstitial {

	private String url;
	private String countImpression;
	private int width;
	private int height;

	public Interstitial(String url, String countImpression, int width, int height) {
		this.url = url;
		this.countImpression = countImpression;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public String getCountImpression() {
		return countImpression;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
