package ru.torritra.torritra.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    public static final HashUtils INSTANCE = new HashUtils();
    
    private HashUtils() {}

    /**
     * Hex MD5 of the string, each byte formatted by ByteHexFormatter; null input throws, and null
     * comes back only if MD5 is unavailable.
     */
    public static String md5(String inputString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digested = digest.digest(inputString.getBytes(h.f0.c_2.a));
            return h.v.d_2.a(digested, "", null, null, 0, null, ByteHexFormatter.INSTANCE, 30, null);
        } catch (NoSuchAlgorithmException e) {}
        return null;
    }

}
