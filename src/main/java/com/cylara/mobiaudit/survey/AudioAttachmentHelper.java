/*
 * Lets a survey question attach an audio clip: startRecording stores the script patterns and
 * question id, then opens a chooser offering a sound recorder that writes to a fixed output file,
 * next to an audio picker. The activity result is passed to onAudioResult, which resolves a file
 * path in handlePickedAudio and hands it to saveAttachment. saveAttachment copies the clip under
 * the profile and survey folder with a random id and writes a JSON metadata file next to it. It
 * then marks the survey as having attachments and records the entry in the attachment cache.
 * Success and failure are reported back by running scripts on surveyActivity, built from the
 * stored patterns.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.util.FileStorage;
import com.cylara.mobiaudit.util.intents.IntentUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AudioAttachmentHelper {
    /**
     * Question id set by startRecording and stored on each attachment saved afterwards.
     */
    String questionId;
    private static final String TAG = AudioAttachmentHelper.class.getName();
    /**
     * Script patterns come from startRecording: failureFormat takes one %s for the cause, and
     * answerFormat takes the attachment id and then the type.
     */
    String failureFormat;
    String answerFormat;
    /**
     * Duration is shared across calls. onAudioResult sets it from the result's "length" extra or
     * to "00:00". buildMetadataJson replaces it with the retriever's millisecond value when one
     * exists, and otherwise writes the stored value.
     */
    String duration;
    /**
     * Output file of the current recording. startRecording clears it and then sets it, and
     * handlePickedAudio falls back to it when the result carries no data.
     */
    private Uri outputUri;
    public SurveyActivity surveyActivity;
    /**
     * Optional name pattern for the stored attachment; null keeps the original file name.
     */
    private String fileNameTemplate;

    public AudioAttachmentHelper() {
    }

    public AudioAttachmentHelper(SurveyActivity surveyActivity) {
        this.surveyActivity = surveyActivity;
    }

    /**
     * Wraps getOutputFile as a file URI; only type 9 yields a file.
     */
    public static Uri getOutputUri(int type) {
        return Uri.fromFile(getOutputFile(type));
    }

    /** Returns the file for an audio recording, or null if none can be created */
    private static File getOutputFile(int type) {
        // Every call resolves to the same "My_Recording.mp4" in a MobiAudit folder under the
        // public ringtones directory, so a new recording replaces the last one there until
        // saveAttachment copies it out.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "MobiAudit");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        File mediaFile;
        // Any type other than 9 gives no file.
        if (type == 9) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "My_Recording" + ".mp4");
        }
        else {
            return null;
        }

        return mediaFile;
    }

    private String getLocalizedString(String key) {
        return StringManager.getInstance().getString(key);
    }

    public String handlePickedAudio(Intent data) {
        String path = null;
        // With no intent at all, the recording was written to the output file, which is created
        // here if startRecording did not set it.
        if (data == null) {
            if (outputUri == null) {
                outputUri = getOutputUri(9);
            }
            path = outputUri.getPath();
        } else {
            Uri uri = data.getData();
            // An intent without a URI also falls back to the output file.
            if (uri == null) {
                path = outputUri.getPath();
            } else {
                // A content URI is mapped to a file path by reading the DATA column of the first
                // row; the Images constant names the same "_data" column that audio rows use.
                Cursor cursor = surveyActivity.getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                if (cursor == null) {
                    // Providers that return no cursor use the URI's own path.
                    path = uri.getPath();
                } else {
                    cursor.moveToFirst();
                    path = cursor.getString(0);
                    cursor.close();
                }
            }
        }
        if (path != null) {
            String attId;
            // Any failure while copying or registering the file is reported to the script with a
            // fixed cause and yields null.
            try {
                attId = saveAttachment(path);
            } catch (Exception e) {
                e.printStackTrace();
                reportError("something strange happened");
                attId = null;
            }
            return attId;
        }
        reportError("no audio selected");
        return null;
    }

    /**
     * Builds the JSON stored beside an attachment: date, duration, mimetype, title and size, all
     * as quoted strings. Retriever values come first. A missing date becomes the current time as
     * dd/MM/yyyy HH:mm:ss, and a missing title becomes the last path segment. A non-null fileName
     * overrides the title. For example, size 52341 is written as "size": "52341".
     */
    @SuppressLint("NewApi")
    public String buildMetadataJson(String path, long size, String fileName) {
        String result = null;
        boolean success = false;
        // MediaMetadataRetriever needs API 10 (GINGERBREAD_MR1); older devices go straight to the
        // reduced form below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
                metaRet.setDataSource(path);
                String value;
                value = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // millisec as string
                if (value == null) {
                    value = duration;
                } else {
                    duration = value;
                }
                String title;
                title = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (title == null) {
                    // The title falls back to the text after the last slash, e.g.
                    // "/sdcard/a/clip.m4a" gives "clip.m4a".
                    title = path.substring(path.lastIndexOf("/") + 1);
                }
                String date;
                date = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (date == null) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                    date = sdf.format(cal.getTime());
                }
                result = "{" + "\"date\": " + "\"" + date + "\"" + "," + "\"duration\": " + "\"" + duration + "\"" + "," + "\"mimetype\": " + "\""
                        + metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) + "\"" + ","
                        + "\"title\": " + "\"" + (fileName != null ? fileName : title) + "\"" + "," + "\"size\": " + "\"" + size + "\"" + "}";
                metaRet.release();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                // When the retriever fails, success stays false and the reduced form below
                // replaces this value.
                result = "{}";
            }
        } else {
            result = "{}";
        }

        // The reduced form has no mimetype and is used on old devices or when the retriever
        // throws. Its title is taken from the last slash onward, so it keeps the leading slash.
        if (!success) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            String date = sdf.format(cal.getTime());
            int ind = path.lastIndexOf("/");
            String title = path.substring(ind);
            result = "{" + "\"date\": " + "\"" + date + "\"" + "," + "\"duration\": " + "\"" + duration + "\"" + ","
                    + "\"title\": " + "\"" + (fileName != null ? fileName : title) + "\"" + "," + "\"size\": " + "\"" + size + "\"" + "}";
        }
        return result;
    }

    /**
     * Handles the activity result of the chooser opened by startRecording, which must have run
     * first because answerFormat and failureFormat come from it.
     */
    public void onAudioResult(int resultCode, Intent data) {
        // Any code other than RESULT_OK is reported as a user cancel.
        if (resultCode == Activity.RESULT_OK) {
            // The "length" extra, when present, seeds duration before metadata is built;
            // buildMetadataJson may overwrite it.
            CharSequence tmp = data != null ? data.getCharSequenceExtra("length") : null;
            if (tmp != null) {
                duration = tmp.toString();
            } else {
                duration = "00:00";
            }

            final String audioId = handlePickedAudio(data);
            if (audioId != null) {
                // answerFormat takes the attachment id and then the type "audio", and the script
                // runs on surveyActivity. A null id was already reported as a failure by
                // handlePickedAudio.
                String call = String.format(Locale.US, this.answerFormat, audioId, "audio");
                surveyActivity.evaluateScript(call);
            }
        } else {
            // user cancel
            reportError("user cancel");
        }
    }

    public void setSurveyActivity(SurveyActivity surveyActivity) {
        this.surveyActivity = surveyActivity;
    }

    /**
     * Without a failure pattern, the cause is only logged.
     */
    void reportError(String cause) {
        if (failureFormat != null) {
            surveyActivity.evaluateScript(String.format(Locale.US, failureFormat, cause));
        } else {
            Log.e(TAG, "audioFail: " + cause);
        }
    }

    /**
     * 
     * @param successScript
     *            a script pattern with string parameters for the attachment id and the attachment type
     * @param failureScript
     *            a script, pattern: "%s" with one string parameter for the cause
     */
    void startRecording(String successScript, String failureScript, String qid) {
        // Clears the previous output before storing this request's patterns and question id.
        outputUri = null;
        failureFormat = failureScript;
        answerFormat = successScript;
        this.questionId = qid;

        List<Intent> audioIntents = new ArrayList<Intent>();

        Intent audioPickerIntent = new Intent(Intent.ACTION_PICK);
        audioPickerIntent.setType("vnd.android.cursor.dir/audio");
        audioPickerIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        Intent audioIntent = new Intent();
        audioIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // The recorder is asked to write to the fixed output file; handlePickedAudio falls back to
        // this URI when the result has no data.
        outputUri = getOutputUri(9);
        audioIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The picker goes in as an extra initial intent, so the chooser shows it next to the
        // recorder apps.
        IntentUtils.addIntent(audioIntents, audioPickerIntent);
        Intent chooser = Intent.createChooser(audioIntent, getLocalizedString("R.string.title_getaudio_select_source"));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, audioIntents.toArray(new Parcelable[] {}));
        // The result arrives in surveyActivity's onActivityResult with request code 8667.
        surveyActivity.startActivityForResult(chooser, 8667);
    }

    /**
     * Returns the stored metadata JSON for an attachment id, or "{}" when the metadata file cannot
     * be read.
     */
    public String getMetadata(String attID) {
        AttachmentImage ai = AttachmentCache.getInstance().loadAttachmentMap(this.surveyActivity.profileId, this.surveyActivity.surveyId).get(attID);
        // The metadata path is the attachment file name with ".txt" replaced by "meta.txt", e.g.
        // "p/s/abc.txt" becomes "p/s/abcmeta.txt", matching what saveAttachment writes.
        String metaPath = MobiAuditApplication.getAppDataPath() + ai.getFilename().replace(".txt", "meta.txt");
        String result = FileStorage.readText(metaPath);
        if (result == null) {
            result = "{}";
        }
        return result;
    }

    String saveAttachment(String originalPath) throws IOException {
        // A random UUID serves as both the attachment id and the base file name, so saving the
        // same clip twice makes two separate attachments.
        String attachmentID = UUID.randomUUID().toString();
        // The clip is stored as "<id>.txt" under profileId/surveyId; the metadata file below
        // shares the base name with a "meta.txt" suffix.
        org.apache.commons.io.FileUtils.copyFile(new File(originalPath), new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + "/" + surveyActivity.profileId + "/"
                + surveyActivity.surveyId + "/" + attachmentID + ".txt"));
        // Metadata is read from the source file, not from the copy; a null fileName makes the
        // title come from the file itself.
        String header = buildMetadataJson(originalPath, FileStorage.fileLength(originalPath), null);

        FileStorage.writeText(MobiAuditApplication.getAppDataPath() + "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + attachmentID + "meta.txt", header, false);

        // update attachment cache to contain new audio attachment reference
        InboxManager.getInstance().getInbox(this.surveyActivity.profileId).getSurveyById(this.surveyActivity.surveyId).setHasAttachments(true);
        final AttachmentCache attachmentCache = AttachmentCache.getInstance();
        final HashMap<String, AttachmentImage> attachmentCacheMap = attachmentCache.loadAttachmentMap(this.surveyActivity.profileId, surveyActivity.surveyId);
        final AttachmentImage attachmentImage = new AttachmentImage();

        // With a template, "%ORIGINALFILENAME%" becomes the source name without its extension. The
        // result goes through MobiAuditJSStuff.getFirstFreeAttachmentName, and the source
        // extension is appended. Example: template "Q1_%ORIGINALFILENAME%" with
        // "/sdcard/rec/talk.m4a" gives "Q1_talk" before the lookup, then ".m4a" after it.
        if (fileNameTemplate != null) {
            String tempTemplate = fileNameTemplate;
            int ind = fileNameTemplate.indexOf("%ORIGINALFILENAME%");
            if (ind >= 0) {
                final String origFilename = originalPath.substring(originalPath.lastIndexOf("/") + 1);
                // The source name must contain a dot here; without one, substring throws and
                // handlePickedAudio reports a failure.
                final String bareFileName = origFilename.substring(0, origFilename.lastIndexOf("."));
                tempTemplate = tempTemplate.replace("%ORIGINALFILENAME%", bareFileName);
            }

            String freeFileName = MobiAuditJSStuff.getFirstFreeAttachmentName(tempTemplate, this.surveyActivity.profileId, this.surveyActivity.surveyId);
            int extInd = originalPath.lastIndexOf(".");
            freeFileName = freeFileName + originalPath.substring(extInd);//.ext including '.'
            attachmentImage.setOriginalName(freeFileName);
        } else {
            attachmentImage.setOriginalName(originalPath.substring(originalPath.lastIndexOf("/") + 1));
        }
        attachmentImage.setDeleted(false);

        attachmentImage.setFilename(surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + attachmentID + ".txt");
        attachmentImage.setId(attachmentID);
        attachmentImage.setQid(questionId);
        attachmentImage.setType("audio");
        attachmentImage.setSynced(false);
        // The new entry is added to the cached map and the whole map is saved, so the cache knows
        // the attachment before its id is returned.
        attachmentCacheMap.put(attachmentID, attachmentImage);
        attachmentCache.saveAttachmentMap(this.surveyActivity.profileId, surveyActivity.surveyId, attachmentCacheMap);
        return attachmentID;
    }

    public void setFileNameTemplate(String fileNameTemplate) {
        this.fileNameTemplate = fileNameTemplate;
    }
}
