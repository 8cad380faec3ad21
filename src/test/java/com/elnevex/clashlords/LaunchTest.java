/*
 * Checks what a launch sets up: the app runs as Coz2BApplication, PluginFacebook and TalkingData
 * are started, and the device info holds the login type, the script version and obbCheck. It also
 * checks that the device id starts with "UU" and matches getDeviceId_2.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velverel.lib.VelverelActivity;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends LaunchedApp {

	@Test
	public void launchLoadsLifecyclePluginsAndBuildsDeviceInfoFromChannel() throws Exception {
		assertEquals(Coz2BApplication.class, app.getClass());
		assertTrue(logs("PluginFacebook").get(0).endsWith("PluginFacebookInit()"));
		assertEquals("init YOUR_TALKINGDATA_APP_KEY google_coz2b_clashlords", logs("TalkingData").get(0));

		JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
		assertEquals(1, info.getInt("loginType"));
		assertEquals(3, info.getInt("scriptVersion"));
		assertEquals("main.1.com.elnevex.clashlords.obb", info.getString("obbCheck"));
		assertEquals(VelverelActivity.getDeviceId_2(), info.getString("deviceId"));
		assertTrue(info.getString("deviceId").startsWith("UU"));
	}
}
