package com.elnevex.clashlords;

import com.velverel.game.MultiLinkedApplication;

/**
 * MultiLinkedApplication (a MultiDexApplication) loads secondary dex files, so super.onCreate must stay.
 */
public class Coz2BApplication extends MultiLinkedApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
