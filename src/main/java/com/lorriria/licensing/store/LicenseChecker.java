/*
 * Keeps per-product license levels in the private preferences file "schc". Each entry's key is the
 * id AES-encrypted with a key derived from the install UUID. Each value is encrypted twice, first
 * with the id's bytes and then with the device serial's bytes. storeLicenses writes entries and
 * checkLicense reads one back; both call verifyValidator first, which wipes the file when it was
 * written for a different install UUID. Unreadable or out-of-range levels make checkLicense clear
 * everything and return 1.
 */
package com.lorriria.licensing.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorriria.licensing.DeviceId;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class LicenseChecker {
    public static int checkLicense(Context con, String packageName) {
        // 1 is the result when no entry exists for this package.
        int maxPurchases = 1;

        String uuidStr = DeviceId.getInstallId(con);

        // Must run before the lookup so that entries from an earlier install id are already gone.
        verifyValidator(con, uuidStr);

        // ECB encryption is deterministic, so the same id and install UUID give the same key; this
        // matches the key storeLicenses wrote for a purchase whose id equals packageName.
        String licenseKey = encryptWithUuidString(uuidStr, packageName);


        SharedPreferences settings = con.getSharedPreferences("schc", Context.MODE_PRIVATE);
        String storedLicense = settings.getString(licenseKey, null);

        if (storedLicense != null) {
            String deviceSerial = DeviceId.getDeviceSerial();

            maxPurchases = decodeLevel(packageName, deviceSerial, storedLicense);
            // Only 0, 1 and 2 are accepted. decodeLevel returns 10 when either decryption fails,
            // so an unreadable entry also lands here, wipes the file and yields 1.
            if (maxPurchases < 0 || maxPurchases > 2) {
                clearStoredLicenses(con);
                maxPurchases = 1;
            }
        }

        return maxPurchases;
    }

    private static int decodeLevel(String licenseId, String deviceSerial, String storedLicense) {
        // 10 is the failure value: it stands for a purchase count of 0 and lies outside the range
        // checkLicense accepts.
        int maxPurchases = 10;

        // Layers come off in the reverse order encodeLevel applied them: the serial key first,
        // then the id key.
        String encodedLicense = aesDecrypt(storedLicense, deviceSerial.getBytes());

        if (encodedLicense != null) {
            String purchaseCount = aesDecrypt(encodedLicense, licenseId.getBytes());

            if (purchaseCount != null) {
                // The inner text is encodeLevel's binary string, so "1000" parses to 8, giving 10
                // - 8 = 2.
                maxPurchases = 10 - Integer.parseInt(purchaseCount, 2);
            }
        }
        return maxPurchases;
    }

    /**
     * uuidStr must be in UUID text form for UUID.fromString to accept it.
     */
    private static String encryptWithUuidString(String uuidStr, String data) {
        UUID uuid = UUID.fromString(uuidStr);
        return encryptWithUuid(data, uuid);
    }

    private static String encodeLevel(String releaseId, String deviceSerial, int maxPurchases) {
        // Stores the complement of the level: level 2 becomes 8, written as "1000", and
        // decodeLevel undoes this.
        int purchaseCount = 10 - maxPurchases;
        String data = Integer.toBinaryString(purchaseCount);
        String dataEnc = aesEncrypt(data, releaseId.getBytes());
        dataEnc = aesEncrypt(dataEnc, deviceSerial.getBytes());
        return dataEnc;
    }

    /**
     * Builds a 16-byte AES key from the UUID's 128 bits, least significant half first, with each
     * half stored little-endian.
     */
    private static String encryptWithUuid(String data, UUID uuid) {
        byte[] keyBytes = new byte[16];

        long l = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            // The low byte goes first; after eight unsigned 8-bit shifts the whole long has been
            // used.
            keyBytes[i] = (byte) (l & 0xff);
            l = l >>> 8;
        }

        l = uuid.getMostSignificantBits();
        for (int i = 8; i < 16; i++) {
            keyBytes[i] = (byte) (l & 0xff);
            l = l >>> 8;
        }
        return aesEncrypt(data, keyBytes);
    }

    private static String aesEncrypt(String data, byte[] keyBytes) {
        // AES takes only 16, 24 or 32-byte keys, so other lengths are padded or cut: under 16 goes
        // to 16, 17 to 23 goes to 24, and 25 or more goes to 32, dropping bytes past 32. A 20-byte
        // serial therefore gets bytes 20 to 23 set to 20, 21, 22 and 23.
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            int newLength = 16;
            if (keyBytes.length >= 16) {
                if (keyBytes.length < 24) {
                    newLength = 24;
                } else {
                    newLength = 32;
                }
            }
            byte[] resizedBytes = new byte[newLength];

            int i;
            for (i = 0; i < Math.min(keyBytes.length, newLength); ++i) {
                resizedBytes[i] = keyBytes[i];
            }

            while (i < newLength) {
                // Each filler byte equals its own index, so a 5-byte key becomes those bytes
                // followed by 5, 6, ..., 15.
                resizedBytes[i] = (byte) (i % 128);
                ++i;
            }
            keyBytes = resizedBytes;
        }
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher;
        String encrypted = null;
        try {
            // AES in ECB mode with PKCS7 padding from the "BC" provider; aesDecrypt must use the
            // same transformation.
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] input = data.getBytes();
            // Padding rounds up to the next 16-byte block, so the 4-byte text "1000" encrypts to
            // 16 bytes, and a 16-byte input encrypts to 32.
            byte[] eLic = new byte[cipher.getOutputSize(input.length)];

            int ctLength = cipher.update(input, 0, input.length, eLic, 0);
            ctLength += cipher.doFinal(eLic, ctLength);

            // Any exception caught below is printed and null is returned instead of being thrown.
            encrypted = ByteCodec.encode(eLic);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private static String aesDecrypt(String encrypted, byte[] keyBytes) {
        // The key resizing matches aesEncrypt; if the two differ, no stored value decrypts.
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            int newLength = 16;
            if (keyBytes.length >= 16) {
                if (keyBytes.length < 24) {
                    newLength = 24;
                } else {
                    newLength = 32;
                }
            }
            byte[] resizedBytes = new byte[newLength];

            int i;
            for (i = 0; i < Math.min(keyBytes.length, newLength); ++i) {
                resizedBytes[i] = keyBytes[i];
            }

            while (i < newLength) {
                resizedBytes[i] = (byte) (i % 128);
                ++i;
            }
            keyBytes = resizedBytes;
        }
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher;
        String data = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, key);

            // A string the codec cannot decode raises DecodingException, which also yields null.
            byte[] eLic = ByteCodec.decode(encrypted);
            // getOutputSize can exceed the real plaintext because padding is removed only in
            // doFinal, so ctLength tracks the bytes actually produced.
            byte[] cleartext = new byte[cipher.getOutputSize(eLic.length)];

            int ctLength = cipher.update(eLic, 0, eLic.length, cleartext, 0);
            ctLength += cipher.doFinal(cleartext, ctLength);

            // Only the first ctLength bytes form the text; a wrong key normally ends in
            // BadPaddingException and a null result.
            data = new String(cleartext, 0, ctLength);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (DecodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void verifyValidator(Context con, String uuidStr) {
        // The validator is the install UUID encrypted with a key derived from that same UUID, so
        // it changes only when the install id changes.
        String validator = encryptWithUuid(uuidStr, UUID.fromString(uuidStr));

        SharedPreferences settings = con.getSharedPreferences("schc", Context.MODE_PRIVATE);

        String storedValidator = settings.getString("validator", null);
        // A null stored validator means a first run, and nothing is cleared; a different non-null
        // one clears the whole file before the new validator is written.
        if (!validator.equals(storedValidator)) {
            if (storedValidator != null) {
                // stored licenses were written for another install id
                clearStoredLicenses(con);
            }

            SharedPreferences.Editor purchaseEditor = settings.edit();
            purchaseEditor.putString("validator", validator);
            // commit writes synchronously, so the validator is stored before the caller reads or
            // writes entries.
            purchaseEditor.commit();
        }
    }

    /**
     * Removes every key in "schc", the validator included; the next verifyValidator call writes it
     * again.
     */
    public static void clearStoredLicenses(Context con) {
        SharedPreferences settings = con.getSharedPreferences("schc", Context.MODE_PRIVATE);
        SharedPreferences.Editor purchaseEditor = settings.edit();

        purchaseEditor.clear();
        purchaseEditor.commit();
    }

    public static void storeLicenses(Context con, LicenseRegistry licenses) {
        String uuidStr = DeviceId.getInstallId(con);

        // Runs before writing, so entries are not added next to a validator from another install
        // id.
        verifyValidator(con, uuidStr);

        SharedPreferences settings = con.getSharedPreferences("schc", Context.MODE_PRIVATE);
        SharedPreferences.Editor purchaseEditor = settings.edit();

        String deviceSerial = DeviceId.getDeviceSerial();

        // One entry per purchase, keyed by its id. An existing entry with the same key is
        // overwritten, and all entries are saved by the single commit below.
        for (Purchase purchase : licenses.getLicenses()) {
            String licenseKey = encryptWithUuidString(uuidStr, purchase.getId());
            String encodedLicense = encodeLevel(purchase.getId(), deviceSerial, purchase.getLevel());
            purchaseEditor.putString(licenseKey, encodedLicense);
        }

        purchaseEditor.commit();

    }

}
