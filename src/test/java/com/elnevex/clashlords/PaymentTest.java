/*
 * Tests PluginPaypal's web payment against a local PaymentServer. pay() sends an order, takes the
 * WebViewDialog the plugin opens, and reads the invoice from the last path segment of the URL the
 * dialog loaded. Moving between pages is simulated by calling the WebViewClient's onPageStarted
 * directly. waited() advances the main looper one second at a time so that delayed invoice checks
 * can run. Each result reads "requestCode status payload": 0 usersuccess for a paid order, 2
 * usercancel for an unpaid or closed one, and 4 with a reason for fail or cancel pages and bad
 * input.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velverel.lib.WebViewDialog;
import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;
import com.velverel.server.PaymentServer;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.NativeEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.TreeMap;

/** PluginPaypal's web payment and HttpRequestTask against the payment server. */
public class PaymentTest extends LaunchedApp {
	/**
	 * Unquoted keys and single quotes are accepted by org.json's lenient parser. These fields,
	 * plus clientId and func, reappear in the posted form checked at 176.
	 */
	private static final String ORDER = "{product:'gem_pack',uid:'u1',sid:'s1',plat:'android',ext:'x',lan:'en'}";
	private PaymentServer server;
	private InterfacePlugin paypal;
	private WebViewDialog dialog;
	private WebView web;

