package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Stand-in for the dm7 barcode scanner's ZBarScannerView. The real view shows the camera preview
 * and decodes codes with ZBar; there is no camera here. This is a plain, empty view: between
 * startCamera() and stopCamera(), a code handed to onBarcodeScanned (as a run delivers a scan)
 * goes to the registered ResultHandler if its format is one of those set, as a decoded frame would.
 */
public class ZBarScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /**
     * A scanned code, as the camera would give it. Returns whether it reached the handler: not
     * when the camera is stopped, no handler is set or the format is not one of those set.
     */
    public boolean onBarcodeScanned(Result result) {
        if (!cameraStarted || resultHandler == null) return false;
        if (formats != null && !formats.contains(result.getBarcodeFormat())) return false;
        resultHandler.handleResult(result);
        return true;
    }
}
