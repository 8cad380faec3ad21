/*
 * Uses RecordingPlugin, loaded by class name, to observe what PluginUtils forwards. This covers
 * lifecycle events driven through the activity controller, activity results routed by request
 * code, and the per-name plugin cache across load and unload. It also checks that notifyDownStack
 * marks the main activity's intent, and that onPluginResultAsync defers results to the engine.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginPaypal;
import com.velverel.plugin.PluginUtils;

import org.cocos2dx.lib.NativeEngine;
import org.junit.Test;

import java.util.Arrays;

/** Plugins loaded by name, and the activity's lifecycle and results reaching them. */
public class PluginsTest extends LaunchedApp {
	private static final String RECORDER = "com/elnevex/clashlords/RecordingPlugin";

	@Test
	public void lifecycleReachesEveryLoadedPluginAndDestroyClearsThem() {
		RecordingPlugin recorder = (RecordingPlugin) PluginUtils.loadPlugin(RECORDER);
		Bundle state = new Bundle();
		// restart() appears as a single Start entry. Every other controller step maps to one
		// event.
		controller.pause().saveInstanceState(state).stop().restart().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("Pause", "Save", "Stop", "Start", "Resume", "Pause", "Stop", "Destroy"), recorder.events);
		// The very Bundle given to saveInstanceState reaches the plugin with Save.
		assertSame(state, recorder.saved);
		InterfacePlugin reloaded = PluginUtils.loadPlugin(RECORDER);
		// Destroy emptied the cache, so loading again builds a new instance, which is unloaded
		// before the test ends.
		assertNotSame(recorder, reloaded);
		PluginUtils.unloadPlugin(reloaded);
	}

	@Test
	public void registeredResultGoesToItsPluginOnlyOthersToEveryLifecyclePlugin() {
		PluginUtils utils = PluginUtils.getInstance();
		// Registering the name as a lifecycle plugin makes it receive results whose code has no
		// registered handler.
		utils.registerLifeCycle(RECORDER);
		RecordingPlugin lifecycle = (RecordingPlugin) PluginUtils.loadPlugin(RECORDER);
		RecordingPlugin handler = new RecordingPlugin();
		// Returns the code actually assigned, asked for from 700.
		int code = utils.registerRequestCode(handler, 700);

		activity.onActivityResult(code, Activity.RESULT_OK, null);
		// RESULT_OK is -1, which is why the event ends in "-1". The lifecycle plugin gets nothing
		// while a handler owns the code.
		assertEquals(Arrays.asList("result " + code + " -1"), handler.events);
		assertTrue(lifecycle.events.isEmpty());

		// The code was freed, so it now reaches the lifecycle plugins like any other.
		activity.onActivityResult(code, Activity.RESULT_CANCELED, null);
		assertEquals(1, handler.events.size());
		assertEquals(Arrays.asList("result " + code + " 0"), lifecycle.events);
	}

	@Test
	public void registerRequestCodeSkipsCodesInUse() {
		PluginUtils utils = PluginUtils.getInstance();
		RecordingPlugin handler = new RecordingPlugin();
		int first = utils.registerRequestCode(handler, 800);
		int second = utils.registerRequestCode(handler, 800);
		// A code in use is skipped. Asking for 800 twice gives first and first + 1.
		assertEquals(first + 1, second);
		utils.onActivityResult(first, Activity.RESULT_OK, null);
		utils.onActivityResult(second, Activity.RESULT_OK, null);
		// Delivering a result frees its code, so first can be granted again.
		assertEquals(first, utils.registerRequestCode(handler, first));
		// Frees first again after the re-registration.
		utils.onActivityResult(first, Activity.RESULT_OK, null);
	}

	@Test
	public void loadPluginBySlashOrDottedNameCachesPerNameAndRefusesOtherClasses() {
		InterfacePlugin slash = PluginUtils.loadPlugin("com/velverel/plugin/PluginPaypal");
		assertTrue(slash instanceof PluginPaypal);
		assertSame(slash, PluginUtils.loadPlugin("com/velverel/plugin/PluginPaypal"));
		InterfacePlugin dotted = PluginUtils.loadPlugin("com.velverel.plugin.PluginPaypal");
		assertTrue(dotted instanceof PluginPaypal);
		// The cache is keyed by the exact name string, so the slash and dotted forms give separate
		// instances.
		assertNotSame(slash, dotted);
		assertNull(PluginUtils.loadPlugin("com/velverel/plugin/PluginMissing"));
		// A class that exists but is not a plugin yields null, just like a missing one.
		assertNull(PluginUtils.loadPlugin("com/velverel/lib/StaticUtil"));
	}

	@Test
	public void unloadPluginDropsAndDestroysAPluginButKeepsLifecyclePlugins() {
		RecordingPlugin recorder = (RecordingPlugin) PluginUtils.loadPlugin(RECORDER);
		PluginUtils.unloadPlugin(recorder);
		assertEquals(Arrays.asList("Destroy"), recorder.events);
		assertNotSame(recorder, PluginUtils.loadPlugin(RECORDER));

		InterfacePlugin facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
		PluginUtils.unloadPlugin(facebook);
		// PluginFacebook survives unloading; the same instance comes back.
		assertSame(facebook, PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook"));
	}

	@Test
	public void notifyDownStackMarksTheMainActivityIntent() {
		PluginUtils.notifyDownStack();
		assertTrue(activity.getIntent().getBooleanExtra("plugin", false));
		assertTrue(activity.getIntent().getBooleanExtra("isDownStack", false));
	}

	@Test
	public void pluginResultReachesTheEngineOnTheGlThread() {
		PluginUtils.onPluginResultAsync(5, 0, "{\"id\":\"x\"}");
		// Right after the call the engine has not received the result. lastResult() sees it once
		// queued work has run.
		assertTrue(NativeEngine.pluginResults.isEmpty());
		assertEquals("5 0 {\"id\":\"x\"}", lastResult());
		assertNotNull(PluginUtils.getInstance().getMainActivity());
	}
}
