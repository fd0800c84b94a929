/*
 * Shows a non-cancelable dialog that waits until the device reports a location whose accuracy is
 * within a required threshold, or until a countdown runs out. On resume it gives the application's
 * GeoBroker a one-second high-accuracy request, registers a listener with it, starts it and feeds
 * in the broker's current fix at once. Each non-null fix updates the accuracy text and closes the
 * dialog as soon as its accuracy is at or below the threshold. Closing, whether by a good fix or
 * by the timer, cancels the timer, unregisters the listener, reports the result to the host
 * activity when it implements the callback, and dismisses. The view must be stored in
 * onViewCreated before onActivityCreated reads it and starts the timer.
 */
package com.cylara.mobiaudit.dao.view;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.localization.StringManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GetAccurateLocationFixDialog extends DialogFragment {

	/**
	 * Callback to the host activity: locationGood is true only when the last fix met the
	 * threshold, and fix is null when no fix arrived before the timeout.
	 */
	public interface LocationFixDialogClosedListenner {
		void locationFixDialogClosed(boolean locationGood, Location fix);
	}

	private LocationSource.OnLocationChangedListener geoListener;

	/**
	 * Formats durations as minutes and seconds only, so anything of an hour or more wraps: 3700
	 * seconds shows as "01:40".
	 */
	SimpleDateFormat timeFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());

	{
		// durations are formatted as dates, so no zone offset may be applied
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Timeout in seconds; it is multiplied by 1000 in int arithmetic, so values stay correct only
	 * up to 2147483 seconds.
	 */
	int timeoutSeonds;
	/**
	 * Required accuracy in the units of Location.getAccuracy(), meters; a fix passes when its
	 * accuracy is less than or equal to this.
	 */
	float accuracy;

	/**
	 * The most recent non-null fix, replaced on every update whatever its accuracy.
	 */
	private Location bestLocation;

	private CountDownTimer countDown;

	private TextView timeRemainingTextView;

	private View view;

	public GetAccurateLocationFixDialog() {
	}

	/**
	 * Reads the stored view, so it must not run before onViewCreated. "%6.0f" rounds to whole
	 * units padded to six characters: 12.7 becomes "    13".
	 */
	private void bestLocationChanged() {
		TextView currentAccuracyView = (TextView)view.findViewById(R.id.currentAccuracy);
		if (bestLocation != null) {
			currentAccuracyView.setText(getMyString("ma_message_current_accuracy").replace("%accuracy%", String.format("%6.0f", bestLocation.getAccuracy())));
		} else {
			currentAccuracyView.setText(getMyString("ma_message_current_accuracy").replace("%accuracy%", "--"));
		}
	}

	/**
	 * Reached from a good fix in locationUpdate or from the timer's onFinish. The timer is
	 * cancelled first so it cannot fire a second close later.
	 */
	private void closeDialog() {
		if (countDown != null) {
			countDown.cancel();
		}
		// With a threshold of 10, a fix of 8.5 gives true, a fix of 12 gives false, and no fix at
		// all gives false.
		final boolean locationGood = bestLocation != null && bestLocation.getAccuracy() <= accuracy;

		final FragmentActivity activity = getActivity();
		// When the fragment is already detached there is no activity to notify, so neither the
		// callback nor the dismiss happens.
		if (activity != null) {
			((MobiAuditApplication)activity.getApplication()).geoBroker.setChangeListenerLocationFixDialog(null);
			if (getActivity() instanceof LocationFixDialogClosedListenner) {
				((LocationFixDialogClosedListenner)getActivity()).locationFixDialogClosed(locationGood, bestLocation);
			}

			// Allows state loss so the dismiss still works when the close comes from a timer or a
			// location callback after the activity has saved its state.
			dismissAllowingStateLoss();
		}

	}

	private String getMyString(String nm) {
		return StringManager.getInstance().getString(nm);
	}

	/**
	 * Called both from broker callbacks and directly from startTrackingLocation, hence
	 * synchronized. A null fix is ignored, so an earlier fix is kept.
	 */
	private synchronized void locationUpdate(final Location location) {
		if (location != null) {
			this.bestLocation = location;
			bestLocationChanged();
			if (this.bestLocation.getAccuracy() <= accuracy) {
				closeDialog();
			}
		}
	}

	/**
	 * The settings are kept in fields rather than arguments; onSaveInstanceState and onCreate
	 * carry them across recreation.
	 */
	public static GetAccurateLocationFixDialog newInstance(int accuracy, int secondsTimeout) {
		GetAccurateLocationFixDialog ret = new GetAccurateLocationFixDialog();
		ret.accuracy = accuracy;
		ret.timeoutSeonds = secondsTimeout;
		return ret;
	}

	private void setupLayoutStrings(View view) {
		((TextView)view.findViewById(R.id.title)).setText(getMyString("ma_title_location_fix_dialog"));
		((TextView)view.findViewById(R.id.timeRemainingLabel)).setText(getMyString("ma_message_time_remaining"));
		((TextView)view.findViewById(R.id.message)).setText(getMyString("ma_message_location_fix_dialog").replace("%timeout%", timeFormatter.format(new Date(timeoutSeonds * 1000))));
	}

	/**
	 * The request must be handed to the broker before start(): on an already connected client
	 * start() re-requests updates with it, and on connection onConnected only builds its own
	 * 3-second default when none was set.
	 */
	private void startTrackingLocation() {

		final MobiAuditApplication ctx = ((MobiAuditApplication)getActivity().getApplication());

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(1000);
		locationRequest.setFastestInterval(500);
		locationRequest.setSmallestDisplacement(0); // Set the minimum displacement
		ctx.geoBroker.setmLocationRequest(locationRequest);

		geoListener = new LocationSource.OnLocationChangedListener() {

			@Override
			public void onLocationChanged(Location location) {
				locationUpdate(location);
			}

		};
		// setup local location listener
		ctx.geoBroker.setChangeListenerLocationFixDialog(geoListener);

		ctx.geoBroker.setInSurvey(true);
		ctx.geoBroker.start();
		// A cached fix that already meets the threshold closes the dialog without waiting;
		// getCurrentFix may return null, which locationUpdate ignores.
		locationUpdate(ctx.geoBroker.getCurrentFix());
	}

	public float getAccuracy() {
		return accuracy;
	}

	public int getTimeoutSeonds() {
		return timeoutSeonds;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment recreated after rotation or a process restore gets its settings back here.
		if (savedInstanceState != null) {
			accuracy = savedInstanceState.getFloat("accuracy");
			timeoutSeonds = savedInstanceState.getInt("timeoutSeonds");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat("accuracy", accuracy);
		outState.putInt("timeoutSeonds", timeoutSeonds);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		timeRemainingTextView = (TextView)view.findViewById(R.id.timeRemaining);

		// we need to update the view now that we know what the accuracy setting is
		bestLocationChanged();

		// setup countdown watch
		countDown = new CountDownTimer(timeoutSeonds * 1000, 1000) {
			@Override
			public void onFinish() {
				closeDialog();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				timeRemainingTextView.setText(" " + timeFormatter.format(new Date(millisUntilFinished)));
			}
		};
		countDown.start();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		MobiAuditApplication.clearPauseTime();

		Dialog d = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

		// The width is 90% of the activity's decor width capped at the dimension: a decor width of
		// 1080 gives 972, which a 800-pixel cap reduces to 800.
		int dialogMaxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
		int actWidth = (int)(getActivity().getWindow().getDecorView().getWidth() * .9);
		int targWidth = actWidth <= dialogMaxWidth ? actWidth : dialogMaxWidth;
		d.getWindow().setLayout(targWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Back and outside touches cannot close the dialog, so only a good fix or the timeout ends
		// it.
		this.setCancelable(false);
		View v = inflater.inflate(R.layout.location_fix_dialog, container, false);
		setupLayoutStrings(v);
		TextView requiredAccuracyView = (TextView)v.findViewById(R.id.requiredAccuracy);
		// Uses the accuracy field as it stands when the view is built; setAccuracy called
		// afterwards does not update this text.
		requiredAccuracyView.setText(getMyString("ma_message_required_accuracy").replace("%accuracy%", String.format("%6.0f", accuracy)));
		return v;
	}

	@Override
	public void onPause() {
		// onResume registers the listener again.
		((MobiAuditApplication)getActivity().getApplication()).geoBroker.setChangeListenerLocationFixDialog(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startTrackingLocation();
	}

	@Override
	public void onDestroyView() {
		// Cancelling here stops onTick from writing to a text view that no longer belongs to a
		// live view.
		if (countDown != null) {
			countDown.cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Kept for bestLocationChanged and onActivityCreated, which look up their text views
		// through it.
		this.view = view;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setTimeoutSeonds(int timeoutSeonds) {
		this.timeoutSeonds = timeoutSeonds;
	}

}
