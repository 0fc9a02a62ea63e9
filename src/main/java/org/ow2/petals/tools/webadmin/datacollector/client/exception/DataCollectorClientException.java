package org.ow2.petals.tools.webadmin.datacollector.client.exception;

/**
 * The failure of a collector service, with the original exception as its cause.
 */
public class DataCollectorClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataCollectorClientException(final String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes cause.toString(): the cause's class name followed by
     * its message.
     */
    public DataCollectorClientException(final Throwable cause) {
        super(cause);
    }

    public DataCollectorClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
