/*
 * Builds a single User-Agent value naming the running application and host platform, and hands it
 * with the header name to a key-value interceptor base.
 */
package com.renritor.remote.client.interceptor;

import com.renritor.rest.client.interceptor.AbstractKeyValueInterceptor;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.model.impl.app.ApplicationDescriptor;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;

public class DCUserAgentInterceptor extends AbstractKeyValueInterceptor {

    public static final String USER_AGENT_HEADER = "User-Agent";

    public static final String userAgent;

    static {
        ApplicationDescriptor application = ApplicationRegistry.getInstance().getApplication();

        userAgent = application.getName() + " (" + System.getProperty("os.name") + "; "
            + Platform.getOS() + "; " + Platform.getOSArch() + ")";
    }

    /**
     * Always passes the shared static value.
     */
    public DCUserAgentInterceptor() {
        super(USER_AGENT_HEADER, userAgent);
    }

}
