/*
 * Holds the metadata for one attached file, such as its local path, original name, type, size,
 * sync and deletion flags and image dimensions, and derives its MIME type from the original name's
 * extension. The getters and setters read and write the fields directly.
 */
package com.cylara.mobiaudit.dao;

import android.webkit.MimeTypeMap;

import java.util.Date;
import java.util.Locale;

public class AttachmentImage {
	Integer AttachmentPosition;
	Long fileSizeInBytes;
	String filename;
	String type, originalName;
	String id;
	boolean deleted, synced;
	String qid;
	/**
	 * Creation time in epoch milliseconds; defaults to the moment the object is built.
	 */
	long timeCreated = new Date().getTime();
	boolean silentAudioRecording;
	String password;
	Integer SurveyImageHeight;
	Integer SurveyImageWidth;

	/**
	 * The extension is the text after the last dot, lower-cased with Locale.US so the result does
	 * not depend on the device locale. Examples: type audio with "clip.MP4" gives audio/mp4
	 * whatever the map holds for mp4; "scan.xyz", which has no map entry, gives image/jpeg; a
	 * null, empty or dotless name gives whatever the map returns for jpg.
	 */
	public String getAttachmentMimeType() {
		String originalName = this.getOriginalName();
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String mimeType = null;
		String ext = null;
		if (originalName != null && !originalName.equals("") && originalName.lastIndexOf('.') >= 0) {
			ext = originalName.substring(originalName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			if ("audio".equals(this.getType()) && "mp4".equals(ext))
				mimeType = "audio/mp4";
			else
				mimeType = map.getMimeTypeFromExtension(ext);
			if (mimeType == null || mimeType.equals(""))
				mimeType = "image/jpeg";
		} else {
			mimeType = map.getMimeTypeFromExtension("jpg");
		}
		return mimeType;
	}

	public Integer getAttachmentPosition() {
		return AttachmentPosition;
	}

	public Long getFileSizeInBytes() {
		return fileSizeInBytes;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Expects filename to be set. Keeps the text after the last slash, so "/a/b.jpg" gives
	 * "b.jpg", and a name with no slash comes back unchanged.
	 */
	public String getFilenameNameOnly() {
		int slashIndex = filename.lastIndexOf('/');
		String filenameNoPath = "";
		if (slashIndex > -1) {
			filenameNoPath = filename.substring(slashIndex + 1);
		} else {
			filenameNoPath = filename;
		}
		return filenameNoPath;
	}

	public String getId() {
		return id;
	}

	public String getOriginalName() {
		return originalName;
	}

	public String getPassword() {
		return password;
	}

	public String getQid() {
		return qid;
	}

	public Integer getSurveyImageHeight() {
		return SurveyImageHeight;
	}

	public Integer getSurveyImageWidth() {
		return SurveyImageWidth;
	}

	public long getTimeCreated() {
		return timeCreated;
	}

	public String getType() {
		return type;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isSilentAudioRecording() {
		return silentAudioRecording;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setAttachmentPosition(Integer attachmentPosition) {
		AttachmentPosition = attachmentPosition;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setFileSizeInBytes(Long fileSizeInBytes) {
		this.fileSizeInBytes = fileSizeInBytes;
	}

	public void setFilename(String localFilename) {
		this.filename = localFilename;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public void setSilentAudioRecording(boolean silentAudioRecording) {
		this.silentAudioRecording = silentAudioRecording;
	}

	public void setSurveyImageHeight(Integer surveyImageHeight) {
		SurveyImageHeight = surveyImageHeight;
	}

	public void setSurveyImageWidth(Integer surveyImageWidth) {
		SurveyImageWidth = surveyImageWidth;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public void setTimeCreated(long timeCreated) {
		this.timeCreated = timeCreated;
	}

	public void setType(String type) {
		this.type = type;
	}

}
