/*
 * Serves as Crypto's KeyChain: getCipherKey recomputes the same key on every call, and getNewIV
 * supplies the IV for each new message. Nothing is stored between calls except the random
 * generator.
 */
package com.cylara.mobiaudit.util;

import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The app's fixed key chain, with which SecureKeyProvider wraps the random key it keeps in the
 * preferences. The cipher key is the same on every install (the first 16 bytes of a SHA-256 of a
 * fixed text); each encryption gets a fresh 12-byte IV.
 */
public class GcmCipher implements KeyChain {
    /**
     * A single generator serves every call and every instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public byte[] getCipherKey() throws KeyChainException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest("com.cylara.mobiaudit/GcmCipher".getBytes(StandardCharsets.UTF_8));
            // The first 16 of the 32 digest bytes, the size of an AES-128 key.
            return Arrays.copyOf(digest, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyChainException("No SHA-256", e);
        }
    }

    @Override
    public byte[] getNewIV() throws KeyChainException {
        // 12 bytes is the IV length GCM uses directly; an IV must never repeat under the same key,
        // which is why each one is drawn at random.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        return iv;
    }
}
