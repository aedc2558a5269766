// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.utils;

public class RuntimeUtils {
    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
