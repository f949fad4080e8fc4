/*
 * Stand-in for the code-scanner library's CodeScanner (no registry here serves that library, and
 * the camera is a device). Its "camera" sees the image file named by the system property
 * codescanner.frame: startPreview decodes it with ZXing on a worker thread and hands the result to
 * the decode callback once. Only the members that QrScanActivity calls.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;

    private DecodeCallback decodeCallback;
    private volatile boolean previewing = false;
    private boolean flashEnabled = false;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    /** The stand-in has only the one camera. */
    public void setCamera(int cameraId) {
    }

    /** The stand-in scans in single mode only: one decode for each preview. */
    public void setScanMode(ScanMode scanMode) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        if (previewing) {
            return;
        }
        previewing = true;
        String frame = System.getProperty("codescanner.frame");
        if (frame == null || frame.isEmpty()) {
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(frame);
            if (bitmap == null) {
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                if (previewing && decodeCallback != null) {
                    decodeCallback.onDecoded(result);
                }
            } catch (NotFoundException e) {
                // no code in the frame: nothing is decoded
            }
        }).start();
    }

    public void releaseResources() {
        previewing = false;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }
}
