/* Replacement of the container maker's JMX client API: see README. */
package org.ow2.petals.tools.jmx.api.exception;

public class ConnectionErrorException extends Exception {

    public ConnectionErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
