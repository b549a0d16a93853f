/*
 * Converts bytes to and from Base64 text: encoding writes one unbroken line, decoding turns the
 * decoder's IllegalArgumentException into the checked DecodingException.
 */
package com.lorriria.licensing.store;

import android.util.Base64;

public final class ByteCodec {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Throwing a checked exception makes callers such as verifyPurchase handle malformed text
     * explicitly.
     */
    public static byte[] decode(String encoded) throws DecodingException {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new DecodingException(e);
        }
    }
}
