/*
 * Interceptor that sends the application's major version under a fixed client-version header,
 * relying on the key-value base class to apply it.
 */
package com.renritor.remote.client.interceptor;

import com.renritor.rest.client.interceptor.AbstractKeyValueInterceptor;

import org.jkiss.dbeaver.utils.GeneralUtils;

public class ClientVersionInterceptor extends AbstractKeyValueInterceptor {
    private static final String CLIENT_VERSION_HEADER = "TE-Client-Version";
    public static final String appVersion;
    static {
        // Computed once at class load and shared by every instance.
        appVersion = GeneralUtils.getMajorVersion();
    }

    public ClientVersionInterceptor() {
        super(CLIENT_VERSION_HEADER, appVersion);
    }
}
