/*
 * Sends the configured certificate text, Base64-encoded from its UTF-8 bytes, in a fixed header.
 * For example, "ab" is sent as "YWI=". A null certificate hands a null value to the base class.
 */
package com.renritor.remote.client.interceptor;

import com.renritor.rest.client.interceptor.AbstractKeyValueInterceptor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DCTrustedServiceInterceptor extends AbstractKeyValueInterceptor {
    public static String DC_CERT_HEADER = "DC-Client-Cert";

    public DCTrustedServiceInterceptor(String dcCertificate) {
        super(DC_CERT_HEADER, dcCertificate == null ? null : Base64.getEncoder().encodeToString(dcCertificate.getBytes(StandardCharsets.UTF_8)));
    }
}
