/*
 * Gson data holder whose SerializedName annotations map the server's capitalised column names onto
 * the fields. The same class therefore parses server rows and, serialized again, gives the page
 * those same names. The numeric fields are boxed (Integer, Long), so a missing or null column
 * stays null instead of becoming 0. surveyInstanceID and fileName have setters only, so they are
 * written here but read only through serialization.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the server dataset "/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments" (getDataSet.asp,
 * dataset.data[]); the page gets the same shape for the attachments stored on the device. The
 * dates are ISO text.
 */
public class InboxAPIAttachment {
	/**
	 * Each serialized name must match the dataset column exactly, because Gson matches names
	 * case-sensitively.
	 */
	@SerializedName("SurveyInstanceID")
	private String surveyInstanceID;
	@SerializedName("AttachmentID")
	private String attachmentID;
	@SerializedName("FileName")
	private String fileName;
	@SerializedName("FilePath")
	private String filePath;
	@SerializedName("FileExtension")
	private String fileExtension;
	@SerializedName("ContentType")
	private String contentType;
	@SerializedName("Password")
	private String password;
	@SerializedName("InternalIDFull")
	private String internalIDFull;
	@SerializedName("ProtoQuestionID")
	private String protoQuestionID;
	@SerializedName("AttachmentPosition")
	private Integer attachmentPosition;
	/**
	 * Long, since a file size can pass the int limit of about 2 GB.
	 */
	@SerializedName("FileSizeInBytes")
	private Long fileSizeInBytes;
	/**
	 * Kept as text, not parsed, so it reaches the page in the server's form.
	 */
	@SerializedName("DateAttached")
	private String dateAttached;
	/**
	 * The image size fields stay null for rows that lack them, because Gson leaves a missing field
	 * at its default.
	 */
	@SerializedName("SurveyImageWidth")
	private Integer surveyImageWidth;
	@SerializedName("SurveyImageHeight")
	private Integer surveyImageHeight;

	public void setSurveyInstanceID(String surveyInstanceID) {
		this.surveyInstanceID = surveyInstanceID;
	}

	public String getAttachmentID() {
		return attachmentID;
	}

	public void setAttachmentID(String attachmentID) {
		this.attachmentID = attachmentID;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getInternalIDFull() {
		return internalIDFull;
	}

	public void setInternalIDFull(String internalIDFull) {
		this.internalIDFull = internalIDFull;
	}

	public String getProtoQuestionID() {
		return protoQuestionID;
	}

	public void setProtoQuestionID(String protoQuestionID) {
		this.protoQuestionID = protoQuestionID;
	}

	/**
	 * Returns null when the row had no position; unboxing that into an int throws
	 * NullPointerException.
	 */
	public Integer getAttachmentPosition() {
		return attachmentPosition;
	}

	public void setAttachmentPosition(Integer attachmentPosition) {
		this.attachmentPosition = attachmentPosition;
	}

	public Long getFileSizeInBytes() {
		return fileSizeInBytes;
	}

	public void setFileSizeInBytes(Long fileSizeInBytes) {
		this.fileSizeInBytes = fileSizeInBytes;
	}

	public String getDateAttached() {
		return dateAttached;
	}

	public void setDateAttached(String dateAttached) {
		this.dateAttached = dateAttached;
	}

	public Integer getSurveyImageWidth() {
		return surveyImageWidth;
	}

	public void setSurveyImageWidth(Integer surveyImageWidth) {
		this.surveyImageWidth = surveyImageWidth;
	}

	public Integer getSurveyImageHeight() {
		return surveyImageHeight;
	}

	public void setSurveyImageHeight(Integer surveyImageHeight) {
		this.surveyImageHeight = surveyImageHeight;
	}
}
