package com.quavotec.iFast.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Light encryption of short texts with a password: an AES key is derived from the password
 * (PBKDF2), the text is encrypted with a random IV, and the IV and the cipher text come back as
 * one Base64 string. It keeps a purchase's developer payload from being forged at a glance; it is
 * no protection for secrets.
 */
public final class SimpleWeakEncryption {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Used when the caller gives no salt. */
    private static final byte[] DEFAULT_SALT = "iFast.SimpleWeakEncryption".getBytes(UTF_8);

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final int KEY_ITERATIONS = 1000;
    private static final int KEY_BITS = 128;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private SimpleWeakEncryption() {
    }

    /**
     * @param salt the salt of the key derivation, or null for the built-in one
     * @return the IV and the cipher text, as Base64 without line breaks
     */
    public static String encrypt(char[] password, byte[] salt, String text) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));

            final byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    /**
     * Gives back the text that {@link #encrypt(char[], byte[], String)} took, with the same
     * password and salt.
     *
     * @return the text, or null when the input is not such a string or the password is wrong
     */
    public static String decrypt(char[] password, byte[] salt, String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            final byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt),
                    new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (IllegalArgumentException e) {
            // not Base64
            return null;
        } catch (GeneralSecurityException e) {
            // wrong password, or not our cipher text
            return null;
        }
    }

    private static SecretKeySpec deriveKey(char[] password, byte[] salt)
            throws GeneralSecurityException {
        final PBEKeySpec spec = new PBEKeySpec(password, salt != null ? salt : DEFAULT_SALT,
                KEY_ITERATIONS, KEY_BITS);
        try {
            final byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec)
                    .getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            spec.clearPassword();
        }
    }

    /** Base 36 (digits 0-9, then a-z). */
    public static final class Base36 {

        private Base36() {
        }

        /** @return the number in base 36, e.g. 35 as "z" and 36 as "10"; negative with a '-' */
        public static String toBase36(long number) {
            return Long.toString(number, 36);
        }
    }
}
