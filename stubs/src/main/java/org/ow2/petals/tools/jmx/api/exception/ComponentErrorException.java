/* Replacement of the container maker's JMX client API: see README. */
package org.ow2.petals.tools.jmx.api.exception;

public class ComponentErrorException extends Exception {

    public ComponentErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
