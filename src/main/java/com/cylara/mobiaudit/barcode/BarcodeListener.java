/*
 * Single-method callback contract; implementers get each decoded code with its format value.
 */
package com.cylara.mobiaudit.barcode;

/**
 * Receives the codes that BarcodeScanner decodes: the value that came with the decode callback
 * and the decoded text.
 */
public interface BarcodeListener {
	void onBarcodeScanned(int barcodeFormat, String barcode);
}
