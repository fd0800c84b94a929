package com.cylara.mobiaudit.surveys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.util.FileStorage;
import com.cylara.mobiaudit.util.StringUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * This class provides access to surveyAttachmentsKeys.txt and scaling of images when loading bitmaps.
 */
public class AttachmentCache {

    /**
     * Private constructor to prevent instantiation.
     */
    private AttachmentCache() {
        // Prevent instantiation
        if (InstanceHolder.INSTANCE != null) {
            // During the holder's own initialisation INSTANCE is still null. Any later
            // construction, for example through reflection, throws.
            throw new IllegalStateException("Already instantiated");
        }
    }

    /**
     * Calculates the inSampleSize value for loading a scaled bitmap.
     *
     * @param options   The {@link BitmapFactory.Options} for the bitmap file.
     * @param reqWidth  The requested width in pixels.
     * @param reqHeight The requested height in pixels.
     * @return The inSampleSize value
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Calculate ratios of height and width to requested height and
        // width
        final int heightRatio = height / reqHeight;
        // Integer division truncates. A 4000 × 1500 image requested at 1000 × 600 gives widthRatio
        // 4 and heightRatio 2, so the result is 4. reqWidth and reqHeight must be non-zero, or
        // this throws ArithmeticException.
        final int widthRatio = width / reqWidth;

        // Choose the largest ratio once either of them exceeds 1
        return heightRatio > 1 || widthRatio > 1 ? Math.max(heightRatio, widthRatio) : 1;
    }

    /**
     * Gets the singleton instance.
     *
     * @return Returns the instance.
     */
    public static AttachmentCache getInstance() {
        // The holder class is initialised on the first call, which makes creation lazy and
        // thread-safe.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final AttachmentCache INSTANCE = new AttachmentCache();
    }

    /**
     * Loads a bitmap from the local filesystem and scales it to
     * the given width and height.
     *
     * @param relFilepath The relPath relative to the external storage directory
     * @param reqWidth    The requested width in pixels
     * @param reqHeight   The requested height in pixels
     * @return The scaled Bitmap or null if not found
     */
    public Bitmap loadScaledBitmap(String relFilepath, int reqWidth, int reqHeight) {
        final File filepath = new File(Environment.getExternalStorageDirectory(), relFilepath);
        // A missing file returns null without any decoding.
        if (!filepath.exists()) {
            return null;
        }

        final String filename = filepath.getPath();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This must be reset, otherwise the second decodeFile also returns no bitmap.
        options.inJustDecodeBounds = false;

        // The result can still be null if the file is not a decodable image.
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Loads the attachment keys from the filesystem into a hashmap.
     *
     * @param profile The profile on which the interview is being performed
     * @param survey  The survey being performed
     * @return A hashmap of attachment keys to attachments.
     */
    public HashMap<String, AttachmentImage> loadAttachments(Profile profile, Survey survey) {
        return loadAttachmentMap(profile.getId(), survey.getId());
    }

    /**
     * Loads the attachment keys from the filesystem into a hashmap.
     *
     * @param profileId The profileId on which the interview is being performed. This comes from Profile
     * @param surveyId  The surveyId being performed. This comes from Survey
     * @return A hashmap of attachment keys to attachments.
     */
    public HashMap<String, AttachmentImage> loadAttachmentMap(String profileId, String surveyId) {
        final String keys = readKeys(profileId, surveyId);
        HashMap<String, AttachmentImage> attachments;
        // If the keys file is missing or unreadable, the result is an empty map, never null.
        if (keys == null) {
            attachments = new HashMap<>();
        } else {

            final Type type = new TypeToken<HashMap<String, AttachmentImage>>() {
            }.getType();
            final Gson gson = new Gson();
            attachments = gson.fromJson(keys, type);
            // Gson returns null for empty input, so that case also becomes an empty map.
            if (attachments == null) {
                attachments = new HashMap<>();
            }
        }
        return attachments;
    }

    /**
     * Deletes an attachment
     *
     * @param attachment The attachment to be deleted
     */
    public void deleteAttachment(AttachmentImage attachment) {
        // The stored filename is appended to the data path with no separator added.
        FileStorage.deleteFile(MobiAuditApplication.getAppDataPath() + attachment.getFilename());
    }

    /**
     * Saves attachments from memory to the file system.
     *
     * @param profile            Need the id for the file storage path
     * @param survey             Need the id for the file storage path
     * @param attachmentsHashMap A hashmap of attachment keys to attachments
     */
    public void saveAttachments(Profile profile, Survey survey, HashMap<String, AttachmentImage> attachmentsHashMap) {
        saveAttachmentMap(profile.getId(), survey.getId(), attachmentsHashMap);
    }

    /**
     * Saves the serialized attachment keys to the file system.
     *
     * @param profileId The profileId for the file storage path. This comes from Profile
     * @param surveyId  The surveyId for the file storage path. This comes from Survey
     * @param keys      The serialized attachment keys
     */
    public void saveKeys(String profileId, String surveyId, String keys) {
        String cryptKeys = StringUtils.passThrough(keys);
        // append is false, so every save replaces the whole keys file.
        FileStorage.writeText(MobiAuditApplication.getAppDataPath() + "/" + profileId + "/" + surveyId + "/surveyAttachmentsKeys.txt", cryptKeys, false);
    }

    /**
     * Saves attachments from memory to the file system.
     *
     * @param profileId          The profileId for the file storage path. This comes from Profile
     * @param surveyId           The surveyId for the file storage path. This comes from Survey
     * @param attachmentsHashMap A hashmap of attachment keys to attachments
     */
    public void saveAttachmentMap(String profileId, String surveyId, HashMap<String, AttachmentImage> attachmentsHashMap) {
        final Gson gson = new Gson();   // Gson for saving the attachments
        String keys = gson.toJson(attachmentsHashMap);
        // The whole map is serialised. Callers must pass every attachment, not only the changed
        // ones, or the others are lost.
        saveKeys(profileId, surveyId, keys);
    }

    /**
     * Reads the attachment keys file from the file system.
     *
     * @param profileId The id of the profile
     * @param surveyId  The id of the survey
     * @return The file contents, or null if it could not be read
     */
    public String readKeys(String profileId, String surveyId) {
        // Here a "/" is put after the data path. FileStorage and LogWriter join the data path
        // straight to the profile id.
        String result = FileStorage.readText(MobiAuditApplication.getAppDataPath() + "/" + profileId + "/" + surveyId + "/surveyAttachmentsKeys.txt");
        return result == null ? null : StringUtils.unchanged(result);
    }

    /**
     * Get the local file path for the thumbnail of the attachment
     *
     * @param profileId The id of the profile.
     * @param surveyId  The id of the survey.
     * @param key       The attachment key.
     * @return The thumbnail path.
     */
    public String getThumbnailPath(String profileId, String surveyId, String key) {
        final HashMap<String, AttachmentImage> map = loadAttachmentMap(profileId, surveyId);
        // The key must be present in the saved map. Otherwise attachment is null and the next line
        // throws.
        final AttachmentImage attachment = map.get(key);
        // Every ".txt" is replaced. For example, "p/s/img.txt" becomes "p/s/imgthumb.txt".
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MobiAuditApplication.getAppDataPath() + attachment.getFilename().replace(".txt", "thumb.txt");
    }
}
