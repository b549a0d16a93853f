/*
 * Immutable record of one expansion file: whether it is the main file, its version number and its
 * size.
 */
package com.lorriria.licensing;

public class ExpansionFile {
    public final boolean isMain;
    public final int fileVersion;
    public final long fileSize;

    public ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
        this.isMain = isMain;
        this.fileVersion = fileVersion;
        this.fileSize = fileSize;
    }
}
