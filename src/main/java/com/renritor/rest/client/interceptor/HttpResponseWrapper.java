/*
 * Wraps an OkHttp Response so the chain and the client read its status and body stream and close
 * it through one Closeable.
 */
package com.renritor.rest.client.interceptor;

import java.io.Closeable;
import java.io.InputStream;

import okhttp3.Response;

public class HttpResponseWrapper implements Closeable {
    private final Response response;

    public HttpResponseWrapper(Response response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    public InputStream bodyStream() {
        return response.body().byteStream();
    }

    @Override
    public void close() {
        response.close();
    }
}
