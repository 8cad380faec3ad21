package com.velverel.game;

import android.support.multidex.MultiDexApplication;

import com.elnevex.clashlords.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The game's application. It holds the one Analytics tracker that the plugins share.
 */
public class MultiLinkedApplication extends MultiDexApplication {
	private Tracker mTracker;

	/**
	 * Made on the first call; later calls return the same tracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
		}
		return mTracker;
	}
}
