/*
 * Extends a REST client for the DBeaver remote server API with the server's own behaviour on top.
 * prepareInterceptors puts a client-version interceptor in front of the caller's interceptors for
 * internal clients. executeChain either runs the interceptor chain directly or wraps it in a
 * blocking progress task, depending on a static async flag that all instances share.
 * mapErrorResponse turns the server's custom status codes into security exceptions, and
 * handleRequestException keeps DBException types intact while wrapping all other failures.
 */
package com.renritor.remote.client;

import com.renritor.remote.client.interceptor.ClientVersionInterceptor;
import com.renritor.rest.client.AbstractRestClient;
import com.renritor.rest.client.interceptor.HttpInterceptor;
import com.renritor.rest.client.interceptor.HttpRequestWrapper;
import com.renritor.rest.client.interceptor.HttpResponseWrapper;
import com.renritor.rest.client.interceptor.InterceptorChain;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithResult;
import org.jkiss.dbeaver.model.security.exception.SMAccessTokenExpiredException;
import org.jkiss.dbeaver.model.security.exception.SMRefreshTokenExpiredException;
import org.jkiss.dbeaver.model.security.exception.SMTooManySessionsException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.GeneralUtils;

/**
 * Base client API for DBeaver remote server API.
 */
public abstract class AbstractRemoteClient extends AbstractRestClient {
    private static final Log log = Log.getLog(AbstractRemoteClient.class);

    /**
     * Non-standard HTTP status codes the server uses for session problems; mapErrorResponse gives
     * each one its own exception type.
     */
    public static final int TOKEN_EXPIRED_ERROR_CODE = 440;
    public static final int REFRESH_TOKEN_EXPIRED_ERROR_CODE = 441;
    public static final int TOO_MANY_SESSIONS_ERROR_CODE = 442;

    public static final int DEFAULT_REQUEST_RETRIES = 30;
    public static final int DEFAULT_INIT_RETRY_COUNT = 300;

    /**
     * Static, so one setting applies to every client instance; executeChain reads it on each call.
     */
    private static boolean runRequestsInAsyncMode = false;

    public static boolean isRunRequestsInAsyncMode() {
        return runRequestsInAsyncMode;
    }

    public static void setRunRequestsInAsyncMode(boolean runRequestsInAsyncMode) {
        AbstractRemoteClient.runRequestsInAsyncMode = runRequestsInAsyncMode;
    }

    public AbstractRemoteClient(
        String apiUrl,
        List<HttpInterceptor> interceptors) {
        // Default timeouts are 5000 ms to connect and 120000 ms (two minutes) to read.
        this(apiUrl, 5000, 120000, interceptors);
    }

    protected AbstractRemoteClient(
        String apiUrl,
        int connectTimeoutMs,
        int readTimeoutMs,
        List<HttpInterceptor> interceptors) {
        super(
            apiUrl,
            connectTimeoutMs,
            readTimeoutMs,
            interceptors
        );
    }

    protected List<HttpInterceptor> prepareInterceptors(List<HttpInterceptor> interceptors) {
        // When isInternalClient is true, as it is here by default, ClientVersionInterceptor runs
        // before the given interceptors and a new unmodifiable list is returned; otherwise the
        // caller's list comes back unchanged.
        return isInternalClient() ?
            Stream.concat(Stream.of(new ClientVersionInterceptor()), interceptors.stream()).toList() :
            interceptors;
    }

    protected String getUserAgent() {
        return GeneralUtils.getProductUserAgent();
    }

    protected HttpResponseWrapper executeChain(
        InterceptorChain chain,
        HttpRequestWrapper request,
        URI uri
    ) throws Exception {
        // The progress path is skipped while the platform is shutting down, so during shutdown the
        // chain runs directly on the calling thread.
        if (isRunRequestsInAsyncMode() && !DBWorkbench.getPlatform().isShuttingDown()) {
            String descr = "Execute remote call to " + uri.getPath();
            // The runnable never throws; it stores the outcome as a completed or failed future, so
            // a failure is carried through the progress UI and reported by result.get().
            Future<HttpResponseWrapper> result = DBWorkbench.getPlatformUI()
                .executeWithProgressBlocking(descr, new DBRRunnableWithResult<Future<HttpResponseWrapper>>() {
                        public void run(DBRProgressMonitor monitor) {
                            try {
                                var resp = chain.proceed(request);
                                super.result = CompletableFuture.completedFuture(resp);
                            } catch (Exception ex) {
                                super.result = CompletableFuture.failedFuture(ex);
                            }
                        }

                        // Cancelling the progress task cancels the in-flight chain.
                        public void cancel() {
                            chain.cancel();
                        }
                    }
                );

            // On a failed future, get() throws ExecutionException with the original exception as
            // its cause rather than the exception itself.
            return result.get();
        }

        return chain.proceed(request);
    }

    @Override
    protected DBException mapErrorResponse(int code, String message, URI uri) {
        // For example, code 441 logs "Refresh Token expired" with the loggable URI and returns
        // SMRefreshTokenExpiredException carrying the server's message; any other code falls
        // through to the base mapping.
        return switch (code) {
            case TOKEN_EXPIRED_ERROR_CODE -> {
                log.error("Access Token expired " + getLoggableUri(uri));
                yield new SMAccessTokenExpiredException(message);
            }
            case REFRESH_TOKEN_EXPIRED_ERROR_CODE -> {
                log.error("Refresh Token expired " + getLoggableUri(uri));
                yield new SMRefreshTokenExpiredException(message);
            }
            case TOO_MANY_SESSIONS_ERROR_CODE -> {
                log.error("Too many sessions " + getLoggableUri(uri));
                yield new SMTooManySessionsException(message);
            }
            default -> super.mapErrorResponse(code, message, uri);
        };
    }

    protected void handleRequestException(String message, Throwable e) throws DBException {
        // DBException and its subclasses, such as those built by mapErrorResponse, are rethrown
        // unchanged; anything else is wrapped in DBCException with the given message.
        if (e instanceof DBException dbe) {
            throw dbe;
        } else {
            throw new DBCException(message, e);
        }
    }

    protected void logDebug(String message) {
        log.debug(message);
    }

    protected void logError(String message) {
        log.error(message);
    }

    /**
     * Subclasses return false to leave the client-version interceptor out of the chain.
     */
    public boolean isInternalClient() {
        return true;
    }
}
