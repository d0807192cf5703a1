/*
 * Unchecked base exception: it extends RuntimeException, so callers need no throws clauses, and
 * each constructor passes straight to the superclass.
 */
package com.velvinix.afr.core.exception;

/**
 * 异常基类
 */
public class AfrException extends RuntimeException {
    /**
     * Leaves both message and cause null.
     */
    public AfrException() {
    }

    public AfrException(String message) {
        super(message);
    }

    public AfrException(String message, Throwable cause) {
        super(message, cause);
    }

    public AfrException(Throwable cause) {
        super(cause);
    }
}
