package com.alvilin.util.dnscache;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Executes requests through the wrapped client at an address taken from a DNS cache kept for the
 * process, with the Host header naming the original host.
 */
public class HttpDnsClient {

    private static final Map<String, InetAddress> DNS_CACHE = new ConcurrentHashMap<>();

    private final DefaultHttpClient mClient;

    public HttpDnsClient(DefaultHttpClient client) {
        mClient = client;
    }

    /**
     * Throws UnknownHostException when the request's host can't be resolved.
     */
    public HttpResponse execute(HttpDnsGet request) throws IOException {
        URI uri = request.getURI();
        String host = uri.getHost();
        InetAddress address = DNS_CACHE.get(host);
        if (address == null) {
            address = InetAddress.getByName(host);
            DNS_CACHE.put(host, address);
        }
        int port = uri.getPort();
        request.setHeader(HTTP.TARGET_HOST, port == -1 ? host : host + ":" + port);
        return mClient.execute(new HttpHost(address.getHostAddress(), port, uri.getScheme()), request);
    }

    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }
}
