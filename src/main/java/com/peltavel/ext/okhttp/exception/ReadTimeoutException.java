/*
 * Extends InterruptedIOException, so code that catches InterruptedIOException or IOException also
 * catches it; the message is optional.
 */
package com.peltavel.ext.okhttp.exception;

import java.io.InterruptedIOException;

public class ReadTimeoutException extends InterruptedIOException {
    public ReadTimeoutException() {
    }

    public ReadTimeoutException(String message) {
        super(message);
    }
}
