/*
 * Checks the scan screen's controls apart from parsing: the views it inflates, the torch button,
 * the back arrow, and scanning again after a pause. Only the last test sets codescanner.frame, and
 * clearFrame removes it so it cannot reach other tests.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.budiyev.android.codescanner.CodeScannerView;
import com.euronet.iobupi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScannerScreenTest {

    @After
    public void clearFrame() {
        System.clearProperty("codescanner.frame");
    }

    @Test
    public void opensWithItsViewsAndNoResult() {
        QrScanActivity activity = QrScanStart.open().get();
        assertTrue(activity.findViewById(R.id.scanner_view) instanceof SurfaceView);
        assertTrue(activity.findViewById(R.id.codeScanner) instanceof CodeScannerView);
        assertTrue(activity.findViewById(R.id.imgBack) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.flash) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.openGallary) instanceof ImageView);
        // With no frame set nothing is decoded, so a fresh screen stays open with no answer.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void flashButtonTogglesTheTorch() {
        QrScanActivity activity = QrScanStart.open().get();
        activity.findViewById(R.id.flash).performClick();
        assertTrue(activity.codeScanner.isFlashEnabled());
        // The second tap must turn the torch off again, which shows the button flips the state
        // rather than only switching it on.
        activity.findViewById(R.id.flash).performClick();
        assertFalse(activity.codeScanner.isFlashEnabled());
    }

    @Test
    public void backArrowLeavesCancelled() {
        QrScanActivity activity = QrScanStart.open().get();
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());
        // Back finishes with RESULT_CANCELED and no data, unlike a rejected code, which shows a
        // toast and stays open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void resumeScansAgainAfterPause() throws Exception {
        ActivityController<QrScanActivity> controller = QrScanStart.open();
        controller.pause();
        // The frame is set only after the pause, so the preview started at open had nothing to
        // see; a success answer after resume shows that a new preview reads the property afresh.
        System.setProperty("codescanner.frame", QrImage.write("upi://pay?pa=shop@upi").getPath());
        controller.resume();
        QrScanStart.settle(controller.get());
        assertTrue(controller.get().isFinishing());
        assertEquals(0, shadowOf(controller.get()).getResultIntent().getIntExtra("status", -1));
    }
}
