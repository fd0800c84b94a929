package com.cylara.mobiaudit.barcodeScanner;

import a.a.a.b.a_2;
import a.a.a.b.b;
import a.a.a.b.c;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.a.f;
import android.util.Log;

import java.util.Arrays;

public class SimpleScannerActivity extends f implements
		c.a_2 {
	private static final String TAG = SimpleScannerActivity.class
			.toString();
	private c scannerView;

	@Override
	public void a(b result) {
		// The first result is logged and handed back to the caller, and the activity finishes.
		String text = result.b();
		String format = result.a().b();
		Log.v(TAG, text); // Prints scan results
		Log.v(TAG, format); // Prints the scan format
		finishWithResult(format, text);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		scannerView = new c(this);
		scannerView.setFormats(Arrays.asList(a_2.g, a_2.h, a_2.i,a_2.j,
		a_2.k,a_2.l,a_2.m,a_2.n, a_2.o, a_2.p,a_2.q,
		a_2.b, a_2.c, a_2.d));
		setContentView(scannerView);

		android.support.v7.a.a_2 actionBar = g();
		if (actionBar != null) {
			actionBar.d();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.b();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered again on every resume, before a() is called.
		scannerView.setResultHandler(this); // Register ourselves as a handler
											// for scan
											// results.
		scannerView.a();
	}

	/**
	 * The caller receives RESULT_OK with the text under "SCAN_RESULT" and the format under
	 * "SCAN_RESULT_FORMAT".
	 */
	private void finishWithResult(String format, String text) {
		Intent data = new Intent();
		data.putExtra("SCAN_RESULT", text);
		data.putExtra("SCAN_RESULT_FORMAT", format);
		setResult(RESULT_OK, data);
		finish();
	}
}
