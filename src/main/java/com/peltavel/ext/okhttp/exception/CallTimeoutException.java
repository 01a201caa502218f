/*
 * A checked IOException subtype whose only constructor requires a message.
 */
package com.peltavel.ext.okhttp.exception;

import java.io.IOException;

public class CallTimeoutException extends IOException {
    public CallTimeoutException(String msg) {
        super(msg);
    }
}
