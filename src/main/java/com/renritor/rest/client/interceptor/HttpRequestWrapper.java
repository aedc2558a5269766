package com.renritor.rest.client.interceptor;

import okhttp3.Request;

public class HttpRequestWrapper {
    private final Request request;

    public HttpRequestWrapper(Request request) {
        this.request = request;
    }

    public Request request() {
        return request;
    }

    /**
     * The request with this header set, replacing one of the same name.
     */
    public HttpRequestWrapper withHeader(String name, String value) {
        return new HttpRequestWrapper(request.newBuilder().header(name, value).build());
    }
}
