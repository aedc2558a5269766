// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.model.auth;

public class SMCredentials {
    private final String userId;
    private final String smSessionId;
    private final String smAccessToken;

    public SMCredentials(String userId, String smSessionId, String smAccessToken) {
        this.userId = userId;
        this.smSessionId = smSessionId;
        this.smAccessToken = smAccessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getSmSessionId() {
        return smSessionId;
    }

    public String getSmAccessToken() {
        return smAccessToken;
    }
}
