// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.model.impl.app;

/**
 * The host registers its application here before it makes a client.
 */
public class ApplicationRegistry {
    private static final ApplicationRegistry instance = new ApplicationRegistry();
    private volatile ApplicationDescriptor application;

    public static ApplicationRegistry getInstance() {
        return instance;
    }

    public ApplicationDescriptor getApplication() {
        return application;
    }

    public void setApplication(ApplicationDescriptor application) {
        this.application = application;
    }
}
