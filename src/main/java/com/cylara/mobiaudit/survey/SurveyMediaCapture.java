/*
 * Lets a survey page attach photos and videos. It launches camera-or-picker chooser activities,
 * turns the returned result into a local file path, copies that file into the survey's app-data
 * folder under a fresh UUID, writes a metadata JSON file (EXIF for images, MediaMetadataRetriever
 * data for videos), registers an AttachmentImage in AttachmentCache and marks the survey as having
 * attachments. startImageCapture or startVideoCapture must run first, because they store the
 * success and failure script templates and the question id that the result handlers later format
 * and pass to SurveyActivity.evaluateScript. pendingUri and the static lastImageFilename record
 * where the camera was told to write, and saveState/restoreState carry the callbacks and
 * lastImageFilename across activity recreation.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.util.FileStorage;
import com.cylara.mobiaudit.util.intents.IntentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class SurveyMediaCapture {

	/**
	 * Static, so it is shared by every instance. When the camera returns no intent, or one without
	 * data, and pendingUri is null, it is the fallback output path. saveState/restoreState carry
	 * it across activity recreation.
	 */
	private static String lastImageFilename = null;
	private static final String logTag = SurveyMediaCapture.class.getName();
	
	/**
	 * Has one-second resolution, so two requests of the same type made within the same second map
	 * to the same file name.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	public static Uri createOutputUri(int type) {
		return Uri.fromFile(createOutputFile(type));
	}

	/**
	 * Only type 1 (IMG prefix, .jpg) and type 3 (VID prefix, .mp4) produce a file. Any other type,
	 * or a MobiAudit folder under public Pictures that cannot be created, returns null. Each
	 * successful call also overwrites lastImageFilename.
	 */
	public static File createOutputFile(int type) {
		File file = null;
		File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobiAudit");
		if (path.exists() || path.mkdirs()) {
			if (type == 1) {
				lastImageFilename = path.getPath() + File.separator + "IMG" + timestampFormat.format(new Date()) + ".jpg";
				file = new File(lastImageFilename);
			} else if (type == 3) {
				lastImageFilename = path.getPath() + File.separator + "VID" + timestampFormat.format(new Date()) + ".mp4";
				file = new File(lastImageFilename);
			} 
		} 
		return file;
	}

	/**
	 * Finds the video's path in one of three ways. With no intent or no data, the camera wrote to
	 * pendingUri, which is rebuilt from lastImageFilename if this instance lost it. A content URI
	 * is looked up in the media store's DATA column, falling back to the URI's own path when the
	 * query gives no cursor. If the path is still null, the stream is copied to a new temp file. A
	 * found path is saved and its id returned; failures go through showError and give null.
	 */
	private String handleVideoIntent(Intent videoReturnedIntent) {
		String path = null;

		if (videoReturnedIntent == null) {
			if (pendingUri == null) {
				pendingUri = Uri.fromFile(new File(lastImageFilename));
			}
			path = pendingUri.getPath();
			broadcastMediaScan(pendingUri);

		} else {
			Uri contentUri = videoReturnedIntent.getData();
			if (contentUri == null) {
				if (pendingUri == null) {
					pendingUri = Uri.fromFile(new File(lastImageFilename));
				}
				path = pendingUri.getPath();
				broadcastMediaScan(pendingUri);

			} else {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = surveyActivity.getContentResolver().query(contentUri, proj, null, null, null);
				if (cursor == null) {
					path = contentUri.getPath();
				} else {
					cursor.moveToFirst();
					path = cursor.getString(0);
					cursor.close();
				}
				if (path == null) {
					// copyToTempFile points pendingUri at the new copy, so the scan below indexes
					// that copy; when the DATA column supplied a path, pendingUri is still the
					// camera output chosen at launch.
					path = copyToTempFile(contentUri);
				}
				if (path != null) {
					broadcastMediaScan(pendingUri);
				}
			}
		}
		String videoId = null;
		if (path != null) {
			try {
				videoId = saveVideo(path);
			} catch (Exception e) {
				e.printStackTrace();
				showError("something strange happened");
			}

		} else {
			showError("no image selected");
		}

		return videoId;
	}
	
	
	/**
	 * Resolves the path exactly as handleVideoIntent does, but saves through saveImage, which also
	 * returns null for a file that does not decode as a bitmap.
	 */
	public String handleImageIntent(Intent imageReturnedIntent) {
		String path = null;

		if (imageReturnedIntent == null) {
			if (pendingUri == null) {
				pendingUri = Uri.fromFile(new File(lastImageFilename));
			}
			path = pendingUri.getPath();
			broadcastMediaScan(pendingUri);

		} else {
			Uri contentUri = imageReturnedIntent.getData();
			if (contentUri == null) {
				if (pendingUri == null) {
					pendingUri = Uri.fromFile(new File(lastImageFilename));
				}
				path = pendingUri.getPath();
				broadcastMediaScan(pendingUri);

			} else {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = surveyActivity.getContentResolver().query(contentUri, proj, null, null, null);
				if (cursor == null) {
					path = contentUri.getPath();
				} else {
					cursor.moveToFirst();
					path = cursor.getString(0);
					cursor.close();
				}
				if (path == null) {
					path = copyToTempFile(contentUri);
				}
				if (path != null) {
					broadcastMediaScan(pendingUri);
				}
			}
		}
		String imageId = null;
		if (path != null) {
			try {
				imageId = saveImage(path);
			} catch (Exception e) {
				e.printStackTrace();
				showError("something strange happened");
			}

		} else {
			showError("no image selected");
		}

		return imageId;
	}
	
	
	/**
	 * Handles a multi-selection on a background thread. Each clip item is copied to its own temp
	 * file and saved as an image, and each id triggers the success script on the UI thread, so the
	 * page gets one callback per saved picture. A failing item reports an error and the loop
	 * continues with the next one. The loading dialog shown before the task is dismissed in
	 * onPostExecute after the last item.
	 */
	@TargetApi(16)
	private void processClipData(final Intent intent) {
		if (surveyActivity == null || intent == null ) {
			return;
		}
		
		// With no clip data or zero items, no dialog is shown and no callback fires.
		if (intent.getClipData()==null || intent.getClipData().getItemCount()<1) {
			return;
		}
		surveyActivity.showLoadingDialog(localize("ma_message_loading"));
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
		        final ClipData clip = intent.getClipData();
				int countItems = clip.getItemCount();
				for (int x = 0 ; x<countItems; x++) {
					try {	
					    final ClipData.Item clipItem = clip.getItemAt(x);
					    final String path = copyToTempFile(clipItem.getUri());
					    if (path != null) {
					    	try {
								final String imageId = saveImage(path);
								surveyActivity.runOnUiThread(new Runnable() {
									public void run() {
										// saveImage has reported an item that is no picture and gives no id
										if (imageId != null) {
											surveyActivity.evaluateScript(String.format(Locale.US, callBackWin, imageId, "image"));
										}
									}
								});								
								
						    } catch (Exception e) {
								e.printStackTrace();
								showError("Failed to process image. Error: 5462");
							}
						} else {
							showError("Failed to process image. Error: 5463");
						}
						
					  
					} catch (Exception e) {
						showError("Failed to process image. Error: 5464");
					}    				
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				surveyActivity.dismissProgressDialog();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	
	/**
	 * Copies the stream behind the URI into a fresh IMG…jpg file from createOutputUri(1), which
	 * also replaces pendingUri and lastImageFilename. It returns that file's path. It returns null
	 * when the URI has no authority, or when opening, creating or copying fails. The output stream
	 * is closed in the inner finally and the input in the outer one, so the error paths close them
	 * too.
	 */
	private String copyToTempFile(Uri contentUri) {
		if (contentUri.getAuthority() != null) {
			InputStream in = null;
			try {
				in = surveyActivity.getContentResolver().openInputStream(contentUri);
				pendingUri = createOutputUri(1);
				String path = pendingUri.getPath();
				FileOutputStream out = new FileOutputStream(path);
				try {
					IOUtils.copy(in, out);
					out.flush();
				} finally {
					out.close();
				}
				return path;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			return null;
		}

	}

	/**
	 * The chooser's main entry is an openable image GET_CONTENT, with multiple selection allowed
	 * on API 16 and above. Extra initial entries are the camera, told to write to a fresh
	 * pendingUri, and an image ACTION_PICK. The result returns to the activity under request code
	 * 7885.
	 */
	private void startImageChooser() {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
		galleryIntent.setType("image/*");
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN) {
			galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		List<Intent> intentList = new ArrayList<Intent>();

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		pendingUri = createOutputUri(1);

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
		IntentUtils.addIntent(intentList, cameraIntent);

		// get the picker list
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		IntentUtils.addIntent(intentList, intent);

		Intent chooserIntent = Intent.createChooser(galleryIntent, localize("R.string.title_getimage_select_source"));

		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
		surveyActivity.startActivityForResult(chooserIntent, 7885);
	}

	private String localize(String key) {
		return StringManager.getInstance().getString(key);
	}

	/**
	 * Builds JSON by string concatenation from the photo's EXIF tags. Latitude and longitude
	 * become decimal degrees; other values are written as raw strings, and a missing tag appears
	 * as the text null inside quotes. Altitude fields are added only above API 9. If the EXIF data
	 * cannot be read, the plain text Data Unavailable is returned instead of JSON.
	 */
	@SuppressLint("InlinedApi")
	private String readExifJson(String filename) {
		String result = "Data Unavailable";
		ExifInterface exif;
		try {
			exif = new ExifInterface(filename);
			result = "{";
			if (Build.VERSION.SDK_INT > 9) {
				result += "\"altitude\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) + "\","
						+ "\"altitudeRef\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) + "\",";
			}
			result += "\"latitude\": \"" + parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)) + "\"," + "\"latitudeRef\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) + "\","
					+ "\"longitude\": \"" + parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)) + "\"," + "\"longitudeRef\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) + "\","
					+ "\"gpsDateStamp\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) + "\"," + "\"gpsTimeStamp\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) + "\","
					+ "\"dateTime\": \"" + exif.getAttribute(ExifInterface.TAG_DATETIME) + "\"," + "\"make\": \"" + exif.getAttribute(ExifInterface.TAG_MAKE) + "\"," + "\"model\": \""
					+ exif.getAttribute(ExifInterface.TAG_MODEL) + "\"," + "\"orientation\": \"" + exif.getAttribute(ExifInterface.TAG_ORIENTATION) + "\"}";
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Expects EXIF's rational form deg/den,min/den,sec/den and uses only the numerators. For
	 * 41/1,24/1,30000/10000 it gives 41 + 24/60 + 30000/10000/3600 = 41.400833. The sign is
	 * dropped because the hemisphere is kept in the separate Ref field. A null tag gives 0, and a
	 * value without the expected slashes and commas throws from substring.
	 */
	private double parseGpsCoordinate(String gps) {
		double result = 0d;
		if (gps != null) {
			String degreeStr = gps.substring(0, gps.indexOf('/'));

			String postDeg = gps.substring(gps.indexOf(',') + 1, gps.length());
			String minutesStr = postDeg.substring(0, postDeg.indexOf('/'));
			String postMin = postDeg.substring(postDeg.indexOf(',') + 1, postDeg.length());
			String secondsStr = postMin.substring(0, postMin.indexOf('/'));

			double degree = Math.abs(Float.parseFloat(degreeStr));
			double minutes = Float.parseFloat(minutesStr) / 60d;
			double seconds = Float.parseFloat(secondsStr) / 10000f / 3600f;
			result = degree + minutes + seconds;
		}
		return result;
	}

	/**
	 * Format templates for the page script: success is filled with the attachment id and a type
	 * string, failure with the error message, both with Locale.US.
	 */
	String callBackWin;
	String callBackFail;
	String questionId;
	/**
	 * Target size for the thumbnail's sample-size calculation in saveImage; startImageCapture sets
	 * both values and startVideoCapture sets them to 0.
	 */
	int thumbWidth = 640;
	int thumbHeight = 480;

	private String originalNameTemplate;

	public void setOriginalNameTemplate(String originalNameTemplate) {
		this.originalNameTemplate = originalNameTemplate;
	}

	/**
	 * Copies the video to <app data>/<profile>/<survey>/<uuid>.txt under external storage and
	 * writes <uuid>meta.txt from buildMediaMetadata with no title override. It then flags the
	 * survey in the inbox and registers a video attachment keyed by the uuid, with the current
	 * question id and a filename relative to the app-data folder.
	 */
	private String saveVideo(String originalPath) throws IOException {
		String videoId = UUID.randomUUID().toString();

		
		File videoFile = new File(originalPath);
		File finalVideoFile = new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + videoId
				+ ".txt");
		org.apache.commons.io.FileUtils.copyFile(videoFile, finalVideoFile);
		long length = FileStorage.fileLength(originalPath);
		String metadataJson = buildMediaMetadata(originalPath,length, null);
		FileStorage.writeText(MobiAuditApplication.getAppDataPath() + "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + videoId + "meta.txt", metadataJson, false);

		// now mark the survey as "hasFileAttachments"
		InboxManager inboxManager = InboxManager.getInstance();
		inboxManager.getInbox(surveyActivity.profileId).getSurveyById(surveyActivity.surveyId).setHasAttachments(true);
		AttachmentCache attachmentCache = AttachmentCache.getInstance();
		HashMap<String, AttachmentImage> targetMap = attachmentCache.loadAttachmentMap(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage image = new AttachmentImage();
		if (originalNameTemplate != null) {
			String custom = originalNameTemplate;
			// With template photo_%ORIGINALFILENAME% and source /dcim/IMG1.jpg, custom becomes
			// photo_IMG1, goes through getFirstFreeAttachmentName and then gets .jpg appended. A
			// source name without a dot makes substring throw.
			if (originalNameTemplate.indexOf("%ORIGINALFILENAME%") >= 0) {
				String bareFilename = originalPath.substring(originalPath.lastIndexOf("/") + 1);
				bareFilename = bareFilename.substring(0, bareFilename.lastIndexOf("."));
				custom = originalNameTemplate.replace("%ORIGINALFILENAME%", bareFilename);
			}
			custom = MobiAuditJSStuff.getFirstFreeAttachmentName(custom, surveyActivity.profileId, surveyActivity.surveyId);
			image.setOriginalName(custom + originalPath.substring(originalPath.lastIndexOf(".")));
		} else {
			image.setOriginalName(originalPath.substring(originalPath.lastIndexOf("/") + 1));
		}
		image.setDeleted(false);
		image.setFilename(surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + videoId + ".txt");
		image.setId(videoId);
		image.setQid(questionId);
		image.setType("video");
		image.setSynced(false);
		targetMap.put(videoId, image);
		attachmentCache.saveAttachmentMap(surveyActivity.profileId, surveyActivity.surveyId, targetMap);

		
		return videoId;
	}
	
	
	/**
	 * Reads duration, title, date and MIME type with MediaMetadataRetriever on API 10 and above. A
	 * missing title falls back to the file name, and a missing date to the current time as
	 * dd/MM/yyyy HH:mm:ss. A non-null title argument overrides the title. If the retriever fails,
	 * or on older APIs, a smaller JSON without mimetype is built from the current time, and its
	 * default title is the path from its last slash with the slash included. Values are
	 * concatenated unescaped, so an absent duration appears as null.
	 */
	@SuppressLint("NewApi")
	public String buildMediaMetadata(String mediaPath, long size, String title) {
		boolean success = false;
		String duration = null;
		String metadataJson = "{}";
		if (Build.VERSION.SDK_INT >= 10) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(mediaPath);
				duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				String mediaTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				if (mediaTitle == null) {
					// fall back to the file name
					mediaTitle = mediaPath.substring(mediaPath.lastIndexOf("/") + 1);
				}
				String mediaDateUS = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				if (mediaDateUS == null) {
					// fallback to now...
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.US);
					mediaDateUS = sdf.format(calendar.getTime());
				}
				String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
				if (title!=null) {
					mediaTitle = title;
				}
				metadataJson = "{" 
						+ "\"date\": \"" + mediaDateUS +"\"," 
						+ "\"duration\": \"" + duration + "\","
						+ "\"mimetype\": \"" + mimeType + "\","
						+ "\"title\": \"" + mediaTitle +"\","
						+ "\"size\": \"" + size +"\"" + "}";
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.US);
			String formattedDate = sdf.format(calendar.getTime());
			String fileTitle = mediaPath.substring(mediaPath.lastIndexOf("/"));
			title = title==null?fileTitle:title;
			metadataJson = "{" 
					+ "\"date\": \"" + formattedDate +"\"," 
					+ "\"duration\": \"" + duration + "\","
					+ "\"title\": \"" + title +"\","
					+ "\"size\": \"" + size +"\"" + "}";
		}
		
		return metadataJson;
			
	}

	/**
	 * A bounds-only decode first checks that the file is an image: a width below 1 reports an
	 * error and returns null before anything is copied. Otherwise the original goes to <uuid>.txt,
	 * a downsampled JPEG (quality 85) to <uuid>thumb.txt and the EXIF JSON to <uuid>meta.txt. An
	 * image attachment is then registered the same way saveVideo does it.
	 */
	String saveImage(String originalPath) throws IOException {
		String imageId = null;
		/* First decode with inJustDecodeBounds=true to check dimensions */
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(originalPath, options);
		if (options.outWidth < 1) {
			showError("failed comressing");
			return null;
		}
		imageId = UUID.randomUUID().toString();

		// save original file to application folder
		File imageFile = new File(originalPath);
		File finalImageFile = new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + imageId + ".txt");
		org.apache.commons.io.FileUtils.copyFile(imageFile, finalImageFile);

		// write a downsampled thumbnail next to the original
		
		
		options.inSampleSize = AttachmentCache.calculateInSampleSize(options, thumbWidth, thumbHeight);
		// The options still hold the bounds from the first decode, which the sample-size
		// calculation above read; clearing inJustDecodeBounds makes this second decode return
		// pixels.
		options.inJustDecodeBounds = false;
		Bitmap picBitmap = BitmapFactory.decodeFile(originalPath, options);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

		FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + imageId
				+ "thumb.txt"));
		out.writeTo(fos);
		out.flush();
		out.close();
		fos.flush();
		fos.close();
		String exifJson = readExifJson(originalPath);
		FileStorage.writeText(MobiAuditApplication.getAppDataPath() + "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + imageId + "meta.txt", exifJson, false);

		// now mark the survey as "hasFileAttachments"
		InboxManager inboxManager = InboxManager.getInstance();
		inboxManager.getInbox(surveyActivity.profileId).getSurveyById(surveyActivity.surveyId).setHasAttachments(true);
		AttachmentCache attachmentCache = AttachmentCache.getInstance();
		HashMap<String, AttachmentImage> targetMap = attachmentCache.loadAttachmentMap(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage image = new AttachmentImage();
		if (originalNameTemplate != null) {
			String custom = originalNameTemplate;
			if (originalNameTemplate.indexOf("%ORIGINALFILENAME%") >= 0) {
				String bareFilename = originalPath.substring(originalPath.lastIndexOf("/") + 1);
				bareFilename = bareFilename.substring(0, bareFilename.lastIndexOf("."));
				custom = originalNameTemplate.replace("%ORIGINALFILENAME%", bareFilename);
			}
			custom = MobiAuditJSStuff.getFirstFreeAttachmentName(custom, surveyActivity.profileId, surveyActivity.surveyId);
			image.setOriginalName(custom + originalPath.substring(originalPath.lastIndexOf(".")));
		} else {
			image.setOriginalName(originalPath.substring(originalPath.lastIndexOf("/") + 1));
		}
		image.setDeleted(false);
		image.setFilename(surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + imageId + ".txt");
		image.setId(imageId);
		image.setQid(questionId);
		image.setType("image");
		image.setSynced(false);
		targetMap.put(imageId, image);
		attachmentCache.saveAttachmentMap(surveyActivity.profileId, surveyActivity.surveyId, targetMap);

		return imageId;
	}

	/**
	 * Where the camera was asked to write, or the last temp copy. Set when capture starts,
	 * replaced by copyToTempFile, and rebuilt from lastImageFilename when null.
	 */
	private Uri pendingUri;

	void startVideoCapture(String successCallback, String failCallback, String questionId) {
		pendingUri = null;
		callBackFail = failCallback;
		callBackWin = successCallback;
		this.questionId = questionId;
		thumbWidth = 0;
		thumbHeight = 0;
		
		List<Intent> intentList = new ArrayList<Intent>();
		Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		pendingUri = createOutputUri(3);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
		intentList.add(cameraIntent);
		Log.i(logTag, pendingUri.toString());

		// get the picker list
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_PICK);
		
		Intent chooserIntent = Intent.createChooser(intent, localize("R.string.title_getimage_select_source"));

		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));

		surveyActivity.startActivityForResult(chooserIntent, 7886);		
		
	}

	
	
	
	/**
	 * Records the callbacks, question id and thumbnail bounds that saveImage and the result
	 * handlers use later, then opens the image chooser.
	 */
	void startImageCapture(String successCallback, String failCallback, String questionId, int thumbWidth, int thumbHeight) {
		pendingUri = null;
		callBackFail = failCallback;
		callBackWin = successCallback;
		this.questionId = questionId;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
		startImageChooser();
	}

	
	/**
	 * Asks the media scanner to index the file; skipped when there is no activity to send the
	 * broadcast.
	 */
	private void broadcastMediaScan(Uri uri) {
		if (surveyActivity != null) {
			Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");

			mediaScanIntent.setData(uri);
			surveyActivity.sendBroadcast(mediaScanIntent);
		}
	}

	public SurveyActivity surveyActivity;

	public SurveyMediaCapture(SurveyActivity surveyActivity) {
		this.surveyActivity = surveyActivity;
	}

	/**
	 * On API 16 and above, a result with at least one clip item goes to processClipData, which
	 * reports each item asynchronously. Otherwise the single result is handled on the calling
	 * thread and the success script gets the id with type image. Any code other than RESULT_OK
	 * sends user cancel to the failure callback.
	 */
	public void handleImageResult(int resultCode, Intent imageReturnedIntent) {
		if (resultCode == Activity.RESULT_OK) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && imageReturnedIntent!=null 
					&& imageReturnedIntent.getClipData()!=null && imageReturnedIntent.getClipData().getItemCount()>0) {
				// multiple items were selected
				processClipData(imageReturnedIntent);
				
			} else {
				//normal
				String imageId = handleImageIntent(imageReturnedIntent);
				if (imageId != null) {
					this.surveyActivity.evaluateScript(String.format(Locale.US, callBackWin, imageId, "image"));
				}
			}
			
		} else {
			showError("user cancel");
		}
	}

	/**
	 * Posts to the UI thread so it also works from processClipData's background task; the message
	 * is the only value formatted into callBackFail.
	 */
	void showError(final String message) {
		this.surveyActivity.runOnUiThread(new Runnable() {
			public void run() {
				surveyActivity.evaluateScript(String.format(Locale.US, callBackFail, message));
			}
		});

	}
	
	/**
	 * Stores four values under GetImage-prefixed keys; restoreState reads back the same four keys.
	 */
	public void saveState(Bundle outState) {
		outState.putString("GetImage.lastImageFilename", lastImageFilename);

		outState.putString("GetImage.imageCallBackFail", callBackFail);
		outState.putString("GetImage.imageCallBackWin", callBackWin);
		outState.putString("GetImage.imageQuestionId", questionId);
		
	}

	/**
	 * Lets the owner point this capture object at a recreated activity; launching, content queries
	 * and script callbacks all go through this field.
	 */
	public void setSurveyActivity(SurveyActivity surveyActivity) {
		this.surveyActivity = surveyActivity;
	}


	/**
	 * Also restores the static lastImageFilename, which lets the result handlers find the camera
	 * output when pendingUri is null in a recreated instance.
	 */
	public void restoreState(Bundle savedInstanceState) {

		callBackFail = savedInstanceState.getString("GetImage.imageCallBackFail");
		callBackWin = savedInstanceState.getString("GetImage.imageCallBackWin");
		questionId = savedInstanceState.getString("GetImage.imageQuestionId");
		lastImageFilename = savedInstanceState.getString("GetImage.lastImageFilename");
		
	}
	
	/**
	 * Single item only: the video's id goes to the success script with the same type string that
	 * images use.
	 */
	public void handleVideoResult(int resultCode, Intent videoReturnedIntent) {
		if (resultCode == Activity.RESULT_OK) {
			String videoId = handleVideoIntent(videoReturnedIntent);
			if (videoId != null) {
				surveyActivity.evaluateScript(String.format(Locale.US, callBackWin, videoId, "image"));
			}
		} else {
			showError("user cancel");
		}
		
	}	

}
