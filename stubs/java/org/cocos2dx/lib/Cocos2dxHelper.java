/*
 * Stand-in for the Cocos2d-x engine's helper: runs a task on the engine's (stand-in) GL thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public static void runOnGLInnerThread(Runnable runnable, boolean immediate) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
	}
}
