/*
 * Runs one request through the interceptors in order and executes it with OkHttp, and it can be
 * canceled from another thread. A proceed at index i calls interceptor i with a Chain whose
 * proceed moves on to i + 1. Past the end, it creates the Call, stores it in the volatile field
 * and executes it.
 */
package com.renritor.rest.client.interceptor;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Hands one request through the interceptors in list order, then executes it with the client.
 */
public class InterceptorChain {
    private final OkHttpClient httpClient;
    private final List<HttpInterceptor> interceptors;
    private volatile Call call;
    private volatile boolean canceled;

    public InterceptorChain(OkHttpClient httpClient, List<HttpInterceptor> interceptors) {
        this.httpClient = httpClient;
        this.interceptors = interceptors;
    }

    public HttpResponseWrapper proceed(HttpRequestWrapper request) throws IOException, InterruptedException {
        return proceed(0, request);
    }

    /**
     * An interceptor may call proceed more than once, for example to retry; each pass past the end
     * makes a new Call that replaces the stored one.
     */
    private HttpResponseWrapper proceed(int index, HttpRequestWrapper request) throws IOException, InterruptedException {
        if (index < interceptors.size()) {
            return interceptors.get(index).intercept(new HttpInterceptor.Chain() {
                public HttpRequestWrapper request() {
                    return request;
                }

                public HttpResponseWrapper proceed(HttpRequestWrapper next) throws IOException, InterruptedException {
                    return InterceptorChain.this.proceed(index + 1, next);
                }
            });
        }
        Call current = httpClient.newCall(request.request());
        call = current;
        // Checked only after the call is stored, so a concurrent cancel is never lost: either
        // cancel sees the stored call or this line sees the flag.
        if (canceled) {
            current.cancel();
        }
        return new HttpResponseWrapper(current.execute());
    }

    /**
     * Cancels the call in flight, and any that this chain would still make.
     */
    public void cancel() {
        canceled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
