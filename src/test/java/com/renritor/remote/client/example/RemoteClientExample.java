/*
 * Shows how a host uses the library end to end. It registers the application, builds a
 * configuration, wires the interceptors into a client and makes one POST. A local JDK HttpServer
 * on a free port echoes the request headers and body back as JSON, so running main prints exactly
 * what the interceptors added. The server is stopped in finally even when the call fails.
 */
package com.renritor.remote.client.example;

import com.google.gson.Gson;
import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.client.AbstractRemoteClientConfiguration;
import com.renritor.remote.client.RefreshSMSessionFunction;
import com.renritor.remote.client.interceptor.ApplicationInstanceInterceptor;
import com.renritor.remote.client.interceptor.DCAuthInterceptor;
import com.renritor.remote.client.interceptor.DCTrustedServiceInterceptor;
import com.renritor.remote.client.interceptor.DCUserAgentInterceptor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.impl.app.ApplicationDescriptor;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;

/**
 * A caller of the library: the host's part, a configuration, a client and one call to a local
 * server that answers with the headers and body it got.
 */
public class RemoteClientExample {
    /**
     * Concrete configuration; its builder collects the fields through the inherited setters and
     * passes every one of them to the private constructor.
     */
    static class ExampleConfiguration extends AbstractRemoteClientConfiguration {
        private ExampleConfiguration(String apiUrl, SMCredentialsProvider credentialsProvider, RefreshSMSessionFunction refreshSMSessionFunction,
                String dcCertificate, String applicationId, int initRetryRequestDuration) {
            super(apiUrl, credentialsProvider, refreshSMSessionFunction, dcCertificate, applicationId, initRetryRequestDuration);
        }

        static class Builder extends AbstractBuilder<Builder, ExampleConfiguration> {
            @Override
            public ExampleConfiguration build() {
                return new ExampleConfiguration(apiUrl, credentialsProvider, refreshSMSessionFunction, dcCertificate, applicationId, initRetryRequestDuration);
            }

            /**
             * getThis lets the inherited setters return this subclass's Builder, so a chain of
             * calls keeps the concrete type up to build.
             */
            @Override
            protected Builder getThis() {
                return this;
            }
        }
    }

    static class EchoClient extends AbstractRemoteClient {
        EchoClient(ExampleConfiguration config) {
            // Interceptors run in list order, so DCAuthInterceptor is outermost and wraps the
            // other three as well as the call itself.
            super(config.getApiUrl(), List.of(
                new DCAuthInterceptor(config.getRefreshSMSessionFunction(), config.getCredentialsProvider()),
                new ApplicationInstanceInterceptor(config.getApplicationId()),
                new DCTrustedServiceInterceptor(config.getDcCertificate()),
                new DCUserAgentInterceptor()));
        }

        Map<?, ?> echo(Object body) throws DBException {
            // A relative path, resolved against the configured /api/ base to /api/echo; the JSON
            // answer is parsed into a raw Map.
            return request("POST", "echo", body, Map.class);
        }
    }

    public static void main(String[] args) throws Exception {
        // Registered before the client is built, because the tests show that the client's headers
        // are based on the application name and version.
        ApplicationRegistry.getInstance().setApplication(new ApplicationDescriptor("Example App", "24.1.0"));

        Gson gson = new Gson();
        // Port 0 lets the system pick a free port, and a backlog of 0 selects the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> headers = new TreeMap<>();
            // A TreeMap sorts the headers by name, and multiple values of one header are joined
            // with commas.
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = gson.toJson(Map.of("headers", headers, "body", body)).getBytes(StandardCharsets.UTF_8);
            // The exact body length is announced before writing, so the client knows where the
            // body ends.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // No refresh function is set, and the retry duration keeps the builder's default.
            ExampleConfiguration config = new ExampleConfiguration.Builder()
                .setApiUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/")
                .setCredentialsProvider(() -> new SMCredentials("alice", "session-1", "access-token-1"))
                .setApplicationId("example-app-1")
                .setDcCertificate("-----BEGIN CERTIFICATE-----\nexample\n-----END CERTIFICATE-----")
                .build();
            Map<?, ?> answer = new EchoClient(config).echo(Map.of("query", "select 1"));
            ((Map<?, ?>) answer.get("headers")).forEach((name, value) -> System.out.println(name + ": " + value));
            System.out.println("Body: " + answer.get("body"));
        } finally {
            server.stop(0);
        }
    }
}
