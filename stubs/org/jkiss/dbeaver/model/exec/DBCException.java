// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

public class DBCException extends DBException {
    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }
}
