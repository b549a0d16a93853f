/*
 * Checked exception that carries the Base64 decoder's error as its cause.
 */
package com.lorriria.licensing.store;

public class DecodingException extends Exception {
    public DecodingException(Throwable cause) {
        super(cause);
    }
}
