/*
 * Wraps an Apache HttpClient that uses a pooling connection manager and its own https socket
 * factory. Its one blocking call, DoGet, returns the reply body parsed as JSON. DoGet starts a
 * GetThread numbered from a shared atomic counter and joins it, so the caller waits until the
 * request ends. Dispose closes the client and must come after the helper and every task sharing it
 * are done.
 */
package com.ixtanix.picstatistics.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * GETs JSON replies. The client pools its connections, so one HttpHelper can be shared by the
 * executor threads; each GET runs on its own GetThread.
 */
public class HttpHelper {

    private final CloseableHttpClient httpClient;
    /**
     * The counter is atomic so that executor threads sharing one helper get distinct request
     * numbers.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();

    public HttpHelper() {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new PlatformSslSocketFactory())
                        .build());
        // The pool's default per-route limit is lower than this. Raising it to the callers' thread
        // count keeps parallel requests to one host from queuing behind each other.
        connectionManager.setDefaultMaxPerRoute(Constants.NumberThreads);
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
    }

    /**
     * Returns the reply parsed as a JSONObject, whatever its status. Throws when no reply came or
     * it is not a JSON object.
     */
    public JSONObject DoGet(String url) throws Exception {
        // Starting the thread and joining it straight away keeps DoGet blocking; the calling
        // thread waits for the whole request.
        GetThread getThread = new GetThread(httpClient, new HttpGet(url), requestCounter.incrementAndGet());
        getThread.start();
        getThread.join();

        String result = getThread.getResult();
        // A null result from GetThread becomes an IOException that names the URL.
        if (result == null)
            throw new IOException("No reply from " + url);

        return new JSONObject(result);
    }

    /**
     * Releases the pooled connections. The helper can't be used afterwards.
     */
    public void Dispose() {
        try {
            // Errors while closing are ignored, because the helper is being discarded anyway.
            httpClient.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * https through the platform's default SSL sockets with the standard host name check.
     * httpclient's own SSLConnectionSocketFactory can't load beside the platform's older
     * org.apache.http.conn.ssl classes.
     */
    private static class PlatformSslSocketFactory extends PlainConnectionSocketFactory {

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The plain factory makes the TCP connection first, and it is then wrapped in TLS.
            // Passing autoClose true means closing the TLS socket also closes the plain one.
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, host.getHostName(), remoteAddress.getPort(), true);
            SSLParameters parameters = ssl.getSSLParameters();
            // Setting HTTPS as the endpoint identification algorithm makes the handshake check the
            // certificate against the host name given above.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Handshaking here makes certificate and host name failures surface as an IOException
            // from connectSocket rather than on the first write.
            ssl.startHandshake();
            return ssl;
        }
    }
}
