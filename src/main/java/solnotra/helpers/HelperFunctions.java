/*
 * Converts text to its SHA-1 hash as a 40-character lower-case hex string; the class holds only
 * static helpers and cannot be instantiated.
 */
package solnotra.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HelperFunctions {
    private HelperFunctions() {
    }

    /**
     * The SHA-1 digest of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String sha1(String text) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte next : hash) {
            // The & 0xff lifts the signed byte to 0..255 before formatting, so a byte of -1 prints
            // as ff rather than a sign-extended value.
            hex.append(String.format("%02x", next & 0xff));
        }
        return hex.toString();
    }
}
