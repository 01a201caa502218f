/*
 * A checked IOException subtype that can carry an optional detail message.
 */
package com.peltavel.ext.okhttp.exception;

import java.io.IOException;

public class CallErrorException extends IOException {
    public CallErrorException() {
    }

    public CallErrorException(String message) {
        super(message);
    }
}
