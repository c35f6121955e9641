package com.ixtanix.picstatistics.Utils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

/**
 * GETs JSON replies. The client pools its connections, so one HttpHelper can be shared by the
 * executor threads; each GET runs on its own GetThread.
 */
public class HttpHelper {

    private final CloseableHttpClient httpClient = HttpClients.custom()
            .setMaxConnPerRoute(Constants.NumberThreads)
            .setMaxConnTotal(Constants.NumberThreads)
            .build();
    private final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Returns the reply parsed as a JSONObject, whatever its status. Throws when no reply came or
     * it is not a JSON object.
     */
    public JSONObject DoGet(String url) throws Exception {
        GetThread getThread = new GetThread(httpClient, new HttpGet(url), requestCounter.incrementAndGet());
        getThread.start();
        getThread.join();

        String result = getThread.getResult();
        if (result == null)
            throw new IOException("No reply from " + url);

        return new JSONObject(result);
    }

    /**
     * Releases the pooled connections. The helper can't be used afterwards.
     */
    public void Dispose() {
        try {
            httpClient.close();
        } catch (IOException ignore) {
        }
    }
}
