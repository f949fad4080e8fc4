package io.ionic.starter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.euronet.iobupi.R;

import java.io.File;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric stands for the host. It starts QrScanActivity as a payment app does, for
 * a result, does the system's part (the camera sees -Dcodescanner.frame, the photo picker returns
 * -Dpick, or is dismissed when -Dpick is empty), and prints the answer:
 * mvn -q test -Dtest=QrScanStart -Dcodescanner.frame=qr.png
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanStart {

    /** Builds the activity as the payment app starts it, and brings it on screen. */
    static ActivityController<QrScanActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrScanActivity.class);
        return Robolectric.buildActivity(QrScanActivity.class, intent).setup();
    }

    /** Taps the gallery button and has the photo picker return the file, or dismissed for null. */
    static void pick(QrScanActivity activity, File file) {
        activity.findViewById(R.id.openGallary).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (file == null) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
    }

    /** Runs the main looper until the activity finishes or shows a toast, for at most 5 seconds. */
    static void settle(QrScanActivity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        QrScanActivity activity = open().get();
        String pick = System.getProperty("pick");
        if (pick != null) {
            pick(activity, pick.isEmpty() ? null : new File(pick));
        }
        settle(activity);
        if (activity.isFinishing()) {
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("result code: " + shadowOf(activity).getResultCode());
            if (result != null && result.getExtras() != null) {
                for (String key : new TreeSet<>(result.getExtras().keySet())) {
                    System.out.println(key + " = " + result.getExtras().get(key));
                }
            }
        } else {
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("still open, no result");
        }
    }
}
