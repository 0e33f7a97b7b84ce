package com.dalbelio.ads;

import com.chartboost.sdk.ChartboostDelegate;

/**
 * Caches the next Chartboost interstitial once the shown one is dismissed or closed.
 */
public class MyChartboostDelegate extends ChartboostDelegate
{
	ChartboostImpl m_impl;

	public MyChartboostDelegate(ChartboostImpl impl) {
		m_impl = impl;
	}

	@Override
	public void didDismissInterstitial(String location) {
		m_impl.cacheInterstitial();
	}

	@Override
	public void didCloseInterstitial(String location) {
		m_impl.cacheInterstitial();
	}
}
