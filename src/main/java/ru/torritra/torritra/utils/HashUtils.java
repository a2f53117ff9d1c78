/*
 * Hashes a string's UTF-8 bytes with MD5 and returns them as 32 lowercase hex characters,
 * formatted one byte at a time through ByteHexFormatter.
 */
package ru.torritra.torritra.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    public static final HashUtils INSTANCE = new HashUtils();
    
    private HashUtils() {}

    public static String md5(String inputString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digested = digest.digest(inputString.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digested) {
                hex.append(ByteHexFormatter.INSTANCE.toHex(b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {}
        // Reached only when MD5 is unavailable. A null input throws from getBytes instead.
        return null;
    }

}
