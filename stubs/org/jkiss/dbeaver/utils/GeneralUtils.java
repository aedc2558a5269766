// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.utils;

import org.jkiss.dbeaver.model.impl.app.ApplicationDescriptor;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;

public class GeneralUtils {
    /**
     * The registered application as name/version.
     */
    public static String getProductUserAgent() {
        ApplicationDescriptor application = ApplicationRegistry.getInstance().getApplication();
        return application.getName() + "/" + application.getVersion();
    }

    /**
     * The registered application's version up to its first dot.
     */
    public static String getMajorVersion() {
        return ApplicationRegistry.getInstance().getApplication().getVersion().split("\\.", 2)[0];
    }
}
