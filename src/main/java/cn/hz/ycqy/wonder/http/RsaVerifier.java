/*
 * Lazily created singleton that checks a signed value against its expected text and checks the
 * host of a config url.
 */
package cn.hz.ycqy.wonder.http;

import android.net.Uri;
import android.util.Base64;

import cn.hz.ycqy.wonder.util.Logger;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaVerifier {
    private static RsaVerifier instance;

    public static RsaVerifier getInstance() {
        if (instance == null) {
            instance = new RsaVerifier();
        }
        return instance;
    }

    private RsaVerifier() {

    }

    /**
     * Base64-decodes raw, decrypts it with the given Base64 X.509 RSA public key using PKCS#1
     * padding, and compares the resulting text with original. Any failure, such as a malformed key
     * or bad padding, is printed and yields false.
     */
    public boolean verify(String publicKey, String raw, String original) {
        Logger.debugMessage("verifySecret");
        boolean verifyResult = false;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, toPublicKey(publicKey));

            byte[] plaintext = cipher.doFinal(decodeBase64(raw));
            // new String decodes the bytes with the platform default charset.
            verifyResult = new String(plaintext).equals(original);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verifyResult;
    }

    public boolean isValidHost(String configHost) {
        // Only the host part is compared, so the scheme, port and path of configHost do not
        // matter.
        return "key.app.example".equals(Uri.parse(configHost).getHost());
    }

    private static Key toPublicKey(String publicKey) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodeBase64(publicKey));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    private static byte[] decodeBase64(String b64Encoded) {
        return Base64.decode(b64Encoded, 0);
    }
}
