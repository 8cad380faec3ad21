/*
 * Checks the Google Play services parts on the launched app. PluginGooglePlus signs in with
 * command 4 and gets or deletes a push token with command 3; both need a SenderId and an installed
 * Play services package. PluginGoogleAnalytics turns named events into hits seen in the "Tracker"
 * log. Push broadcasts become notifications that open Coz2BActivity. The advertising id reaches
 * the device info only when Play services is present at launch.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.iid.InstanceID;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import org.cocos2dx.lib.NativeEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The Google Play services parts: sign-in, push token, push messages, Analytics and the advertising id. */
public class GoogleTest extends LaunchedApp {

	private InterfacePlugin plus() throws Exception {
		InterfacePlugin plus = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
		// Without a SenderId, sign-in and token commands fail with code 1, as the no-sender test
		// shows.
		plus.changeConfigs(new JSONObject("{\"SenderId\":\"4711\"}"));
		return plus;
	}

	/** Waits for a result sent from a worker thread. */
	private static String awaitResult(int count) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, idling each time so results posted to the main
		// looper arrive. It returns the last result even if fewer than count came in.
		for (int i = 0; i < 500 && NativeEngine.pluginResults.size() < count; i++) {
			Thread.sleep(10);
			idle();
		}
		return lastResult();
	}

	@Test
	public void signInAnswersTheAccountIdAndSignOutAnswers0() throws Exception {
		installPlayServices();
		InterfacePlugin plus = plus();
		plus.sendCommand(31, 4, new JSONObject());
		idle();
		Intent screen = answer(Activity.RESULT_OK, new Intent().putExtra("account_id", "g-77"));
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.getAction());
		assertEquals("31 0 {\"id\":\"g-77\"}", lastResult());

		plus.sendCommand(32, 4, new JSONObject("{\"logout\":true}"));
		assertEquals("32 0 null", lastResult());
		// Both the logout key and the signout key sign out, and each is answered 0.
		plus.sendCommand(33, 4, new JSONObject("{\"signout\":true}"));
		assertEquals("33 0 null", lastResult());
	}

	@Test
	public void failedOrCancelledSignInAndBusySlot() throws Exception {
		installPlayServices();
		InterfacePlugin plus = plus();
		plus.sendCommand(34, 4, null);
		// Request 35 arrives while 34's screen is pending, so it is answered 2 at once.
		plus.sendCommand(35, 4, null);
		assertEquals("35 2 null", lastResult());
		// An OK answer without an account is an error: 4 with code 2.
		answer(Activity.RESULT_OK, new Intent());
		assertEquals("34 4 {\"code\":2}", lastResult());
		plus.sendCommand(36, 4, null);
		idle();
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("36 2 null", lastResult());
	}

	@Test
	public void pushTokenInitDeleteOrNeither() throws Exception {
		installPlayServices();
		InterfacePlugin plus = plus();
		plus.sendCommand(37, 3, new JSONObject("{\"init\":true}"));
		String result = awaitResult(1);
		String token = InstanceID.getInstance(app).getToken("4711", "GCM", null);
		assertEquals("37 0 " + token, result);
		plus.sendCommand(38, 3, new JSONObject("{\"delete\":true}"));
		// Delete answers with the deleted token. awaitResult(2) waits for this second result from
		// a worker.
		assertEquals("38 0 " + token, awaitResult(2));
		plus.sendCommand(39, 3, new JSONObject());
		// With neither init nor delete, the command is answered 1 with code 2, without waiting.
		assertEquals("39 1 {\"code\":2}", lastResult());
	}

	@Test
	public void withoutASenderIdSignInAndTokenCommandsFailAndFreeTheirSlots() throws Exception {
		installPlayServices();
		InterfacePlugin plus = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
		plus.sendCommand(46, 4, null);
		idle();
		plus.sendCommand(47, 3, new JSONObject("{\"init\":true}"));
		plus.sendCommand(48, 3, new JSONObject("{\"delete\":true}"));
		idle();
		// Each failure frees its slot, so 47 and 48 are not turned away as busy.
		assertEquals("[46 4 {\"code\":1}, 47 4 {\"code\":1}, 48 4 {\"code\":1}]", NativeEngine.pluginResults.toString());
	}

	@Test
	public void withoutPlayServicesFailsOrOnAClickOffersTheResolutionDialog() throws Exception {
		InterfacePlugin plus = plus();
		// Without Play services and without a click key, sign-in and token init both fail at once
		// with code 1.
		plus.sendCommand(40, 4, null);
		assertEquals("40 4 {\"code\":1}", lastResult());
		plus.sendCommand(41, 3, new JSONObject("{\"init\":true}"));
		assertEquals("41 4 {\"code\":1}", lastResult());

		// With click, sign-in shows the resolution dialog instead. Its positive button starts a
		// screen, and cancelling that screen answers 43 with 2.
		plus.sendCommand(43, 4, new JSONObject("{\"click\":true}"));
		idle();
		plus.sendCommand(44, 3, new JSONObject("{\"init\":true}"));
		assertEquals("44 4 {\"code\":1}", lastResult());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("43 2 null", lastResult());

		plus.sendCommand(42, 4, new JSONObject("{\"click\":true}"));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Play services is installed before the store screen returns, so sign-in goes on to its
		// own screen, which is answered with g-78.
		installPlayServices();
		Intent store = answer(Activity.RESULT_OK, null);
		assertEquals("market://details?id=com.google.android.gms", store.getDataString());
		answer(Activity.RESULT_OK, new Intent().putExtra("account_id", "g-78"));
		assertEquals("42 0 {\"id\":\"g-78\"}", lastResult());
	}

	/**
	 * Loads the analytics plugin and sends command 3 with the event name and params. Returns every
	 * Tracker log line so far, one line per hit.
	 */
	private List<String> hits(String eventName, String params) throws Exception {
		InterfacePlugin analytics = PluginUtils.loadPlugin("com/velverel/plugin/PluginGoogleAnalytics");
		JSONObject command = new JSONObject().put("eventName", eventName).put("eventParams", params);
		analytics.sendCommand(50, 3, command);
		return logs("Tracker");
	}

	@Test
	public void analyticsSendsAHitForEachNamedEvent() throws Exception {
		// Each row gives an event name, its params and a part of the hit that event must produce.
		String[][] events = {
				{"sendEvent", "{category:'battle',action:'win',label:'boss',value:'3'}", "&ea=win, &ec=battle, &el=boss, &ev=3"},
				{"sendScreen", "{screenName:'Map'}", "&cd=Map"},
				{"sendAdvertise", "{screenName:'Shop',campaignUrl:'http://x.org/?utm_source=fb&utm_campaign=spring'}", "&cn=spring, &cs=fb"},
				{"sendExceptionOne", "{description:'oops',isFatal:'true'}", "&exd=oops, &exf=1"},
				{"sendExceptionTwo", "{exception:'nil value'}", "&exd=Exception (@com.velverel.plugin.PluginGoogleAnalytics:sendExceptionTwo:"},
				{"customDimension", "{screenName:'Map',dimensionIndex:'2',dimensionName:'gold'}", "&cd2=gold"},
				{"customMetric", "{screenName:'Map',metricIndex:'1',metricValue:'9'}", "&cm1=9.0"},
				{"sentNonInteractionEvent", "{categoryId:'idle',actionId:'tick'}", "&ni=1"},
				{"sendSocialIntercourse", "{socialNetwork:'fb',socialAction:'like',socialTarget:'page'}", "&sa=like, &sn=fb, &st=page"},
				{"sendUserId", "{userId:'u9',category:'login',action:'ok'}", "&uid=u9"},
				{"sendUserTiming", "{category:'load',value:'120',variable:'map',label:'cold'}", "&utc=load, &utl=cold, &utt=120, &utv=map"},
				{"sendPurchase", "{name:'gem',price:'4.99',transactionId:'t1',category:'shop',action:'buy'}", "&pa=purchase, &pr1nm=gem, &pr1pr=4.99"}};
		for (int i = 0; i < events.length; i++) {
			List<String> hits = hits(events[i][0], events[i][1]);
			// The i-th event must add exactly one hit, so the log then holds i + 1 lines.
			assertEquals(events[i][0], i + 1, hits.size());
			assertTrue(hits.get(i), hits.get(i).contains(events[i][2]));
		}
		// Params that are not JSON add no hit, and neither does an unknown event name.
		assertEquals(events.length, hits("sendEvent", "not json").size());
		assertEquals(events.length, hits("noSuchEvent", "{}").size());
	}

	@Test
	public void analyticsSetUpOnLaunchSendsAnUncaughtExceptionAsAFatalHit() throws Exception {
		// A thread that dies uncaught reaches the handler set up at launch. That handler sends one
		// fatal exception hit naming the thread.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		}, "worker");
		worker.start();
		worker.join();
		List<String> hits = logs("Tracker");
		assertEquals(1, hits.size());
		assertTrue(hits.get(0), hits.get(0).startsWith("{&aat=1, &ate=1, &exd=IllegalStateException"));
		assertTrue(hits.get(0), hits.get(0).contains("{worker}, &exf=1"));
	}

	private List<Notification> push(Intent intent) {
		// A push arrives as a RECEIVE broadcast in the app's package category. Returns the
		// notifications shown afterwards.
		app.sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		idle();
		return shown();
	}

	@Test
	public void pushMessageShowsANotificationThatOpensTheGame() {
		Notification shown = push(new Intent().putExtra("message", "Your castle is under attack")).get(0);
		assertEquals("Clash Lords", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your castle is under attack", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Coz2BActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushForAnotherClassOrOfAnotherTypeShowsNothing() {
		// A class extra naming a non-activity or a missing class shows nothing, and so does a
		// deleted_messages type.
		assertTrue(push(new Intent().putExtra("message", "m").putExtra("class", "java.lang.String")).isEmpty());
		assertTrue(push(new Intent().putExtra("message", "m").putExtra("class", "no.such.Activity")).isEmpty());
		assertTrue(push(new Intent().putExtra("message", "m").putExtra("message_type", "deleted_messages")).isEmpty());
	}

	private JSONObject deviceInfoAfterLaunch(boolean withPlayServices) throws Exception {
		// The device info is static and outlives end(), so adId is removed through reflection
		// before relaunching.
		Field info = VelverelActivity.class.getDeclaredField("mDeviceInfo");
		info.setAccessible(true);
		((JSONObject) info.get(null)).remove("adId"); // as in a new process
		end();
		if (withPlayServices) {
			installPlayServices();
		}
		launch();
		// adId arrives after launch, so this polls up to 100 times, 10 ms apart.
		for (int i = 0; i < 100 && !new JSONObject(VelverelActivity.getDeviceInfo()).has("adId"); i++) {
			Thread.sleep(10);
		}
		return new JSONObject(VelverelActivity.getDeviceInfo());
	}

	@Test
	public void advertisingIdReachesTheDeviceInfoOnlyWithPlayServices() throws Exception {
		assertFalse(deviceInfoAfterLaunch(false).has("adId"));
		JSONObject info = deviceInfoAfterLaunch(true);
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), info.getString("adId"));
	}
}
