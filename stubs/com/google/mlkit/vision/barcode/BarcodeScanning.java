/* Stand-in for ML Kit's BarcodeScanning entry point: hands out the ZXing-backed scanner. */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
