/*
 * Sends a UTF-8 form POST on a background thread and reports the outcome once to a TaskCallback on
 * the main thread. A caller builds it with a URL and callback, sets fields with setParams or
 * setGenerateParams, then starts it. doInBackground builds and executes the request, storing a
 * small JSON reason in errorMessage on failure. onPostExecute then passes either the body with
 * true or that reason with false.
 */
package com.velverel.plugin.BaseUtil;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @brief 异步请求任务
 */
public class HttpRequestTask extends AsyncTask<Void, Integer, String> {

    // 请求地址
    private String url;
    // 请求参数
    private Map<String, String> params;
    // 网络回调
    private TaskCallback listener;
    // 错误信息
    private String errorMessage;

    /**
     * @param url      请求URL
     * @param listener 回调
     */
    public HttpRequestTask(String url, TaskCallback listener) {
        this.url = url;
        this.listener = listener;
        errorMessage = null;
    }

    /**
     * @param params 参数
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * @param clientId     游戏ID
     * @param payFunc      订单功能
     * @param otherParams  包含product、uid、sid、plat、lan、ext
     */
    public void setGenerateParams(int clientId, String payFunc, JSONObject otherParams) {
        // All eight fields are put; optString yields an empty value for a missing key, so absent
        // entries are posted blank rather than left out.
        Map<String, String> myParams = new HashMap<>();
        myParams.put("clientId", String.valueOf(clientId));
        myParams.put("func", payFunc);
        myParams.put("product", otherParams.optString("product"));
        myParams.put("uid", otherParams.optString("uid"));
        myParams.put("sid", otherParams.optString("sid"));
        myParams.put("plat", otherParams.optString("plat"));
        myParams.put("lan", otherParams.optString("lan"));
        myParams.put("ext", otherParams.optString("ext"));
        // Replaces any map set earlier instead of merging into it.
        setParams(myParams);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpPost post = new HttpPost(url);
            try {
                // 组装表单输入
                List<BasicNameValuePair> sDefData = new ArrayList<>();
                // Params must be set before the task runs; a null map throws here and is caught by
                // the outer handler as "other error". Field order follows the map's iteration
                // order, which for a HashMap is not insertion order.
                for (String key : this.params.keySet()) {
                    sDefData.add(new BasicNameValuePair(key, this.params.get(key)));
                }
                UrlEncodedFormEntity sEntity = new UrlEncodedFormEntity(sDefData, "UTF-8");
                post.setEntity(sEntity);
            } catch (UnsupportedEncodingException e) {
                errorMessage = "{\"reason\":\"http error\"}";
                return null;
            }
            // 执行请求
            try {
                DefaultHttpClient client = new DefaultHttpClient();
                ResponseHandler<String> handler = new BasicResponseHandler();
                // BasicResponseHandler throws on any status of 300 or above, so non-success
                // replies also end as "http error".
                // A non-null return, even an empty body, is treated as success in onPostExecute.
                return client.execute(post, handler);
            } catch (Exception e) {
                errorMessage = "{\"reason\":\"http error\"}";
                return null;
            }
        } catch (Exception e) {
            errorMessage = "{\"reason\":\"other error\"}";
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground; a null result always pairs with a set
        // errorMessage, since each null return in doInBackground assigns it first.
        if (result != null) {
            listener.onTaskCallback(true, result);
        } else {
            listener.onTaskCallback(false, errorMessage);
        }
    }
}
