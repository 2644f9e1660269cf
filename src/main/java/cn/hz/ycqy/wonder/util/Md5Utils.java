/*
 * Computes MD5 hex strings, either plain or with a fixed prefix added before hashing.
 */
package cn.hz.ycqy.wonder.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final String SALT = "cn.hz.ycqy.wonder";

    /** The MD5 of the UTF-8 bytes of text, in lowercase hex. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps a negative byte to 0 to 255, and %02x keeps the leading
                // zero: byte -1 gives "ff" and byte 5 gives "05".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The password hash sent to the server: the MD5 of the salted password. */
    public static String md5WithSalt(String text) {
        return md5(SALT + text);
    }
}
