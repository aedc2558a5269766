/*
 * Defines six service kinds, each tied to a fixed two-letter short code.
 */
package com.renritor.remote.client;

public enum MSServiceType {
    CLOUDBEAVER("cb"),
    DOMAIN_CONTROLLER("dc"),
    RESOURCE_MANAGER("rm"),
    QUERY_MANAGER("qm"),
    EVENT_MANAGER("em"),
    TASK_MANAGER("tm");

    /**
     * Set once by the constructor; values are distinct.
     */
    private final String shortName;

    MSServiceType(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

}
