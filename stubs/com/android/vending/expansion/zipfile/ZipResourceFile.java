/*
 * Stand-in for the expansion zip reader of Google's APK expansion zip library, over java.util.zip,
 * with only the members HOEActivity calls.
 */
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    public static final class ZipEntryRO {
        // the entry's path in the zip
        public final String fileName;

        ZipEntryRO(String path) {
            fileName = path;
        }
    }

    private final ZipFile zip;

    public ZipResourceFile(String zipFileName) throws IOException {
        zip = new ZipFile(zipFileName);
    }

    // the entries under the folder path
    public ZipEntryRO[] getEntriesUnder(String path) {
        String folder = path + "/";
        ArrayList<ZipEntryRO> entries = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();
            if (name.startsWith(folder) && name.length() > folder.length()) {
                entries.add(new ZipEntryRO(name));
            }
        }
        return entries.toArray(new ZipEntryRO[0]);
    }

    // the stream of the entry name
    public InputStream getInputStream(String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new FileNotFoundException(name);
        }
        return zip.getInputStream(entry);
    }
}
