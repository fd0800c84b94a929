package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Facebook Conceal's Crypto. Conceal's native library cannot be loaded here, so this
 * does authenticated encryption with AES-GCM through javax.crypto: the key chain's cipher key,
 * a fresh 12-byte IV from the key chain for each encryption and a 128-bit tag. The entity's name
 * and the two header bytes are authenticated with the data, so tampered data, another key or
 * another entity make decryption fail with an IOException.
 * Format: version byte, cipher id byte, IV, ciphertext, tag.
 */
public class Crypto {
    private static final byte VERSION = 1;
    private static final byte CIPHER_ID = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final KeyChain keyChain;
    private final NativeCryptoLibrary nativeCryptoLibrary;

    public Crypto(KeyChain keyChain, NativeCryptoLibrary nativeCryptoLibrary) {
        this.keyChain = keyChain;
        this.nativeCryptoLibrary = nativeCryptoLibrary;
    }

    /** The stream writes the header at once and the tag when it is closed; closing closes out. */
    public OutputStream getCipherOutputStream(OutputStream out, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        nativeCryptoLibrary.ensureCryptoLoaded();
        byte[] iv = keyChain.getNewIV();
        if (iv == null || iv.length != IV_LENGTH) {
            throw new KeyChainException("IV must be " + IV_LENGTH + " bytes");
        }
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        out.write(VERSION);
        out.write(CIPHER_ID);
        out.write(iv);
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Reads the header at once; the data is checked against its tag when the end of the stream is
     * read, and a mismatch throws IOException there.
     */
    public InputStream getCipherInputStream(InputStream in, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        nativeCryptoLibrary.ensureCryptoLoaded();
        int version = in.read();
        int cipherId = in.read();
        if (version != VERSION || cipherId != CIPHER_ID) {
            throw new IOException("Unexpected crypto header: " + version + "/" + cipherId);
        }
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        while (read < IV_LENGTH) {
            int n = in.read(iv, read, IV_LENGTH - read);
            if (n < 0) throw new IOException("Unexpected end of stream in the crypto header");
            read += n;
        }
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv, entity));
    }

    public byte[] encrypt(byte[] plainTextBytes, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(plainTextBytes.length + 30);
        OutputStream out = getCipherOutputStream(bytes, entity);
        out.write(plainTextBytes);
        out.close();
        return bytes.toByteArray();
    }

    public byte[] decrypt(byte[] cipherTextBytes, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        nativeCryptoLibrary.ensureCryptoLoaded();
        if (cipherTextBytes.length < 2 + IV_LENGTH + TAG_BITS / 8
                || cipherTextBytes[0] != VERSION || cipherTextBytes[1] != CIPHER_ID) {
            throw new IOException("Not data encrypted by Crypto");
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(cipherTextBytes, 2, iv, 0, IV_LENGTH);
        try {
            return cipher(Cipher.DECRYPT_MODE, iv, entity)
                    .doFinal(cipherTextBytes, 2 + IV_LENGTH, cipherTextBytes.length - 2 - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IOException("Decryption failed", e);
        }
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws KeyChainException, IOException {
        byte[] key = keyChain.getCipherKey();
        if (key == null || (key.length != 16 && key.length != 32)) {
            throw new KeyChainException("Cipher key must be 16 or 32 bytes");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(new byte[] {VERSION, CIPHER_ID});
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cipher setup failed", e);
        }
    }
}
