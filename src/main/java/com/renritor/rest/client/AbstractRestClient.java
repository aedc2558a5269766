/*
 * Sends JSON requests over OkHttp and turns the answers into objects or DBExceptions. The
 * constructor fixes the base URI and builds one client with the two timeouts, and it lets
 * subclasses replace the interceptor list through prepareInterceptors. For each call, request
 * resolves the path and adds the User-Agent. It then runs a fresh InterceptorChain through
 * executeChain and hands non-2xx codes to mapErrorResponse. Subclasses supply logging and may
 * override the protected hooks to change headers, execution, error mapping and exception handling.
 * The Gson instance is static, so every instance shares it.
 */
package com.renritor.rest.client;

import com.google.gson.Gson;
import com.renritor.remote.client.BodyConverter;
import com.renritor.rest.client.interceptor.HttpInterceptor;
import com.renritor.rest.client.interceptor.HttpRequestWrapper;
import com.renritor.rest.client.interceptor.HttpResponseWrapper;
import com.renritor.rest.client.interceptor.InterceptorChain;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.utils.CommonUtils;

/**
 * Base of a REST API client: each call goes through the interceptors, JSON in and out.
 */
public abstract class AbstractRestClient {
    private static final Gson gson = new Gson();

    private final URI apiUrl;
    private final OkHttpClient httpClient;
    private final List<HttpInterceptor> interceptors;

    protected AbstractRestClient(String apiUrl, int connectTimeoutMs, int readTimeoutMs, List<HttpInterceptor> interceptors) {
        this.apiUrl = URI.create(apiUrl);
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .build();
        // Called from the constructor, so an override runs before the subclass's own fields are
        // assigned.
        this.interceptors = prepareInterceptors(interceptors);
    }

    protected List<HttpInterceptor> prepareInterceptors(List<HttpInterceptor> interceptors) {
        return interceptors;
    }

    /**
     * Sent as User-Agent when not empty.
     */
    protected String getUserAgent() {
        return null;
    }

    protected HttpResponseWrapper executeChain(InterceptorChain chain, HttpRequestWrapper request, URI uri) throws Exception {
        return chain.proceed(request);
    }

    protected DBException mapErrorResponse(int code, String message, URI uri) {
        return new DBException("Error " + code + " from " + getLoggableUri(uri) + ": " + message);
    }

    /**
     * The URI without user info, query or fragment.
     */
    protected String getLoggableUri(URI uri) {
        // A URI with port 8443 keeps ":8443"; a URI without a port (getPort returns -1) gets no
        // port part at all.
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + uri.getPath();
    }

    /**
     * Always throws.
     */
    protected void handleRequestException(String message, Throwable e) throws DBException {
        throw new DBException(message, e);
    }

    protected abstract void logDebug(String message);

    protected abstract void logError(String message);

    /**
     * Calls the server: path is resolved against the API URL, body is sent as JSON (none for GET),
     * and the answer's JSON is parsed into resultType (nothing for a null type).
     */
    protected <T> T request(String method, String path, @Nullable Object body, @Nullable Type resultType) throws DBException {
        // Resolution follows URI rules: against a base ending in "/api/", the path "items" gives
        // "/api/items", while a base without the trailing slash would have its last segment
        // replaced.
        URI uri = apiUrl.resolve(path);
        // GET goes without a body because OkHttp rejects one for GET; other methods always carry
        // the converted body, and a null body becomes an empty JSON body.
        Request.Builder builder = new Request.Builder().url(uri.toString())
            .method(method, "GET".equals(method) ? null : BodyConverter.convertFrom(gson, body, BodyConverter.JSON));
        String userAgent = getUserAgent();
        if (!CommonUtils.isEmpty(userAgent)) {
            builder.header("User-Agent", userAgent);
        }
        String loggableUri = getLoggableUri(uri);
        logDebug(method + " " + loggableUri);
        // A new chain for each call, so one call's cancel state never affects another call.
        InterceptorChain chain = new InterceptorChain(httpClient, interceptors);
        // try-with-resources closes the response, and with it the connection, on the success path
        // and on the error path.
        try (HttpResponseWrapper response = executeChain(chain, new HttpRequestWrapper(builder.build()), uri)) {
            if (response.code() < 200 || response.code() > 299) {
                // The error body is read fully as UTF-8 and passed to mapErrorResponse; the
                // exception thrown here is caught below like any other failure.
                throw mapErrorResponse(response.code(), new String(response.bodyStream().readAllBytes(), StandardCharsets.UTF_8), uri);
            }
            // A 2xx answer is not read when resultType is null; otherwise the body stream is
            // parsed as UTF-8 JSON straight into the requested type.
            return resultType == null ? null : gson.fromJson(new InputStreamReader(response.bodyStream(), StandardCharsets.UTF_8), resultType);
        } catch (Exception e) {
            // Every failure, including mapped HTTP errors and JSON parse errors, is logged and
            // handed to handleRequestException, which by default wraps it in a DBException.
            logError(method + " " + loggableUri + " failed: " + e.getMessage());
            handleRequestException("Remote call " + method + " " + loggableUri + " failed", e);
            // Reached only when an override of handleRequestException returns instead of throwing.
            return null;
        }
    }
}
