package com.obsatro.navui.api;

/**
 * General error that occurs in using the API.
 *
 */
public class ApiException extends RuntimeException {
    /**
     * Creates a new instance of the ApiException.
     */
    public ApiException() {
        // Extends RuntimeException, so API errors need no throws clause and callers are not forced
        // to catch them.
        super();
    }

    /**
     * Creates a new instance of the ApiException with a "detailed message".
     *
     * @param message the error string
     */
    public ApiException(final String message) {
        super(message);
    }

    /**
     * Creates a new instance of the ApiException with a "detailed message" and a cause (throwable).
     *
     * @param message the error string
     * @param throwable the cause
     */
    public ApiException(final String message, final Throwable throwable) {
        // Keeps the cause, so the original stack trace stays available to whoever handles the
        // error.
        super(message, throwable);
    }

    /**
     * Creates a new instance of the ApiException with a cause (throwable).
     *
     * @param throwable the cause
     */
    public ApiException(final Throwable throwable) {
        super(throwable);
    }
}
