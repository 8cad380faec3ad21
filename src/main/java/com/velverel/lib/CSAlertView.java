package com.velverel.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows itself on creation: an alert with a title, a message and one or two buttons. A click
 * reports that button's number to the engine through the activity's onClick, as showAlertJson's
 * dialogs do.
 */
public class CSAlertView {

	public CSAlertView(final VelverelActivity activity, final String title, final String content, final int button1,
			final String button1Text, final int button2, final String button2Text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(content);
				builder.setPositiveButton(button1Text, report(activity, button1));
				if (button2Text != null && button2Text.length() > 0) {
					builder.setNegativeButton(button2Text, report(activity, button2));
				}
				AlertDialog alert = builder.create();
				alert.setCancelable(false);
				alert.show();
			}
		});
	}

	private static DialogInterface.OnClickListener report(final VelverelActivity activity, final int index) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.onClick(dialog, index);
			}
		};
	}
}
