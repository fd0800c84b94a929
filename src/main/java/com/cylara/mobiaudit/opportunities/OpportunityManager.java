/*
 * Loads open opportunities for each active profile from that profile's server, and keeps their
 * logos on disk and in memory. refresh cancels running loads and starts one background task per
 * profile. Each task gets an identity alias (cached on the profile), posts a dataset request with
 * the user's coordinates, parses the JSON with Gson and stores the rows by profile id. A single
 * listener receives profile and logo callbacks from AsyncTask post-execution. The flat list the
 * screen reads changes only through setRows or rebuildRows, never directly from a load.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.dao.DataSetJSON;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.sync.ServerApi;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OpportunityManager {

	/**
	 * Callbacks for the single registered listener: onProfileUpdated after a load finishes,
	 * onAliasChanged from removeRows, and onImageLoaded after a logo download attempt.
	 */
	public interface OpportunityListener {
		void onProfileUpdated(Profile profile);

		void onAliasChanged(String profileId);

		void onImageLoaded(String key, Boolean success);
	}

	protected static final String TAG = OpportunityManager.class.getName();
	private static OpportunityManager instance;

	/**
	 * Latest load result per profile id. A load that yields no rows removes the entry rather than
	 * storing an empty list.
	 */
	private Map<String, ArrayList<MailboxRow>> profileRows = Collections
			.synchronizedMap(new HashMap<String, ArrayList<MailboxRow>>());
	private OpportunityListener listener = null;
	/**
	 * Loads in flight, used by hasRunningTasks and cancelAllTasks; each task removes itself when
	 * it finishes.
	 */
	private Set<AsyncTask<Profile, Void, ArrayList<MailboxRow>>> runningTasks = Collections
			.synchronizedSet(new HashSet<AsyncTask<Profile, Void, ArrayList<MailboxRow>>>());
	/**
	 * Circle-cropped logos keyed by profile id plus logo URL, filled by preloadLogo and read by
	 * getCachedDrawable; the builder sets no size or expiry limit.
	 */
	private final Cache<String, Drawable> imageCache = CacheBuilder.newBuilder()
			.build();
	/**
	 * Keys of logos being fetched, so repeated getView calls for the same row start only one
	 * download.
	 */
	private Set<String> pendingImageKeys = Collections.synchronizedSet(new HashSet<String>());
	private ProfileManager profileManager = ProfileManager.getInstance();
	private static OpportunityManager sharedInstance;
	/**
	 * Flat list the list screen shows; it is replaced by setRows and rebuildRows.
	 */
	private ArrayList<MailboxRow> rows;

	private OpportunityManager() {
		rows = new ArrayList<MailboxRow>();
	}

	/**
	 * Lazily created singleton. resetInstance drops it, so the next call builds an empty manager.
	 * getSharedInstance keeps a separate object that resetInstance leaves alone.
	 */
	public static OpportunityManager getInstance() {
		if (instance == null) {
			instance = new OpportunityManager();
		}
		return instance;
	}

	public static OpportunityManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new OpportunityManager();
		}
		return sharedInstance;
	}

	public static void resetInstance() {
		instance = null;
	}

	public boolean hasRunningTasks() {
		return runningTasks.size() > 0;
	}

	public Drawable getCachedDrawable(String key) {
		return imageCache.getIfPresent(key);
	}

	/**
	 * Concatenates stored rows in the order of the active profiles, skipping profiles that have no
	 * rows. Iterating a clone keeps the loop independent of later changes to the active list.
	 */
	public ArrayList<MailboxRow> getAllRows() {
		ArrayList<MailboxRow> allRows = new ArrayList<MailboxRow>();
		ArrayList<Profile> profiles = (ArrayList<Profile>) profileManager
				.getActiveProfiles().clone();
		for (Profile profile : profiles) {
			ArrayList<MailboxRow> rows = profileRows.get(profile.getId());
			if (rows != null && rows.size() > 0) {
				allRows.addAll(rows);
			}
		}

		return allRows;
	}

	public ArrayList<MailboxRow> getCurrentRows() {
		return this.rows;
	}

	public ArrayList<MailboxRow> getRows(String profileId) {
		return profileRows.get(profileId);
	}

	public void preloadLogo(final MailboxRow row) {
		final String profileId = row.getProfileId();
		final String logoUrl = row.getLocationLogo();
		if (logoUrl == null) {
			return;
		}

		// key names the cached drawable and the pending entry. fileName matches the name
		// loadLogoDrawable builds, so both methods use the same file under the profile's
		// imageCache folder.
		final String key = profileId + logoUrl;
		final String fileName = profileId + StringUtils.md5Hex(logoUrl);
		if (pendingImageKeys.contains(key)) {
			return;
		} else {
			pendingImageKeys.add(key);
		}

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Profile profile = profileManager.getProfileById(profileId);
				// Resolve url.
				String url;
				// Relative logo paths are appended to the profile's server URL.
				if (!logoUrl.startsWith("http://")
						&& !logoUrl.startsWith("https://")) {
					url = profile.getUrl() + logoUrl;
				} else {
					url = logoUrl;
				}
				
				String fullPath = MobiAuditApplication.getAppDataPath()
						+ profileId + "/imageCache" + "/" + fileName;
				// A file already on disk skips the download. Otherwise the file is fetched to
				// fullPath and decoded again, scaled to 160 by 160.
				Bitmap bitmap = AttachmentCache.getInstance().loadScaledBitmap(
						fullPath, 160, 160);
				
				if (bitmap == null) {
					boolean succes = ServerApi.getThumbnailRequest(profile,
							url).downloadZipToFileWithRetry(fullPath);

					if (!succes) {
						Log.e("", "OM: Error getting image from: " + url);
						return false;
					}

					bitmap = AttachmentCache.getInstance().loadScaledBitmap(
							fullPath, 160, 160);
				}

				if (bitmap == null) {
					Log.e("", "OM: Error loading image from: " + url);
					return false;
				}

				// Crop into circle.
				Bitmap circleBitmap = circleCrop(bitmap);

				// Put into cache.
				Drawable drawable = new BitmapDrawable(MobiAuditApplication.getAppContext()
						.getResources(), circleBitmap);
				imageCache.put(key, drawable);
				pendingImageKeys.remove(key);

				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				// Runs on the main thread and reports to whichever listener is registered when the
				// task completes, which may be none.
				if (listener != null) {
					listener.onImageLoaded(key, success);
				}
			}
		};

		task.execute();
	}

	/**
	 * Scales the bitmap so its longer side becomes 160 and centres it in a 160 by 160 square. For
	 * a 320x160 image, factor is 2, giving a 160x80 picture drawn at (0,40)-(160,120).
	 */
	private Bitmap circleCrop(Bitmap bitmap) {

		Bitmap dest = Bitmap.createBitmap(160,
				160, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();

		Rect origen = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		double factor = ((double) Math.max(bitmap.getWidth(),
				bitmap.getHeight())) / ((double) 160);
		int ph = (int) (bitmap.getHeight() / factor);
		int pw = (int) (bitmap.getWidth() / factor);

		int cy = 160 - ph;
		int cx = 160 - pw;
		if (cx > 0) {
			cx = cx / 2;
		} else {
			cx = 0;
		}
		if (cy > 0) {
			cy = cy / 2;
		} else {
			cy = 0;
		}

		Rect dstRect = new Rect(cx, cy, cx + pw, cy + ph);

		final int color = 0xffffffff;
		paint.setAntiAlias(true);
		paint.setColor(color);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(160 / 2, 160 / 2,
				160 / 2, paint);
		// The white circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle
		// is, so the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, origen, dstRect, paint);
		return dest;
	}

	/**
	 * Cancels all loads before starting new ones, so an earlier request cannot store rows over
	 * newer ones. It then starts one load per active profile.
	 */
	public void refresh(LatLng currentLocation) {
		cancelAllTasks();

		ArrayList<Profile> profiles = ProfileManager.getInstance()
				.getActiveProfiles();
		for (Profile profile : profiles) {
			loadOpportunities(profile, currentLocation);
		}
	}

	private void cancelAllTasks() {
		Log.i(TAG, "OM: L Clear All");
		// Iterates a snapshot array because tasks leave the set inside the loop. cancel(true)
		// interrupts the worker, and a cancelled AsyncTask does not run onPostExecute, so it never
		// stores rows.
		for (AsyncTask<Profile, Void, ArrayList<MailboxRow>> task : runningTasks
				.toArray(new AsyncTask[runningTasks.size()])) {
			task.cancel(true);
			runningTasks.remove(task);
		}
	}

	@SuppressLint("NewApi")
	public void loadOpportunities(final Profile profile,
			final LatLng currentLocation) {
		final AsyncTask<Profile, Void, ArrayList<MailboxRow>> task = new AsyncTask<Profile, Void, ArrayList<MailboxRow>>() {
			// Set in doInBackground from the execute argument and read in onPostExecute; it
			// shadows the method parameter of the same name.
			Profile profile = null;

			@Override
			protected ArrayList<MailboxRow> doInBackground(Profile... params) {
				try {
					profile = params[0];

					// Cancellation is checked between network steps, so a cancelled load stops
					// before its next request. Any null result or exception ends with null, which
					// onPostExecute turns into removing the profile's rows.
					if (isCancelled()) {
						return null;
					}

					// Step 1: Connect to server.
					String idAlias = getIdentityAlias(profile);
					if (idAlias == null) {
						return null;
					}

					if (isCancelled()) {
						return null;
					}

					// Step 2: Fetch opportunity data.
					String result = requestOpportunities(idAlias, profile,
							currentLocation);
					if (result == null) {
						return null;
					}

					if (isCancelled()) {
						return null;
					}

					// Step 3: Parse result.
					DataSetJSON dataSet = (new Gson()).fromJson(result,
							DataSetJSON.class);
					// A missing or empty dataset counts as no opportunities.
					if (dataSet == null || dataSet.dataset == null
							|| dataSet.dataset.data == null
							|| dataSet.dataset.data.size() == 0) {
						return null;
					}

					// Step 4: Fill in the "profile".
					for (MailboxRow sio : dataSet.dataset.data) {
						sio.setProfile(profile);
					}

					if (isCancelled()) {
						return null;
					}

					return dataSet.dataset.data;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<MailboxRow> rows) {
				Log.i(TAG, "OM: L Finish" + profile.getUsername() + " L "
						+ currentLocation);
				if (rows != null) {
					profileRows.put(profile.getId(), rows);
				} else {
					profileRows.remove(profile.getId());
				}
				runningTasks.remove(this);
				notifyProfileReady(profile);
			}
		};

		Log.i(TAG, "OM: L Start" + profile.getUsername() + " L "
				+ currentLocation);
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool is used to load
		// several profiles in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Profile[] { profile });
		} else {
			task.execute(new Profile[] { profile });
		}
		// The task is added after it starts, and onPostExecute runs later on the main thread. When
		// this method is called from the main thread, the task is therefore in the set before it
		// removes itself.
		runningTasks.add(task);
	}

	private String requestOpportunities(String idAlias, Profile profile,
			LatLng currentLocation) {
		HttpFetcher fetcher = new HttpFetcher();

		// Search radius sent as the Distance parameter.
		int distanceInMiles = 90;

		String url = String
				.format(Locale.US,
						"%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
						profile.getUrl(), idAlias);

		// The placeholders are filled in order: %d with the radius, then latitude and longitude as
		// %s.
		String template = "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"/Apps/SM/Users/MystShopperGetOpenOppsV2\"},\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},{\"name\":\"Distance\",\"value\":\"%d\"},{\"name\":\"ShopperLocationLatitude\",\"value\":\"%s\"},{\"name\":\"ShopperLocationLongitude\",\"value\":\"%s\"},{\"name\":\"CountryCode\",\"value\":null},{\"name\":\"PostalCode\",\"value\":null},{\"name\":\"State_Region\",\"value\":null},{\"name\":\"City\",\"value\":null},{\"name\":\"ProtoSurveyOrClientID\",\"value\":null},{\"name\":\"AllowedOpportunitiesProtoSurveyIDs\",\"value\":null},{\"name\":\"AllowedOpportunitiesSurveyInstanceIDs\",\"value\":null},{\"name\":\"MiscSettings\",\"value\":null}]}";
		String body = String.format(Locale.US, template, distanceInMiles,
				currentLocation.latitude, currentLocation.longitude);
		Log.i(TAG, String.format(Locale.US, "OM: request for %s,%s",
				currentLocation.latitude, currentLocation.longitude));
		// The JSON is URL-encoded as ISO-8859-1 and sent as the post form field. If that encoding
		// fails, the raw JSON is sent without the prefix.
		try {
			body = "post=" + URLEncoder.encode(body, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		fetcher.setUrl(url);
		fetcher.setBody(body);

		return fetcher.postStringWithRetry();
	}

	/**
	 * Uses the alias cached on the profile if one is present. Otherwise it posts the URL-encoded
	 * login and password to the proxy. Any response other than an empty string is stored on the
	 * profile, so later loads skip the request; an empty response is returned but not stored.
	 */
	public String getIdentityAlias(Profile profile) {
		String idAlias = profile.getCachedIdentityAlias();
		if (idAlias == null) {
			HttpFetcher fetcher = new HttpFetcher();

			String baseUrl = String
					.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getidalias",
							profile.getUrl());

			String body = String.format(Locale.US, "login=%s&password=%s",
					StringUtils.urlEncode(profile.getUsername()),
					StringUtils.urlEncode(profile.getPassword()));

			fetcher.setUrl(baseUrl);
			fetcher.setBody(body);

			idAlias = fetcher.postStringWithRetry();

			if (!"".equals(idAlias)) {
				profile.setCachedIdentityAlias(idAlias);
			}
		}

		return idAlias;
	}

	private void notifyProfileReady(Profile profile) {
		if (listener != null) {
			listener.onProfileUpdated(profile);
		}
	}

	public void setRows(ArrayList<MailboxRow> rows) {
		this.rows = rows;
	}

	/**
	 * Merges the stored rows of every profile into a new list, including profiles no longer
	 * active, in HashMap key order. Callers still holding the previous list from getCurrentRows
	 * keep its old contents.
	 */
	public void rebuildRows() {
		rows = new ArrayList<MailboxRow>();
		for (String profileId : profileRows.keySet()) {
			rows.addAll(profileRows.get(profileId));
		}
	}

	/**
	 * Builds the same path preloadLogo writes to and returns a drawable from the application-wide
	 * bitmap cache, decoding the file at 160 by 160 on a miss. It returns the file's bitmap as
	 * decoded, not the circle-cropped drawable from imageCache. A null result makes getView show
	 * the placeholder and call preloadLogo.
	 */
	public Drawable loadLogoDrawable(MailboxRow row) {
		final String profileId = row.getProfileId();
		String image = String.format(Locale.US,
				"%s%s/imageCache/%s%s", MobiAuditApplication.getAppDataPath(),
				profileId, profileId, StringUtils.md5Hex(row.getLocationLogo()));
		Bitmap bitmap = MobiAuditApplication.imageCache.getIfPresent(image);
		if (bitmap == null) {
			bitmap = AttachmentCache.getInstance().loadScaledBitmap(image,
					160, 160);
			if (bitmap == null) {
				return null;
			}
			// Keep the decoded logo in the memory cache.
			MobiAuditApplication.imageCache.put(image, bitmap);
		}

		return new BitmapDrawable(MobiAuditApplication.getAppContext()
				.getResources(), bitmap);
	}

	public void setListener(OpportunityListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops a profile's stored rows and tells the listener through onAliasChanged, on the calling
	 * thread.
	 */
	public void removeRows(String profileId) {
		profileRows.remove(profileId);
		if (listener != null) {
			listener.onAliasChanged(profileId);
		}
	}

}
