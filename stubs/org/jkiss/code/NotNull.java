// Stand-in for the host application's API (not its code): only the members this project calls.
package org.jkiss.code;

public @interface NotNull {
}
