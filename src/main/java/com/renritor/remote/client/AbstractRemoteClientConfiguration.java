/*
 * Holds the settings a remote client needs: API URL, credentials provider, session refresh
 * callback, optional certificate and application id, and an init retry value. Fields are final,
 * and every constructor funnels into the six-argument one, which rejects a null URL or credentials
 * provider. The nested builder collects the same values with defaults. Subclasses supply getThis
 * so chained setters return their own builder type, and build produces the concrete configuration.
 */
package com.renritor.remote.client;

import java.util.Objects;

import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;

public abstract class AbstractRemoteClientConfiguration {
    /**
     * Shared default provider: it reports no active user and denies every permission. This lets an
     * unauthenticated configuration pass the non-null check on the credentials provider.
     */
    public static final SMCredentialsProvider NO_AUTH_CREDENTIALS_MANAGER = new SMCredentialsProvider() {
        @Override
        public SMCredentials getActiveUserCredentials() {
            return null;
        }

        public boolean hasPermission(String permission) {
            return false;
        }
    };
    protected final String apiUrl;
    protected final SMCredentialsProvider credentialsProvider;
    protected final RefreshSMSessionFunction refreshSMSessionFunction;
    private final String dcCertificate;
    private final String applicationId;
    private final int initRetryRequestDuration;

    protected AbstractRemoteClientConfiguration(String apiUrl, SMCredentialsProvider credentialsProvider, RefreshSMSessionFunction refreshSMSessionFunction) {
        // No certificate or application id, and a retry value of 0.
        this(apiUrl, credentialsProvider, refreshSMSessionFunction, null, null);
    }

    protected AbstractRemoteClientConfiguration(String apiUrl, SMCredentialsProvider credentialsProvider, RefreshSMSessionFunction refreshSMSessionFunction, String dcCertificate, String applicationId) {
        // This defaults the retry value to 0, whereas the builder starts from
        // AbstractRemoteClient.DEFAULT_INIT_RETRY_COUNT.
        this(apiUrl, credentialsProvider, refreshSMSessionFunction, dcCertificate, applicationId, 0);
    }

    protected AbstractRemoteClientConfiguration(String apiUrl, SMCredentialsProvider credentialsProvider, RefreshSMSessionFunction refreshSMSessionFunction, String dcCertificate, String applicationId, int initRetryRequestDuration) {
        // Fails at construction time, so getApiUrl and getCredentialsProvider never return null.
        this.apiUrl = Objects.requireNonNull(apiUrl, "DC api url is null");
        this.credentialsProvider = Objects.requireNonNull(credentialsProvider, "SM credentials provider is null");
        // May be null. DCAuthInterceptor then passes expired-token responses back unchanged
        // instead of refreshing.
        this.refreshSMSessionFunction = refreshSMSessionFunction;

        this.dcCertificate = dcCertificate;
        this.applicationId = applicationId;
        this.initRetryRequestDuration = initRetryRequestDuration;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public SMCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public RefreshSMSessionFunction getRefreshSMSessionFunction() {
        return refreshSMSessionFunction;
    }

    public String getDcCertificate() {
        return dcCertificate;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public int getInitRetryRequestDuration() {
        return initRetryRequestDuration;
    }

    /**
     * BUILDER is the concrete builder's own type, so that setters return it through getThis.
     */
    protected static abstract class AbstractBuilder<BUILDER extends AbstractBuilder, CLIENT_CONFIG>{
        protected String apiUrl;
        protected SMCredentialsProvider credentialsProvider = NO_AUTH_CREDENTIALS_MANAGER;
        protected RefreshSMSessionFunction refreshSMSessionFunction;
        protected int initRetryRequestDuration = AbstractRemoteClient.DEFAULT_INIT_RETRY_COUNT;
        protected String dcCertificate = null;
        protected String applicationId = null;

        /**
         * Copies every field except the refresh function, which keeps whatever this builder
         * already holds. The source must be non-null.
         */
        public BUILDER from(AbstractRemoteClientConfiguration originConfig) {
            this.apiUrl = originConfig.apiUrl;
            this.credentialsProvider = originConfig.credentialsProvider;
            this.dcCertificate = originConfig.dcCertificate;
            this.applicationId = originConfig.applicationId;
            this.initRetryRequestDuration = originConfig.initRetryRequestDuration;
            return getThis();
        }

        public BUILDER setDcCertificate(String dcCertificate) {
            this.dcCertificate = dcCertificate;
            return getThis();
        }

        public BUILDER setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            return getThis();
        }

        public BUILDER setCredentialsProvider(SMCredentialsProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
            return getThis();
        }

        public BUILDER setRefreshSMSessionFunction(RefreshSMSessionFunction refreshSMSessionFunction) {
            this.refreshSMSessionFunction = refreshSMSessionFunction;
            return getThis();
        }

        public BUILDER setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return getThis();
        }

        public BUILDER setInitRetryRequestDuration(int initRetryRequestDuration) {
            this.initRetryRequestDuration = initRetryRequestDuration;
            return getThis();
        }

        /**
         * Subclasses decide how the collected fields map onto their constructor, including the
         * null checks it applies.
         */
        public abstract CLIENT_CONFIG build();

        protected abstract BUILDER getThis();
    }
}
