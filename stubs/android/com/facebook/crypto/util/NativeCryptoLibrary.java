package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

/**
 * Stand-in for Facebook Conceal's NativeCryptoLibrary: what Crypto needs loaded before it works.
 */
public interface NativeCryptoLibrary {
    void ensureCryptoLoaded() throws CryptoInitializationException;
}
