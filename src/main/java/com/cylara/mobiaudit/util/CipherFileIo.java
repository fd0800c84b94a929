/*
 * Wraps a single Crypto instance, made on first use and shared by every method, around three
 * storage formats built on FileStorage. encrypt and decrypt turn one text into one message and
 * back. append and appendAes build on encrypt and finish in appendBytes, which adds a whole record
 * in one write. read and readAes load the whole file with FileStorage.readBytes and pass each
 * record to decrypt. The two stream methods skip these helpers and call Crypto directly.
 */
package com.cylara.mobiaudit.util;

import android.util.Base64;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.exceptions.FileOperationException;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encrypted files and streams, through Conceal's Crypto (AES-GCM, so tampered data fails to
 * decrypt) with the key that SecureKeyProvider keeps. Paths are relative to the external storage
 * root, as in FileStorage.
 * A whole file (encrypt/decrypt, encryptStream/decryptStream, which read each other's output) is
 * one Crypto message. A file that is appended to holds one message per appended text:
 * append/read write each as a line of Base64, appendAes/readAes (file format V2) as a binary
 * record: a 4-byte length, then the message. read and readAes give the texts
 * joined in order, or null for a missing file.
 * Failures, a wrong key and tampered data included, throw FileOperationException (unchecked);
 * only the streams throw IOException.
 */
public class CipherFileIo {
    /**
     * Crypto binds every message to this entity, so the same name must be used for writing and
     * reading; changing it leaves existing files undecryptable.
     */
    private static final Entity ENTITY = new Entity("mobiaudit");
    private static Crypto crypto;

    /**
     * synchronized so that two threads calling it first at the same time build only one Crypto;
     * the key provider needs MobiAuditApplication.getAppContext() to be ready by the first call.
     */
    private static synchronized Crypto crypto() {
        if (crypto == null) {
            crypto = new Crypto(new SecureKeyProvider(MobiAuditApplication.getAppContext()),
                    new SystemNativeCryptoLibrary());
        }
        return crypto;
    }

    public static byte[] encrypt(String text) {
        try {
            // UTF-8 here and in decrypt lets non-ASCII text survive the round trip; a null text
            // throws NullPointerException, which the catch turns into FileOperationException.
            return crypto().encrypt(text.getBytes(StandardCharsets.UTF_8), ENTITY);
        } catch (Exception e) {
            throw new FileOperationException("Encryption failed", e);
        }
    }

    public static String decrypt(byte[] data) {
        try {
            // Every failure, including the authentication failure from tampered bytes or the wrong
            // key, ends up as FileOperationException.
            return new String(crypto().decrypt(data, ENTITY), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new FileOperationException("Decryption failed", e);
        }
    }

    /** Encrypts what is written to out; closing the returned stream finishes the file and closes out. */
    public static OutputStream encryptStream(OutputStream out) throws IOException {
        try {
            // IOException passes through unchanged, while the library's other checked failures are
            // wrapped, so callers handle a single exception type.
            return crypto().getCipherOutputStream(out, ENTITY);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Encryption failed", e);
        }
    }

    /**
     * Decrypts what is read from in. The stream is opened on the first read, so errors (a wrong
     * key, a file that is not encrypted, tampered data) arrive as IOException from read.
     */
    public static InputStream decryptStream(final InputStream in) {
        return new InputStream() {
            private InputStream plain;

            // Made on the first read rather than in decryptStream, because creating it can throw
            // IOException and decryptStream declares none; every later read reuses it.
            private InputStream plain() throws IOException {
                if (plain == null) {
                    try {
                        plain = crypto().getCipherInputStream(in, ENTITY);
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException("Decryption failed", e);
                    }
                }
                return plain;
            }

            @Override
            public int read() throws IOException {
                return plain().read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Forwarding the array read keeps bulk reads bulk; without this override
                // InputStream would go through read() one byte at a time.
                return plain().read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // If no read ever opened the decrypting stream, in is closed directly, so the file
                // is released either way.
                if (plain != null) {
                    plain.close();
                } else {
                    in.close();
                }
            }
        };
    }

    public static void append(String path, String text) {
        // NO_WRAP keeps each message on a single line, which makes "\n" the only separator that
        // read splits on; Base64 output is pure ASCII, hence US_ASCII.
        byte[] line = (Base64.encodeToString(encrypt(text), Base64.NO_WRAP) + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        appendBytes(path, line);
    }

    public static String read(String path) {
        byte[] bytes = FileStorage.readBytes(path);
        if (bytes == null) return null;
        StringBuilder text = new StringBuilder();
        try {
            for (String line : new String(bytes, StandardCharsets.US_ASCII).split("\n")) {
                // Blank lines are skipped: "a\n\nb\n" splits into "a", "" and "b", and only "a"
                // and "b" are decoded.
                if (line.length() > 0) {
                    text.append(decrypt(Base64.decode(line, Base64.NO_WRAP)));
                }
            }
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on text that is not Base64; failures
            // inside decrypt are already FileOperationException and pass through unchanged.
            throw new FileOperationException("Not an encrypted file: " + path, e);
        }
        return text.toString();
    }

    public static void appendAes(String path, String text) {
        byte[] message = encrypt(text);
        // Sized for the 4-byte length plus the message, so the buffer never has to grow.
        ByteArrayOutputStream record = new ByteArrayOutputStream(message.length + 4);
        try {
            DataOutputStream out = new DataOutputStream(record);
            // writeInt writes big-endian, which is the order readInt in readAes expects.
            out.writeInt(message.length);
            out.write(message);
        } catch (IOException e) {
            throw new FileOperationException("Encryption failed", e);
        }
        // The length and the message go into one appendBytes call, so a length is never stored
        // without its message.
        appendBytes(path, record.toByteArray());
    }

    public static String readAes(String path) {
        byte[] bytes = FileStorage.readBytes(path);
        if (bytes == null) return null;
        StringBuilder text = new StringBuilder();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            // On a ByteArrayInputStream, available() is exactly the number of unread bytes, so the
            // loop stops at the end of the data; an empty file gives "".
            while (in.available() > 0) {
                int length = in.readInt();
                // Checked before allocating, so a damaged header such as 2,000,000,000 cannot
                // create a huge array or read past the end; a file that ends inside a header makes
                // readInt throw EOFException, which the catch below reports.
                if (length < 0 || length > in.available()) {
                    throw new FileOperationException("Truncated or damaged record in " + path);
                }
                byte[] message = new byte[length];
                in.readFully(message);
                text.append(decrypt(message));
            }
        } catch (IOException e) {
            throw new FileOperationException("Truncated or damaged record in " + path, e);
        }
        return text.toString();
    }

    /** One write per record, so a record is never split between two appends. */
    private static void appendBytes(String path, byte[] bytes) {
        // Opened in append mode; null means the file could not be opened.
        OutputStream out = FileStorage.openOutputStream(path, true);
        if (out == null) {
            throw new FileOperationException("Cannot open " + path + " for appending");
        }
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new FileOperationException("Cannot append to " + path, e);
        } finally {
            try {
                // Close failures are only printed, so they never replace an exception already
                // thrown by the write.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
