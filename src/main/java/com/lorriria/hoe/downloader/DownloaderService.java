/*
 * Subclasses the expansion downloader service and supplies the licensing public key and salt it
 * needs, both taken from ConfigTables.
 */
package com.lorriria.hoe.downloader;

import com.lorriria.licensing.ConfigTables;

public class DownloaderService extends com.google.android.vending.expansion.downloader.DownloaderService {
    @Override
    public String getPublicKey() {
        return ConfigTables.buildEncodedTable();
    }

    @Override
    public byte[] getSALT() {
        return ConfigTables.getDigest();
    }
}
