/*
 * Shows a web page in a WebViewDialog under the given title. Its delegate flags a redirect when
 * the URL starts with closeUrl. A null or empty closeUrl matches nothing, and closeWebView does
 * nothing.
 */
package com.velverel.lib;

import android.content.Context;
import android.os.Bundle;

/**
 * A closable WebViewDialog with a title. It closes when the page reaches closeUrl.
 */
public class CSWebView extends WebViewDialog {
	private String title;

	public CSWebView(Context context, String title, String url, final String closeUrl) {
		super(context, url, new WebViewDialogDelegate() {
			@Override
			public void closeWebView() {
			}

			@Override
			public boolean checkRedirectUrl(String redirect) {
				return closeUrl != null && closeUrl.length() > 0 && redirect.startsWith(closeUrl);
			}
		}, true);
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is applied only after super.onCreate has run.
		setTitle(title);
	}
}
