/*
 * Collects device locations and passes them to the app's listeners and to a WebView. start()
 * connects a Google Play services client; once connected, onConnected asks the fused provider to
 * send updates to a PendingIntent, whose broadcasts reach LocatuionBroadcastReceiver and come back
 * through onLocationChanged into success. When the client cannot be built, fails to connect or
 * throws while connecting, startLegacy creates a LegacyLocationProvider stored under "vListener",
 * which reports through the same success method. success drops out-of-range coordinates, stores
 * the fix in latestLocation and hands it to up to three listeners. Several methods are also
 * exposed to JavaScript, and getCurrentLocation answers by calling geo.gotCurrentPosition in the
 * page.
 */
package com.cylara.mobiaudit.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.HashMap;

public class GeoBroker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

	private static final String V_LISTENER = "vListener";

	private static final String TAG = GeoBroker.class.getName();

	public Context mCtx;
	LocationRequest mLocationRequest;
	PendingIntent pendingIntent;

	private PendingIntent pendingIntentSurveyProcess;

	/**
	 * Legacy providers keyed by name; the shown code only ever uses V_LISTENER.
	 */
	private HashMap<String, LegacyLocationProvider> geoListeners;
	private WebView mWebView;
	private GoogleApiClient mGoogleApiClient = null;
	private LocationSource.OnLocationChangedListener changeListenerLocationFixDialog;
	private LocationSource.OnLocationChangedListener changeListener;
	private LocationSource.OnLocationChangedListener geofencingListener;

	private SurveyActivity surveyActivity = null;

	public Location latestLocation;

	private boolean inSurvey;

	public GeoBroker(Context ctx)
	{
		mCtx = ctx;
		geoListeners = new HashMap<String, LegacyLocationProvider>();

		// If Play services classes fail verification, the client stays null; start() then does
		// nothing and getCurrentFix goes straight to the legacy provider.
		try {
			mGoogleApiClient = new GoogleApiClient.Builder(ctx).addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();

			// OUR TRACKING CODE
			Intent intent = new Intent(MobiAuditApplication.getAppContext(), LocatuionBroadcastReceiver.class);
			// FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and target, so
			// removeLocationUpdates with this same object cancels the updates requested with it.
			pendingIntent = PendingIntent.getBroadcast(MobiAuditApplication.getAppContext(), 3456346, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intent2 = new Intent(MobiAuditApplication.getAppContext(), LocationBroadcastReceiverSurveyProcess.class);
			pendingIntentSurveyProcess = PendingIntent.getBroadcast(MobiAuditApplication.getAppContext(), 3456344, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

		} catch (VerifyError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removing the entry after stopping lets the next startLegacy build a fresh provider.
	 */
	private void stop(String id)
	{
		LegacyLocationProvider locationProvider = geoListeners.get(id);
		if (locationProvider != null)
		{
			locationProvider.stopListening();
			geoListeners.remove(id);
		}

	}

	public void fail()
	{

	}

	public LocationSource.OnLocationChangedListener getChangeListener() {
		return changeListener;
	}

	/**
	 * Javascript interface method: passes the current geolocation position of
	 * the device to geo.gotCurrentPosition in the web view.
	 */
	@JavascriptInterface
	public void getCurrentLocation()
	{
		if (mWebView != null)
		{

			if (mCtx != null && surveyActivity != null)
			{
				// JavaScript interface calls arrive off the UI thread, and loadUrl has to run on
				// it.
				surveyActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Location l = null;
						if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
							l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
						} else if (mGoogleApiClient == null || !mGoogleApiClient.isConnecting()) {
							LegacyLocationProvider locationProvider = geoListeners.get(V_LISTENER);
							if (locationProvider == null)
							{
								startLegacy();
								locationProvider = geoListeners.get(V_LISTENER);
							}
							// getBestLocation never returns null; with no fix it gives an empty
							// Location at 0,0 whose time 0 is replaced with the current time
							// below.
							l = locationProvider.getBestLocation();
						}
						String ret;
						if (l != null)
						{
							// The values become the call's arguments in the order latitude,
							// longitude, altitude, accuracy, bearing, speed and time in
							// milliseconds, with a time of 0 replaced by the current time.
							ret = l.getLatitude() + "," + l.getLongitude() + ", " + l.getAltitude() + "," + l.getAccuracy() + "," + l.getBearing() + "," + l.getSpeed() + "," + (l.getTime() == 0 ? System.currentTimeMillis() : l.getTime());
						} else
						{
							ret = "null,null,null,null,null,null," + System.currentTimeMillis();
						}
						mWebView.loadUrl("javascript:geo.gotCurrentPosition(" + ret + ")");
					}
				});
			}
		}
	}

	/**
	 * Returns null with no context, while the client is connecting, when no fix exists, and for
	 * exactly 0,0, which also filters out the legacy provider's empty placeholder.
	 */
	public Location getCurrentFix()
	{
		if (mCtx == null) return null;

		Location l = null;

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

			l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		} else {
			if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) return null;

			LegacyLocationProvider locationProvider = geoListeners.get(V_LISTENER);
			if (locationProvider == null)
			{
				startLegacy();
				locationProvider = geoListeners.get(V_LISTENER);
			}
			l = locationProvider.getBestLocation();
		}
		if (l == null) return null;
		if (l.getLatitude() == 0.0 && l.getLongitude() == 0.0) return null;
		return l;
	}

	public LocationRequest getmLocationRequest() {
		return mLocationRequest;
	}

	public boolean isInSurvey() {
		return inSurvey;
	}

	public void onConnected(Bundle connectionHint) {
		Log.e(TAG, "GS: onConnected: " + connectionHint);
		// A request set through setmLocationRequest before connecting is kept; only when none was
		// set is this default built, asking for updates every 3 seconds and at most every second.
		if (mLocationRequest == null) {
			// Create the LocationRequest object
			mLocationRequest = LocationRequest.create();
			// Use high accuracy
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Set the update interval to 3 seconds
			mLocationRequest.setInterval(3000);
			// Set the fastest update interval to 1 second
			mLocationRequest.setFastestInterval(1000);
			mLocationRequest.setSmallestDisplacement(0); // Set the minimum displacement

		}

		// Updates go to the PendingIntent, so they arrive as broadcasts to
		// LocatuionBroadcastReceiver rather than as direct calls on this object.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);
	}

	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "GS: onConnectionFailed:" + result);
		// if google play service connection failed, then we go to the legacy method
		startLegacy();
	}

	public void onConnectionSuspended(int cause) {
		Log.e(TAG, "GS: onConnectionSuspended(");
	}

	public void onLocationChanged(Location location)
	{
		success(location);
	}

	public void setActivity(SurveyActivity act)
	{
		this.surveyActivity = act;
	}

	public void setChangeListener(LocationSource.OnLocationChangedListener l)
	{
		Log.e(TAG, "GS: setChangeListener-l:" + l);
		changeListener = l;
	}

	public void setGeofencingListener(LocationSource.OnLocationChangedListener l) {
		geofencingListener = l;
	}

	public void setChangeListenerLocationFixDialog(LocationSource.OnLocationChangedListener changeListenerLocationFixDialog) {
		this.changeListenerLocationFixDialog = changeListenerLocationFixDialog;
	}

	public void setInSurvey(boolean inSurvey) {
		this.inSurvey = inSurvey;
	}

	public void setWebView(WebView webView)
	{
		mWebView = webView;
	}

	public void setmLocationRequest(LocationRequest mLocationRequest) {
		this.mLocationRequest = mLocationRequest;
	}

	@JavascriptInterface
	public void start()
	{
		Log.e(TAG, "GS: start-l");

		if (mGoogleApiClient != null) {

			// On an already connected client the old updates are removed and requested again, so a
			// request changed through setmLocationRequest takes effect.
			if (mGoogleApiClient.isConnected()) {
				Log.e(TAG, "GS: onConnected-mycall");
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
				onConnected(null);

			} else {
				try {
					Log.e(TAG, "GS: connect()");
					mGoogleApiClient.connect();
				} catch (ExceptionInInitializerError e) {
					// connecting failed, so we fall back to legacy method
					e.printStackTrace();
					startLegacy();
				} catch (Throwable t) {
					t.printStackTrace();
					startLegacy();
				}
			}
		}

	}

	@JavascriptInterface
	public void startLegacy()
	{

		// Does nothing when the provider already exists, so repeated calls never start a second
		// set of listeners.
		LegacyLocationProvider locationProvider = geoListeners.get(V_LISTENER);
		if (locationProvider == null)
		{
			locationProvider = new LegacyLocationProvider(V_LISTENER, mCtx, 3000, this);
			geoListeners.put(V_LISTENER, locationProvider);
		}
	}

	@JavascriptInterface
	public void stop()
	{
		Log.e(TAG, "GS: stop-l");

		// Fused updates are removed only when connected, while the legacy provider is stopped in
		// every case.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
		}

		stop(V_LISTENER);
	}

	public void success(Location location)
	{
		if (location != null) {
			// Coordinates outside latitude -90..90 or longitude -180..180, for example a latitude
			// of 91, are dropped without notifying anyone; null is dropped too.
			if (location.getLatitude() > 90) return;
			if (location.getLatitude() < -90) return;
			if (location.getLongitude() > 180) return;
			if (location.getLongitude() < -180) return;

			if (location != null)
			{

				latestLocation = location;
				if (changeListener != null) {
					changeListener.onLocationChanged(location);
				}
				if (geofencingListener != null) {
					geofencingListener.onLocationChanged(location);
				}

				// The dialog listener is called last and may unregister itself by closing the
				// dialog during this call.
				if (changeListenerLocationFixDialog != null) {
					changeListenerLocationFixDialog.onLocationChanged(location);
				}
			}
		}
	}

}
