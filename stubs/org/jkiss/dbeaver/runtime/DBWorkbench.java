// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithResult;

/**
 * The running platform and its UI. The host sets whether the platform is shutting down.
 */
public class DBWorkbench {
    private static final Platform platform = new Platform();
    private static final PlatformUI platformUI = new PlatformUI();

    public static Platform getPlatform() {
        return platform;
    }

    public static PlatformUI getPlatformUI() {
        return platformUI;
    }

    public static class Platform {
        private volatile boolean shuttingDown;

        public boolean isShuttingDown() {
            return shuttingDown;
        }

        public void setShuttingDown(boolean shuttingDown) {
            this.shuttingDown = shuttingDown;
        }
    }

    public static class PlatformUI {
        /**
         * Runs the task on a worker thread and waits for it. An interrupt of the waiting thread stands
         * for the progress dialog's Cancel: the task is cancelled, and its result is still awaited.
         */
        public <T> T executeWithProgressBlocking(String task, DBRRunnableWithResult<T> runnable) {
            Thread worker = new Thread(() -> runnable.run(new DBRProgressMonitor() {}), task);
            worker.start();
            while (worker.isAlive()) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    runnable.cancel();
                }
            }
            return runnable.getResult();
        }
    }
}
