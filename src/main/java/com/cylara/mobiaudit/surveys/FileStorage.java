package com.cylara.mobiaudit.surveys;

import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.util.CipherFileIo;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.util.exceptions.FileOperationException;
import com.cylara.mobiaudit.util.exceptions.RetryFailedException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * Implements support for generic filesystem storage of serialized survey objects.
 */
public class FileStorage {
    /**
     * Protos and Resources sit under dataPath + profileId, with no separator between the two.
     */
    public static String getProtoPath(Profile profile, Proto proto) {
        return MobiAuditApplication.getAppDataPath() + profile.getId() + "/Protos/" + proto.getProtoSurveyID() + ".txt";
    }

    public static String getResourcePath(Profile profile, Resource extSurveyResource) {
        return MobiAuditApplication.getAppDataPath() + profile.getId() + "/Resources/" + extSurveyResource.getGuid() + ".txt";
    }

    private static String getViewStatePath(String profileId, String surveyId) {
        // There is no separator before "viewState.txt". Survey "s1" maps to
        // ".../Surveys/s1viewState.txt".
        return MobiAuditApplication.getAppDataPath() + profileId + "/Surveys/" + surveyId + "viewState.txt";
    }

    /**
     * Reads an encrypted or unencrypted file from the file system
     * and returns the decrypted string version of it
     *
     * @param profileId The id of the profile
     * @param key The id of the survey
     * @param useAes Selects which cipher read is used when encryption is enabled
     * @return The decrypted string version of the file, or an empty string if it does not exist
     */
    public static String readViewState(String profileId, String key, boolean useAes) {
        try {
            String viewStatePath = FileStorage.getViewStatePath(profileId, key);
            String viewState;
            // A missing file gives "", not null. An existing file can still produce null from the
            // reader.
            if (!com.cylara.mobiaudit.util.FileStorage.fileExists(viewStatePath)) {
                viewState = "";
            } else {
                if (MobiAuditApplication.getInstance().isEncrypted()) {
                    // useAes must match the flag used in writeViewState for this file, because
                    // each read pairs with one kind of append.
                    if (useAes) {
                        viewState = CipherFileIo.readAes(viewStatePath);
                    } else {
                        viewState = CipherFileIo.read(viewStatePath);
                    }
                } else {
                    viewState = FileStorage.readFile(viewStatePath);
                }
                Log.d("", "VSS: readViewState, size: " + (viewState != null ? viewState.length(): "null"));
            }
            return viewState;
        } catch (Exception err) {
            // The failure is logged against the profile, then rethrown so the caller still sees
            // it.
            LogWriter.appendLog(profileId, "0", "VSAAPPEND", "E RVS: " + ExceptionUtils.getStackTrace(err));
            throw err;
        }
    }

    /**
     * @param profile The profile associated with the proto survey
     * @param key  used to delete the requested proto survey's contents
     */
    public static void deleteProto(Profile profile, String key) {
        com.cylara.mobiaudit.util.FileStorage.deleteFile(MobiAuditApplication.getAppDataPath()
                + profile.getId() + "/Protos/" + key + ".txt");
    }

    /**
     * Writes an encrypted or unencrypted file to the file system
     * based on the encryption setting
     *
     * @param profileId The id of the profile
     * @param key    The id of the survey
     * @param plainText         The string that you want to write
     */
    public static void writeSurvey(String profileId, String key, String plainText) {
        // The survey file is overwritten, not appended.
        String content = StringUtils.passThrough(plainText);
        String path = MobiAuditApplication.getAppDataPath() + profileId + "/Surveys/" + key + ".txt";
        try {
            FileStorage.writeFile(path, content);
        } catch (FileOperationException err) {
            LogWriter.appendLog(profileId, "0", "FILEWRITE", "E S: " + ExceptionUtils.getStackTrace(err));
            throw err;
        } catch (RetryFailedException err) {
            LogWriter.appendLog(profileId, "0", "FILEWRITE", "E S: " + ExceptionUtils.getStackTrace(err));
        }
    }

    /**
     * Appends to the view state file, encrypted or unencrypted
     * based on the encryption setting
     *
     * @param profileId The id of the profile
     * @param key The key
     * @param plainText         The string that you want to write
     * @param useAes Selects which cipher append is used when encryption is enabled
     */
    public static synchronized void writeViewState(String profileId, String key, String plainText, boolean useAes) {
        // Synchronized on the class, so concurrent appends to a view state do not interleave.
        // readViewState does not take this lock.
        try {
            String path = FileStorage.getViewStatePath(profileId, key);
            if (MobiAuditApplication.getInstance().isEncrypted()) {
                if (useAes) {
                    CipherFileIo.appendAes(path, plainText);
                } else {
                    CipherFileIo.append(path, plainText);
                }
            } else {
                // In plain mode the text is appended.
                com.cylara.mobiaudit.util.FileStorage.writeText(path, plainText, true);
            }
        } catch (Exception err) {
            LogWriter.appendLog(profileId, "0", "VSAAPPEND", "E AVS: " + ExceptionUtils.getStackTrace(err));
            throw err;
        }
    }

    /**
     * Deletes the file of a survey resource
     *
     * @param profile           The profile owning the resource
     * @param extSurveyResource The survey resource
     */
    public static void deleteResource(Profile profile, Resource extSurveyResource) {
        com.cylara.mobiaudit.util.FileStorage.deleteFile(extSurveyResource.getFilename());
    }


