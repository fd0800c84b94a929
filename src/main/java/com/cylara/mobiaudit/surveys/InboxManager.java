package com.cylara.mobiaudit.surveys;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;
import com.cylara.mobiaudit.util.JsonAdapters.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * InboxManager is used for storing and managing the Inbox information of the profiles.
 *
 */
public final class InboxManager  {

	private static final String TAG = InboxManager.class.getName();
	/**
	 * Single shared instance, created lazily without locking. reset() drops it, so the next
	 * getInstance starts with empty maps and loaded false.
	 */
	private static InboxManager instance;
	
	MobiAudit mobiAudit;
	
	public HashMap<String, Inbox> inboxes;
	public HashMap<String, HashMap<String, ArrayList<GeoLocation>>> geoLocations;
	
	public boolean loading = false;
	public boolean loaded = false;
	
	/**
	 * Constructor
	 */
	private InboxManager() {
		inboxes = new HashMap<String, Inbox>();
		geoLocations = new HashMap<String, HashMap<String, ArrayList<GeoLocation>>>();
	}
	
	/**
	 * Retrieve the InboxManager 
	 * @return the InboxManager
	 */
	public static InboxManager getInstance() {
		if (instance == null) {
			instance = new InboxManager();
		}
		return instance;
	}
	
	/**
	 * Reset the InboxManger (set the instance variable to null)
	 */
	public static void reset() {
		instance = null;
	}
	
	/**
	 * Initialize the InboxManager
	 * @param activity The MobiAudit activity
	 */
	public void initialize(MobiAudit activity) {
		mobiAudit = activity;
		// loaded is set as soon as the background load starts, not when it finishes. Callers
		// needing finished data must also check loading.
		if (!loaded) {
			loadInboxesAsync();
			loaded = true;
		}
	}
	
	/**
	 * Load the inboxes of all active profiles into the InboxManager
	 */
	private void loadAllInboxes()
	{
		ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
		/** for each profile do */
		for (Profile p : profiles)
		{
			loadProfileInbox(p);
		}
		SurveyListManager slm = SurveyListManager.getInstance();
		slm.loadSurveys();
	}
	
	/**
	 * Load the stored Inbox of the given profile
	 * @param p Profile
	 */
	private synchronized void loadProfileInbox(Profile p)
	{
		String profileId = p.getId();
		String inboxData = FileStorage.readData(profileId);
		// An absent or empty stored file leaves the profile with a fresh empty inbox and no
		// geo-location entry.
		if (inboxData != null && !inboxData.equals(""))
		{
			
			/*
			 * Register a Date adapter so that the dates of the stored inbox are parsed correctly.
			*/
			GsonBuilder gsonb = new GsonBuilder();
			gsonb = gsonb.registerTypeAdapter(Date.class, new DateDeserializer());
			Gson gson = gsonb.create();
			
			InboxFile f = gson.fromJson(inboxData, InboxFile.class);
			Inbox i = f.getInboxJSONLocal();
			if(i != null)
			{
				for (Survey survey : i.getSurveys())
				{
					survey.setProfile(p);
				}
				inboxes.put(profileId, i);
			}
			else
			{
				inboxes.put(profileId, new Inbox());
			}
			
			// Geo-locations are replaced only when the file holds them. Otherwise any map already
			// held for the profile is kept.
			if(f.getGeoLocations() != null)
			{
				geoLocations.put(profileId, f.getGeoLocations());
			}
		}
		else
		{
			inboxes.put(profileId, new Inbox());
		}
	}
	
	
	@SuppressLint("NewApi")
	private void loadInboxesAsync() {
		// Both maps are emptied before the task starts, so getInbox returns null for every profile
		// until the load has filled them.
		inboxes.clear();
		geoLocations.clear();
		Log.i(TAG, "IM Loading Started!");
		loading = true;
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg) {
				ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
				for (Profile p : profiles)
				{
					loadProfileInbox(p);
				}
				return null;
			}
			
