package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

/**
 * Stand-in for Facebook Conceal's KeyChain: gives Crypto its cipher key and a fresh IV for each
 * encryption. (The app's key chains implement only these two members.)
 */
public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;
}
