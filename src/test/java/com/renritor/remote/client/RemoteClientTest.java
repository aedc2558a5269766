/*
 * Runs AbstractRemoteClient against a MockWebServer to check the whole call path. It covers the
 * headers that the client and its interceptors add, JSON in and out, and how status codes and
 * connection failures become exceptions. It also covers async execution with cancel on interrupt
 * and token refresh by DCAuthInterceptor. Each test gets a fresh server whose base URL ends in
 * /api/, and answers are queued before the calls that consume them, in order. The application is
 * registered once for all tests because the expected version and user-agent headers depend on it.
 */
package com.renritor.remote.client;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.remote.client.interceptor.ApplicationInstanceInterceptor;
import com.renritor.remote.client.interceptor.DCAuthInterceptor;
import com.renritor.remote.client.interceptor.DCTrustedServiceInterceptor;
import com.renritor.remote.client.interceptor.DCUserAgentInterceptor;
import com.renritor.rest.client.interceptor.HttpInterceptor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.app.ApplicationDescriptor;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;
import org.jkiss.dbeaver.model.security.exception.SMAccessTokenExpiredException;
import org.jkiss.dbeaver.model.security.exception.SMRefreshTokenExpiredException;
import org.jkiss.dbeaver.model.security.exception.SMTooManySessionsException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteClientTest {
    /**
     * Target type for parsed answers; fields missing from the JSON keep their defaults, null and
     * 0.
     */
    static class Item {
        String name;
        int count;
    }

    /**
     * Exposes the protected request as a POST that parses the answer into Item, with the given
     * interceptors kept in order.
     */
    static class TestClient extends AbstractRemoteClient {
        TestClient(String apiUrl, HttpInterceptor... interceptors) {
            super(apiUrl, List.of(interceptors));
        }

        Item post(String path, Object body) throws DBException {
            return request("POST", path, body, Item.class);
        }
    }

    private MockWebServer server;
    private String apiUrl;
    /**
     * Shared, mutable credentials that tests swap to simulate a refreshed token; they are handed
     * to DCAuthInterceptor as credentials::get, so later reads see a swap.
     */
    private final AtomicReference<SMCredentials> credentials = new AtomicReference<>(new SMCredentials("user", "session", "token-1"));

    @BeforeAll
    static void registerApplication() {
        // Registered before any client is built; the expected User-Agent and client-version
        // headers below are based on this name and version.
        ApplicationRegistry.getInstance().setApplication(new ApplicationDescriptor("Test App", "24.1.0"));
    }

    @BeforeEach
    void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
        // The trailing slash keeps the /api/ segment when relative paths such as "items" are
        // resolved against this URL.
        apiUrl = server.url("/api/").toString();
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    private void answer(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    private RecordedRequest received() throws InterruptedException {
        // Waits at most one second and returns null if no request arrived, so a missing request
        // fails the test instead of hanging it.
        return server.takeRequest(1, TimeUnit.SECONDS);
    }

    @Test
    void remoteCallGoesThroughInterceptorsAndParsesTheAnswer() throws Exception {
        AtomicReference<String> versionSeenByGivenInterceptor = new AtomicReference<>();
        // Records the client-version header this interceptor sees, to prove the client's own
        // headers are already present when the given interceptors run.
        TestClient client = new TestClient(apiUrl, chain -> {
            versionSeenByGivenInterceptor.set(chain.request().request().header("TE-Client-Version"));
            return chain.proceed(chain.request());
        });
        answer(200, "{\"name\":\"report\",\"count\":3}");

        Item item = client.post("items", Map.of("query", "all"));

        assertEquals("report", item.name);
        assertEquals(3, item.count);
        assertEquals("24", versionSeenByGivenInterceptor.get());
        RecordedRequest request = received();
        assertEquals("/api/items", request.getPath());
        assertEquals("24", request.getHeader("TE-Client-Version"));
        // Name and version of the registered application, joined by a slash.
        assertEquals("Test App/24.1.0", request.getHeader("User-Agent"));
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("{\"query\":\"all\"}", request.getBody().readUtf8());
    }

    @Test
    void errorCodesMapToExceptions() throws IOException {
        // Queued answers are consumed one per post, in order: 440, 441, 442, then 500.
        TestClient client = new TestClient(apiUrl);
        answer(440, "expired");
        answer(441, "refresh expired");
        answer(442, "too many");
        answer(500, "boom");

        // 440 maps to an access-token-expired exception whose message is the body; 441 and 442 map
        // to refresh-expired and too-many-sessions.
        assertEquals("expired", assertThrows(SMAccessTokenExpiredException.class, () -> client.post("a", null)).getMessage());
        assertThrows(SMRefreshTokenExpiredException.class, () -> client.post("a", null));
        assertThrows(SMTooManySessionsException.class, () -> client.post("a", null));
        DBException other = assertThrows(DBException.class, () -> client.post("a", null));
        // Any other code gives a plain DBException rather than a subclass, and its message holds
        // both the code and the body.
        assertEquals(DBException.class, other.getClass());
        assertTrue(other.getMessage().contains("500") && other.getMessage().contains("boom"), other.getMessage());

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection arrives as a DBCException whose cause is the IOException.
        DBCException refused = assertThrows(DBCException.class, () -> new TestClient("http://127.0.0.1:" + closedPort + "/").post("a", null));
        assertInstanceOf(IOException.class, refused.getCause());
    }

    @Test
    void nonInternalClientSendsNoClientVersion() throws Exception {
        // An override of isInternalClient that returns false must turn off the TE-Client-Version
        // header.
        TestClient client = new TestClient(apiUrl) {
            @Override
            public boolean isInternalClient() {
                return false;
            }
        };
        answer(200, "{}");

        client.post("a", null);

        assertNull(received().getHeader("TE-Client-Version"));
    }

    @Test
    void asyncModeRunsUnderProgressUiUnlessShuttingDownAndCancels() throws Exception {
        AtomicReference<Thread> callThread = new AtomicReference<>();
        TestClient client = new TestClient(apiUrl, chain -> {
            callThread.set(Thread.currentThread());
            return chain.proceed(chain.request());
        });
        // A static switch, so the finally below resets it for the other tests.
        AbstractRemoteClient.setRunRequestsInAsyncMode(true);
        try {
            answer(200, "{\"count\":1}");
            assertEquals(1, client.post("a", null).count);
            // In async mode the interceptor runs on a thread other than the caller's.
            assertNotSame(Thread.currentThread(), callThread.get());

            // While the platform is shutting down, the call must run on the caller's thread even
            // in async mode; the flag is reset in finally so a failing call cannot leave it set.
            DBWorkbench.getPlatform().setShuttingDown(true);
            answer(200, "{}");
            try {
                client.post("a", null);
            } finally {
                DBWorkbench.getPlatform().setShuttingDown(false);
            }
            assertSame(Thread.currentThread(), callThread.get());

            // NO_RESPONSE keeps the connection open without answering, so the third call blocks
            // until it is canceled.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread caller = new Thread(() -> {
                try {
                    client.post("slow", null);
                } catch (Throwable e) {
                    failure.set(e);
                }
            });
            caller.start();
            server.takeRequest(); // the two calls above
            server.takeRequest();
            // Waiting for this request ensures the slow call is in flight before the interrupt.
            assertEquals("/api/slow", server.takeRequest(5, TimeUnit.SECONDS).getPath());
            // Interrupting the caller must cancel the blocked call: the thread has to end within
            // five seconds with a DBCException.
            caller.interrupt();
            caller.join(5000);
            assertFalse(caller.isAlive());
            assertInstanceOf(DBCException.class, failure.get());
        } finally {
            AbstractRemoteClient.setRunRequestsInAsyncMode(false);
        }
    }

    @Test
    void headerInterceptorsSendTheirValuesAndNothingWhenEmpty() throws Exception {
        answer(200, "{}");
        answer(200, "{}");

        // The first client gets values for all three header interceptors; the second gets an empty
        // app id and a null certificate, which must produce no headers.
        new TestClient(apiUrl, new ApplicationInstanceInterceptor("app-1"), new DCTrustedServiceInterceptor("cert\nline"), new DCUserAgentInterceptor()).post("a", null);
        new TestClient(apiUrl, new ApplicationInstanceInterceptor(""), new DCTrustedServiceInterceptor(null)).post("a", null);

        RecordedRequest withValues = received();
        assertEquals("app-1", withValues.getHeader("CB-Client-App-ID"));
        // The certificate travels Base64-encoded, because a header value cannot hold its line
        // break.
        assertEquals("cert\nline", new String(Base64.getDecoder().decode(withValues.getHeader("DC-Client-Cert")), "UTF-8"));
        // DCUserAgentInterceptor's value holds the app name, then os.name and the platform's OS
        // and architecture in parentheses.
        assertEquals("Test App (" + System.getProperty("os.name") + "; " + Platform.getOS() + "; " + Platform.getOSArch() + ")", withValues.getHeader("User-Agent"));
        RecordedRequest empty = received();
        assertNull(empty.getHeader("CB-Client-App-ID"));
        assertNull(empty.getHeader("DC-Client-Cert"));
    }

    @Test
    void authInterceptorRefreshesOnceOnExpiredToken() throws Exception {
        AtomicInteger refreshes = new AtomicInteger();
        // The refresh function counts its calls and swaps in a new token.
        TestClient client = new TestClient(apiUrl, new DCAuthInterceptor(() -> {
            refreshes.incrementAndGet();
            credentials.set(new SMCredentials("user", "session", "token-2"));
        }, credentials::get));
        // The 440 must trigger exactly one refresh and one retry, which receives the 200.
        answer(440, "expired");
        answer(200, "{\"count\":2}");

        assertEquals(2, client.post("a", null).count);

        assertEquals(1, refreshes.get());
        // The first request carried the old token and the retry carried the new one, read from the
        // provider again.
        assertEquals("token-1", received().getHeader("Authorization"));
        assertEquals("token-2", received().getHeader("Authorization"));
    }

    @Test
    void authInterceptorRetriesOnlyWhenTokenChangedAndFailsOnFailedRefresh() throws Exception {
        // Changes the token after the first answer, as if another caller had refreshed it
        // meanwhile; listed after DCAuthInterceptor, so it runs inside it.
        HttpInterceptor tokenChangesMeanwhile = chain -> {
            var response = chain.proceed(chain.request());
            credentials.set(new SMCredentials("user", "session", "token-2"));
            return response;
        };
        answer(401, "rejected");
        answer(200, "{}");
        // With a null refresh function, the 401 is still retried because the token changed between
        // sending and answering.
        new TestClient(apiUrl, new DCAuthInterceptor(null, credentials::get), tokenChangesMeanwhile).post("a", null);
        assertEquals("token-1", received().getHeader("Authorization"));
        assertEquals("token-2", received().getHeader("Authorization"));

        answer(401, "rejected");
        answer(440, "expired");
        TestClient unchanged = new TestClient(apiUrl, new DCAuthInterceptor(() -> {
            throw new DBException("refresh refused");
        }, credentials::get));
        // A 401 with the token unchanged is not retried and comes back as a plain DBException.
        assertEquals(DBException.class, assertThrows(DBException.class, () -> unchanged.post("a", null)).getClass());
        // A 440 whose refresh throws fails as a DBCException with the refresh error as its cause.
        DBCException failedRefresh = assertThrows(DBCException.class, () -> unchanged.post("a", null));
        assertEquals("refresh refused", failedRefresh.getCause().getMessage());
        assertEquals(4, server.getRequestCount()); // neither was retried
        // Drains the two recorded requests so the next received returns the anonymous one.
        received();
        received();

        answer(440, "expired");
        // No credentials provider is set, so the configuration falls back to the no-auth provider.
        TestConfiguration noAuth = new TestConfiguration.Builder().setApiUrl(apiUrl).build();
        TestClient anonymous = new TestClient(apiUrl, new DCAuthInterceptor(() -> fail("no refresh without credentials"), noAuth.getCredentialsProvider()));
        // Without credentials, the 440 is passed through with no refresh and no Authorization
        // header, and only one more request is made, five in total.
        assertThrows(SMAccessTokenExpiredException.class, () -> anonymous.post("a", null));
        assertNull(received().getHeader("Authorization"));
        assertEquals(5, server.getRequestCount());
    }
}
