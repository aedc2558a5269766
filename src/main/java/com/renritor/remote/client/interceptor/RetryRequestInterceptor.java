/*
 * Retries an OkHttp call while it ends in a 502 or 504 status or a non-critical I/O exception,
 * pausing three seconds between attempts. Each attempt sends the same request down the chain, and
 * any other status is returned to the caller at once. An SSLException is rethrown immediately.
 * When the attempts run out, an IOException naming the API URL is thrown.
 */
package com.renritor.remote.client.interceptor;

import java.io.IOException;
import java.util.Set;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public class RetryRequestInterceptor implements Interceptor {
    private static final Log log = Log.getLog(RetryRequestInterceptor.class);
    private static final int BAD_GATEWAY = 502;
    private static final int GATEWAY_TIMEOUT = 504;
    private static final Set<Class<? extends IOException>> CRITICAL_ERRORS = Set.of(SSLException.class);
    private static final int PAUSE_SECONDS = 3;

    private final int retryCount;
    private final String apiUrl;

    public RetryRequestInterceptor(int retryCount, String apiUrl) {
        this.retryCount = retryCount;
        this.apiUrl = apiUrl;
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request request = chain.request();
        int tryCount = 0;
        Response response = null;
        // The attempt count is the retry count divided by the pause: 10 gives 10 / 3 = 3 attempts
        // with two pauses, and anything below 3 gives no attempt and goes straight to the
        // exception.
        while (tryCount < getRetryCount() / PAUSE_SECONDS) {
            if (tryCount > 0) {
                RuntimeUtils.pause(PAUSE_SECONDS * 1000);
            }
            IOException exception = null;
            try {
                tryCount++;
                // The previous gateway-error response is closed before its reference is replaced,
                // so its connection is released.
                if (response != null) {
                    response.close();
                }
                response = chain.proceed(request);
                if (response.code() != BAD_GATEWAY && response.code() != GATEWAY_TIMEOUT) {
                    return response;
                }
            } catch (IOException e) {
                // Only the exact class is matched, so subclasses of SSLException are retried like
                // other I/O errors.
                if (CRITICAL_ERRORS.contains(e.getClass())) {
                    throw e;
                }
                exception = e;
            }
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Failed execute request ").append(tryCount).append(" times: ").append(request);

            if (response != null) {
                errorMessage.append("\n").append("Response: ").append(response);
            }
            if (exception != null) {
                errorMessage.append("\n").append("Exception: ").append(exception.getMessage()).append(" ").append(exception.getClass());
            }
            log.debug(errorMessage);
        }
        if (response != null) {
            response.close();
        }
        throw new IOException("Server is not available: " + apiUrl);
    }

    protected int getRetryCount() {
        return retryCount;
    }
}