    /**
     * @param plainText the data to write to the file.
     * @param profileId the profile Id of the install
     */
    public static void writeData(String profileId, String plainText) {
        // There is no "/" before "data.txt". Profile "p1" gives dataPath + "p1data.txt", next to
        // the profile folder rather than inside it.
        String path = MobiAuditApplication.getAppDataPath() + profileId + "data.txt";
        String content = StringUtils.passThrough(plainText);
        try {
            FileStorage.writeFile(path, content);
        } catch (FileOperationException err) {
            LogWriter.appendLog(profileId, "0", "FILEWRITE", "E PR: " + ExceptionUtils.getStackTrace(err));
            throw err;
        } catch (RetryFailedException err) {
            LogWriter.appendLog(profileId, "0", "FILEWRITE", "E PR: " + ExceptionUtils.getStackTrace(err));
        }
    }

    public static void deleteViewState(String profileId, String surveyId) {
        com.cylara.mobiaudit.util.FileStorage.deleteFile(FileStorage.getViewStatePath(profileId, surveyId));
    }

    /**
     * Reads the decrypted file from the file system.
     *
     * @param profileId The Id of the profile. This comes from Profile
     * @param surveyId  used to determine the file path
     * @return The decrypted version of the file (if it was encrypted)
     */
    public static String readSurvey(String profileId, String surveyId) {
        String text = FileStorage.readFile(MobiAuditApplication.getAppDataPath() + profileId + "/Surveys/" + surveyId + ".txt");
        return StringUtils.unchanged(text);
    }

    /**
     * @param profileId the profile to get the file from
     * @return the contents of the data file.
     */
    public static String readData(String profileId) {
        String plainText = FileStorage.readFile(MobiAuditApplication.getAppDataPath() + profileId + "data.txt");
        // Returns null when the file could not be read.
        return plainText == null ? null : StringUtils.unchanged(plainText);
    }

    /**
     * Opens a reader on the survey file
     *
     * @param profileId The id of the profile
     * @param surveyId  The id of the survey
     * @return The file
     */
    public static FileReader openSurveyReader(String profileId, String surveyId) {
        // This opens the raw file. Nothing here decrypts it.
        return com.cylara.mobiaudit.util.FileStorage.openReader(MobiAuditApplication.getAppDataPath() + profileId + "/Surveys/" + surveyId + ".txt");
    }

    public static FileInputStream openSurveyStream(String profileId, String surveyId) {
        return com.cylara.mobiaudit.util.FileStorage.openInputStream(MobiAuditApplication.getAppDataPath() + profileId + "/Surveys/" + surveyId + ".txt");
    }

    /**
     * Reads the file but decrypts it if it was encrypted
     *
     * @param filepath The path for the file
     * @return The decrypted version of the file
     */
    public static String readFile(String filepath) {
        String result;
        // The current encryption setting picks the branch. The file must have been written while
        // the same setting was in force.
        if (MobiAuditApplication.getInstance().isEncrypted()) {
            byte[] bytes = com.cylara.mobiaudit.util.FileStorage.readBytes(filepath);
            // Null bytes are returned as null and not passed to decrypt.
            result = bytes == null ? null : CipherFileIo.decrypt(bytes);
        } else {
            result = com.cylara.mobiaudit.util.FileStorage.readText(filepath);
        }
        return result;
    }

    /**
     * Writes a file in the given path.
     * If encryption is disabled, the content will be written
     * plaintext to the target file. If encryption is enabled,
     * the content will be encrypted and then written
     * to the target file.
     *
     * @param filepath       The file path
     * @param content        The content to be written
     */
    private static void writeFile(String filepath, String content) {
        // The write path follows the same encryption setting that readFile checks, so files
        // written here read back through readFile.
        if (MobiAuditApplication.getInstance().isEncrypted()) {
            byte[] encrypted = CipherFileIo.encrypt(content);
            com.cylara.mobiaudit.util.FileStorage.writeBytesSafely(filepath, encrypted);
        } else {
            if (com.cylara.mobiaudit.util.FileStorage.writeText(filepath, content, false) != 0)
                throw new FileOperationException("File could not be written!");
        }
    }

    /**
     *
     * @param token the token.
     * @return the file that was opened for writing.
     */
    public static FileOutputStream openLocalizationWriter(String token) {
        // Localisation files are shared by all profiles and opened directly, without the
        // encryption branch.
        return com.cylara.mobiaudit.util.FileStorage.openOutputStream(MobiAuditApplication.getAppDataPath() + "Localizations/strings_" + token + ".txt", false);
    }

    public static FileReader openProtoReader(String profileId, String protoId) {
        return com.cylara.mobiaudit.util.FileStorage.openReader(MobiAuditApplication.getAppDataPath() + profileId + "/Protos/" + protoId + ".txt");
    }

    /**
     *
     * @param token the token.
     * @return the opened file.
     */
    public static FileInputStream openLocalizationStream(String token) {
        return com.cylara.mobiaudit.util.FileStorage.openInputStream(MobiAuditApplication.getAppDataPath() + "Localizations/strings_" + token + ".txt");
    }


    public static FileInputStream openProtoStream(String profileId, String protoId) {
        return com.cylara.mobiaudit.util.FileStorage.openInputStream(MobiAuditApplication.getAppDataPath() + profileId + "/Protos/" + protoId + ".txt");
    }
}
