/*
 * Checks PluginFacebook through sendCommand: command 4 logs in, logs out or fetches friends,
 * command 1 shares, and command 3 logs app events. Each result reaches NativeEngine.pluginResults
 * as "request code, result code, JSON", where 0 is success, 2 is cancel and 4 is error. Screens
 * the plugin starts are answered through LaunchedApp.answer. The current AccessToken is cleared
 * before each test, so login starts signed out.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.AccessToken;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import org.cocos2dx.lib.NativeEngine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/** PluginFacebook, the lifecycle plugin, through the Facebook stand-in's screens. */
public class FacebookTest extends LaunchedApp {
	/**
	 * A token granting all three of these lets login skip its screen.
	 */
	private static final ArrayList<String> ALL = new ArrayList<String>(Arrays.asList("public_profile", "user_friends", "email"));
	private InterfacePlugin facebook;

	@Before
	public void signedOut() {
		AccessToken.setCurrentAccessToken(null);
		// A fresh plugin for each test, loaded by its slash-separated class path.
		facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
	}

	/**
	 * Runs the posted work after sending, so any started screen or result is in place before the
	 * test looks. A null json sends null params.
	 */
	private void send(int reqId, int cmd, String json) throws Exception {
		facebook.sendCommand(reqId, cmd, json == null ? null : new JSONObject(json));
		idle();
	}

	private static Intent user(String id) {
		return new Intent().putExtra("user_id", id).putStringArrayListExtra("granted", ALL);
	}

	@Test
	public void loginStartsTheLoginScreenAndAnswersWithMe() throws Exception {
		send(11, 4, "{}");
		Intent screen = answer(Activity.RESULT_OK, user("1001"));
		assertEquals("com.facebook.LOGIN", screen.getAction());
		// The answered user becomes the current token, and its id comes back under "id".
		assertEquals("11 0 {\"id\":\"1001\"}", lastResult());
		assertEquals("1001", AccessToken.getCurrentAccessToken().getUserId());
	}

	@Test
	public void loginCancelAnswers2AndErrorAnswers4() throws Exception {
		send(12, 4, null);
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("12 2 null", lastResult());
		send(13, 4, null);
		// An OK answer carrying "error" is reported as 4 with the exception text, and no token is
		// set.
		answer(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertEquals("13 4 com.facebook.FacebookException: denied", lastResult());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void tokenWithThePermissionsSkipsTheScreen() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("1002", ALL));
		send(14, 4, "{}");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("14 0 {\"id\":\"1002\"}", lastResult());
	}