	@Before
	public void startServer() throws Exception {
		server = new PaymentServer();
		paypal = PluginUtils.loadPlugin("com/velverel/plugin/PluginPaypal");
		// The clientId of 9 shows up in the posted form as clientId=9.
		paypal.changeConfigs(new JSONObject().put("purchaseUrl", server.purchaseUrl()).put("clientId", 9));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Orders and returns the invoice that the payment page shows. */
	private String pay(int reqId) throws Exception {
		paypal.sendCommand(reqId, 0, new JSONObject(ORDER));
		dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
		web = dialog.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.base() + "/pay/"));
		// A page such as base + "/pay/abc" yields the invoice "abc".
		return page.substring(page.lastIndexOf('/') + 1);
	}

	private String reach(String page) {
		// No page actually loads. The plugin reacts only to the URL passed to onPageStarted.
		shadowOf(web).getWebViewClient().onPageStarted(web, server.base() + "/" + page, null);
		return waited(10);
	}

	private static String waited(int seconds) {
		for (int i = 0; i < seconds; i++) {
			// Stepping one second at a time lets a check posted by an earlier check run within the
			// same wait.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return lastResult();
	}

	@Test
	public void paidOrderEndsAtTheSuccessPageWithUsersuccess() throws Exception {
		String invoice = pay(70);
		assertTrue(dialog.isShowing());
		// The TreeMap sorts the keys, so the comparison does not depend on the form's iteration
		// order.
		assertEquals("{clientId=9, ext=x, func=paypal, lan=en, plat=android, product=gem_pack, sid=s1, uid=u1}",
				new TreeMap<String, String>(server.lastForm).toString());
		// The invoice is marked paid before the success page is reached, so the plugin's check
		// finds it paid.
		server.markPaid(invoice);
		assertEquals("70 0 usersuccess", reach("success.html"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unpaidSuccessPageIsCheckedFourTimesThenUsercancel() throws Exception {
		pay(71);
		assertEquals("71 2 usercancel", reach("success.html?token=1"));
		// The repeated checks of an unpaid invoice still produce exactly one result.
		assertEquals(1, NativeEngine.pluginResults.size());
	}

	@Test
	public void paymentConfirmedSecondsAfterTheSuccessPageIsReportedPaid() throws Exception {
		String invoice = pay(83);
		shadowOf(web).getWebViewClient().onPageStarted(web, server.base() + "/success.html", null);
		// One second after the success page, nothing has been reported. Payment made now is picked
		// up by a later check within two more seconds.
		assertNull(waited(1));
		server.markPaid(invoice);
		assertEquals("83 0 usersuccess", waited(2));
	}

	@Test
	public void failOrCancelPageAnswers4() throws Exception {
		pay(72);
		// The fail and cancel pages both answer status 4 with the same reason.
		assertEquals("72 4 {\"reason\":\"request format error\"}", reach("fail.html"));
		pay(73);
		assertEquals("73 4 {\"reason\":\"request format error\"}", reach("cancel.html"));
	}

	@Test
	public void closingThePageChecksTheInvoice() throws Exception {
		// Closing a paid page reports success. On the next order, the back button reports
		// usercancel.
		server.markPaid(pay(74));
		dialog.findViewById(R.id.close).performClick();
		assertEquals("74 0 usersuccess", lastResult());
		assertFalse(dialog.isShowing());
		pay(75);
		dialog.findViewById(R.id.back).performClick();
		assertEquals("75 2 usercancel", lastResult());
	}

	@Test
	public void backKeyLoadErrorAndSslErrorCloseThePage() throws Exception {
		pay(76);
		// While the web view has history, the back key navigates back. Only without history does
		// it close the page and cancel.
		shadowOf(web).setCanGoBack(true);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("76 2 usercancel", lastResult());

		pay(77);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", server.base());
		assertEquals("77 2 usercancel", lastResult());
		assertFalse(dialog.isShowing());

		pay(78);
		final boolean[] cancelled = {false};
		// The handler records cancel(), so the test can show the plugin cancels the SSL error
		// instead of proceeding.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, server.base()));
		assertTrue(cancelled[0]);
		assertEquals("78 2 usercancel", lastResult());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void clientClosesTearDownTheSpinnerAndThePageWithOrWithoutADelegate() throws Exception {
		// Passes 0 and 1 use a bare WebViewDialog with a null delegate, and pass 2 uses the
		// plugin's payment page. Starting a page shows a spinner, and a load error, an SSL error
		// or the fail page must dismiss both dialogs and destroy the web view.
		for (int close = 0; close < 3; close++) {
			if (close < 2) {
				dialog = new WebViewDialog(activity, server.base(), null, false);
				dialog.show();
				web = dialog.findViewById(R.id.webview);
			} else {
				pay(84);
			}
			WebViewClient client = shadowOf(web).getWebViewClient();
			client.onPageStarted(web, server.base() + "/pay/1", null);
			Dialog spinner = ShadowDialog.getLatestDialog();
			assertTrue(spinner.isShowing());
			if (close == 0) {
				client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", server.base());
			} else if (close == 1) {
				client.onReceivedSslError(web, new SslErrorHandler() {}, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, server.base()));
			} else {
				assertEquals("84 4 {\"reason\":\"request format error\"}", reach("fail.html"));
			}
			assertFalse(dialog.isShowing() || spinner.isShowing());
			assertTrue(shadowOf(web).wasDestroyCalled());
		}
	}

	@Test
	public void missingKeyServerErrorOrPendingPaymentAreRefused() throws Exception {
		// An order missing its keys is refused with a JSON format error.
		paypal.sendCommand(79, 0, new JSONObject("{product:'gem_pack'}"));
		assertEquals("79 4 {\"reason\":\"JSON format error\"}", lastResult());
		// A purchase URL that gives a 404 is also reported as a JSON format error.
		paypal.changeConfigs(new JSONObject().put("purchaseUrl", server.base() + "/missing"));
		paypal.sendCommand(80, 0, new JSONObject(ORDER));
		assertEquals("80 4 {\"reason\":\"JSON format error\"}", lastResult());
		// Port 0 lets the system pick a free port. "/json" answers "{}" and other paths answer
		// plain text, and both replies are refused.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().equals("/json") ? "{}" : "closed").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		for (String path : new String[] {"/json", "/text"}) {
			paypal.changeConfigs(new JSONObject().put("purchaseUrl", "http://127.0.0.1:" + other.getAddress().getPort() + path));
			paypal.sendCommand(85, 0, new JSONObject(ORDER));
			assertEquals(path, "85 4 {\"reason\":\"JSON format error\"}", lastResult());
		}
		other.stop(0);
		paypal.changeConfigs(new JSONObject().put("purchaseUrl", server.purchaseUrl()));
		pay(81);
		paypal.sendCommand(82, 0, new JSONObject(ORDER));
		// Ordering while payment 81 is still open gives status 2 with a null payload.
		assertEquals("82 2 null", lastResult());
	}

	private String post(String url) throws Exception {
		final String[] got = new String[1];
		HttpRequestTask task = new HttpRequestTask(url, new TaskCallback() {
			public void onTaskCallback(boolean success, String result) {
				got[0] = success + " " + result;
			}
		});
		task.setGenerateParams(9, "paypal", new JSONObject("{product:'gem_pack',uid:'u1'}"));
		// get() waits for the background work. idle() then lets the callback, which is delivered
		// on the main thread, run before got[0] is read.
		task.execute().get();
		idle();
		return got[0];
	}

	@Test
	public void httpRequestTaskPostsTheFormAndReturnsTheBody() throws Exception {
		assertTrue(post(server.purchaseUrl()).startsWith("true {\"invoice\":"));
		assertEquals("", server.lastForm.get("sid"));
		assertEquals("paypal", server.lastForm.get("func"));
	}

	@Test
	public void httpRequestTaskReportsErrorStatusAndUnreachableServer() throws Exception {
		// A 404 status and an unreachable server both map to the same "http error" reason.
		assertEquals("false {\"reason\":\"http error\"}", post(server.base() + "/missing"));
		server.stop();
		assertEquals("false {\"reason\":\"http error\"}", post(server.purchaseUrl()));
	}
}
