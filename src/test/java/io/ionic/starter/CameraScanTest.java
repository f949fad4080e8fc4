/*
 * Drives the QR scan screen end to end and checks the answer it gives for each kind of code.
 * Camera scans go through scan, which points the codescanner.frame property at a PNG from QrImage,
 * opens the activity and lets the main looper run until it finishes or toasts. parse feeds text
 * straight to handleScannedText instead. Payloads are built with field, nested where a tag holds
 * sub-fields. The property is global to the JVM, so clearFrame removes it after each test.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {

    /**
     * As the asserts show, sub-field 01 of tag 26 becomes pa, 02 becomes mam and the Amount extra,
     * 54 becomes am, 59 pn, 62/08 tn and Note, 27/02 ref_URL, and 52 the MCC extra. Nesting works
     * by length: field("01", "shop@upi") is "0108shop@upi", which then counts as 12 characters
     * inside tag 26.
     */
    static final String VPA_QR = field("00", "01")
            + field("26", field("00", "A000000677") + field("01", "shop@upi") + field("02", "150.00"))
            + field("52", "5411") + field("54", "120.50") + field("59", "Shop")
            + field("62", field("08", "Groceries"))
            + field("27", field("01", "TR123") + field("02", "https://pay.example/r"));

    /**
     * No tag 26 here, only tag 08 holding an 11-character IFSC followed directly by an 11-digit
     * account, 22 characters in all, so it encodes as "0822SBIN000123412345678901".
     */
    static final String IFSC_QR = field("00", "01") + field("08", "SBIN0001234" + "12345678901")
            + field("52", "5411") + field("59", "Shop") + field("27", field("01", "TR9"));

    /** One EMV field: tag, two-digit length, value. */
    static String field(String tag, String value) {
        // The length is the value's character count padded to two digits, so field("59", "Shop")
        // gives "5904Shop"; a value of 100 characters or more would get three digits, so values
        // here stay under 100.
        return tag + String.format("%02d", value.length()) + value;
    }

    /**
     * Clears the frame so the next test's activity, in the same JVM, finds no image and decodes
     * nothing on its own.
     */
    @After
    public void clearFrame() {
        System.clearProperty("codescanner.frame");
    }

    /** The camera sees a QR code of text; returns the activity's answer. */
    static Intent scan(String text) throws Exception {
        // The property is set before open so the image is already in place when the camera starts
        // looking during setup.
        System.setProperty("codescanner.frame", QrImage.write(text).getPath());
        QrScanActivity activity = QrScanStart.open().get();
        // The camera decodes on a worker thread, so the answer appears only after settle has run
        // the main looper.
        QrScanStart.settle(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent answer = shadowOf(activity).getResultIntent();
        assertEquals(0, answer.getIntExtra("status", -1));
        assertEquals("scan successfully", answer.getStringExtra("message"));
        return answer;
    }

    /** Hands text straight to the parse, as the decode callback does. */
    static QrScanActivity parse(String text) {
        // No frame is set here, so the camera finds nothing and the only input is the text given
        // on the test thread.
        QrScanActivity activity = QrScanStart.open().get();
        activity.handleScannedText(text);
        return activity;
    }

    @Test
    public void upiLinkAnswersWithItsParameters() throws Exception {
        String link = "upi://pay?pa=shop@upi&pn=Shop&am=10.00";
        JSONObject result = new JSONObject(scan(link).getStringExtra("result"));
        assertEquals("shop@upi", result.getString("pa"));
        assertEquals("Shop", result.getString("pn"));
        assertEquals("10.00", result.getString("am"));
        assertFalse(result.getBoolean("isBharat"));
        assertEquals(link, result.getString("qrString"));
    }

    @Test
    public void bharatQrWithVpaAnswersWithItsFields() throws Exception {
        Intent answer = scan(VPA_QR);
        JSONObject result = new JSONObject(answer.getStringExtra("result"));
        assertEquals("shop@upi", result.getString("pa"));
        assertEquals("Shop", result.getString("pn"));
        assertEquals("120.50", result.getString("am"));
        assertEquals("150.00", result.getString("mam"));
        assertEquals("Groceries", result.getString("tn"));
        assertEquals("https://pay.example/r", result.getString("ref_URL"));
        assertTrue(result.getBoolean("isBharat"));
        assertEquals("02", result.getString("qrMedium"));
        assertFalse(result.getBoolean("isGalleryQR"));
        assertEquals(VPA_QR, result.getString("qrString"));
        assertEquals("5411", answer.getStringExtra("MCC"));
        assertEquals("150.00", answer.getStringExtra("Amount"));
        assertEquals("Groceries", answer.getStringExtra("Note"));
        assertEquals("https://pay.example/r", answer.getStringExtra("ref_URL"));
    }

    @Test
    public void bharatQrWithIfscAndAccountAnswersWithAccountAddress() throws Exception {
        Intent answer = scan(IFSC_QR);
        JSONObject result = new JSONObject(answer.getStringExtra("result"));
        // The account address is the digits after the 11-character IFSC, then "@", the IFSC and
        // ".ifsc.npci"; tag 59 fills both pn and apn.
        assertEquals("12345678901@SBIN0001234.ifsc.npci", result.getString("pa"));
        assertEquals("Shop", result.getString("pn"));
        assertEquals("Shop", result.getString("apn"));
        assertEquals("ACCIFSC", answer.getStringExtra("TxnType"));
    }

    @Test
    public void rejectedCodesKeepTheScreenOpen() {
        // This case runs first: no toast has been shown yet in this test, so assertNull proves a
        // link without pa is dropped without one.
        QrScanActivity noPa = parse("upi://pay?pn=Shop");
        assertFalse(noPa.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        String accountField = field("08", "SBIN0001234" + "12345678901");
        // Payloads without tag 52, without tag 27, too short to hold a field, and holding only
        // tags 00 and 53.
        String[][] cases = {
                {field("00", "01") + accountField + field("27", field("01", "TR9")), "MMC Invalid Qr COde"},
                {field("00", "01") + accountField + field("52", "5411"), "TR Invalid Qr COde"},
                {"ab", "Invalid QR Code"},
                {field("00", "01") + field("53", "356"), "CheckEmpty: Invalid QR Code"},
        };
        // Toasts are not reset inside the loop, so a case that raised none would leave the
        // previous case's text as the latest and fail, since every expected text differs.
        for (String[] each : cases) {
            QrScanActivity activity = parse(each[0]);
            assertFalse(each[1], activity.isFinishing());
            assertEquals(each[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getResultIntent());
        }
    }

    @Test
    public void scanAfterAFailedPickReadsOnlyTheNewCode() throws Exception {
        ActivityController<QrScanActivity> controller = QrScanStart.open();
        QrScanActivity activity = controller.get();
        // The payload ends with a bare tag "59" that has no length or value, so the parse rejects
        // it with the generic toast.
        QrScanStart.pick(activity, QrImage.write(field("00", "01") + field("26", field("01", "old@upi")) + "59"));
        QrScanStart.settle(activity);
        assertEquals("Invalid QR Code", ShadowToast.getTextOfLatestToast());
        // settle stops as soon as any toast exists, so with the old one still there it would
        // return before the camera answer.
        ShadowToast.reset();
        System.setProperty("codescanner.frame", QrImage.write(IFSC_QR).getPath());
        // Pausing and resuming has the camera look again, now at IFSC_QR; its pa and qrMedium "02"
        // show nothing of the gallery pick carried over.
        controller.pause().resume();
        QrScanStart.settle(activity);
        JSONObject result = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals("12345678901@SBIN0001234.ifsc.npci", result.getString("pa"));
        assertEquals("02", result.getString("qrMedium"));
    }

    @Test
    public void starredNoteAndZeroAmountAreLeftOut() throws Exception {
        QrScanActivity activity = parse(field("00", "01") + field("26", field("01", "shop@upi"))
                + field("54", "0.00") + field("59", "Shop") + field("62", field("08", "***")));
        // The result is read right after parse with no settle, so this test relies on the parse
        // answering on the calling thread.
        Intent answer = shadowOf(activity).getResultIntent();
        JSONObject result = new JSONObject(answer.getStringExtra("result"));
        assertFalse(result.has("tn"));
        assertFalse(answer.hasExtra("Note"));
        assertFalse(result.has("am"));
    }
}
