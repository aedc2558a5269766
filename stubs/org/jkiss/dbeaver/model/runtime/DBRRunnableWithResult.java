// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.model.runtime;

/**
 * A task run under the progress UI; it sets result, and cancel() is called when the UI is cancelled.
 */
public abstract class DBRRunnableWithResult<T> {
    protected T result;

    public abstract void run(DBRProgressMonitor monitor);

    public void cancel() {
    }

    public T getResult() {
        return result;
    }
}
