/*
 * Stand-in for the ad service's full-screen ad: it takes the calls the app makes and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void show() {
	}
}
