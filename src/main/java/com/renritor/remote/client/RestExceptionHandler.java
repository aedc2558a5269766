/*
 * Declares one callback that takes any throwable and may throw a DBException.
 */
package com.renritor.remote.client;

import org.jkiss.dbeaver.DBException;

/**
 * Handles REST exceptions
 */
public interface RestExceptionHandler {

    void handle(Throwable ex) throws DBException;

}
