/*
 * Supplies the cipher key and IVs that a com.facebook.crypto Crypto requests from its KeyChain.
 * The 16-byte key is drawn from SecureRandom once, encrypted by a separate Crypto built on
 * GcmCipher, Base64-encoded and kept in private SharedPreferences; later runs decrypt the stored
 * copy. getCipherKey keeps the key in memory after the first successful load, while getNewIV draws
 * new bytes each call.
 */
package com.cylara.mobiaudit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.IOException;
import java.security.SecureRandom;

public class SecureKeyProvider implements com.facebook.crypto.keychain.KeyChain {
    /**
     * Shared by all instances; tryApplyFixes runs before every draw of random bytes.
     */
    private static final com.facebook.android.crypto.keychain.SecureRandomFix SECURE_RANDOM_FIX = new com.facebook.android.crypto.keychain.SecureRandomFix();
    private final SharedPreferences prefs;
    private final SecureRandom random;
    protected boolean initialized;
    protected byte[] uniqueKey;

    public SecureKeyProvider(Context context) {
        // The preferences name and the app_unique_key entry must stay fixed: if the stored value
        // is not found, a new key replaces it and data encrypted under the old key can no longer
        // be decrypted.
        prefs = context.getSharedPreferences("mobiadudit", Context.MODE_PRIVATE);
        random = new SecureRandom();
    }

    /**
     * With no stored value a new key is created. A stored value that fails to decrypt throws
     * KeyChainException.
     */
    private byte[] loadOrCreateKey(String key, int length) throws KeyChainException {
        String encodedKey = prefs.getString(key, null);
        if (encodedKey == null) {
            return createAndStoreKey(key, length);
        }
        byte[] bytes = decryptFromString(encodedKey);
        if (bytes == null)
            throw new KeyChainException("The stored key could not be decrypted");
        return bytes;
    }

    /**
     * Nothing is stored if encryption fails; otherwise commit() writes the entry synchronously
     * before the key is returned.
     */
    private byte[] createAndStoreKey(String key, int length) throws KeyChainException {
        SECURE_RANDOM_FIX.tryApplyFixes();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        String encoded = encryptToString(bytes);
        if (encoded == null)
            throw new KeyChainException("The new key could not be encrypted");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, encoded);
        editor.commit();
        return bytes;
    }

    /**
     * Returns null for null input or any crypto or I/O failure. decryptFromString passes the same
     * Entity text, and the two must stay in step.
     */
    String encryptToString(byte[] bytes) {
        String encoded = null;
        if (bytes != null) {
            com.facebook.crypto.Crypto crypto = new com.facebook.crypto.Crypto(new GcmCipher(),
                    new SystemNativeCryptoLibrary());
            try {
                byte[] encrypted = crypto.encrypt(bytes, new com.facebook.crypto.Entity("the thing"));
                encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
            } catch (KeyChainException e) {
                e.printStackTrace();
            } catch (com.facebook.crypto.exception.CryptoInitializationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return encoded;
    }

    /**
     * Synchronized so that concurrent first calls load or create only one key. If loading throws,
     * the next call tries again.
     */
    @Override
    public synchronized byte[] getCipherKey() throws KeyChainException {
        if (!initialized) {
            uniqueKey = loadOrCreateKey("app_unique_key", 16);
        }
        initialized = true;
        return uniqueKey;
    }

    /**
     * Base64.DEFAULT matches the encoder, line breaks included; null input or a failed decryption
     * gives null, which loadOrCreateKey turns into KeyChainException.
     */
    byte[] decryptFromString(String encodedKey) {
        byte[] decryptedBytes = null;
        if (encodedKey != null) {
            byte[] decoded = Base64.decode(encodedKey, Base64.DEFAULT);
            com.facebook.crypto.Crypto crypto = new com.facebook.crypto.Crypto(new GcmCipher(),
                    new SystemNativeCryptoLibrary());
            try {
                decryptedBytes = crypto.decrypt(decoded, new com.facebook.crypto.Entity("the thing"));
            } catch (KeyChainException e) {
                e.printStackTrace();
            } catch (com.facebook.crypto.exception.CryptoInitializationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return decryptedBytes;
    }

    /**
     * Caches nothing, so each call returns 12 newly drawn bytes.
     */
    @Override
    public byte[] getNewIV() throws KeyChainException {
        SECURE_RANDOM_FIX.tryApplyFixes();
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        return nonce;
    }

}
