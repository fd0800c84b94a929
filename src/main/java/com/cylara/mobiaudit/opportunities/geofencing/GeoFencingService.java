/*
 * Runs as a foreground service that follows location updates from the application's geoBroker and
 * notifies about the nearest cached opportunity within 3 distance units. onStartCommand configures
 * the location request and registers the service, and every fix then goes through handleLocation.
 * That method accepts at most one fix per 25 seconds. It downloads rows through the shared
 * OpportunityManager on the first fix, after 12 hours, or after moving more than 75 from the last
 * download point; otherwise it checks the cached rows once the position has moved more than 0.01.
 * After a download, onProfileUpdated runs the nearby check once the manager has no running tasks.
 * The opportunity currently notified is tracked in profileId, surveyInstanceId and notifiedRow,
 * together with the static notificationDeleted flag.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.GeoUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GeoFencingService extends Service implements LocationSource.OnLocationChangedListener, OpportunityManager.OpportunityListener {
    private static final String TAG = GeoFencingService.class.getName();
    /**
     * Read by checkNearbyOpportunities to stop refreshing a dismissed notification for the same
     * opportunity, and reset to false when a different opportunity is found. It is public and
     * static, so code outside this instance can change it.
     */
    public static boolean notificationDeleted = false;
    /**
     * lastLocation is the position of the last download or cache check. downloadLocation is where
     * the last download was requested.
     */
    Location lastLocation;
    Location downloadLocation;
    private OpportunityManager opportunityManager;
    private String profileId;
    private String surveyInstanceId;
    /**
     * The row behind the current opportunity notification. handleLocation cancels the notification
     * once the device is more than 3 away from this row.
     */
    private MailboxRow notifiedRow;
    private long lastDownloadTime = 0;
    /**
     * A value of 0 means no fix has been accepted yet, so the first fix is never throttled.
     */
    long lastCheckTime = 0;
    DecimalFormat distanceFormat = new DecimalFormat("#.##");

    private void playAlert() {
        // Any failure to get or play the ringtone is swallowed, so the notification is still
        // shown.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {

        }

    }

    /**
     * Downloads opportunities again or checks the cached ones, depending on
     * time and distance since the last check.
     * @param loc
     */
    private void handleLocation(Location loc) {
        Log.d("GEO# ", "FENCING updateGeoFancing!" + loc.getLatitude() + "/" + loc.getLongitude());
        long now = System.currentTimeMillis();
        //check min interval ... !
        if (lastCheckTime > 0 && (now - lastCheckTime) < 25000) {
            Log.d("GEO# ", "FENCING min intercal check true!");
            return;
        }
        lastCheckTime = now;

        //cancel the notification once moved away from its opportunity
        if (notifiedRow != null) {
            double distanceNotified = GeoUtils.distanceBetween(new LatLng(loc.getLatitude(), loc.getLongitude()), notifiedRow.getLatLng());
            // Cancelling only removes the system notification. notifiedRow and the ids stay, so
            // coming back near the same row refreshes the notification silently, unless the user
            // dismissed it, and plays no sound.
            if (distanceNotified > 3.0) {
                Log.d("GEO# ", "FENCING distanceNotified: " + distanceNotified + " " + loc.getLatitude() + "/" + loc.getLongitude() + " " + notifiedRow.getLatLng());
                cancelNotification();
            }
        }

        // The first fix always triggers a download, and lastLocation is only set from here
        // onwards.
        if (lastLocation == null) {
            lastLocation = loc;
            Log.d("GEO# ", "FENCING first start download!");
            downloadOpportunities(loc);
        } else {
            // 12 * 60 * 60 * 1000 = 43,200,000 ms, so rows are downloaded again after 12 hours. A
            // download does not check nearby rows itself; onProfileUpdated does that once it
            // finishes.
            if ((now - lastDownloadTime) > (12 * 60 * 60 * 1000)) {
                lastLocation = loc;
                Log.d("GEO# ", "FENCING too old, download!");
                downloadOpportunities(loc);
                return;
            }
            // downloadLocation is never null here, because lastLocation is only set together with
            // a download or after one has happened.
            double fromDownloadToNow = GeoUtils.distanceBetween(loc, downloadLocation);
            // For example, a fix 80 from the download point starts a new download, and the cached
            // check is skipped; onProfileUpdated does it later.
            if (fromDownloadToNow > 75) {
                lastLocation = loc;
                Log.d("GEO# ", "FENCING moved enoght, download!");
                downloadOpportunities(loc);
                return;
            }

            double distance = GeoUtils.distanceBetween(loc, lastLocation);

            // For moves of 0.01 or less, lastLocation is kept, so small moves add up until their
            // total passes the threshold.
            if (distance > 0.01) {
                lastLocation = loc;
                Log.d("GEO# ", "FENCING moved, check cache! distance " + distance);
                checkNearbyOpportunities(lastLocation);
            } else {
                Log.d("GEO# ", "FENCING have not moved enoght!");
            }
        }
    }

    /**
     * @param row      - row to show notification for
     * @param distance - distance in miles
     */
    private void showNotification(MailboxRow row, double distance) {
        if (row != null) {
            String locationName = row.getLocationName();
            // A null name becomes empty, so the ticker does not start with the text "null".
            locationName = locationName == null ? "" : locationName;
            String ticker = Html.fromHtml(locationName) + " \n" + lookupString("R.string.oppos_distance") + " " + distanceFormat.format(distance) + " " + lookupString("R.string.miles_short");
            ticker = ticker.trim();

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.stat_oo_found)
                            .setContentTitle(getString(R.string.app_name) + ": " + lookupString("R.string.title_oppos_service_notification"))
                            .setContentText(ticker);

            Intent notificationIntent = new Intent(this, MobiAudit.class);
            LatLng latlng = row.getLatLng();
            Bundle extras = new Bundle();

            // getLatLng is never null here, because checkNearbyOpportunities only picks rows that
            // have coordinates.
            extras.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", latlng.latitude);
            extras.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LON432", latlng.longitude);
            extras.putBoolean("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
            notificationIntent.putExtras(extras);

            // Its own request code keeps it apart from the service notification's intent.
            // FLAG_UPDATE_CURRENT replaces the extras of the previous one, so a tap carries the latest coordinates.
            PendingIntent i = PendingIntent.getActivity(this, 12352, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(i);

            Intent dismissIntent = new Intent(getApplicationContext(), GeoFencingNotificationDeletedBroadcastReceiver.class);
            // This fires a broadcast to GeoFencingNotificationDeletedBroadcastReceiver when the
            // user dismisses the notification.
            PendingIntent pendingIntentDis = PendingIntent.getBroadcast(getApplicationContext(), 0, dismissIntent, 0);
            mBuilder.setDeleteIntent(pendingIntentDis);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 12352 makes each call replace the previous opportunity notification,
            // and cancelNotification removes it by the same id.
            mNotificationManager.notify(12352, mBuilder.build());
        }
    }

    /**
     * @param id - id to lookup
     * @return String
     */
    private String lookupString(String id) {
        return StringManager.getInstance().getString(id);
    }

    /**
     * always cancel!
     */
    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(12352);
    }

    /**
     * Notifies about the nearest cached opportunity within 3 miles.
     */
    private void checkNearbyOpportunities(Location loc) {
        MailboxRow notifyRow = null;
        // It starts at 13, above the 3 cutoff, so any row within range replaces it. The nearest
        // row wins, and on a tie the first row in the list is kept.
        double notificationDistance = 13;
        ArrayList<MailboxRow> rows = opportunityManager.getAllRows();
        Log.d("GEO# ", "FENCING checkForNearBy! count " + rows.size());
        for (MailboxRow row : rows) {
            // Rows whose geography is missing or does not match the POINT pattern are skipped.
            if (row.getLatLng() == null)
                continue;
            double distance = GeoUtils.distanceBetween(new LatLng(loc.getLatitude(), loc.getLongitude()), row.getLatLng());
            if (distance < 3.0) {
                if (notificationDistance > distance) {
                    notificationDistance = distance;
                    notifyRow = row;
                }
            }
        }
        if (notifyRow != null) {
            if (notificationDistance < 3.0) {
                //same opportunity as before, just update the notification
                if (notifyRow.getProfileId().equals(profileId) && notifyRow.getSurveyInstanceId().equals(surveyInstanceId)) {
                    if (notificationDeleted == false) {
                        notifiedRow = notifyRow;
                        showNotification(notifyRow, notificationDistance);
                        Log.d("GEO# ", "FENCING checkForNearBy! updated OO" + notifyRow.getLatLng());
                    } else {
                        Log.d("GEO# ", "FENCING checkForNearBy! notification was deleted, won't update");
                    }
                } else {
                    // A different opportunity: it is remembered, the dismissed flag is reset, and
                    // the alert sound plays before the notification is shown.
                    profileId = notifyRow.getProfileId();
                    surveyInstanceId = notifyRow.getSurveyInstanceId();
                    notifiedRow = notifyRow;
                    notificationDeleted = false;
                    playAlert();
                    showNotification(notifyRow, notificationDistance);
                    Log.d("GEO# ", "FENCING checkForNearBy! new OO" + notifyRow.getLatLng());
                }
            }
        }
    }

    /**
     * @param loc
     */
    private void downloadOpportunities(Location loc) {
        // Time and place are recorded when the download is requested, so the 12-hour and
        // 75-distance checks count from the request, not from its completion.
        downloadLocation = loc;
        lastDownloadTime = System.currentTimeMillis();
        Log.d("GEO# ", "FENCING download!");
        // This service registers as the manager's listener before each refresh.
        opportunityManager.setListener(this);
        opportunityManager.refresh(new LatLng(loc.getLatitude(), loc.getLongitude()));
    }

    /**
     * @see com.cylara.mobiaudit.opportunities.OpportunityManager.OpportunityListener#onImageLoaded(java.lang.String, java.lang.Boolean)
     */
    @Override
    public void onImageLoaded(String key, Boolean success) {
    }


    @Override
    public void onAliasChanged(String profileId) {

    }

    /**
     * @see com.cylara.mobiaudit.opportunities.OpportunityManager.OpportunityListener#onProfileUpdated(com.cylara.mobiaudit.dao.Profile)
     */
    @Override
    public void onProfileUpdated(Profile profile) {
        Log.d("GEO# ", "FENCING onProfileUpdate!");
        // While tasks are still running, the check is skipped. It runs on a later update when none
        // are left.
        if (opportunityManager.hasRunningTasks()) {
            return;
        }
        Log.d("GEO# ", "FENCING onProfileUpdate! profile " + profile.getProfileString());
        // It uses lastLocation, which was set to the download position just before the download.
        this.checkNearbyOpportunities(this.lastLocation);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service does not allow binding.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("GEO# ", "SERVICE onCreate!");
        opportunityManager = OpportunityManager.getSharedInstance();

        NotificationCompat.Builder mBuilder =

                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.stat_geofencing)
                        .setWhen(0L)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(lookupString("R.string.title_oppos_service_sub"));

        Intent notificationIntent = new Intent(this, MobiAudit.class);
        notificationIntent.putExtra("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
        // Request code 0 keeps this PendingIntent apart from the opportunity notification's, which
        // uses 12352.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mBuilder.setContentIntent(contentIntent);
        // The foreground id 5465 differs from 12352, so the ongoing service notification and the
        // opportunity notification can be shown at the same time.
        startForeground(5465, mBuilder.build());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("GEO# ", "SERVICE onDestroy!");
        MobiAuditApplication a = (MobiAuditApplication) this.getApplication();
        // The listener is cleared before the broker stops, so no further fixes reach this service
        // after it is destroyed.
        a.geoBroker.setGeofencingListener(null);
        a.geoBroker.stop();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location loc) {
        handleLocation(loc);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MobiAuditApplication a = (MobiAuditApplication) this.getApplication();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates come every 3 minutes, or as often as every 60 seconds, and only after a move of
        // at least 10 metres.
        locationRequest.setInterval(60 * 3 * 1000);
        locationRequest.setFastestInterval(1000 * 60);
        locationRequest.setSmallestDisplacement((float) 10.0);

        a.geoBroker.setmLocationRequest(locationRequest);
        a.geoBroker.setGeofencingListener(this);

        a.geoBroker.start();


        Log.d("GEO# ", "GF service start command");

        return super.onStartCommand(intent, flags, startId);
    }


}
