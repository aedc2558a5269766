/*
 * Adds the CB-Client-App-ID header, carrying the id passed to the constructor, to requests by
 * reusing the key-value interceptor.
 */
package com.renritor.remote.client.interceptor;

import com.renritor.rest.client.interceptor.AbstractKeyValueInterceptor;

/**
 * Inserts application instance id in all requests
 */
public class ApplicationInstanceInterceptor extends AbstractKeyValueInterceptor {

    public static String CB_APP_ID_HEADER = "CB-Client-App-ID";

    /**
     * An empty id leaves requests unchanged, because the parent adds only non-empty values.
     */
    public ApplicationInstanceInterceptor(String applicationId) {
        super(CB_APP_ID_HEADER, applicationId);
    }

}
