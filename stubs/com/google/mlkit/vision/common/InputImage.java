/*
 * Stand-in for ML Kit's InputImage (the served barcode-scanning package's decoder is an
 * Android-only native library). fromFilePath reads the image through the ContentResolver.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        // No decoder knew the stream when it has no MIME type (Robolectric's legacy graphics still
        // hand back a blank bitmap then).
        if (bitmap == null || options.outMimeType == null) {
            throw new IOException("Not an image: " + uri);
        }
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
