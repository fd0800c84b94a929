/*
 * Drives an external barcode scanner service through broadcast intents alone. open() sends an open
 * request and registers the receiver, and close() sends a close request with the stored handle and
 * unregisters it. The receiver passes decoded data to the BarcodeListener and records the handle
 * and open or closed status from success callbacks. Pair each open with a close, because the
 * receiver stays registered on the activity until then.
 */
package com.cylara.mobiaudit.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BarcodeScanner {

	private boolean opened;
	private String status;
	/**
	 * Handle reported by the service in a request-success callback; it is 0 until one arrives and
	 * is sent back on reopen and close.
	 */
	private int handle;

	private final BarcodeListener listener;
	private final Activity activity;
	/**
	 * Keeps registration at most once, and stops unregisterReceiver from being called on a
	 * receiver that is not registered, which Android rejects with an exception.
	 */
	private boolean registered;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String aIntentAction = intent.getAction();
			// Request state echoed back: open sends 100 and close sends 200, which the success
			// branch maps to a status string.
			int stateValue = intent.getIntExtra("EXTRA_INT_DATA3", 0);
			if (aIntentAction.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")) {
				int handle = intent.getIntExtra("EXTRA_HANDLE", 0); 
				int barcodeFormat = intent.getIntExtra("EXTRA_INT_DATA2", -1);
				byte[] data = intent.getByteArrayExtra("EXTRA_BARCODE_DECODING_DATA");
				// Bytes are decoded with the platform default charset; a callback without data
				// never reaches the listener.
				if(data != null) {
					String barcodeData = new String(data);
					listener.onBarcodeScanned(barcodeFormat, barcodeData);
				}
			} else if (aIntentAction.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS")) { 
				handle = intent.getIntExtra("EXTRA_HANDLE", 0);
				if (stateValue == 100) {
					status = "STATUS_OPEN";
				} else if (stateValue == 200) {
					status = "STATUS_CLOSE";
				}
			} else if (aIntentAction.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED")) { 
				int errorCode = intent.getIntExtra("EXTRA_INT_DATA2", 0); 
			} else if (aIntentAction.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER")) {
				int result = intent.getIntExtra("EXTRA_INT_DATA2", -1); 
				String data = intent.getStringExtra("EXTRA_STR_DATA1"); 
			} else if (aIntentAction.equals("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS")) {
				int state = intent.getIntExtra("EXTRA_INT_DATA2", 0); 
			}
		}
	};

	public BarcodeScanner(Activity activity, BarcodeListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	private void register() {
		if(!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
			filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS");
			filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED");
			filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER");
			filter.addAction("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS");
			activity.registerReceiver(receiver, filter);
			registered = true;
		}
	}
	
	private void unregister() {
		if(registered) {
			activity.unregisterReceiver(receiver);
			registered = false;
		}
	}

	public void open() {
		Intent beamIntent = new Intent();
		beamIntent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN");
		// The stored handle is sent only when reopening; a first open sends none.
		if(opened) beamIntent.putExtra("EXTRA_HANDLE", handle); 
		beamIntent.putExtra("EXTRA_INT_DATA3", 100);
		activity.sendBroadcast(beamIntent);

		// Set right after sending, without waiting for the success callback.
		opened = true;
		register();
	}

	public void close() {
		Intent beamIntent = new Intent();
		beamIntent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE");
		beamIntent.putExtra("EXTRA_HANDLE", handle); 
		beamIntent.putExtra("EXTRA_INT_DATA3", 200);  
		activity.sendBroadcast(beamIntent);

		opened = false;
		unregister();
	}
}
