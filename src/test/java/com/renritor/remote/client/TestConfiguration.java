/*
 * Minimal concrete configuration for tests. The builder's build passes all collected fields to the
 * full constructor, and getThis returns the builder so that setters can be chained. The
 * two-argument constructor passes null as the refresh function.
 */
package com.renritor.remote.client;

import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;

class TestConfiguration extends AbstractRemoteClientConfiguration {
    TestConfiguration(String apiUrl, SMCredentialsProvider credentialsProvider) {
        super(apiUrl, credentialsProvider, null);
    }

    private TestConfiguration(Builder builder) {
        super(builder.apiUrl, builder.credentialsProvider, builder.refreshSMSessionFunction,
            builder.dcCertificate, builder.applicationId, builder.initRetryRequestDuration);
    }

    static class Builder extends AbstractBuilder<Builder, TestConfiguration> {
        @Override
        public TestConfiguration build() {
            return new TestConfiguration(this);
        }

        @Override
        protected Builder getThis() {
            return this;
        }
    }
}
