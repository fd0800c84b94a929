package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Facebook Conceal's Entity: names what is encrypted. The name is bound to the
 * ciphertext (authenticated, not encrypted), so data encrypted for one entity does not decrypt
 * for another.
 */
public class Entity {
    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}
