package com.ixtanix.picstatistics.Utils;

import android.util.Log;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Callable for executor use. call() never throws, so a failed GET reaches Future.get() as a null
 * result, not as an ExecutionException.
 */
public class DoGetCallback implements Callable<HttpRequestResult> {

    private static final String TAG = "PicStatistics-" + DoGetCallback.class.getName();
    private HttpHelper httpHelper;
    private String url;
    private Object optionalParam;

    /**
     * HttpGet callback for use with Futures
     * @param url Url to GET
     * @param optionalParam Object to be sent back alonside the result
     */
    public DoGetCallback(HttpHelper httpHelper, String url, Object optionalParam){

        this.httpHelper = httpHelper;

        this.url = url;
        this.optionalParam = optionalParam;
    }

    /**
     * HttpGet callback for use with Futures
     * @param url Url to GET
     */
    public DoGetCallback(HttpHelper httpHelper, String url){

        this.httpHelper = httpHelper;
        this.url = url;
    }

    @Override
    public HttpRequestResult call() throws Exception {

        HttpRequestResult httpRequestResult = null;

        // Any failure, including one from DoGet, is logged and swallowed here.
        try {
            JSONObject result = httpHelper.DoGet(url);
            httpRequestResult = new HttpRequestResult(result, url, optionalParam);
        } catch (Exception ex) {
            Log.e(TAG, "Error doing get request", ex);
        }

        return httpRequestResult;
    }
}
