/*
 * Supplies two identifiers, each cached in a static field for the life of the process. The install
 * id is a random UUID kept in hoe.inst under the app's files directory and created on first use.
 * The serial comes from Build.SERIAL. Both getters are synchronized on the class, so concurrent
 * first calls create the file only once.
 */
package com.lorriria.licensing;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class DeviceId {
    /**
     * Stays null until a read succeeds, so a failed attempt is retried on the next call.
     */
    private static String installId = null;
    private static String serial = null;

    public static synchronized String getDeviceSerial() {
        if (serial == null) {
            // An empty or missing Build.SERIAL falls back to the fixed text "android_id", so the
            // cached value is non-null after the first call.
            if (Build.SERIAL == null || Build.SERIAL.length() == 0) {
                serial = "android_id";
                if (serial == null || serial.length() == 0) {
                    serial = installId;
                }
            } else {
                serial = Build.SERIAL;
            }
        }
        return serial;
    }

    public static synchronized String getInstallId(Context context) {
        if (installId == null) {
            File installFile = new File(context.getFilesDir(), "hoe.inst");
            try {
                // The UUID is written only once; later calls, even in new processes, read back the
                // same value until the file is deleted.
                if (!installFile.exists()) {
                    writeInstallFile(installFile);
                }
                // Any failure to write or read is swallowed, and the method then returns null.
                installId = readInstallFile(installFile);
            } catch (Exception ignored) {
            }
        }
        return installId;
    }

    private static String readInstallFile(File installFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installFile, "r");
        // The buffer is sized from the file length, so a 36-character UUID yields 36 bytes.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        String string = new String(bytes);
        return string;
    }

    private static void writeInstallFile(File installFile) throws IOException {
        FileOutputStream out = new FileOutputStream(installFile);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
