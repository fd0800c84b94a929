package android.net.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the SDK (removed in API 23,
 * absent from SDK 35). It hands every request on to Apache httpclient 4.5 and keeps the old
 * client's behaviour: the User-Agent given to newInstance on every request; the connect and
 * socket timeouts and the redirect switch read from getParams() at each request (defaults 60 s,
 * 60 s and no redirects, as in the old client); no cookies kept unless the request's context
 * carries a cookie store. Connections come from one pool per client. Only the members the app
 * calls are here (the old class also implemented HttpClient).
 */
public final class AndroidHttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final HttpParams params;
    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpClientParams.setRedirecting(params, false);
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", new SocketFactory(false))
                        .register("https", new SocketFactory(true))
                        .build());
        client = HttpClients.custom().setConnectionManager(connections).setUserAgent(userAgent).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return params;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return execute(request, null);
    }

    /**
     * No main-thread check here: the platform's AndroidHttpClient throws a RuntimeException when a
     * request runs on the main looper's thread, while this one runs it there.
     */
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        if (context == null) {
            context = new BasicHttpContext();
            context.setAttribute(HttpClientContext.COOKIE_STORE, new BasicCookieStore());
        }
        context.setAttribute(HttpClientContext.REQUEST_CONFIG, RequestConfig.custom()
                .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                .setRedirectsEnabled(HttpClientParams.isRedirecting(params))
                .build());
        return client.execute(request, context);
    }

    /** Releases the client's connections. */
    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain or TLS sockets; TLS with the platform's trust store and host name check. A connect
     * timeout is reported as a ConnectException (an IOException), because under Robolectric the
     * old org.apache.http.conn.ConnectTimeoutException of android-all, which lacks the constructor
     * httpclient 4.5 calls for it, would be loaded instead.
     */
    private static final class SocketFactory implements LayeredConnectionSocketFactory {
        private final boolean tls;

        SocketFactory(boolean tls) {
            this.tls = tls;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
                throws IOException {
            Socket s = socket != null ? socket : createSocket(context);
            if (localAddress != null) s.bind(localAddress);
            try {
                s.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException e) {
                s.close();
                throw new ConnectException("Connect to " + remoteAddress + " timed out");
            }
            return tls ? createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context) : s;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters sslParameters = ssl.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(sslParameters);
            ssl.startHandshake();
            return ssl;
        }
    }
}