			// Runs on the UI thread once every active profile has been read, so the rebuilt survey
			// list sees all inboxes. Auto sync starts unless a pending start-survey command says
			// not to run sync.
			protected void onPostExecute(Void arg) {
				loading = false;
				Log.i(TAG, "IM Loaded!");
				SurveyListManager slm = SurveyListManager.getInstance();
				slm.loadSurveys();
				if (mobiAudit != null) {
					StartSurveyCommand ssc = SyncManager.getInstance().getStartSurveyCommand();
					if (ssc == null || ssc.isRunSync()) {
						mobiAudit.startAutoSync(false);
					}
				}
			}
		};

		// From API 11, execute() runs tasks one after another. The thread pool executor lets this
		// load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			at.execute();
		}
	}

	/** @return An inbox for the profileIds key */
	public Inbox getInbox(String profileId)
	{
		return inboxes.get(profileId);
	}
	
	/** @return The profile's geo-locations stored under mapId, or an empty list */
	public ArrayList<GeoLocation> getGeoLocations(String profileId, String mapId)
	{
		ArrayList<GeoLocation> list = getGeoLocationMap(profileId).get(mapId);
		// A missing entry yields a new list that is not stored. Adding to it changes nothing; use
		// putGeoLocations to keep a list.
		return list != null ? list : new ArrayList<GeoLocation>();
	}
	
	/** @param profile Removes the profile argument's inbox from the inboxes list */
	public void removeInbox(Profile profile)
	{
		inboxes.remove(profile.getId());
		SurveyListManager slm = SurveyListManager.getInstance();
		slm.loadSurveys();
	}
	
	/** Adds the GeoLocations of the mapId to the profile with the id of profileId */
	public void putGeoLocations(String profileId, String mapId, ArrayList<GeoLocation> geoLocations)
	{
		getGeoLocationMap(profileId).put(mapId, geoLocations);
	}
	
	/** @param surveys Surveys to be removed from the inbox of their profile */
	public void removeSurveys(ArrayList<Survey> surveys)
	{
		for(Survey s : surveys)
		{
			// Each survey must carry a profile whose inbox is present in inboxes.
			Inbox i = getInbox(s.getProfile().getId());
			i.removeSurvey(s);
		}
	}
	
	/** @param profileId the Id of the profile 
	 * @return map of locations belonging to the profile */
	public synchronized HashMap<String, ArrayList<GeoLocation>> getGeoLocationMap(String profileId)
	{
		// Creates and stores an empty map on first access, so this never returns null and callers
		// may add to the result directly.
		HashMap<String, ArrayList<GeoLocation>> result = geoLocations.get(profileId);
		if(result == null)
		{
			result = new HashMap<String, ArrayList<GeoLocation>> ();
			geoLocations.put(profileId, result);
		}
		return result;
	}
	
	/** Checks if the inbox is loaded and loads it if it wasn't*/
	public void ensureLoaded()
	{
		if(!loaded)
		{
			loadAllInboxes();
			loaded = true;
		}
	}
	
	/** @param profile reloads the stored inbox of the profile in the background */
	@SuppressLint("NewApi")
	public void refreshInbox(final Profile profile)
	{
		// mobiAudit must already be set by initialize.
		mobiAudit.onInboxLoading();
		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() 
		{
			protected Void  doInBackground(Void... params) {
				loadProfileInbox(profile);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				mobiAudit.onInboxUpdated();
				SurveyListManager slm = SurveyListManager.getInstance();
				slm.loadSurveys();
				mobiAudit.startAutoSync(true);
				super.onPostExecute(result);
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			t.execute();
		}	
	}
	
	/** Removes geo-locations belonging to the mapId */
	public void removeGeoLocations(String profileId, String mapId)
	{
		HashMap<String, ArrayList<GeoLocation>> locationMap = getGeoLocationMap(profileId);
		locationMap.remove(mapId);
	}
	
	/** Creates a new Inbox for the profile */
	public synchronized void resetInbox(Profile p)
	{
		inboxes.put(p.getId(), new Inbox());
	}
	
	/** @param profileId callled to save the inbox */
	public synchronized void saveInbox(String profileId)
	{
		// Nothing is written until a load has begun, so an empty in-memory state does not replace
		// the stored file.
		if(!loaded)
			return;
		Inbox inbox = this.getInbox(profileId);
		if(inbox != null)
		{
			InboxFile localStore = new InboxFile();
			localStore.setInboxJSONLocal(inbox);
			if(geoLocations != null)
				localStore.setGeoLocations(this.getGeoLocationMap(profileId));
			
			Gson gson = new Gson();
			
			String json = gson.toJson(localStore);
			

			FileStorage.writeData(profileId, json);
		}
	}


}
