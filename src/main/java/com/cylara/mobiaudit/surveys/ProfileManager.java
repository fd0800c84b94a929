package com.cylara.mobiaudit.surveys;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.database.GeoTrackingDatabase;
import com.cylara.mobiaudit.database.RawDatasetDatabase;
import com.cylara.mobiaudit.database.RelationalDatabase;
import com.cylara.mobiaudit.util.CipherFileIo;
import com.cylara.mobiaudit.util.FileStorage;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.msp.Msp;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * ProfileManager manages the Profile information and handles loading, saving
 * and removing Profile information.
 * 
 */
public final class ProfileManager {

	public static final String basePath = MobiAuditApplication.getAppDataPath();

	public interface ProfileChangeListener {
		public void onProfilesChanged();
	}

	ProfileChangeListener listener;
	private ArrayList<Profile> profiles;
	private HashMap<String, Profile> profilesById;
	private boolean migrated = false;
	boolean loaded = false;

	public void setListener(ProfileChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Constructor, initialize profiles list and map
	 */
	private ProfileManager() {
		profiles = new ArrayList<Profile>();
		profilesById = new HashMap<String, Profile>();

		// Only InstanceHolder may construct this. During its own initialisation the holder field
		// is still null, and any later construction throws.
		if (ProfileManager.InstanceHolder.instance != null) {
			throw new IllegalStateException("Already instantiated");
		}

	}

	/**
	 * @return The instance of ProfileManager
	 */
	public static ProfileManager getInstance() {
		return ProfileManager.InstanceHolder.instance;
	}

	/**
	 * Notify listeners of a change
	 */
	private void notifyListener() {
		if (listener != null) {
			listener.onProfilesChanged();
		}
	}

	/**
	 * @return The currently active profile
	 */
	public Profile getActiveProfile() {
		ArrayList<Profile> activeList = getActiveProfiles();
		for (Profile p : activeList) {
			// Returns the first active MAJ profile that is not logged out, in the order of the
			// profiles list.
			if (p.isMAJ() && !p.isMAJLogedOut()) {
				return p;
			}
		}
		return null;
	}

	/**
	 * @param location
	 *            Gets the profile at the location 
	 * @return The Profile at that location within profiles
	 */
	public Profile getProfile(int location) {
		return profiles.get(location);
	}

	/** @param p Adds p to the profiles and to the profilesById hash map. */
	public void addProfile(Profile p) {
		profiles.add(p);
		profilesById.put(p.getId(), p);
		save();
		InboxManager.getInstance().resetInbox(p);
	}

	/**
	 * Update the identity alias for the active profile
	 */
	public void updateIdentityAlias(String identityAlias) {
		Profile activeProfile = getActiveProfile();
		if (activeProfile != null && identityAlias != null && !identityAlias.equals(activeProfile.getIdentityAlias())) {
			activeProfile.setIdentityAlias(identityAlias);
			replaceProfile(activeProfile.getId(), activeProfile);
		}
	}

	/**
	 * Replace the old profile with the new profile.
	 * 
	 * @param oldId
	 *            The id of the profile to replace
	 * @param profile
	 *            The replacement profile
	 */
	public void replaceProfile(String oldId, Profile profile) {
		// oldId must name a known profile, otherwise indexOf gives -1 and set throws. The
		// encrypted file format flag is carried over from the old profile.
		int found = profiles.indexOf(profilesById.get(oldId));
		Profile old = getProfileById(oldId);
		if (old != null) {
			profile.setEncrytedFileFormatV2(old.isEncrytedFileFormatV2());
		}
		profiles.set(found, profile);
		// The map key stays oldId even when the new profile has a different id.
		profilesById.put(oldId, profile);
		save();
	}

	public void setFirstSync(boolean firstSync) {
		for (int i = 0; i < profiles.size(); i++) {
			Profile profile = profiles.get(i);
			profile.isFirstSync = firstSync;
		}
	}

	/**
	 * Removes active non-MAJ profiles whose URL is not among the msps. Adds a profile for each msp
	 * URL not yet covered, using the active profile's credentials, so an active profile must exist
	 * whenever one is added. Returns true if anything was added or removed.
	 */
	public synchronized boolean syncProfiles(List<Msp> msps) {
		boolean changed = false;

		Profile activeProfile = getActiveProfile();
		ArrayList<Profile> profiles = getActiveProfiles();
		ArrayList<Profile> sentinelProfiles = new ArrayList<Profile>();
		List<String> mspUrls = Msp.extractUrls(msps);
		for (Profile profile : profiles) {
			if (!profile.isMAJ()) {
				if (!mspUrls.contains(profile.getUrl())) {
					removeProfile(profile.getId());
					changed = true;
				} else {
					sentinelProfiles.add(profile);
				}
			}

		}

		ArrayList<String> sentinelProfileUrls = getUrls(sentinelProfiles);
		for (Msp msp : msps) {
			if (!sentinelProfileUrls.contains(msp.getWebApplicationUrl())) {
				Profile newProfile = new Profile(activeProfile.getUsername(), activeProfile.getPassword(),
						msp.getWebApplicationUrl());
				newProfile.setMspName(msp.getVendorName());
				newProfile.setMspId(msp.getId());
				newProfile.setId(UUID.randomUUID().toString());
				addProfile(newProfile);
				changed = true;
			}
		}
		return changed;
	}

	private ArrayList<String> getUrls(ArrayList<Profile> sentinelProfiles) {
		ArrayList<String> retval = new ArrayList<String>();
		for (Profile prof : sentinelProfiles) {
			retval.add(prof.getUrl());
		}
		return retval;
	}

	/**
	 * @param profileId
	 *            The profile ID of the intended profile
	 * @return The profile with the intended Id or null if it was not found in
	 *         profilesById
	 */
	public Profile getProfileById(String profileId) {
		return profilesById.get(profileId);
	}

	/**
	 * Load all of the profiles from the profiles file, or migrate them from the
	 * old file location if the profiles file does not exist.
	 *
	 */
	public void load() {
		// loaded is set before reading and cleared again when the file could not be read, so a
		// failed read is retried on a later call.
		if (loaded) {
			return;
		}

		loaded = true;
		InputStream profileFileStream = null;
		try {
			profileFileStream = MobiAuditApplication.getAppContext().openFileInput("profiles");
			// Decrypted only when file encryption is on. save() uses the same setting, so both
			// must agree for the file to read back.
			if (MobiAuditApplication.getInstance().isEncrypted()) {
				profileFileStream = CipherFileIo.decryptStream(profileFileStream);
			}
			String profileFileContents = StringUtils.unchanged(IOUtils.toString(profileFileStream));

			Gson gson = new Gson();

			Type type = new TypeToken<HashMap<String, Profile>>() {
			}.getType();

			profilesById = new HashMap<String, Profile>();
			profiles = new ArrayList<Profile>();
			profilesById = gson.fromJson(profileFileContents, type);

			// profiles is rebuilt from the map, so its order follows HashMap iteration, not the
			// order profiles were added.
			for (String id : profilesById.keySet()) {
				profiles.add(profilesById.get(id));
			}

		} catch (FileNotFoundException e) {
			// No profiles file yet, so fall back to the older text file. Empty content or "{}"
			// means there is nothing to migrate, and migrated stays false.
			try {
				String oldPath = basePath + "multipleProfiles.txt";
				String multiProfiles = FileStorage.readText(oldPath);
				if (multiProfiles == null || multiProfiles.length() == 0 || multiProfiles.equals("{}")) {
					return;
				}

				multiProfiles = StringUtils.unescapeSafe(multiProfiles);
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, Profile>>() {
				}.getType();
				profilesById = new HashMap<String, Profile>();
				profiles = new ArrayList<Profile>();
				profilesById = gson.fromJson(multiProfiles, type);

				// give the migrated profiles new ids
				for (String id : profilesById.keySet()) {
					Profile profile = profilesById.get(id);
					profile.setId(UUID.randomUUID().toString());
					profiles.add(profile);
				}
				// Saved at once so the next start reads the profiles file instead of migrating
				// again and handing out new ids.
				save();
				migrated = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			loaded = false;
		} finally {
			IOUtils.closeQuietly(profileFileStream);
		}
		LogWriter.appendLog("APP START", "Application Launched");
	}

	/**
	 * @param profileId Of the profile that is being removed. It is also removed 
	 * from other persistence storage forms.
	 */
	public void removeProfile(final String profileId) {
		// profileId must exist. Memory, the profiles file and the inbox are updated first. Files
		// and databases named by the id are deleted on a background thread, and database errors
		// are only logged.
		Profile removed = profilesById.get(profileId);
		profiles.remove(removed);
		profilesById.remove(removed.getId());
		save();

		InboxManager.getInstance().removeInbox(removed);
		new Thread(new Runnable() {
			public void run() {
				FileStorage.deleteFile(MobiAuditApplication.getAppDataPath() + profileId + "data.txt");
 
				FileStorage.deleteDir(MobiAuditApplication.getAppDataPath() + profileId);
				try {
					GeoTrackingDatabase.deleteDatabase(profileId);
					RawDatasetDatabase.deleteDatabase(profileId);
					RelationalDatabase.deleteDatabase(profileId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public int getProfileCount() {
		return profiles.size();
	}

	/**
	 * @param profileId
	 *            The ID of the profile to toggle the active status of
	 * @return p The resulting profile
	 */
	public Profile toggleActive(String profileId) {
		Profile p = profilesById.get(profileId);
		p.setActive(!p.getActive());
		// Every toggle clears the GCM registration id. An activated profile reloads its inbox in
		// the background; a deactivated one drops it.
		p.setGCMRegistrationId(null);
		save();

		InboxManager i = InboxManager.getInstance();
		if (p.getActive()) {
			i.refreshInbox(p);
		} else {
			i.removeInbox(p);
		}

		return p;
	}

	/**
	 * @return an array list of the active profiles
	 */
	public ArrayList<Profile> getActiveProfiles() {
		ArrayList<Profile> activeList = new ArrayList<Profile>();
		for (int i = 0; i < profiles.size(); i++) {
			Profile p = profiles.get(i);
			if (p.getActive()) {
				activeList.add(p);
			}
		}
		return activeList;
	}

	/**
	 * @return The list of profiles
	 */
	public ArrayList<Profile> getProfiles() {
		return profiles;
	}

	/**
	 * Save the list of profiles to file storage
	 */
	public synchronized void save() {
		Gson gson = new Gson();
		String json = StringUtils.passThrough(gson.toJson(profilesById));
		try {
			OutputStream profilesFile = MobiAuditApplication.getAppContext().openFileOutput("profiles", Context.MODE_PRIVATE);
			OutputStream outputStream;
			if (MobiAuditApplication.getInstance().isEncrypted()) {
				outputStream = CipherFileIo.encryptStream(profilesFile);
			} else {
				outputStream = profilesFile;
				profilesFile = null;
			}
			outputStream.write(json.getBytes());
			outputStream.close();
			// the file stream is closed separately when it was wrapped by the cipher stream
			if (profilesFile != null) {
				profilesFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Listeners are notified even when writing failed.
		notifyListener();
	}

	/**
	 * @return true if it was successfully migrated
	 */
	public boolean isMigrated() {
		return migrated;
	}

	/*
	 * Deactivates all profiles, remembering their state, and adds a tour profile.
	 */
	public void addTourProfile() {
		ArrayList<Profile> profiles = getProfiles();

		for (int i = 0; i < profiles.size(); i++) {
			Profile p = profiles.get(i);
			// wasActive records each profile's prior state so removeTourProfiles can restore it.
			p.setWasActive(p.getActive());
			if (p.getActive()) {
				p.setActive(false);
			}
		}

		Profile p = new Profile("demouser", "<DEMO_PASSWORD>", AppSettings.demoServerUrl);

		p.setIsTour(true);
		p.setId(UUID.randomUUID().toString());
		profiles.add(p);
		profilesById.put(p.getId(), p);
		save();
		InboxManager.getInstance().resetInbox(p);
	}

	public void removeTourProfiles() {
		ArrayList<Profile> profiles = new ArrayList<Profile>(getProfiles());

		for (int i = 0; i < profiles.size(); i++) {
			Profile p = profiles.get(i);
			if (p.getIsTour()) {
				this.profiles.remove(p);
				profilesById.remove(p.getId());
			} else {
				p.setActive(p.getWasActive());
			}
		}
		save();
	}

	/**
	 * Holder class that ensures we can create this singleton correctly.
	 */
	private static class InstanceHolder {
		/**
		 * The JVM initialises InstanceHolder on the first getInstance call, which makes creation
		 * lazy and thread-safe without locking.
		 */
		private static final ProfileManager instance = new ProfileManager();
	}
}
