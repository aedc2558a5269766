/*
 * Callback that renews the current session's access token, signalling failure with DBException.
 */
package com.renritor.remote.client;

import org.jkiss.dbeaver.DBException;

@FunctionalInterface
public interface RefreshSMSessionFunction {
    void refresh() throws DBException;
}
