// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.model.security.exception;

import org.jkiss.dbeaver.DBException;

public class SMRefreshTokenExpiredException extends DBException {
    public SMRefreshTokenExpiredException(String message) {
        super(message);
    }
}
