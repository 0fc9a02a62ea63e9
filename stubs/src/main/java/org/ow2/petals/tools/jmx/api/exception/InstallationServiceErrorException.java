/* Replacement of the container maker's JMX client API: see README. */
package org.ow2.petals.tools.jmx.api.exception;

public class InstallationServiceErrorException extends Exception {

    public InstallationServiceErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
