package com.facebook.crypto.exception;

/**
 * Stand-in for Facebook Conceal's CryptoInitializationException: the crypto library could not be
 * made ready.
 */
public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
