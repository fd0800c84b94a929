package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the dm7 barcode scanner's ZBar Result: the text of a scanned code and its format.
 */
public class Result {
    private String contents;
    private BarcodeFormat barcodeFormat;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}
