/*
 * Drives the engine's static dialog helpers on the launched activity. It checks what is shown and
 * what reaches NativeEngine.alerts. Dialogs and click reports are posted to the main looper, so
 * each step idles it before looking. The web view tests open a page with showWebView and feed page
 * starts to its WebViewClient.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velverel.lib.CSWebView;
import com.velverel.lib.VelverelActivity;

import org.cocos2dx.lib.NativeEngine;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** Alerts and the web view, with clicks reported to the engine. */
public class DialogsTest extends LaunchedApp {

	/**
	 * Runs the posted work first, because the alert is built on the UI thread. Returns null when
	 * nothing was shown.
	 */
	private AlertDialog shownAlert() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showAlertReportsTheClickedButtonsNumber() {
		VelverelActivity.showAlert("Quit?", "Leave the battle", 7, "Yes", 9, "No");
		AlertDialog alert = shownAlert();
		assertTrue(alert.isShowing());
		assertEquals("Leave the battle", shadowOf(alert).getMessage().toString());
		assertEquals("Quit?", shadowOf(alert).getTitle().toString());
		assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The click's report is posted rather than sent at once, so alerts stays empty until the
		// looper runs.
		assertTrue(NativeEngine.alerts.isEmpty());
		idle();
		// The negative button reports the number it was given, 9, not a dialog constant.
		assertEquals(Arrays.asList(9), NativeEngine.alerts);
	}

	@Test
	public void showAlertJsonReportsTheClickedListItemOrButton() {
		VelverelActivity.showAlertJson("{\"title\":\"Pick\",\"list\":[\"a\",\"b\"],\"buttons\":[\"OK\"]}");
		// A list item is reported as its index, here 1. A button is reported as its
		// DialogInterface constant; the third button is BUTTON_NEUTRAL.
		shadowOf(shownAlert()).clickOnItem(1);
		idle();
		VelverelActivity.showAlertJson("{\"title\":\"Sure?\",\"msg\":\"Really\",\"buttons\":[\"OK\",\"No\",\"Later\"]}");
		AlertDialog alert = shownAlert();
		assertEquals("Really", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList(1, DialogInterface.BUTTON_NEUTRAL), NativeEngine.alerts);
	}

	@Test
	public void showAlertJsonShowsNothingWhenAKeyIsMissing() {
		// Without a list, both "msg" and "buttons" are needed. The first call lacks "msg" and the
		// second lacks "buttons", so neither shows a dialog.
		VelverelActivity.showAlertJson("{\"title\":\"Sure?\",\"buttons\":[\"OK\"]}");
		VelverelActivity.showAlertJson("{\"title\":\"Sure?\",\"msg\":\"Really\"}");
		assertNull(shownAlert());
	}

	private CSWebView showWebView() {
		VelverelActivity.showWebView("Forum", "https://example.org/forum", "https://example.org/done");
		idle();
		return (CSWebView) ShadowDialog.getLatestDialog();
	}

	@Test
	public void showWebViewLoadsThePageUnderItsTitleAndClosesAtCloseUrl() {
		Dialog dialog = showWebView();
		assertTrue(dialog.isShowing());
		assertEquals("Forum", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		WebView web = dialog.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("https://example.org/forum", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.org/forum/thread/3", null);
		assertTrue(dialog.isShowing());
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.org/done?ok=1", null);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webViewBackStepsBackThenCloses() {
		Dialog dialog = showWebView();
		WebView web = dialog.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		shadow.setCanGoBack(true);
		// While the page can go back, back steps the web view back once. When it cannot, back
		// dismisses the dialog.
		dialog.findViewById(R.id.back).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(dialog.isShowing());
		shadow.setCanGoBack(false);
		dialog.findViewById(R.id.back).performClick();
		assertFalse(dialog.isShowing());
	}
}
