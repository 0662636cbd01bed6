/*
 * Encrypts a string with AES under a fixed built-in key and returns the ciphertext as one-line
 * Base64 text; each call builds and initialises its own Cipher, so calls share no state.
 */
package com.miverel.wsoutdoor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the registration identifier, which the server decrypts with the same key.
 */
public class Encryption {
    /**
     * Sixteen UTF-8 bytes make this an AES-128 key; a key of any other length would make init
     * throw.
     */
    private static final byte[] KEY = "WSOutDoor-AES128".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
