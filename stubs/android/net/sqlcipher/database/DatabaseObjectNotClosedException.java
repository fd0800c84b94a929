package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's DatabaseObjectNotClosedException (unchecked): a database object was
 * finalized while still open. Android's SQLite, which the stand-in hands on to, logs that case
 * instead, so nothing throws it here.
 */
public class DatabaseObjectNotClosedException extends RuntimeException {
    public DatabaseObjectNotClosedException() {
        super("Application did not close the cursor or database object that was opened here");
    }
}
