/*
 * Implements InterfacePlugin with no-op configuration and commands. In events it records each
 * activity result as "result requestCode resultCode" and each lifecycle state by its enum name.
 */
package com.elnevex.clashlords;

import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.InterfacePlugin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A plugin the tests load by name; it records what reaches it. */
public class RecordingPlugin implements InterfacePlugin {
	/**
	 * Entries are kept in arrival order, which the tests compare against expected lists.
	 */
	public final List<String> events = new ArrayList<String>();
	public Bundle saved;

	public void setDebugMode(boolean debug) {
	}

	public int getPluginFunc() {
		return 0;
	}

	public String getPluginInfo() {
		return "recording";
	}

	public void changeConfigs(JSONObject params) {
	}

	public void sendCommand(int requestCode, int cmd, JSONObject params) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		events.add("result " + requestCode + " " + resultCode);
	}

	public void onLifeCycle(ActivityLifeCycle state, Bundle params) {
		events.add(state.name());
		if (state == ActivityLifeCycle.Save) {
			// Keeps the Bundle delivered with Save, so tests can check it is the same object.
			saved = params;
		}
	}
}
