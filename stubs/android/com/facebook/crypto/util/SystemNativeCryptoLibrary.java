package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

import javax.crypto.Cipher;

/**
 * Stand-in for Facebook Conceal's SystemNativeCryptoLibrary. Conceal's native library cannot be
 * loaded here; the stand-in Crypto does AES-GCM with javax.crypto, so this checks once that the
 * platform has AES/GCM/NoPadding.
 */
public class SystemNativeCryptoLibrary implements NativeCryptoLibrary {
    private static volatile boolean loaded;

    @Override
    public void ensureCryptoLoaded() throws CryptoInitializationException {
        if (loaded) return;
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            loaded = true;
        } catch (Exception e) {
            throw new CryptoInitializationException(e);
        }
    }
}
