// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.dbeaver.model.impl.app;

public class ApplicationDescriptor {
    private final String name;
    private final String version;

    public ApplicationDescriptor(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