	@Test
	public void logoutAnswers0AndClearsTheToken() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("1003", ALL));
		send(15, 4, "{\"logout\":true}");
		assertEquals("15 0 null", lastResult());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void getFriendsLogsInFirstThenAnswersTheList() throws Exception {
		// With no token, getFriends first runs login. After the answer it reports the friend list,
		// which is empty here.
		send(16, 4, "{\"getFriends\":true}");
		answer(Activity.RESULT_OK, user("1004"));
		assertEquals("16 0 []", lastResult());
	}

	@Test
	public void shareLinkOpensTheWebDialogAndAnswersItsResult() throws Exception {
		send(17, 1, "{\"url\":\"https://example.org/clan\"}");
		// Sharing without a token logs in first and asks only for public_profile.
		Intent login = answer(Activity.RESULT_OK, new Intent().putExtra("user_id", "1005")
				.putStringArrayListExtra("granted", new ArrayList<String>(Arrays.asList("public_profile"))));
		assertEquals("[public_profile]", login.getStringArrayListExtra("permissions").toString());
		Intent share = answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
		assertEquals("WEB", share.getStringExtra("mode"));
		assertEquals("https://example.org/clan", share.getStringExtra("link"));
		assertEquals("17 0 null", lastResult());

		send(18, 1, "{\"url\":\"https://example.org/clan\"}");
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("18 2 null", lastResult());
		send(19, 1, "{\"url\":\"https://example.org/clan\"}");
		answer(Activity.RESULT_OK, new Intent().putExtra("error", "offline"));
		assertEquals("19 4 com.facebook.FacebookException: offline", lastResult());
		send(20, 1, "{\"url\":\"https://example.org/clan\"}");
		// An OK answer with no data counts as a cancel, code 2, just like RESULT_CANCELED.
		answer(Activity.RESULT_OK, null);
		assertEquals("20 2 null", lastResult());
	}

	@Test
	public void shareModeFollowsDefaultModeAndAPictureFallsBackToBackUrl() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("1006", ALL));
		// With no defaultMode, the share screen got WEB. "native" turns this to NATIVE, and "none"
		// starts no share screen at all.
		facebook.changeConfigs(new JSONObject("{\"defaultMode\":\"native\"}"));
		File picture = File.createTempFile("shot", ".png");
		try (InputStream icon = app.getResources().openRawResource(R.mipmap.icon)) {
			Files.copy(icon, picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// A readable image file is shared as one photo.
		send(21, 1, "{\"image\":\"" + picture + "\",\"backUrl\":\"https://example.org/back\"}");
		Intent share = answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p2"));
		assertEquals("NATIVE", share.getStringExtra("mode"));
		assertEquals(1, share.getIntExtra("photos", 0));

		// Invalid image data now fails to decode, so the missing picture gives no bitmap and the
		// share falls back to a link to backUrl.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		send(22, 1, "{\"image\":\"/no/such/picture.png\",\"backUrl\":\"https://example.org/back\"}");
		assertEquals("https://example.org/back", answer(Activity.RESULT_OK, new Intent()).getStringExtra("link"));

		facebook.changeConfigs(new JSONObject("{\"defaultMode\":\"none\"}"));
		send(28, 1, "{\"url\":\"https://example.org/clan\"}");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void appEventsAreLoggedAndAnswered0() throws Exception {
		// PreUserLevel logs fb_mobile_level_achieved with the params string as fb_level.
		// PrePurchase logs a purchase with price, currency and the item as fb_content_id. Any
		// other name, such as raid, is logged as given with its params.
		send(23, 3, "{\"event\":\"PreUserLevel\",\"params\":\"12\"}");
		send(24, 3, "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gem\",\"price\":0.99,\"currency\":\"USD\"}}");
		// A PrePurchase without price or currency is still answered 0.
		send(29, 3, "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gem\"}}");
		assertEquals("29 0 null", lastResult());
		send(25, 3, "{\"event\":\"raid\",\"params\":{\"boss\":\"orc\"}}");
		assertEquals("25 0 null", lastResult());
		assertTrue(logs("AppEventsLogger").containsAll(Arrays.asList("fb_mobile_level_achieved Bundle[{fb_level=12}]",
				"fb_mobile_purchase 0.99 USD Bundle[{fb_content_id=gem}]", "raid Bundle[{boss=orc}]")));
	}

	@Test
	public void aLateProfileRefreshAnswersNoLaterRequest() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("1008", ALL));
		send(90, 4, "{}");
		// Requests 91 and 92 are sent before the looper runs. Each still gets exactly one answer,
		// in order, so an earlier profile refresh does not answer a later request.
		facebook.sendCommand(91, 4, new JSONObject());
		facebook.sendCommand(92, 4, new JSONObject("{\"getFriends\":true}"));
		idle();
		assertEquals("[90 0 {\"id\":\"1008\"}, 91 0 {\"id\":\"1008\"}, 92 0 []]", NativeEngine.pluginResults.toString());
	}

	@Test
	public void failedProfileOrFriendsLookupsAnswer4() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("1009", ALL));
		// With no active network, both the profile lookup and the friends lookup fail with a
		// FacebookException and are answered 4.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(93, 4, "{}");
		send(94, 4, "{\"getFriends\":true}");
		assertEquals("[93 4 com.facebook.FacebookException: No internet connection, 94 4 com.facebook.FacebookException: No internet connection]",
				NativeEngine.pluginResults.toString());
	}

	@Test
	public void aSecondRequestWhileOnePendsAnswers2AndCancellingTheSpinnerAnswers2() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("1007", ALL));
		facebook.sendCommand(26, 4, new JSONObject());
		// The second request comes while the first is pending and is answered 2 at once. The first
		// request is showing a spinner.
		facebook.sendCommand(27, 4, new JSONObject());
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// Cancelling the spinner answers request 26 with 2. Its lookup then answers nothing more,
		// so no "26 0" follows.
		shadowOf(spinner).getOnCancelListener().onCancel(spinner);
		idle();
		String results = NativeEngine.pluginResults.toString();
		assertTrue(results, results.startsWith("[27 2 null, 26 2 null") && !results.contains("26 0"));
	}
}
