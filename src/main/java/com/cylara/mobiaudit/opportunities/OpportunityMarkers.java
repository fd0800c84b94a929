/*
 * Clusters mailbox rows into map markers and draws a pin icon for each cluster. reloadProfile
 * swaps one profile's rows into allRows and calls regroupMarkers. regroupMarkers groups a snapshot
 * of the rows by screen distance on a background thread, then clears the map and re-adds markers
 * on the UI thread through addGroupMarker and buildIcon. buildIcon layers a count label, a logo or
 * a placeholder over the pin and caches the bitmap; a marker whose logo is not loaded yet is
 * indexed by logo key so refreshIndexedMarkers can redraw it. Nothing is drawn until setOwner
 * supplies the map fragment and setVisible(true) is called.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;
import com.cylara.mobiaudit.util.ValueHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OpportunityMarkers {
	
	private static final String TAG = OpportunityMarkers.class.getName();

	/**
	 * Rows per profile id, kept so reloadProfile can remove exactly one profile's old rows from
	 * allRows before adding its new ones.
	 */
	Map<String,ArrayList<MailboxRow>> rowsByProfile = new HashMap<String,ArrayList<MailboxRow>>();
	ArrayList<MailboxRow> allRows = new ArrayList<MailboxRow>();  // complete list of opps
	
	/**
	 * Static, so the content area is computed once from the first pin drawable and shared by every
	 * instance.
	 */
	static Rect sharedBounds = null;

	private OpportunitiesMapFragment owner = null;
	/**
	 * visible gates all regrouping; refreshPending records a regroup or refresh request that
	 * arrived while one was running.
	 */
	private boolean visible, refreshPending;
	OpportunityManager imageCache= OpportunityManager.getInstance();
	/**
	 * True from the start of regroupMarkers until its onPostExecute, so only one clustering pass
	 * runs at a time.
	 */
	private boolean refreshing;
	
	private Context context;
	private Drawable pinDrawable;
	
	//---------------------------------------------------------------------------
	// the group each marker on the map stands for
	private HashMap<Marker, MarkerGroup> groupByMarker = new HashMap<Marker, MarkerGroup>();
	// markers that are waiting for the image with the given key
	private HashMap<String, ArrayList<Marker>> markersByKey = new HashMap<String, ArrayList<Marker>>();
	
	// an object to cache icons
	Cache<String, BitmapDescriptor> iconCache;
	
	//---------------------------------------------------------------------------
	public OpportunityMarkers(Context c) {
		// Soft values let the garbage collector drop icons under memory pressure; a miss simply
		// rebuilds the bitmap in buildIcon.
		iconCache = CacheBuilder.newBuilder().softValues().build();
		context = c;
	}

	//---------------------------------------------------------------------------
	private double weightedAverage(double average, double added, int existingCount) {
	    // Rebuilds the old total and divides by the new count, e.g. average 10 over 3 values plus
	    // 14 gives (30+14)/4 = 11.
	    double newTotal = existingCount * average;
	    newTotal = newTotal + added;
	    return newTotal / (existingCount + 1);
	}

	//---------------------------------------------------------------------------
	private int screenDistance(Point a, Point b) {
		// Euclidean pixel distance truncated to int, e.g. (0,0) to (3,4) gives 5.
		return (int)Math.sqrt(Math.pow(a.x-b.x,2) + Math.pow(a.y-b.y,2));
	}

	//---------------------------------------------------------------------------
	private LatLng averagePosition(LatLng average, LatLng added, int existingCount) {
		// Latitude and longitude are averaged independently, giving each row in the group equal
		// weight.
		return new LatLng(
			weightedAverage(average.latitude, added.latitude, existingCount),
			weightedAverage(average.longitude, added.longitude, existingCount)
		);
	}

	//---------------------------------------------------------------------------
	private void addGroupMarker(MarkerGroup group) {
		// Without a map fragment there is nowhere to add the marker.
		if (owner == null)
			return;
		
		// buildIcon fills keyHolder only when the group's logo is still loading.
		ValueHolder keyHolder = new ValueHolder();
	    BitmapDescriptor icon = buildIcon(group, keyHolder);  // icon builder
	    
	    // We set all the preferences and draw the marker!
	    Marker marker = owner.addMarker(new MarkerOptions()
				.position(group.geoPoint) // marker position (tip of the pin)
				
				.anchor(0.5f, 0.8965517f) // anchor marker at center of tip of pin
				.icon(icon));  // icon with label
		
		// This map backs findGroup lookups and tells clearMarkers which markers to remove.
		groupByMarker.put(marker, group);  // associate marker with its MarkerGroup
	    
	    if (keyHolder.value != null) { // is the marker waiting for an image?
	        indexMarker(keyHolder.value, marker); // associate marker with the key of its image
	    }
	}

	//---------------------------------------------------------------------------
	private void indexMarker(String key, Marker marker) {
	    // Several markers can wait on the same logo key, so each key holds a list.
	    ArrayList<Marker> keyedMarkers = markersByKey.get(key);
	    if (keyedMarkers == null) {
	      keyedMarkers = new ArrayList<Marker>();
	      keyedMarkers.add(marker);
	      markersByKey.put(key, keyedMarkers);
	    }
	    else {
	      keyedMarkers.add(marker);
	    }
	}
	
	//---------------------------------------------------------------------------
	private Drawable getPinDrawable() {
		// Loaded lazily once; the bounds are reset to the intrinsic size on every call, even if
		// they were changed after loading.
		if (pinDrawable == null) {
    		pinDrawable = MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.oo_pin);
		}
		pinDrawable.setBounds(0, 0, pinDrawable.getIntrinsicWidth(), pinDrawable.getIntrinsicHeight());
		return pinDrawable;
	}
	
	//---------------------------------------------------------------------------
	private Rect getScaledBounds() {
		if (sharedBounds == null) {
    		Rect rect = getPinDrawable().getBounds();
    		
    		// Scale is relative to a 58-unit-wide pin whose content square is 42x42, inset 8 from
    		// the left and 2 from the top; a 116px pin gives scale 2 and the rect (16,4,100,88).
    		double scale = (double)rect.width()/58;
    		
    		int left = rect.left + (int)Math.ceil(8.0*scale);
    		int top = rect.top + (int)Math.ceil(2.0*scale);
    		int right = left + (int)Math.floor(42.0*scale);
    		int bottom = top + (int)Math.floor(42.0*scale);
    		
    		Log.d("", "SCALE: " + scale + " " + left+ " " + right + " " + top + " " + bottom);
    		
    		// Stored in the static field, so later calls return this rect without looking at the
    		// pin again.
    		sharedBounds = new Rect(left, top, right, bottom);
		}
	
		return sharedBounds;
	}
	
	//---------------------------------------------------------------------------
	// Converts a drawable to a bitmap
	public static Bitmap toBitmap(Drawable d, Rect rect)
	{
	    // A BitmapDrawable yields its own bitmap and rect is ignored; any other drawable is drawn
	    // at its current bounds into a new ARGB_8888 bitmap of rect's size.
	    Bitmap bit;
	    if(d instanceof BitmapDrawable){
	        bit = ((BitmapDrawable) d).getBitmap();
	    } else {
	    	bit = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bit);
		    d.draw(canvas);
	    }	    
	    return bit;
	}
	
	//---------------------------------------------------------------------------
	// fit the rectangle to the image
	private Rect fitBounds(Drawable d) {
		// Scales the image to fit the content square while keeping its aspect ratio, then centres
		// it: an 84x84 square and a 200x100 image give multiplier 0.42, a scaled size of 84x42,
		// and a vertical margin of 42, halved to 21 on each side.
		sharedBounds = getScaledBounds();
		
		float containerWidth = (float)sharedBounds.width();
		float containerHeight = (float)sharedBounds.height();

		float urlWidth = (float)d.getMinimumWidth();
		float urlHeight = (float)d.getMinimumHeight();
		
		float multiplier = Math.min(containerWidth/urlWidth, containerHeight/urlHeight);

		int inlineMargX = sharedBounds.width()-(int)(urlWidth*multiplier);
		int inlineMargY = sharedBounds.height()-(int)(urlHeight*multiplier);

		if (inlineMargX > 1) inlineMargX = inlineMargX / 2;
		if (inlineMargY > 1) inlineMargY = inlineMargY / 2;
		
		return new Rect(
			sharedBounds.left+inlineMargX,
			sharedBounds.top+inlineMargY,
			sharedBounds.right-inlineMargX,
			sharedBounds.bottom-inlineMargY
		);
	}
	
	//---------------------------------------------------------------------------
	// icon caching routine
	public BitmapDescriptor buildIcon(MarkerGroup group, ValueHolder keyHolder) {      
		Drawable pinDrawable;
		// Clusters are keyed by their row count, so every cluster of the same size shares one
		// bitmap.
		String iconKey = Integer.toString(group.rows.size()); // key is number of records
		
      	pinDrawable = getPinDrawable();
  	    Rect pinBounds = pinDrawable.getBounds();
  	    Drawable contentDrawable;
  	    
  	    BitmapDescriptor cachedIcon;
      	
		if (group.rows.size() > 1) {
			// build icon using a number as a cache key
			cachedIcon = iconCache.getIfPresent(iconKey);
			if (cachedIcon != null)
				return cachedIcon;
			
			contentDrawable = new ClusterIconDrawable(context, iconKey, pinBounds);
		}
		else {
			MailboxRow record = group.rows.get(0);
			
			// A single row with a non-empty logo name tries to show that logo.
			if (record.getLocationLogo() != null && !record.getLocationLogo().equals("")) {  // attempt to retrieve a mailbox image
				// Profile id plus logo name is the key used both for the image lookup and for
				// indexing waiting markers.
				iconKey = record.getProfileId()+record.getLocationLogo();
				group.key = iconKey;
				
				contentDrawable = imageCache.getCachedDrawable(iconKey);  // retrieve cached image, if any
				
				if (contentDrawable == null) {
					// trigger the loading of the remote image to redraw the markers
					imageCache.preloadLogo(record);	
					
					// While the logo loads, a "..." label icon is used, cached under that one key
					// and shared by every waiting marker.
					iconKey = "...";
					
					// Hands the real logo key back so addGroupMarker indexes this marker for a
					// later redraw.
					keyHolder.value = group.key;
					group.waitingForImage = true;
					
					cachedIcon = iconCache.getIfPresent(iconKey);
					if (cachedIcon != null)
						return cachedIcon;
					
					contentDrawable = new ClusterIconDrawable(context, iconKey, pinBounds);
				}
				else {
					iconKey = group.key;

					cachedIcon = iconCache.getIfPresent(iconKey);
					if (cachedIcon != null)
						return cachedIcon;

					contentDrawable.setBounds(fitBounds(contentDrawable));
				}
			}
			else {
				// Every row without a logo shares one placeholder icon.
				iconKey = "no_image_cache_key";

				cachedIcon = iconCache.getIfPresent(iconKey);
				if (cachedIcon != null)
					return cachedIcon;
				
				contentDrawable = MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_oo);
				contentDrawable.setBounds(getScaledBounds());
			}
		}

        // The pin is the bottom layer and the content is drawn on top.
        Drawable[] layers = new Drawable[2];
        layers[0] = pinDrawable;
        layers[1] = contentDrawable;
      
    	// draw pin with image on top
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        
        // A LayerDrawable is not a BitmapDrawable, so it is rendered into a new bitmap the size of
        // the pin.
        Bitmap bitmap = toBitmap(layerDrawable, getPinDrawable().getBounds());
        
		cachedIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
		// Waiting logos are stored under "..." rather than their logo key, so the loaded logo
		// later gets its own entry.
		iconCache.put(iconKey, cachedIcon);
		
		return cachedIcon;
    }

	//---------------------------------------------------------------------------
	public MarkerGroup findGroup(Marker marker) {
		return groupByMarker.get(marker);
	}

	//---------------------------------------------------------------------------
	public void regroupMarkers() {
		if (owner == null)
			return;

		// A regroup is already running; ask onPostExecute to run one more pass instead of starting
		// a second task.
		if (refreshing) {
			refreshPending = true;
			return;
		}

		if (isVisible() == false) // if map is not visible
			return;

		refreshing = true;
		
		AsyncTask<Void, Void, String> action = new AsyncTask<Void,Void,String>() {
			ArrayList<MarkerGroup> groups = new ArrayList<MarkerGroup>();
			// The projection and a copy of allRows are captured on the calling thread, so the
			// background pass never reads the list that reloadProfile changes.
			Projection screenProjection = owner.getProjection();
			ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>(allRows);
			
			@Override
			protected String doInBackground(Void... params) {
				// Greedy single-pass clustering: a row joins the first group whose current centre
				// lies within 90 px, so the grouping depends on row order.
				for (MailboxRow row: rows) {  // scan thru each MailboxRow
					LatLng position = row.getLatLng();  // associated latLng
					if (position != null) { // if the row has a valid latLng
						Point screenPoint = screenProjection.toScreenLocation(position);  // get x,y coordinates
						boolean foundGroup = false;
						for (MarkerGroup group : groups) {
							if (screenDistance(group.screenPoint, screenPoint) < 90) {
								// The centre moves before the row is added, so existingCount is
								// the group's previous size; its screen point is then reprojected
								// from the new centre.
								group.geoPoint = averagePosition(group.geoPoint, row.getLatLng(), group.rows.size());
								group.screenPoint = screenProjection.toScreenLocation(group.geoPoint);
								group.rows.add(row);
								foundGroup = true;
								break;
							}
						}
						if (!foundGroup) {  // start a new group for this row
							MarkerGroup group = new MarkerGroup();
							group.geoPoint = row.getLatLng();
							group.screenPoint = screenPoint;
							group.rows.add(row);
							groups.add(group);
						}
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Cleared first so the regroupMarkers call below is not turned away as a pending
				// request.
				refreshing = false;
				// If the map was hidden meanwhile, the groups are discarded and any pending
				// request stays set.
				if (isVisible()) {
					clearMarkers();
					for (MarkerGroup group : groups) {  // add a marker for each group
						addGroupMarker(group);
					}
					if (refreshPending) {
						refreshPending = false;
						regroupMarkers();
					}
				}
			}
			
		};
		
		action.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//---------------------------------------------------------------------------
	public void setOwner(OpportunitiesMapFragment owner) {
		this.owner = owner;
	}

	//---------------------------------------------------------------------------
	public void reloadProfile(String profileId) {
		ArrayList<MailboxRow> profileRows = rowsByProfile.get(profileId);
		if (profileRows != null)
			allRows.removeAll(profileRows);
		
		// A null result drops the profile entirely, leaving its old rows out of allRows.
		profileRows = OpportunityManager.getInstance().getRows(profileId);
		
		if (profileRows != null) {
			rowsByProfile.put(profileId, profileRows);
			allRows.addAll(profileRows);
		}
		else {
			rowsByProfile.remove(profileId);
		}
		
		regroupMarkers();
	}

	//---------------------------------------------------------------------------
	public void setVisible(boolean newStatus) {
		// Only a real change of state regroups or clears.
		boolean changed = visible != newStatus;
		visible = newStatus;
		if (changed) {
			if (visible) {
				regroupMarkers();
			}
			else {
				clearMarkers();
			}
		}
	}
	
	//---------------------------------------------------------------------------
	void clearMarkers() {
		if (owner != null) {
			for (Marker marker : groupByMarker.keySet()) {
				marker.remove();
			}
			groupByMarker.clear();
	  		// The index is emptied as well, so refreshIndexedMarkers cannot touch markers that
	  		// were removed.
	  		owner.clearMap();
	  		markersByKey.clear();
		}
    }

	//---------------------------------------------------------------------------
	public void refreshIndexedMarkers(String key) {
		// During a regroup the redraw is deferred; the rerun rebuilds every icon and so picks up
		// the loaded logo too.
		if (refreshing) {
			refreshPending = true;
			return;
		}
		
		ArrayList<Marker> markers = markersByKey.get(key);
		if (markers != null) {
			for(Marker marker: markers) {
				if (marker != null) {
					MarkerGroup group = groupByMarker.get(marker);
					marker.remove(); // remove the old marker
					// Dropping the key lets addGroupMarker index the redrawn marker again if its
					// logo is still missing; the loop keeps going over the list already fetched.
					markersByKey.remove(key);
					addGroupMarker(group);
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	public void onMailboxRefresh(String profileKey) {
		// A profile refresh reloads that profile's rows and regroups.
		reloadProfile(profileKey);
	}

	//---------------------------------------------------------------------------
	public boolean isVisible() {
		return visible;
	}

}
