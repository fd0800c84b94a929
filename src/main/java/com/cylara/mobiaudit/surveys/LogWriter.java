package com.cylara.mobiaudit.surveys;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.CipherFileIo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads the per-profile log files.
 */
public class LogWriter extends FileStorage {
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized appendLog,
     * which also sets UTC on every call.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);

    /**
     * Guards every read, append and delete of both log files, so a read or clear cannot interleave
     * with an append.
     */
    private static final Object lock = new Object();

    /**
     * Clear log file.
     */
    public static void clearLog(String profileId) {
        synchronized (lock) {
            com.cylara.mobiaudit.util.FileStorage.deleteFile(primaryLogPath(profileId));
        }
    }

    /**
     * Does nothing.
     */
    public static void dumpViewState(String profileId, String key) {
    }

    /**
     * Appends a line to the log file.
     *
     * @param profileId   The profileId to write to. This comes from Profile
     * @param actionId The action id
     * @param code     The code associated with the message
     * @param context  The context of the message
     */
    public static synchronized void appendLog(String profileId, String actionId, String code, String context) {

        // Each record is one line: UTC timestamp, actionId, code, then the process id and context,
        // separated by tabs. Exceptions are printed and swallowed, so a failed log write does not
        // reach the caller.
        try {
            final StringBuilder record = new StringBuilder();
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            record.append(timestampFormat.format(new Date()));
            record.append("\t");
            record.append(actionId);
            record.append("\t");
            record.append(code);
            record.append("\t");
            // The process id tells apart lines written by different processes to the same file.
            record.append(android.os.Process.myPid() + " " + context);
            record.append("\n");

            // The method lock only covers appendLog. Taking lock as well orders appends against
            // the read and clear methods.
            synchronized (lock) {
                String path = primaryLogPath(profileId);
                // The encryption setting is checked on each call. readLog must take the matching
                // branch to read the file back.
                if (MobiAuditApplication.getInstance().isEncrypted()) {
                    CipherFileIo.appendAes(path, record.toString());
                } else {
                    com.cylara.mobiaudit.util.FileStorage.writeText(path, record.toString(), true);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Appends an app-level line (no survey action) to the log of every active profile.
     *
     * @param code     The code associated with the message
     * @param context  The context of the message
     */
    public static void appendLog(String code, String context) {
        for (com.cylara.mobiaudit.dao.Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
            appendLog(profile.getId(), "0", code, context);
        }
    }

    /**
     * Reads the log file.
     *
     * @param profileId The profileId. This comes from Profile
     * @return The log contents.
     */
    public static String readLog(String profileId) {
        String result;
        String path = primaryLogPath(profileId);
        // A missing log file gives null, not an empty string.
        if (!com.cylara.mobiaudit.util.FileStorage.fileExists(path)) {
            result = null;
        } else {
            synchronized (lock) {
                if (MobiAuditApplication.getInstance().isEncrypted()) {
                    result = CipherFileIo.readAes(path);
                } else {
                    result = FileStorage.readFile(path);
                }
            }
        }
        return result;
    }

    /**
     * Reads the secondary log file.
     *
     * @param profileId The profileId. This comes from Profile
     * @return The log contents.
     */
    public static String readSecondaryLog(String profileId) {
        String result;
        String path = secondaryLogPath(profileId);
        if (!com.cylara.mobiaudit.util.FileStorage.fileExists(path)) {
            result = null;
        } else {
            synchronized (lock) {
                if (MobiAuditApplication.getInstance().isEncrypted()) {
                    // The secondary log is read with CipherFileIo.read, whereas the primary log
                    // uses readAes.
                    result = CipherFileIo.read(path);
                } else {
                    result = FileStorage.readFile(path);
                }
            }
        }
        return result;
    }

    /**
     * Clear secondary log file.
     */
    public static void clearSecondaryLog(String profileId) {
        synchronized (lock) {
            com.cylara.mobiaudit.util.FileStorage.deleteFile(secondaryLogPath(profileId));
        }
    }

    private static String primaryLogPath(String profileId) {
        // The data path is joined to profileId with no separator.
        return MobiAuditApplication.getAppDataPath() + profileId + "/bbb.txt";
    }

    private static String secondaryLogPath(String profileId) {
        return MobiAuditApplication.getAppDataPath() + profileId + "/bb.txt";
    }
}
