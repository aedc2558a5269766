package com.renritor.remote.client;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class BodyConverter {
    public static final MediaType JSON = MediaType.get("application/json");
    public static final MediaType TEXT_PLAIN = MediaType.get("text/plain");
    public static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    @NotNull
    public static RequestBody convertFrom(@NotNull Gson gson, @Nullable Object body,
            @NotNull MediaType mediaType) {
        // A null body still becomes a request body, empty but carrying the given media type.
        if (body == null) {
            return RequestBody.create("", mediaType);
        }
        // Byte arrays are sent as they are and never go through Gson.
        if (body instanceof byte[]) {
            return RequestBody.create((byte[]) body, mediaType);
        }
        // Treat strings as JSON only if we do really have a JSON content type.
        // Otherwise wrap a string into a JSON body leads to a mismatch when reading the body on server:
        // we read a original string but when reading the body it will contain a JSON string
        if (body instanceof String && !JSON.equals(mediaType)) {
            return RequestBody.create((String) body, mediaType);
        }
        // Anything else, including strings under a JSON media type, is serialized to JSON.
        return RequestBody.create(gson.toJson(body), mediaType);
    }
}
