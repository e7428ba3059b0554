/*
 * Holds a process-wide instance and one interstitial ad, which is loaded at start and reloaded
 * each time it is closed. For the ad-supported version, showAd displays the ad when the stored
 * count is 2 and an ad has loaded, then calls setAdCount in Settings.
 */
package com.quavotec.iFast;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quavotec.iFast.utils.Settings;

public class iFastApplication extends Application {

	private static iFastApplication instance = null;

	/**
	 * Null until onCreate has run.
	 */
	public static iFastApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		
		mSettings = Settings.getInstance(this);
		
		// prepare Ad
		interAd = new InterstitialAd(this);
		interAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		requestNewInterstitial();
		interAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				requestNewInterstitial();
			}
		});
	}
	
	private Settings mSettings;
	
	// Interstitial Ad
	public static InterstitialAd interAd;
	
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interAd.loadAd(adRequest);
	}
	
	public void show() {
		if (interAd.isLoaded()) {
			interAd.show();
		}
	}
	
	public void showAd() {
		if (mSettings.isNoAdVersion() == false) {
			// setAdCount runs after this check whether or not an ad was shown.
			if (mSettings.getAdCount() == 2) {
				if (interAd.isLoaded()) {
					interAd.show();
				}	
			}		
			mSettings.setAdCount();
		}
	}
}
