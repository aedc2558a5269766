package com.renritor.rest.client.interceptor;

import java.io.IOException;

/**
 * One step of an InterceptorChain: it may change the request, proceed, and change or repeat the call.
 */
public interface HttpInterceptor {
    HttpResponseWrapper intercept(Chain chain) throws IOException, InterruptedException;

    interface Chain {
        HttpRequestWrapper request();

        /**
         * Hands the request on to the next interceptor, or after the last one executes it.
         */
        HttpResponseWrapper proceed(HttpRequestWrapper request) throws IOException, InterruptedException;
    }
}
