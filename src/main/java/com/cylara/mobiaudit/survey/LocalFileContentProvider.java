/*
 * Content provider that only opens files: a URI path is resolved below the external storage root
 * and handed out as a read-only descriptor. Every other operation throws
 * UnsupportedOperationException.
 */
package com.cylara.mobiaudit.survey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * Provides read-only access to files in external storage.
 */
public class LocalFileContentProvider extends ContentProvider {
	private static final String TAG = LocalFileContentProvider.class.getName();

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Returns null when the path leaves the storage root or when opening fails. The requested mode
	 * is ignored, and access is always read-only.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor pfd = null;
		try {
			// Every request is logged at error level with its path.
			Log.e(TAG, "##Content requested: " + uri.getPath());

			File root = Environment.getExternalStorageDirectory();
			// The URI path is appended to the root as text, so "/Music/a.mp3" maps to
			// <root>/Music/a.mp3.
			File file = new File(root + uri.getPath());
			// reject paths that lead outside external storage
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				// Canonical paths resolve ".." first, so "/../x" lands outside and is refused. The
				// trailing separator also refuses the root itself and sibling folders whose names
				// begin with the root's name.
				return null;
			}
			pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			return pfd;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pfd;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
