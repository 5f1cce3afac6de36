package com.alvilin.util.dnscache;

import org.apache.http.client.methods.HttpGet;

/**
 * A plain GET request, executed through {@link HttpDnsClient} or any HttpClient.
 */
public class HttpDnsGet extends HttpGet {

    public HttpDnsGet(String url) {
        super(url);
    }
}
