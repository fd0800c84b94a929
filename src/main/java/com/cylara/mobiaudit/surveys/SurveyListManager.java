/*
 * Keeps a single shared survey list. It loads surveys from every active profile's inbox on a
 * background task, filters them by checked city, location and survey-name values, drops those not
 * marked inbox-visible, and sorts the rest. The result is published into a static visible list on
 * the UI thread. After each update it refreshes the inbox badge, notifies the app and listener,
 * and may start a pending sync or start-survey command. setApp must come before setFilters,
 * resetFilters or updateView, which call the app. Drill-down queries group the visible surveys
 * into clients, sample points and scripts, narrowed by the selected project, sample point and
 * script.
 */
package com.cylara.mobiaudit.surveys;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.FilterFragment.FilterItem;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class SurveyListManager extends SurveyList {
	
	private static final String TAG = SurveyListManager.class.getName();
	private static SurveyListManager instance = null;
	/**
	 * The filtered and sorted list that getSurvey, getCount and every drill-down query read, in
	 * place of the inherited list.
	 */
	private static ArrayList<Survey> visibleSurveys = new ArrayList<Survey>();
	/**
	 * Every survey from all active inboxes, before filtering; filterSurveys reads it and never
	 * changes it.
	 */
	private ArrayList<Survey> allSurveys = new ArrayList<Survey>();
	private SamplePoint samplePoint = null;
	private Project project = null;
	private Script script;
	Listener listener;
	/**
	 * When set and no start-survey command is waiting, the next updateView clears it and starts an
	 * automatic sync.
	 */
	public boolean pendingRefresh;
	/**
	 * Maps a filter section key to its checked values. A null or empty map means only the
	 * visibility and sort steps apply.
	 */
	HashMap<String,HashSet<String>> filters;
	
	MobiAudit app;
	
	
	private SurveyListManager() {
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static SurveyListManager getInstance() {
		if (instance == null) {
			instance = new SurveyListManager();
		}
		return instance;
	}
	
	/**
	 * Always builds a new list, so the source is never changed. With no filters, the clone is only
	 * stripped of hidden surveys and then sorted.
	 */
	private ArrayList<Survey> filterSurveys(ArrayList<Survey> src){
		ArrayList<Survey> filtered = new ArrayList<Survey>();
		if (filters == null || filters.size() == 0) {
			filtered = (ArrayList<Survey>) src.clone();
			filtered = removeHidden(filtered);
		}else{
			HashSet<String> cities = filters.get("CITY");
			HashSet<String> locations = filters.get("LOCATION ");
			HashSet<String> names = filters.get("SURVEY");
			boolean isCities = cities != null && cities.size() > 0;
			boolean isLocations = locations != null && locations.size() > 0;
			boolean isNames = names != null && names.size() > 0;
			
			// A survey must match every category that has values, and any one value within a
			// category. With cities {A, B} and names {X}, a survey in B named X passes, but one in
			// B named Y fails.
			for (Survey survey: src) {
				boolean passed = true;
				if (isCities) {
					passed = cities.contains(survey.getCity());
				}
				if (passed && isLocations) {
					passed = locations.contains(survey.getLocation());
				}
				
				if (passed && isNames) {
					passed = names.contains(survey.getName());
				}
				
				if (passed) {
					filtered.add(survey);
				}
			}
			filtered = removeHidden(filtered);
		}
		filtered = sortSurveys(filtered);
		return filtered;
	}

	/**
	 * Loops over a copy so that removing from the argument list does not break the iteration. The
	 * argument list itself is changed and returned.
	 */
	private ArrayList<Survey> removeHidden(ArrayList<Survey> surveys) {
		ArrayList<Survey> filtered = new ArrayList<Survey>(surveys);
		for (Survey survey: filtered) {
			if (!survey.isInboxVisibility()) {
				surveys.remove(survey);
			}
		}
		return surveys;
	}

	// Orders surveys by weighted criteria: complete, acceptance required, returned to shopper,
	// template, planned date and finally id.
	private ArrayList<Survey> sortSurveys(ArrayList<Survey> surveys) {
		// Each criterion adds or subtracts a weight ten times smaller than the one before. All the
		// lower weights together reach at most 11111, so a higher criterion always decides before
		// a lower one. Example: a is complete and b is a template, giving 100000 - 100 = 99900, so
		// a sorts first.
		Collections.sort(surveys, new Comparator<Survey>() {

			@Override
			public int compare(Survey a, Survey b) {
				int score = 0;
				if (a.isComplete()) {
					score += 100000;
				}

				if (b.isComplete()) {
					score -= 100000;
				}
				
				if (a.isAcceptanceRequired()) {
					score += 10000;
				}
				
				if (b.isAcceptanceRequired()) {
					score -= 10000;
				}
				
				if (a.isReturnedToShopper()) {
					score += 1000;
				}
				
				if (b.isReturnedToShopper()) {
					score -= 1000;
				}
				
				if (a.isTemplate()) {
					score += 100;
				}
				
				if (b.isTemplate()) {
					score -= 100;
				}
				
				Date ad = a.getPlannedDate();
				Date bd = b.getPlannedDate();
				// A dated survey comes before an undated one, and the earlier date wins. Two equal
				// dates, or two null dates, add nothing.
				if (ad != null && bd != null && ad.before(bd)) {
					score += 10;
				}else if (ad != null && bd != null && ad.equals(bd)){
					
				}else if (ad != null && bd == null) {
					score += 10;
				}else if (ad == null && bd == null) {
					
				}else {
					score -= 10;
				}
				
				// The id comparison only breaks ties, because it moves the score by 1 at most.
				int c = a.getId().compareTo(b.getId());
				if (c < 0) {
					score++;
				}else if (c > 0) {
					score--;
				}
				// Negating the score sorts a first when its score is positive, which puts complete
				// surveys at the top.
				return - score;
			}
			
		});
		return surveys;
	}

	@Override
	public Survey getSurvey(int index) {
		return visibleSurveys.get(index);
	}

	public void setApp(MobiAudit mobiAudit) {
		this.app = mobiAudit;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setProject(Project project) {
		this.project = project;
		filterSurveys(allSurveys);
	}

	public void setSamplePoint(SamplePoint samplePoint) {
		this.samplePoint = samplePoint;
		filterSurveys(allSurveys);
	}

	public void setScript(Script script) {
		this.script= script;
		filterSurveys(allSurveys);
	}

	/**
	 * Removes the survey from both lists without calling updateView, so observers see the change
	 * only on the next refresh.
	 */
	public void removeSurvey(Survey survey) {
		allSurveys.remove(survey);
		visibleSurveys.remove(survey);
		
	}

	/**
	 * Checked items are grouped by section key. The badge counts sections, not values: two checked
	 * cities plus one survey name gives a badge of 2.
	 */
	public void setFilters(ArrayList<FilterItem> items) {
		app.onInboxLoading();
		filters = new HashMap<String, HashSet<String>>();
		for (FilterItem item: items) {
			if (item.checked) {
				HashSet<String> values = filters.get(item.section.key);
				if (values == null) {
					values = new HashSet<String>();
					filters.put(item.section.key, values);
				}
				values.add(item.key);
			}
		}
		app.setBadgeCount(filters.size());
		visibleSurveys = filterSurveys(allSurveys);
		updateView();
	}

	/**
	 * Creates an empty map on first use and returns the live map, not a copy.
	 */
	public HashMap<String, HashSet<String>> getFilters() {
		if (filters == null) {
			filters = new HashMap<String, HashSet<String>>();
		}
		return filters;
	}

	/**
	 * allSurveys is cleared at once, while the replacement lists are built on a worker thread and
	 * swapped in afterwards on the UI thread.
	 */
	@SuppressLint("NewApi")
	public void loadSurveys() {
		allSurveys.clear();
		if (app != null) {
			try {
				app.onInboxLoading();
			}catch(Exception x) {
				x.printStackTrace();
			}
		}
		
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			// These fields shadow the outer ones, so the background work fills private lists and
			// never touches the published lists while they may be read.
			ArrayList<Survey> allSurveys = new ArrayList<Survey>();
			ArrayList<Survey> visibleSurveys= new ArrayList<Survey>();
			@Override
			protected Integer doInBackground(Integer... params) {
				InboxManager im = InboxManager.getInstance();
				ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
				for (Profile p: profiles) {
					Inbox i = im.getInbox(p.getId());
					if (i != null) {
						ArrayList<Survey> sps = i.getSurveys();
						for (Survey s: sps) {
							// Each survey is tagged with the profile whose inbox it came from.
							s.setProfile(p);
						}
						allSurveys.addAll(sps);
					}
				}
				
				visibleSurveys = filterSurveys(allSurveys);
				return null;
			}

			@Override
			protected void onPostExecute(Integer r) {
				SurveyListManager.this.allSurveys = allSurveys;
				// Publishes a clone, so the list handed to readers is separate from the task's own
				// field.
				SurveyListManager.visibleSurveys = (ArrayList<Survey>) visibleSurveys.clone();
				updateView();
			}
			
		};

		// Before Honeycomb, execute() already ran tasks in parallel. From Honeycomb on, the thread
		// pool executor keeps this load from queuing behind other AsyncTasks.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
			task.execute();
		}else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	
	}

	/**
	 * All work is posted to the UI thread. If app is null, the call throws inside the try block
	 * and the exception is only printed.
	 */
	public void updateView() {
		try{
			app.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (app != null) {
						app.setInboxBadge(getCount());
						app.onInboxUpdated();

						StartSurveyCommand cmd = SyncManager.getInstance().getStartSurveyCommand();

						// A start-survey command comes before a pending refresh, and
						// pendingRefresh is cleared in every branch. A run-sync command stays
						// stored while the manual sync starts; any other command is cleared before
						// it is dispatched.
						if (cmd != null) {
							if (cmd.isRunSync()) {
								pendingRefresh = false;
								app.startManualSync();
							}else {
								SyncManager.getInstance().setStartSurveyCommand(null);
								pendingRefresh = false;
								app.onStartSurveyCommand(cmd);
							}
						}else if (pendingRefresh) {
							pendingRefresh = false;
							app.startAutoSync(true);
						}

					}

					if (listener != null) {
						listener.onChanged();
					}
				}


			});



		}catch(Exception x){
			x.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return visibleSurveys.size();
	}

	public interface Listener {
		void onChanged();
	}

	public ArrayList<Survey> getAllSurveys() {
		// A shallow copy, so callers can change the list but share the Survey objects.
		return (ArrayList<Survey>) allSurveys.clone();
	}

	/**
	 * With filters null, filterSurveys only removes hidden surveys and sorts.
	 */
	public void resetFilters() {
		filters = null;
		visibleSurveys = filterSurveys(allSurveys);
		app.setBadgeCount(0);
		updateView();
	}

	/**
	 * Counts filter sections that have at least one checked value, matching the badge set in
	 * setFilters.
	 */
	public int getFilterCount() {
		return filters != null ? filters.size() : 0;
	}


	/**
	 * Groups the visible surveys by client id joined to client name. A client is marked closed if
	 * any of its surveys is closed. Three surveys at locations L1, L1 and L2 give an instance
	 * count of 3 and 2 sample points. The local ProjectSummary class carries the set of distinct
	 * locations.
	 */
	public ArrayList<Project> getClients() {
		class ProjectSummary extends Project{
			HashSet<String> locations = new HashSet<String>();
		}
		HashMap<String,ProjectSummary> map = new HashMap<String, ProjectSummary>();

		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);
			ProjectSummary summary =  map.get(
					survey.getClientID() + survey.getClientName()
					);

			if (summary == null) {
				summary = new ProjectSummary();
				summary.setClosed(false);
				summary.setId(survey.getClientID());
				summary.setName(survey.getClientName());
				map.put(survey.getClientID() + survey.getClientName(), summary);
			}
			if (survey.isClosed()) {
				summary.setClosed(true);
			}
			summary.setInstanceCount(summary.getInstanceCount()+1);
			summary.locations.add(survey.getLocid() + survey.getLocation());
			summary.setSamplePoints(summary.locations.size());
		}
		ArrayList<Project> list = new ArrayList<Project>(map.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * Unlike getClients, this skips closed surveys. When a project is selected, it keeps only
	 * surveys whose client id and name match it.
	 */
	public ArrayList<SamplePoint> getSamplePoints() {
		HashMap<String,SamplePoint> map = new HashMap<String, SamplePoint>();

		String searchKey = null;

		if (project != null) {
			searchKey = project.getId() + project.getName();
		}
		
		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);

			if (searchKey != null && !(survey.getClientID() + survey.getClientName()).equals(searchKey)) {
				continue;
			}

			if (survey.isClosed()) { continue; }
			
			// A sample point is keyed by location id joined to location name, and its instance
			// count is the number of matching open surveys.
			SamplePoint sp =  map.get(
					survey.getLocid() + survey.getLocation()
					);

			if (sp == null) {
				sp = new SamplePoint();
				sp.setLocID(survey.getLocid());
				sp.setLocation(survey.getLocation());
				map.put(survey.getLocid() + survey.getLocation(), sp);
			}
			sp.setInstances(sp.getInstances()+1);
		}

		ArrayList<SamplePoint> list = new ArrayList<SamplePoint>(map.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * Applies the project and sample-point selections, skips closed surveys and groups by script
	 * key. The first instance is the first match in visible order, so it follows the sort in
	 * sortSurveys.
	 */
	public ArrayList<Script> getScripts() {
		HashMap<String,Script> map = new HashMap<String, Script>();
		String clientSearchKey = null;
		if (project != null) {
			clientSearchKey = project.getId() + project.getName();
		}
		
		String locidSearchKey = null;

		if (samplePoint != null) {
			locidSearchKey = samplePoint.getLocID() + samplePoint.getLocation();
		}
		
		
		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);

			if (clientSearchKey != null && !(survey.getClientID() + survey.getClientName()).equals(clientSearchKey)) {
				continue;
			}
			
			if (locidSearchKey != null && !(survey.getLocid() + survey.getLocation()).equals(locidSearchKey)) {
				continue;
			}

			if (survey.isClosed()) {continue;}
			
			Script sp =  map.get(
					survey.getScriptKey()
					);

			if (sp == null) {
				sp = new Script();
				sp.setId(survey.getScriptKey());
				sp.setName(survey.getScriptTitle());
				sp.setFirstInstance(survey);
				map.put(survey.getScriptKey(), sp);
			}
			sp.setInstances(sp.getInstances()+1);
		}

		ArrayList<Script> list = new ArrayList<Script>(map.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * Applies all three selections and drops closed surveys. It sorts again so the result keeps
	 * the same order as the inbox.
	 */
	public ArrayList<Survey> getFilteredSurveys() {
		ArrayList<Survey> filtered = new ArrayList<Survey>();
		
		String clientSearchKey = null;
		if (project != null) {
			clientSearchKey = project.getId() + project.getName();
		}
		
		String locidSearchKey = null;

		if (samplePoint != null) {
			locidSearchKey = samplePoint.getLocID() + samplePoint.getLocation();
		}
		
		String scriptSearchKey = null;
		if (script != null) {
			scriptSearchKey = script.getId();
		}
		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);

			if (clientSearchKey != null && !(survey.getClientID() + survey.getClientName()).equals(clientSearchKey)) {
				continue;
			}

			if (locidSearchKey != null && !(survey.getLocid() + survey.getLocation()).equals(locidSearchKey)) {
				continue;
			}
			
			if (scriptSearchKey != null && !survey.getScriptKey().equals(scriptSearchKey)) {
				continue;
			}

			if (survey.isClosed()) {continue;}

			filtered.add(survey);
		}
		return sortSurveys(filtered);
	}

	public Project getProject() {
		return project;
	}

	public SamplePoint getSamplePoint() {
		return samplePoint;
	}
	
	public Script getScript() {
		return script;
	}
	

}
