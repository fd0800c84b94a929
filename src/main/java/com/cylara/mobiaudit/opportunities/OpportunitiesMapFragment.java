/*
 * Drives the opportunities map through the fragment lifecycle: onCreate builds the marker manager
 * and registers with the OpportunityManager singleton, onCreateView adds a SupportMapFragment
 * whose onMapReady configures the map, and every onResume asks for the map again and runs
 * setupMap, which restores camera and map type, reattaches marker owner and loader listener and
 * reloads each active profile's markers. Camera moves reach onCameraChange, which toggles markers
 * around zoom 11 and starts loads through refreshIfMoved; load results return through
 * onProfileUpdated, where postponed refreshes run. onPause saves the camera to static fields and
 * preferences, detaches both listeners and drops the map.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.util.GeoUtils;

/**
 * Map screen of open opportunities. Markers show only at zoom 11 or more, and rows reload when the
 * camera centre moves more than 75 (as measured by GeoUtils.distanceBetween) from the point of the
 * last load.
 */
@SuppressWarnings("deprecation")
public class OpportunitiesMapFragment
        extends Fragment
        implements
            GoogleMap.OnCameraChangeListener,
            OnMapReadyCallback,
            Titled,
            MailboxListener,
            OpportunityManager.OpportunityListener {
	
	//---------------------------------------------------------------------------
    private static final String TAG = OpportunitiesMapFragment.class.getName();

    /**
     * Static so the camera survives recreation of this fragment. It is null until the first
     * onPause, or until setupMap restores it from preferences.
     */
    private static CameraPosition lastCameraPosition;

	/**
	 * Null before onMapReady and again after each onPause; onZoomChanged and onCameraChange return
	 * early while it is null.
	 */
	private GoogleMap map;

	/**
	 * -1 means no type has been captured yet; setupMap applies only values above -1.
	 */
	private static int lastMapType = -1;
	
	private View loadingView;
	
	/**
	 * Found and hidden in onCreateOptionsMenu; nothing else in this class changes it.
	 */
	private TextView badgeView;
	/**
	 * onCameraChange compares against this, so the first camera change with a nonzero zoom always
	 * runs onZoomChanged.
	 */
	private float currentZoom = 0;
	/**
	 * Set when a move arrives while a load runs. onProfileUpdated retries it once loading has
	 * ended.
	 */
	private boolean pendingRefresh;
	/**
	 * Created in onCreate; its owner is this fragment only from setupMap until onPause.
	 */
	private OpportunityMarkers markerManager;
	
	/**
	 * Set in onCreateView; onZoomChanged shows it below zoom 11 and hides it at 11 or more.
	 */
	private View zoomInView;
	
	/**
	 * The same singleton other methods reach through getInstance, so their hasRunningTasks
	 * reflects loads started through this field.
	 */
	private OpportunityManager loader = OpportunityManager.getInstance();
	
	/**
	 * Read only in setupMap and never cleared here, so while it is set every resume jumps back to
	 * it and loads there.
	 */
	private LatLng selectedLocation;
	/**
	 * The first distance check is measured from (0,0).
	 */
	private LatLng lastLocation = new LatLng(0,0);
	/**
	 * Starts true so the first zoom to 11 or more counts as a zoom-in and runs refreshIfMoved.
	 */
	private boolean zoomedOut = true;
	
	/**
	 * One-shot override, consumed and cleared in setupMap.
	 */
	private boolean tourMode;
	/**
	 * Makes the search at a saved zoom of 11 or more run at most once per fragment instance.
	 */
	private boolean hasCentered;

	//---------------------------------------------------------------------------
	public OpportunitiesMapFragment() {}
	
	//---------------------------------------------------------------------------
	private void onSelectionCleared() {
		
	}

	//---------------------------------------------------------------------------
	/*
	 * Called when we are about to clear the map
	 */
	protected void clearMap() {
		map.clear();
		onSelectionCleared();
	}
	
	//---------------------------------------------------------------------------
	protected Marker addMarker(MarkerOptions options) {
		return map.addMarker(options);
	}

	//---------------------------------------------------------------------------
	protected Projection getProjection() {
		return map.getProjection();
	}
	
	//---------------------------------------------------------------------------
	private void onZoomChanged(float mapZoom) {
		// Returns before zoomInView or markerManager are touched, which happens while paused or
		// before the map is ready.
		if (map == null)
			return;
		
		boolean wasZoomedOut = zoomedOut;
		
		// The threshold is inclusive: zoom 11.0 shows markers, 10.99 hides them.
		if (mapZoom >= 11) {
            // zoomed in: show the markers
			zoomedOut = false;
			zoomInView.setVisibility(View.GONE);
			
			markerManager.setVisible(true);
			// Regrouped on every zoom change at 11 or more, not just on entry, so grouping follows
			// the current zoom.
			markerManager.regroupMarkers();
		}
		else {
		    // zoomed out: hide the markers
			zoomedOut = true;
			zoomInView.setVisibility(View.VISIBLE);
			// No regroup and no location check happen while zoomed out.
			markerManager.setVisible(false);
		}
		
		onOppsUpdated();
		// Only an out-to-in transition checks the location here; panning while zoomed in is
		// handled by onCameraChange.
		if (wasZoomedOut && !zoomedOut) {
			// Example: zooming from 10 to 12 after panning more than 75 away from lastLocation
			// loads at the new centre; zooming from 12 to 13 never reaches this line.
			refreshIfMoved(map.getCameraPosition().target);
		}
	}
	
	private String translate(String key) {
		// Keys are passed as literal text such as "R.string.zoom_to_load", not as resource ids,
		// and StringManager resolves them.
		return StringManager.getInstance().getString(key);
	}
	
	//---------------------------------------------------------------------------
	private void updateMenuTitles(Menu menu) {
		// Both items must be inflated before this runs, or findItem returns null.
		menu.findItem(R.id.menu_oppos_list).setTitle(translate("R.string.title_open_opportunities"));
		menu.findItem(R.id.menu_toggle_satellite).setTitle(translate("R.string.toggle_satellite_map"));
	}
	
	//---------------------------------------------------------------------------
	private void setHintTexts(View view) {
		((TextView)view.findViewById(R.id.zoomin)).setText(translate("R.string.zoom_to_load"));
		((TextView)view.findViewById(R.id.oo_tour_mode_message)).setText(translate("R.string.message_oo_in_tour_mode"));
	}
	
	//---------------------------------------------------------------------------
	private void saveCameraPosition(CameraPosition cp) {
		if (cp != null) {
		    // Mode 0 is a private file. restoreCameraPosition reads the same keys, and the
		    // coordinates are narrowed to float.
		    SharedPreferences.Editor e = getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", 0).edit();
		    e.putBoolean("HAS_SAVED_GEO_LOCATIONS",true);
		    e.putFloat("LAT", (float)cp.target.latitude);
		    e.putFloat("LNG", (float)cp.target.longitude);
		    e.putFloat("ZOOM", cp.zoom);
		    // map must still be set; onPause calls this before it clears map.
		    e.putInt("MAPTYPE", map.getMapType());
		    // commit writes synchronously, so the position is stored by the time onPause returns.
		    e.commit();
		}
	}

	//---------------------------------------------------------------------------
	private void refreshIfMoved(LatLng newCenter) {
		// The braceless nested if means the whole chain runs only while zoomed in. During a load
		// the move is only recorded, to be replayed from onProfileUpdated.
		if (!zoomedOut)
		if (OpportunityManager.getInstance().hasRunningTasks()) {
			// Only a flag is kept, not the centre; the replay in onProfileUpdated measures the
			// camera centre at that later moment.
			pendingRefresh = true;
		}
		else if (GeoUtils.distanceBetween(newCenter, lastLocation) > 75) {
			// Strictly greater than 75: a centre exactly 75 from lastLocation does not reload.
			refreshIfFarFromLast();
		}
	}
	
	//---------------------------------------------------------------------------
	private void refreshIfFarFromLast() {
		// Nothing loads in application tour mode. The load point is taken from the current camera,
		// not from the caller's centre.
		if (map != null && !MobiAuditApplication.isTourMode()) {
			// Updated before the load starts, so the replayed check in onProfileUpdated measures
			// from this new point.
			lastLocation = map.getCameraPosition().target;
			loadOpportunitiesAt(lastLocation);
		}
	}
	
	//---------------------------------------------------------------------------
	private void loadOpportunitiesAt(LatLng newCenter) {
		onSelectionCleared();
		loader.refresh(newCenter);
		// Called right after starting the load so the indicator can turn on at once.
		updateLoadingIndicator();
	}
	
	//---------------------------------------------------------------------------
	private void onOppsUpdated() {
	}

	//---------------------------------------------------------------------------
	private void setupMap() {
        // Camera priority is the selected location first, then the saved position, whether static
        // or from preferences. Without a map the screen is left.
        ensureMapFragment();

		// goBack leaves the screen and nothing below runs, so no listener or owner is attached.
		if (map == null) {
			((MobiAudit)getActivity()).goBack(); // no point in hanging around if we don't have a map.
		}
		else
		{
            // Set on every setup, since after onPause the map comes from ensureMapFragment instead
            // of onMapReady, where configureMap first set it.
            map.setOnCameraChangeListener(this);  // For Map Navigation Event Callbacks
		
	        // On the first setup in a process lastMapType is -1 and lastCameraPosition null, so
	        // the type comes from preferences via restoreCameraPosition; after any onPause both
	        // statics are set and preferences are not read.
	        if (lastMapType > -1)
	        {
	        	map.setMapType(lastMapType); // set by onPause()
	        }
	        
			// restoreCameraPosition can return null, and then the next setupMap tries preferences
			// again.
			if (lastCameraPosition == null) {
				lastCameraPosition = restoreCameraPosition(); // get last-used values for the map from SharedPreferences
			}
			
			if (getSelectedLocation() != null) {  // highest-priority camera setup: jump to a specified location
				// The instant move places the camera at the marker threshold first, and the
				// animation then zooms to 14 from there.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(getSelectedLocation(), 11));
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(getSelectedLocation(), 14));
				// Recorded before loading so the camera change that follows reloads only if it
				// lands more than 75 away.
				lastLocation = getSelectedLocation();
				// Loads right away without the application tour-mode check that
				// refreshIfFarFromLast applies.
				loadOpportunitiesAt(lastLocation);
			} else if (lastCameraPosition != null) {  // preference is inferior to a specified location: last used camera position
				map.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));  // set to saved camera position
				// Tour mode places the camera without a search, applies the saved zoom directly,
				// then clears the flag so later moves behave normally.
				if (isTourMode()) {  // if we're in tour mode, simulate the effects of the map moving to the last location:
				    // With lastLocation equal to the camera target the distance is about 0, so the
				    // refreshIfMoved inside onZoomChanged does not load.
				    lastLocation = lastCameraPosition.target;  
				    onZoomChanged(lastCameraPosition.zoom);  // show/hide the zoom hint and markers, and refresh opps as necessary
				    setTourMode(false);  // turn off tour mode override for subsequent location changes
				} else if (lastCameraPosition.zoom >= 11f && !hasCentered) {
				    hasCentered = true;  // if the user is zoomed (could be save state or otherwise), do a search
				    // Example: a saved zoom of 12 loads once at the saved centre; a later resume
				    // of the same instance skips this branch because hasCentered stays true, and
				    // like the branch above it bypasses the application tour-mode check.
				    lastLocation = lastCameraPosition.target;
				    loadOpportunitiesAt(lastLocation);
				}
			}
			    
			// The owner must be set before reloadProfile, because regroupMarkers and
			// addGroupMarker do nothing while it is null.
			markerManager.setOwner(this);
			
			// One reloadProfile per active profile, each by its id.
			for (Profile p : ProfileManager.getInstance().getActiveProfiles())
				markerManager.reloadProfile(p.getId());
			
			// Re-attached because onPause detaches the listener.
			loader.setListener(this);
			
			onOppsUpdated();
			
			// Applied unconditionally, since onCameraChange acts on zoom only when the zoom
			// differs from currentZoom.
			onZoomChanged(map.getCameraPosition().zoom);
			
			updateLoadingIndicator();
			
			// Checks the loading state again one second later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reads only loadingView and the singleton, not map, so it may run even after
					// onPause.
					updateLoadingIndicator();
				}
			}, 1000);
			
			// popup geofencing dialog if pref isnt set
	        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        
	        // The dialog appears only when the preference is not "on" and the static flag is still
	        // false. The flag is set before showing, so the dialog appears at most once while the
	        // flag stays set.
	        if (!"on".equals(sharedPref.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default))))
	        if (!MobiAuditApplication.geofencingDialogShown) {
	        	MobiAuditApplication.geofencingDialogShown = true;
	            ConfirmDialogFragment.setCurrentTag("ENABLE_GEOFENCING_DIALOG");
	            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance();
	            dialog.setTitle(translate("R.string.settings_geofence"));
	            dialog.setMessage(translate("R.string.message_enable_geofencing"));
	            dialog.setPositiveText(translate("R.string.string_yes"));
	            dialog.setNegativeText(translate("R.string.string_no"));
	            // Only "yes" writes the preference; "no" leaves it unset.
	            ConfirmDialogFragment.setListener(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
			            // sharedPref is final so this listener can use it after setupMap has
			            // returned.
			            SharedPreferences.Editor sPrefEditor = sharedPref.edit();
			            sPrefEditor.putString("pref_oo_geofencing", "on");
			            sPrefEditor.commit();
					}
				});
	            dialog.show(getActivity().getSupportFragmentManager(), "geofencingDialog");
	        }
		}
    }

	//---------------------------------------------------------------------------
	@Override
	public void onMapReady(GoogleMap map) {
		// First map callback, requested in onCreateView. setupMap runs later from onResume.
		this.map = map;
		
		// map was just set from the argument, so ensureMapFragment fetches nothing here.
		ensureMapFragment();
		
		configureMap();

	    // The tapped group's rows go to the loader before the list opens. Returning false keeps
	    // the map's default marker-click behaviour.
	    this.map.setOnMarkerClickListener(
			new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					MarkerGroup group = markerManager.findGroup(marker);
					loader.setRows(group.rows);
					((MobiAudit)getActivity()).openOpportunities();
					
					return false;
				}
			}
	    );
	}

	//---------------------------------------------------------------------------
	private void ensureMapFragment() {
		// Uses the synchronous getMap getter, covered by the class-level deprecation suppression,
		// and fetches only when map is null.
		if (map == null) {
			// Assumes the child map fragment added in onCreateView still exists.
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
			map = mapFragment.getMap();
		}
	}
	
	//---------------------------------------------------------------------------
	private void configureMap() {
		map.setOnCameraChangeListener(this);
		map.setMyLocationEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.setBuildingsEnabled(true);

        // Initialization errors are logged and ignored.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	//---------------------------------------------------------------------------
	private void removeMapFragment() {
		// Exceptions are logged so onDestroyView always reaches super.
		try {
			Fragment f = getChildFragmentManager().findFragmentById(R.id.map_container);
			if (f != null) {
				// commitAllowingStateLoss because onDestroyView can run after state was saved,
				// when a plain commit throws.
				getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onDestroyView() {
		removeMapFragment();
		super.onDestroyView();
	}

	//---------------------------------------------------------------------------
	/*
	 * Called whenever the map camera moves
	 */
	@Override
	public void onCameraChange(CameraPosition cp) {
		// Camera events that arrive after onPause cleared map are dropped here.
		if (map == null)
			return;
		
		// Zoom is handled first so zoomedOut is current before refreshIfMoved checks it.
		if (currentZoom != cp.zoom) {
			// The comparison is exact, so any zoom change, however small, runs onZoomChanged.
			currentZoom = cp.zoom;
			Log.w(TAG,"ZOOM: " + currentZoom);
			onZoomChanged(currentZoom);
		}

		// Runs on every camera change, zoom or pan; refreshIfMoved itself does nothing while
		// zoomed out.
		refreshIfMoved(cp.target); // refresh opps if user has moved far enough from old position
	}
	
	//---------------------------------------------------------------------------
	/*
	 * Restore last position we were at on the Map
	 */
	private CameraPosition restoreCameraPosition() {
        // Also applies the saved map type, or MAP_TYPE_NORMAL if none is saved. Returns null on
        // any exception, and setupMap then skips the camera restore.
        CameraPosition cp = null;
        try {
    		SharedPreferences a = getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", 0);
    
    		int mapType = a.getInt("MAPTYPE", GoogleMap.MAP_TYPE_NORMAL);
    		// If map is null this throws, the catch logs it, and the method returns null.
    		map.setMapType(mapType);
    		float lat = a.getFloat("LAT", 0);
    		float lng = a.getFloat("LNG", 0);
    		// The default zoom of 11.4 is above the marker threshold of 11.
    		float zm = a.getFloat("ZOOM", (float) 11.4);
    		// Exactly (0,0) counts as no saved position. The fallbacks are the latest tracked
    		// location, then fixed coordinates.
    		if (lat == 0 && lng == 0) {
    			Location location = ((MobiAuditApplication) getActivity().getApplication()).geoBroker.latestLocation;  // latest location data
        		// use the user's latest known location, otherwise a fixed default position
        		if (location != null) {
    				lat = (float) location.getLatitude();
    				lng = (float) location.getLongitude();
    			}
    			else {
    				lat = (float) 38.88972;
    				lng = (float) -77.00889;
    			}
    		}
    
    		// Example: nothing saved and no tracked fix gives the fixed point at zoom 11.4, above
    		// the threshold, so setupMap searches there on its first run.
    		cp = CameraPosition.fromLatLngZoom(new LatLng(lat,lng), zm);
        }
        catch (Exception e) {e.printStackTrace();}
		return cp;
	}

	//---------------------------------------------------------------------------
	public LatLng getSelectedLocation() {
		return selectedLocation;
	}

	//---------------------------------------------------------------------------
	public void setSelectedLocation(LatLng selectedLocation) {
		// Read only in setupMap, so a value set after setup takes effect on the next resume.
		this.selectedLocation = selectedLocation;
	}
	
	//---------------------------------------------------------------------------
	private void hideLoadingIndicator() {
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
	}
	
	//---------------------------------------------------------------------------
	private void updateLoadingIndicator() {
		// loadingView is null until the options menu is created.
		if (loadingView != null) {
			if (OpportunityManager.getInstance().hasRunningTasks()) {
			    Log.i(TAG, "updateOpposLoading show");
				loadingView.setVisibility(View.VISIBLE);
			} else {
			    Log.i(TAG, "updateOpposLoading hide");
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onProfileUpdated(Profile p) {
		// Runs for each profile update, even while other profiles are still loading.
		markerManager.reloadProfile(p.getId());
		
		updateLoadingIndicator();
		onOppsUpdated();
		
		// One-shot: the flag is cleared before the load so that profile loads once.
		if (p.opposRefreshOnLoad) {
			p.opposRefreshOnLoad = false;
			// The load uses lastLocation, the point of the last load, not the current camera
			// centre.
			loader.loadOpportunities(p, lastLocation);
		}
		
		// run a refresh that was postponed while loading
		if (!OpportunityManager.getInstance().hasRunningTasks()) {
			// Checking hasRunningTasks first makes the replay wait for the last running task,
			// however many profile updates arrive before it ends.
			if (pendingRefresh && map != null) {
				pendingRefresh = false;
				// The replay still passes through the zoom and distance checks, so a zoom-out or a
				// move back within 75 of lastLocation during the load ends without a load.
				refreshIfMoved(map.getCameraPosition().target);
			}
		}
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onAliasChanged(String profileKey) {
		markerManager.onMailboxRefresh(profileKey);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onImageLoaded(String profileId, Boolean loading) {
		// Only a true flag refreshes that profile's indexed markers; false does nothing here.
		if (loading) {
			markerManager.refreshIndexedMarkers(profileId);
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public String getTitle() {
		return translate("R.string.title_open_opportunities");
	}
	
	
	@Override
	//---------------------------------------------------------------------------
	public void onCreate(Bundle state) {
		// markerManager must exist before setupMap or onZoomChanged use it.
		loader.setListener(this);
		
		// onCreate runs after the fragment is attached, so getActivity gives the marker manager a
		// live context.
		markerManager = new OpportunityMarkers(getActivity());
		
        super.onCreate(state);
    }
	
	//---------------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.oppos_fragment, menu);
        
        updateMenuTitles(menu);
        
        loadingView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_oppos_loading));
        updateLoadingIndicator();
        
        View list = MenuItemCompat.getActionView(menu.findItem(R.id.menu_oppos_list));
        ImageButton button = (ImageButton)list.findViewById(R.id.buttonList);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	((MobiAudit)getActivity()).buttonOpportunitiesList(null);
			}
    	});
        badgeView = (TextView)list.findViewById(R.id.opportunitiesBadge);
        
        // The list button and badge are always hidden on this screen.
        list.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        badgeView.setVisibility(View.GONE);
        
        onOppsUpdated();
    }

	//---------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MobiAuditApplication.clearPauseTime();

        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

		View rootView;
		// Returns a null view on failure. NoClassDefFoundError is an Error, not an Exception, so
		// it needs its own catch.
		try {
			// With a null parent, layout attributes on the root element are not applied.
			rootView = inflater.inflate(R.layout.opportunities, null);
			setHintTexts(rootView);
		} catch (Exception e) {e.printStackTrace(); return null;}
		catch (NoClassDefFoundError e) {e.printStackTrace(); return null;}
	
	    // After a null return above, the map is never requested, so onZoomChanged, the only reader
	    // of zoomInView, never runs.
	    zoomInView = rootView.findViewById(R.id.zoomin);
	    
	    if (MobiAuditApplication.isTourMode()) {
	    	rootView.findViewById(R.id.oo_tour_mode_message).setVisibility(View.VISIBLE);
	    }
	    
	    // setup the map!
		SupportMapFragment mapFragment = new SupportMapFragment();
		
		// put it into the map container
		getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        
		// onMapReady receives the map once it is ready.
		mapFragment.getMapAsync(this);
	
		return rootView;

	}

	//---------------------------------------------------------------------------
	public boolean isTourMode() {
        return tourMode;
    }
	
	//---------------------------------------------------------------------------
    public void setTourMode(boolean tourMode) {
        this.tourMode = tourMode;
    }

    //---------------------------------------------------------------------------
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_toggle_satellite:
				// Any type other than normal switches to normal.
				if (GoogleMap.MAP_TYPE_NORMAL == map.getMapType()) map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				else map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
	    // If the map never became ready there is no state to save.
	    if (map == null) {
	        // The listener is detached on this path too, so no loader callback reaches a fragment
	        // without a map.
	        loader.setListener(null);
	        super.onPause();
	        return;
	    }
		// Static captures that setupMap reuses on the next resume.
		lastCameraPosition = map.getCameraPosition();
		lastMapType = map.getMapType();

		// Detached so callbacks cannot touch the paused screen.
		loader.setListener(null);
		markerManager.setOwner(null);

		// Wrapped so a failed preference write still lets the pause finish; the static position
		// was already captured above.
		try {saveCameraPosition(lastCameraPosition);} catch (Exception e) {e.printStackTrace();}
		
		hideLoadingIndicator();
		
		// Cleared so camera and zoom handlers return early until setupMap fetches the map again
		// through ensureMapFragment.
		map = null;
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// On first display two getMapAsync callbacks are pending, the one from onCreateView and
		// this one; this one ignores its argument, and setupMap fetches the map through
		// ensureMapFragment when needed.
		super.onResume();
		
		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(
			new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					setupMap();
				}
			}
		);
	}
	
	@Override
	public void onSaveInstanceState (Bundle state)
	{
	    state.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(state);
	} 
	
	@Override
	public int getNavItemId() {
		return 20;
	}
}
