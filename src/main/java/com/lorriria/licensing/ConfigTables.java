/*
 * Holds seven 42-byte parts and a 20-byte digest, and joins the parts into one Base64 string.
 * buildEncodedTable reads all seven parts on every call. getDigest hands out the digest array
 * itself, so a caller that writes into it changes what later callers see.
 */
package com.lorriria.licensing;

import android.util.Base64;

public final class ConfigTables {

    private static final byte[] partA = new byte[42];

    private static final byte[] partB = new byte[42];

    private static final byte[] partC = new byte[42];

    private static final byte[] partD = new byte[42];

    private static final byte[] partE = new byte[42];
    private static final byte[] partF = new byte[42];

    private static final byte[] partG = new byte[42];

    private static final byte[] digest = new byte[20];


    public static byte[] getDigest() {
        return digest;
    }

    // Interleaves the parts, stores them in reverse order and returns the result Base64-encoded
    public static String buildEncodedTable() {
        // The table is seven times partA's length, 294 bytes, so every part must keep partA's
        // length or indexing with i/7 runs past a shorter one.
        byte [] table = new byte [partA.length * 7];
        for (int i=0; i < table.length; i++) {
            byte next;

            // i%7 picks the part and i/7 the position inside it, so the order cycles G, C, A, E,
            // F, B, D; the default branch is never reached because i%7 is always 0 to 6 here.
            switch (i%7) {
                case 0:
                    next = partG[i/7];
                    break;
                case 1:
                    next = partC[i/7];
                    break;
                case 2:
                    next = partA[i/7];
                    break;
                case 3:
                    next = partE[i/7];
                    break;
                case 4:
                    next = partF[i/7];
                    break;
                case 5:
                    next = partB[i/7];
                    break;
                case 6:
                    next = partD[i/7];
                    break;
                default:
                    next = 0;
                    break;
            }
            // Writing from the end reverses the sequence: i=0 puts partG[0] into table[293], and
            // i=293 puts partD[41] into table[0].
            table[table.length - 1 - i] = next;
        }
        // Flag 0 is Base64.DEFAULT, which pads and breaks the output into lines, so the
        // 392-character result contains newlines.
        String encodedTable = Base64.encodeToString(table, 0);

        return encodedTable;
    }

}
