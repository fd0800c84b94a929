package com.facebook.android.crypto.keychain;

/**
 * Stand-in for Facebook Conceal's SecureRandomFix, which patched the weak SecureRandom of Android
 * 4.1 to 4.3 before keys were made. The platforms this app runs on (API 19 and later) need no
 * such fix, so there is nothing to apply.
 */
public class SecureRandomFix {
    /**
     * Empty body, unlike Conceal's version, which installs the SecureRandom fixes on the Android
     * releases that need them.
     */
    public synchronized void tryApplyFixes() {
    }
}
