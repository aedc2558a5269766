/*
 * Checks how BodyConverter.convertFrom turns null, bytes, strings and objects into request bodies
 * for each media type.
 */
package com.renritor.remote.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

import org.junit.jupiter.api.Test;

class BodyConverterTest {
    private static String sent(Object body, MediaType mediaType) throws IOException {
        RequestBody requestBody = BodyConverter.convertFrom(new Gson(), body, mediaType);
        // Only the subtype is compared, so a charset parameter added to the content type does not
        // fail the check.
        assertEquals(mediaType.subtype(), requestBody.contentType().subtype());
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    void convertsEachKindOfBody() throws IOException {
        assertEquals("", sent(null, BodyConverter.JSON));
        assertEquals("[1,2]", sent("[1,2]".getBytes(), BodyConverter.OCTET_STREAM));
        assertEquals("say \"hi\"", sent("say \"hi\"", BodyConverter.TEXT_PLAIN));
        // A string sent as JSON is quoted and escaped, while as plain text it is sent unchanged; a
        // map sent as plain text is still written as JSON.
        assertEquals("\"say \\\"hi\\\"\"", sent("say \"hi\"", BodyConverter.JSON));
        assertEquals("{\"size\":2}", sent(Map.of("size", 2), BodyConverter.TEXT_PLAIN));
    }
}
