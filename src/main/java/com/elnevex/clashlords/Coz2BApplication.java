package com.elnevex.clashlords;

import android.support.multidex.MultiDexApplication;

/**
 * MultiDexApplication loads secondary dex files, so super.onCreate must stay.
 */
public class Coz2BApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
