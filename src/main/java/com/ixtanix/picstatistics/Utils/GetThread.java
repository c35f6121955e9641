/*
 * Runs one GET request on its own thread through a shared HttpClient and keeps the response body
 * as text for the caller to read with getResult once the thread has finished. Each instance gets
 * its own context, and the id only tags log lines. If the request fails, it is aborted and the
 * result stays null.
 */
package com.ixtanix.picstatistics.Utils;

import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetThread extends Thread{
    private static final String TAG = "PicStatistics-" + GetThread.class.getName();
    private final HttpClient httpClient;
    private final HttpContext context;
    private final HttpGet httpget;
    /**
     * Stays null when the response has no entity or the request fails; read it after join so the
     * thread's write is visible.
     */
    private String result;

    public String getResult() {
        return result;
    }

    private final int id;

    public GetThread(HttpClient client, HttpGet get, int id) {
        this.httpClient = client;
        // A fresh context per thread keeps concurrent requests from sharing context state.
        this.context = new BasicHttpContext();

        this.httpget = get;
        this.id = id;
    }

    @Override
    public void run() {
        HttpResponse response;
        try {

            Log.d(TAG, id + " - Execute url: " + httpget.getURI());
            response = httpClient.execute(this.httpget, this.context);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                result = StringHelper.ConvertStreamToString(instream);

                // Closing the input stream will trigger connection release
                instream.close();
            }

        } catch (Exception ex) {
            // Aborting the failed request releases its connection.
            this.httpget.abort();
            Log.e(TAG, id + " - error: " + ex);
        }
    }


}
