package com.facebook.crypto.exception;

/**
 * Stand-in for Facebook Conceal's KeyChainException: a key chain could not give a key or an IV.
 */
public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }

    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
