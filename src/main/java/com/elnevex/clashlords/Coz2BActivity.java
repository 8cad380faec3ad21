/*
 * Registers three plugin lifecycle paths with PluginUtils, then hands creation to
 * VelverelActivity.
 */
package com.elnevex.clashlords;

import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

public class Coz2BActivity extends VelverelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGoogleAnalytics");
		// Called last, so all three registrations are in place before the parent's creation logic
		// runs.
		super.onCreate(savedInstanceState);
	}

}
