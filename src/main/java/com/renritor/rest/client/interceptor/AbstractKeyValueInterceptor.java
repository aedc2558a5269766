/*
 * Adds one header, with the key and value fixed at construction, to each request going through an
 * interceptor chain. It then passes the request on and returns the chain's response. An empty
 * value sends the request on unchanged.
 */
package com.renritor.rest.client.interceptor;

import java.io.IOException;

import org.jkiss.utils.CommonUtils;

/**
 * Inserts specified key value pair as a header in all requests, unless the value is empty
 */
public abstract class AbstractKeyValueInterceptor implements HttpInterceptor {
    protected final String key;
    protected final String value;

    public AbstractKeyValueInterceptor(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public HttpResponseWrapper intercept(Chain chain) throws IOException, InterruptedException {
        HttpRequestWrapper request = chain.request();
        HttpRequestWrapper modified = addKeyValueHeader(request);
        // The modified wrapper must be the one passed on, because the header is only present in
        // the wrapper returned by addKeyValueHeader.
        return chain.proceed(modified);
    }

    protected HttpRequestWrapper addKeyValueHeader(HttpRequestWrapper request) {
        if (CommonUtils.isEmpty(value)) {
            return request;
        }
        return request.withHeader(key, value);
    }

}
