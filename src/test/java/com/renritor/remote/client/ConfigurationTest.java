/*
 * Tests the configuration builder: copying through from, the defaults it fills in, and the null
 * checks on build.
 */
package com.renritor.remote.client;

import static org.junit.jupiter.api.Assertions.*;

import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.junit.jupiter.api.Test;

class ConfigurationTest {
    @Test
    void builderChainsCopiesAllButRefreshFunctionAndKeepsDefaults() {
        SMCredentialsProvider provider = () -> new SMCredentials("user", "session", "token");
        RefreshSMSessionFunction refresh = () -> { };
        TestConfiguration origin = new TestConfiguration.Builder()
            .setApiUrl("http://127.0.0.1:1/api/")
            .setCredentialsProvider(provider)
            .setRefreshSMSessionFunction(refresh)
            .setDcCertificate("cert")
            .setApplicationId("app")
            .setInitRetryRequestDuration(60)
            .build();
        // The original keeps the refresh function; the copy made through from drops it, as the
        // assertNull below checks.
        assertSame(refresh, origin.getRefreshSMSessionFunction());

        TestConfiguration copy = new TestConfiguration.Builder().from(origin).build();
        assertEquals("http://127.0.0.1:1/api/", copy.getApiUrl());
        assertSame(provider, copy.getCredentialsProvider());
        assertEquals("cert", copy.getDcCertificate());
        assertEquals("app", copy.getApplicationId());
        assertEquals(60, copy.getInitRetryRequestDuration());
        assertNull(copy.getRefreshSMSessionFunction());

        // With only the URL set, the builder supplies the no-auth credentials provider and a retry
        // duration of 300, while the two-argument constructor leaves the duration at 0.
        TestConfiguration defaults = new TestConfiguration.Builder().setApiUrl("http://127.0.0.1:1/").build();
        assertSame(AbstractRemoteClientConfiguration.NO_AUTH_CREDENTIALS_MANAGER, defaults.getCredentialsProvider());
        assertEquals(300, defaults.getInitRetryRequestDuration());
        assertEquals(0, new TestConfiguration("http://127.0.0.1:1/", provider).getInitRetryRequestDuration());

        // build throws NullPointerException when the URL is missing or the credentials provider is
        // explicitly set to null.
        assertThrows(NullPointerException.class, () -> new TestConfiguration.Builder().build());
        assertThrows(NullPointerException.class, () -> new TestConfiguration.Builder().setApiUrl("http://127.0.0.1:1/").setCredentialsProvider(null).build());
    }
}
