/*
 * Tests RetryRequestInterceptor as an OkHttp application interceptor placed ahead of a counting
 * one, so each retry it makes shows up as a new attempt. Each test queues answers on a
 * MockWebServer and checks how many attempts and server requests followed.
 */
package com.renritor.remote.client.interceptor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RetryRequestInterceptorTest {
    private MockWebServer server;
    private String apiUrl;
    /**
     * Counts attempts across calls and is reset by hand between cases, because one instance serves
     * the whole test method.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    @BeforeEach
    void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
        apiUrl = server.url("/").toString();
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Calls the server through a client with the retry interceptor, then one that counts attempts
     * and may fail them.
     */
    private Response call(int retryCount, IOException firstFailure) throws IOException {
        Interceptor counting = chain -> {
            // Only the first attempt can throw, so the tests show whether the interceptor retries
            // after that failure.
            if (attempts.incrementAndGet() == 1 && firstFailure != null) {
                throw firstFailure;
            }
            return chain.proceed(chain.request());
        };
        OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new RetryRequestInterceptor(retryCount, apiUrl))
            .addInterceptor(counting)
            .build();
        return client.newCall(new Request.Builder().url(apiUrl).build()).execute();
    }

    @Test
    void badGatewayIsRetried() throws IOException {
        // A 502 followed by a 200: the gateway error is retried and the second answer is returned.
        server.enqueue(new MockResponse().setResponseCode(502));
        server.enqueue(new MockResponse().setBody("ok"));

        try (Response response = call(6, null)) {
            assertEquals(200, response.code());
        }
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void gatesOnBudgetAndCriticalErrors() throws IOException {
        server.enqueue(new MockResponse().setResponseCode(504));
        // With a budget of 6, the first attempt fails with a plain IOException and the retry gets
        // a 504; the call then ends with an IOException naming the URL, after two attempts of
        // which one reached the server.
        IOException unavailable = assertThrows(IOException.class, () -> call(6, new IOException("reset")));
        assertEquals("Server is not available: " + apiUrl, unavailable.getMessage());
        assertEquals(2, attempts.get());
        assertEquals(1, server.getRequestCount());

        attempts.set(0);
        SSLException ssl = new SSLException("handshake");
        // An SSLException is rethrown unchanged after a single attempt, even with a budget of 30.
        assertSame(ssl, assertThrows(SSLException.class, () -> call(30, ssl)));
        assertEquals(1, attempts.get());

        attempts.set(0);
        // A budget of 2 makes no attempt at all and throws at once.
        assertThrows(IOException.class, () -> call(2, null));
        assertEquals(0, attempts.get());
    }
}
