package com.velverel.plugin.BaseUtil;

/**
 * Receives the result of an HttpRequestTask on the UI thread: the body on success, else the error
 * JSON.
 */
public interface TaskCallback {
    void onTaskCallback(boolean success, String result);
}
