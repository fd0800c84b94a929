package com.cylara.mobiaudit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.a.b;
import com.facebook.crypto.d.c;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Keeps a 16-byte key in private shared preferences, stored encrypted and Base64 encoded, and
 * creates it with SecureRandom on first use.
 */
public class SecureKeyProvider implements com.facebook.crypto.b.a_2 {
    private static final com.facebook.a.a.a.a_2 LIBRARY_LOADER = new com.facebook.a.a.a.a_2();
    private final SharedPreferences prefs;
    private final SecureRandom random;
    protected boolean initialized;
    protected byte[] uniqueKey;

    public SecureKeyProvider(Context context) {
        prefs = context.getSharedPreferences("mobiadudit", Context.MODE_PRIVATE);
        random = new SecureRandom();
    }

    /**
     * With no stored value a new key is created. A stored value that fails to decrypt yields null,
     * and that null is returned.
     */
    private byte[] loadOrCreateKey(String key, int length) throws b {
        String encodedKey = prefs.getString(key, null);
        if (encodedKey == null) {
            return createAndStoreKey(key, length);
        }
        return decryptFromString(encodedKey);
    }

    private byte[] createAndStoreKey(String key, int length) throws b {
        LIBRARY_LOADER.a();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, encryptToString(bytes));
        editor.commit();
        return bytes;
    }

    /**
     * Returns null for null input or when encryption throws.
     */
    String encryptToString(byte[] bytes) {
        String encoded = null;
        if (bytes != null) {
            com.facebook.crypto.b_2 crypto = new com.facebook.crypto.b_2(new GcmCipher(),
                    new c());
            try {
                byte[] asCharArray = crypto.a(bytes, new com.facebook.crypto.c_2("the thing"));
                encoded = Base64.encodeToString(asCharArray, Base64.DEFAULT);
            } catch (b e) {
                e.printStackTrace();
            } catch (com.facebook.crypto.a.a_2 e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return encoded;
    }

    /**
     * Synchronized so that concurrent first calls load or create only one key. initialized is set
     * even when the result is null, so a null result is then cached. If loading throws, the next
     * call tries again.
     */
    @Override
    public synchronized byte[] a() throws b {
        if (!initialized) {
            uniqueKey = loadOrCreateKey("app_unique_key", 16);
        }
        initialized = true;
        return uniqueKey;
    }

    byte[] decryptFromString(String encodedKey) {
        byte[] decryptedBytes = null;
        if (encodedKey != null) {
            byte[] decoded = Base64.decode(encodedKey, Base64.DEFAULT);
            com.facebook.crypto.b_2 crypto = new com.facebook.crypto.b_2(new GcmCipher(),
                    new c());
            try {
                decryptedBytes = crypto.b(decoded, new com.facebook.crypto.c_2("the thing"));
            } catch (b e) {
                e.printStackTrace();
            } catch (com.facebook.crypto.a.a_2 e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return decryptedBytes;
    }

    /**
     * Returns 12 fresh random bytes on every call.
     */
    @Override
    public byte[] b() throws b {
        LIBRARY_LOADER.a();
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        return nonce;
    }

}
