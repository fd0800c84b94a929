/*
 * Full-screen camera activity that scans one barcode from a fixed list of formats and returns its
 * text and format name to the calling activity, then closes. onResume registers the activity as
 * result handler and starts the camera, and onPause stops it. A decoded result goes through
 * handleResult to finishWithResult.
 */
package com.cylara.mobiaudit.barcodeScanner;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Arrays;

public class SimpleScannerActivity extends AppCompatActivity implements
		ZBarScannerView.ResultHandler {
	private static final String TAG = SimpleScannerActivity.class
			.toString();
	private ZBarScannerView scannerView;

	@Override
	public void handleResult(Result result) {
		String text = result.getContents();
		String format = result.getBarcodeFormat().getName();
		Log.v(TAG, text); // Prints scan results
		Log.v(TAG, format); // Prints the scan format
		finishWithResult(format, text);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		scannerView = new ZBarScannerView(this);
		// Restricts decoding to the formats in this list.
		scannerView.setFormats(Arrays.asList(BarcodeFormat.EAN13, BarcodeFormat.ISBN13, BarcodeFormat.I25,BarcodeFormat.DATABAR,
		BarcodeFormat.DATABAR_EXP,BarcodeFormat.CODABAR,BarcodeFormat.CODE39,BarcodeFormat.PDF417, BarcodeFormat.QRCODE, BarcodeFormat.CODE93,BarcodeFormat.CODE128,
		BarcodeFormat.PARTIAL, BarcodeFormat.EAN8, BarcodeFormat.UPCE));
		setContentView(scannerView);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the camera whenever the activity leaves the foreground; onResume starts it
		// again.
		scannerView.stopCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered again on every resume, before startCamera() is called.
		scannerView.setResultHandler(this); // Register ourselves as a handler
											// for scan
											// results.
		scannerView.startCamera();
	}

	private void finishWithResult(String format, String text) {
		Intent data = new Intent();
		// The caller reads the scanned text and format name from these two extra keys.
		data.putExtra("SCAN_RESULT", text);
		data.putExtra("SCAN_RESULT_FORMAT", format);
		// The result is set before finish() so that the caller receives it with RESULT_OK.
		setResult(RESULT_OK, data);
		finish();
	}
}
