/*
 * Adds the active user's access token as the Authorization header and retries once when the server
 * rejects it. When a 440 or 401 comes back for a request that carried a token, the interceptor
 * locks the shared credentials provider and confirms that the same user and session are still
 * active. If the token is unchanged, it refreshes only on 440 and then re-reads the credentials.
 * If another request already replaced the token, it reuses that one. The first response body is
 * closed before the retry, and a refresh failure is rethrown as IOException.
 */
package com.renritor.remote.client.interceptor;

import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.client.RefreshSMSessionFunction;
import com.renritor.rest.client.interceptor.HttpInterceptor;
import com.renritor.rest.client.interceptor.HttpRequestWrapper;
import com.renritor.rest.client.interceptor.HttpResponseWrapper;

import java.io.IOException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.utils.CommonUtils;

public class DCAuthInterceptor implements HttpInterceptor {
    private final Log log = Log.getLog(DCAuthInterceptor.class);

    private final RefreshSMSessionFunction authRefreshFunction;
    private final SMCredentialsProvider smCredentialsProvider;

    public DCAuthInterceptor(RefreshSMSessionFunction authRefreshFunction, SMCredentialsProvider smCredentialsProvider) {
        this.authRefreshFunction = authRefreshFunction;
        this.smCredentialsProvider = smCredentialsProvider;
    }

    @Override
    public HttpResponseWrapper intercept(Chain chain) throws IOException, InterruptedException {
        HttpRequestWrapper request = chain.request();
        // Captured before sending so that later comparisons can tell whether the token changed
        // while the request was in flight.
        SMCredentials requestCredentials = smCredentialsProvider.getActiveUserCredentials();
        String requestAccessToken = requestCredentials == null ? null : requestCredentials.getSmAccessToken();
        HttpResponseWrapper response = chain.proceed(addDCAccessTokenToHeader(request, requestAccessToken));

        // 440 means the session token expired and may be refreshed, 401 that it was rejected
        if (response.code() != AbstractRemoteClient.TOKEN_EXPIRED_ERROR_CODE && response.code() != 401
                || requestCredentials == null || CommonUtils.isEmpty(requestAccessToken)) {
            return response;
        }
        String userId = requestCredentials.getUserId();
        String sessionId = requestCredentials.getSmSessionId();
        String retryAccessToken;
        try {
            // Locking the shared provider means concurrent requests that all hit expiry trigger a
            // single refresh. Later ones find a new token and take the else branch.
            synchronized (smCredentialsProvider) {
                SMCredentials currentCredentials = smCredentialsProvider.getActiveUserCredentials();
                // A different user or session is now active, so its token must not be attached to
                // this request.
                if (currentCredentials == null || !isSameSession(requestCredentials, currentCredentials)) {
                    return response;
                }
                if (CommonUtils.equalObjects(requestAccessToken, currentCredentials.getSmAccessToken())) {
                    // A 401 with an unchanged token is returned as is, and so is a 440 when no
                    // refresh function exists.
                    if (response.code() != AbstractRemoteClient.TOKEN_EXPIRED_ERROR_CODE || authRefreshFunction == null)
                        return response;
                    log.debug(String.format("Try to refresh [%s][%s]", userId, sessionId));
                    authRefreshFunction.refresh();
                    log.debug(String.format("Successfully refreshed token [%s][%s]", userId, sessionId));
                    currentCredentials = smCredentialsProvider.getActiveUserCredentials();
                    if (currentCredentials == null || !isSameSession(requestCredentials, currentCredentials)) {
                        return response;
                    }
                } else {
                    log.debug(String.format("Access token already refreshed [%s][%s]", userId, sessionId));
                }
                retryAccessToken = currentCredentials.getSmAccessToken();
                // For example, if the refresh left the token unchanged, a retry would fail the
                // same way, so the original response is returned.
                if (CommonUtils.isEmpty(retryAccessToken) || CommonUtils.equalObjects(requestAccessToken, retryAccessToken)) {
                    return response;
                }
            }
        } catch (DBException e) {
            log.debug(String.format("Refresh attempt failed [%s][%s]", userId, sessionId));
            // The intercept signature permits only IOException or InterruptedException. The body
            // is still closed, and any failure while closing is kept as a suppressed exception.
            IOException exception = new IOException(e.getMessage(), e);
            try {
                response.bodyStream().close();
            } catch (IOException inner) {
                exception.addSuppressed(inner);
            }
            throw exception;
        }
        // The first response is discarded, so its body is closed before the second call.
        response.bodyStream().close();
        // Only one retry is made; its response is returned even if it is another 440.
        return chain.proceed(addDCAccessTokenToHeader(request, retryAccessToken));
    }

    /**
     * Compares user id and session id only; the token is deliberately left out so that a refreshed
     * token still counts as the same session.
     */
    private static boolean isSameSession(SMCredentials requestCredentials, SMCredentials currentCredentials) {
        return CommonUtils.equalObjects(requestCredentials.getUserId(), currentCredentials.getUserId())
                && CommonUtils.equalObjects(requestCredentials.getSmSessionId(), currentCredentials.getSmSessionId());
    }

    /**
     * With a null or empty token, the request goes out unchanged, with no Authorization header.
     */
    private static HttpRequestWrapper addDCAccessTokenToHeader(HttpRequestWrapper request, String accessToken) {
        if (CommonUtils.isEmpty(accessToken)) {
            return request;
        }
        return request.withHeader("Authorization", accessToken);
    }
}
