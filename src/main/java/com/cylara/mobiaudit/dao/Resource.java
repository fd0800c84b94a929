/*
 * Gson holder with two kinds of fields. The server fields are copied by update from a newer remote
 * instance of the same resource. The local state is set on the device after download and never
 * comes from the remote copy.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.database.DatasetColumn;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A survey resource of the inbox ("resources" of GetInbox): a file downloaded from downloadPath
 * and stored at filename, or a dataset (contentType "dataset") kept in a per-profile database,
 * whose columns, filtering flag and modification times are recorded after its download. Saved with
 * the inbox and handed to the page as JSON.
 */
public class Resource {
	private String guid;
	private String nodeTypeGUID;
	private String originalFilename;
	private String contentType;
	private String lastModified;
	private String downloadPath;
	/**
	 * value is the name written; alternate only adds a name accepted when reading, so a file read
	 * with the upper-case key is written back in lower case.
	 */
	@SerializedName(value = "lastDateTimeRawDataSetDataIsModified", alternate = {"LastDateTimeRawDataSetDataIsModified"})
	private String lastDateTimeRawDataSetDataIsModified;
	@SerializedName(value = "lastDateTimeRawDataSetSecurityIsModified", alternate = {"LastDateTimeRawDataSetSecurityIsModified"})
	private String lastDateTimeRawDataSetSecurityIsModified;
	@SerializedName(value = "lastDateTimeSchemaIsModified", alternate = {"LastDateTimeSchemaIsModified"})
	private String lastDateTimeSchemaIsModified;

	// Local state
	private String filename;
	private boolean hasFiltering;
	/**
	 * Stays null until set; getColumns then returns null, not an empty list.
	 */
	private ArrayList<DatasetColumn> columns;

	public String getGuid() {
		return guid;
	}

	public String getNodeTypeGUID() {
		return nodeTypeGUID;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public String getContentType() {
		return contentType;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean isHasFiltering() {
		return hasFiltering;
	}

	public void setHasFiltering(boolean hasFiltering) {
		this.hasFiltering = hasFiltering;
	}

	/**
	 * A copy, so a caller that takes a column out of the list leaves the resource's own list whole.
	 */
	public ArrayList<DatasetColumn> getColumns() {
		// Shallow copy: the DatasetColumn objects are shared, so changing one still changes the
		// resource's column.
		return columns == null ? null : new ArrayList<DatasetColumn>(columns);
	}

	public void setColumns(ArrayList<DatasetColumn> columns) {
		// Stores the caller's list itself, not a copy, so later changes to that list show in the
		// resource.
		this.columns = columns;
	}

	public String getLastDateTimeRawDataSetDataIsModified() {
		return lastDateTimeRawDataSetDataIsModified;
	}

	public void setLastDateTimeRawDataSetDataIsModified(String lastDateTimeRawDataSetDataIsModified) {
		this.lastDateTimeRawDataSetDataIsModified = lastDateTimeRawDataSetDataIsModified;
	}

	public String getLastDateTimeRawDataSetSecurityIsModified() {
		return lastDateTimeRawDataSetSecurityIsModified;
	}

	public void setLastDateTimeRawDataSetSecurityIsModified(String lastDateTimeRawDataSetSecurityIsModified) {
		this.lastDateTimeRawDataSetSecurityIsModified = lastDateTimeRawDataSetSecurityIsModified;
	}

	public String getLastDateTimeSchemaIsModified() {
		return lastDateTimeSchemaIsModified;
	}

	public void setLastDateTimeSchemaIsModified(String lastDateTimeSchemaIsModified) {
		this.lastDateTimeSchemaIsModified = lastDateTimeSchemaIsModified;
	}

	/**
	 * Takes the server's fields from the remote copy of this resource; the local state (filename,
	 * columns, filtering flag) stays.
	 */
	public void update(Resource remote) {
		// guid is not copied, so the resource keeps its own identity.
		nodeTypeGUID = remote.nodeTypeGUID;
		originalFilename = remote.originalFilename;
		contentType = remote.contentType;
		lastModified = remote.lastModified;
		downloadPath = remote.downloadPath;
		lastDateTimeRawDataSetDataIsModified = remote.lastDateTimeRawDataSetDataIsModified;
		lastDateTimeRawDataSetSecurityIsModified = remote.lastDateTimeRawDataSetSecurityIsModified;
		lastDateTimeSchemaIsModified = remote.lastDateTimeSchemaIsModified;
	}
}
