package com.selmevia.insight.core.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of short texts with a shared secret (PBEWithMD5AndDES unless another
 * PBE algorithm is named), as URL-safe Base64: the desktop uploader's request string and the
 * private key the editor answers with.
 */
public final class PasswordEncryptUtils {

    public static final String DEFAULT_ALGORITHM = "PBEWithMD5AndDES";
    private static final byte[] SALT = "inscribe".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 1000;

    private PasswordEncryptUtils() {
    }

    /** The text encrypted with the secret, or null when it can't be. */
    public static String encrypt(String text, String secret, String algorithm) {
        return crypt(Cipher.ENCRYPT_MODE, text, secret, algorithm);
    }

    /** The clear text, or null when the text was not encrypted with the secret. */
    public static String decrypt(String text, String secret, String algorithm) {
        return crypt(Cipher.DECRYPT_MODE, text, secret, algorithm);
    }

    private static String crypt(int mode, String text, String secret, String algorithm) {
        if (text == null || secret == null || secret.isEmpty()) {
            return null;
        }
        try {
            String alg = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(mode, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(secret.toCharArray())),
                    new PBEParameterSpec(SALT, ITERATIONS), new SecureRandom());
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cipher.doFinal(Base64.getUrlDecoder().decode(text)))).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
