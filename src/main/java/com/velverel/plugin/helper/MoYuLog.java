/*
 * Logcat helpers: i and e tag each line with the calling source file name and prefix it with that
 * caller's method and line, found by walking the current stack; w and d just join method and
 * message under a given tag.
 */
package com.velverel.plugin.helper;

import android.util.Log;

/**
 * 自定义日志输出，一般而言功能测试会用到
 */
public class MoYuLog {
    // log开关
    private static final boolean debug = true;

    public static void i(String message) {
        Log.i(getClassName(), getExtraMessage() + "-" + message);
    }

    public static void e(String message,Exception e) {
        Log.e(getClassName(), getExtraMessage() + "-" + message,e);
        e.printStackTrace();
    }

    public static void w(String tag, String method, String message) {
        Log.w(tag, method + "-" + message);
    }

    public static void d(String tag, String method, String message) {
        Log.d(tag, method + "-" + message);
    }

    // Note: return the logging caller's stack frame, may return null
    public static StackTraceElement getCaller() {
        StackTraceElement caller = null;
        StackTraceElement stack[] = (new Throwable()).getStackTrace();
        if (stack.length > 3) {
            // Index 3 skips getCaller, then getClassName or getExtraMessage, then i or e, landing
            // on the code that logged; called any other way it points at a different frame.
            caller = stack[3];
        }
        return caller;
    }

    // Note: return class name, may return null
    public static String getClassName() {
        StackTraceElement caller = getCaller();
        String className = null;
        if(caller != null && caller.getFileName() != null) {
            // For example a file name of "Foo.java" gives the tag "Foo".
            className = caller.getFileName().split(".java")[0];
        }
        return className;
    }

    // Note: return method name & line number, may return null
    public static String getExtraMessage() {
        StackTraceElement caller = getCaller();
        String extraMessage = null;
        if(caller != null) {
            extraMessage = caller.getMethodName() + "-" + caller.getLineNumber();
        }
        return extraMessage;
    }
}
