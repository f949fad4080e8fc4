/*
 * Checks the gallery path of the scan screen: the gallery button launches the system photo picker
 * for images, and the picked file is decoded and answered. Unlike the camera tests, unreadable
 * picks also finish with RESULT_OK and carry an error status, while a dismissed picker leaves the
 * screen open with no answer.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.euronet.iobupi.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The photo picker returns file; returns the activity's answer. */
    static Intent pick(File file) throws Exception {
        QrScanActivity activity = QrScanStart.open().get();
        QrScanStart.pick(activity, file);
        QrScanStart.settle(activity);
        // Success and error answers both come back with RESULT_OK; only the status extra tells
        // them apart.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void galleryButtonStartsThePhotoPickerForImages() {
        QrScanActivity activity = QrScanStart.open().get();
        activity.findViewById(R.id.openGallary).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
    }

    @Test
    public void pickedBharatQrAnswersAsGalleryScan() throws Exception {
        Intent answer = pick(QrImage.write(CameraScanTest.VPA_QR));
        assertEquals(0, answer.getIntExtra("status", -1));
        JSONObject result = new JSONObject(answer.getStringExtra("result"));
        // The same VPA_QR that the camera answers with "02" comes back as "01" with isGalleryQR
        // true when picked.
        assertEquals("01", result.getString("qrMedium"));
        assertTrue(result.getBoolean("isGalleryQR"));
    }

    @Test
    public void unreadablePicksAnswerWithError() throws Exception {
        File notAnImage = File.createTempFile("notimage", ".png");
        notAnImage.deleteOnExit();
        Files.writeString(notAnImage.toPath(), "not an image");
        // A blank white PNG decodes as an image but holds no code, and the .png holding text
        // decodes as no image at all; both give status -1 and the same message.
        for (File file : new File[] {QrImage.write(null), notAnImage}) {
            Intent answer = pick(file);
            assertEquals(-1, answer.getIntExtra("status", 0));
            assertEquals("Seems to be an invalid QR Code. Try with a different QR Code.", answer.getStringExtra("message"));
        }
    }

    @Test
    public void dismissedPickerKeepsTheScreenOpen() {
        QrScanActivity activity = QrScanStart.open().get();
        // No settle is needed: a cancelled picker starts no decode, so there is nothing to wait
        // for.
        QrScanStart.pick(activity, null);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
