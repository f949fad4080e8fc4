/*
 * Scans a payment QR code, live from the back camera or from an image picked in the gallery, and
 * hands what it finds back to the calling activity as an Intent result before finishing. Both
 * sources end in handleScannedText. A UPI URI is turned straight into JSON from its query
 * parameters. Any other text is read as tag, two-digit length and value fields: parseTag and
 * parseQrData call each other once per field, storing values in shared fields and advancing
 * parseOffset until the end of the text, where the result is assembled. Each returned result
 * carries a "status" extra of 0 or -1, while parse failures only show a toast and leave the
 * scanner open.
 */
package io.ionic.starter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;
import com.euronet.iobupi.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the gallery and flash buttons wired in onCreate.
 */
public class QrScanActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Live camera decoder, created in onCreate; onPause releases it and onResume starts its
     * preview again.
     */
    public CodeScanner codeScanner;
    public CodeScannerView codeScannerView;
    /**
     * ML Kit client used only for still images picked from the gallery.
     */
    public BarcodeScanner barcodeScanner;
    /**
     * "02" marks a camera scan; scanInputImage switches it to "01" for a gallery image, the decode
     * callback back to "02", and isGalleryQR is derived from it.
     */
    public String qrMedium = "02";
    /**
     * Raw body of tag 62, itself a run of sub-tag, length and value subfields; only its sub-tag 08
     * is read.
     */
    public String note;
    /**
     * Raw body of tag 27; at the end its sub-tag 01 gives transactionRef and sub-tag 02 gives
     * refUrl.
     */
    public String additionalData;
    /**
     * Raw body of tag 26, or the fixed "02010" set by tag 08; it is set whenever isBharatQr
     * becomes true.
     */
    public String merchantId;
    /**
     * Shared cursor into qrText. handleScannedText resets it and the fields below for each new
     * text; the parse methods only ever advance it, and parse results are kept in the fields below.
     */
    public int parseOffset = 0;
    /**
     * Set by tag 26 or 08; without it the end of the text yields only the CheckEmpty toast.
     */
    public boolean isBharatQr = false;
    /**
     * Length of the trimmed text; parseQrData assembles the result once the position reaches it.
     */
    public int qrLength;
    public String qrText;
    public String payeeName = "";
    public String accountNumber = "";
    public String ifscCode = "";
    public String transactionRef = "";
    public boolean isMamAvailable = false;
    /**
     * The default "0000" marks a missing tag 52: a code without a UPI address in tag 26 is refused
     * while it still holds this value.
     */
    public String merchantCategoryCode = "0000";
    public String amount = "";
    public String merchantAmount = "";
    /**
     * Stays false when tag 54 is absent or its value is "0.0", "0.00" or "null".
     */
    public boolean isAmountAvailable = false;
    public String refUrl = "";
    public ImageView flashButton;


    @Override
    public void onClick(View view) {
        // Opens the system photo picker restricted to images; the chosen image arrives in
        // galleryLauncher.
        if (view.getId() == R.id.openGallary) {
            galleryLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }

        if (view.getId() == R.id.flash && codeScanner != null) {
            codeScanner.setFlashEnabled(!codeScanner.isFlashEnabled());
        }
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. A null uri, when the picker is closed without a choice,
     * does nothing and live scanning continues.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> galleryLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            if (uri != null) {
                try {
                    scanInputImage(InputImage.fromFilePath(getApplicationContext(), uri));
                } catch (IOException e) {
                    Intent intent = new Intent();
                    intent.putExtra("status", -1); // -1 for error
                    intent.putExtra("message", "Seems to be an invalid QR Code. Try with a different QR Code.");
                    // Errors still use RESULT_OK, so the caller must tell success from failure by
                    // the status extra.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    });


    /**
     * Decodes a still image with ML Kit and sends the raw text of the first barcode found through
     * the same handleScannedText path as a camera scan. An image with no barcode, or a failed
     * task, ends the activity with status -1.
     */
    public final void scanInputImage(InputImage image) {
        barcodeScanner.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodeList) {
                        if (barcodeList.size() > 0) {
                            qrMedium = "01";
                            String rawValue = barcodeList.get(0).getRawValue();
                            Objects.requireNonNull(rawValue);
                            handleScannedText(rawValue);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("status", -1); // -1 for error
                            intent.putExtra("message", "Seems to be an invalid QR Code. Try with a different QR Code.");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Intent intent = new Intent();
                        intent.putExtra("status", -1); // -1 for error
                        intent.putExtra("message", "Seems to be an invalid QR Code. Try with a different QR Code.");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        SurfaceView scannerView = findViewById(R.id.scanner_view);
        ImageView openGallery = findViewById(R.id.openGallary);
        openGallery.setOnClickListener(this);

        flashButton = findViewById(R.id.flash);
        codeScannerView = findViewById(R.id.codeScanner);
        flashButton.setOnClickListener(this);
        barcodeScanner = BarcodeScanning.getClient();
        codeScanner = new CodeScanner(this, codeScannerView);
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);
        codeScanner.setScanMode(ScanMode.SINGLE);
        ImageView backArrow = findViewById(R.id.imgBack);
        // Leaves through the normal back handling without setting any result.
        backArrow.setOnClickListener(v -> super.onBackPressed());
        // decoding runs off the main thread, so the result is handled on the UI thread
        codeScanner.setDecodeCallback(result -> runOnUiThread(() -> {
            qrMedium = "02";
            handleScannedText(result.getText());
        }));
        codeScanner.startPreview();
        codeScanner.startPreview();
    }

    /**
     * Turns a two-character length field into an int. The pattern strips leading zeros but keeps
     * the last digit, so "07" gives 7 and "00" becomes "0", that is 0, rather than an empty
     * string. Non-digit input throws NumberFormatException, which every caller catches and reports
     * as an invalid code.
     */
    public final int parseLength(String digits) {
        String regex = "^0+(?!$)";
        return Integer.parseInt(digits.replaceFirst(regex, ""));
    }

    /**
     * Either reads the two-character tag at position and hands it to parseTag, or, once position
     * has reached qrLength, builds the result from the fields filled during parsing. Each parsed
     * field adds one parseTag and parseQrData pair to the call stack, so depth grows with the
     * number of fields.
     */
    public final void parseQrData(int position) {
        if (position >= qrLength) {
            // Only texts that had tag 26 or 08 go on to produce a result.
            if (!isBharatQr) {
                Toast.makeText(this, "CheckEmpty: Invalid QR Code", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject object = new JSONObject();
                Intent intent = new Intent();
                if (merchantId != null) {
                    String upiAddress = "";
                    // Walks merchantId as sub-tag, two-digit length and value, stepping 4 + length
                    // each time. For "0108abc@bank", sub-tag 01 has length 8 and value "abc@bank",
                    // and the next sub-tag starts at 12. A length running past the end throws, and
                    // the catch below reports it.
                    for (int subTagPos = 0; subTagPos < merchantId.length(); ) {
                        String subTag = merchantId.substring(subTagPos, subTagPos + 2);
                        int subLengthPos = subTagPos + 2;

                        String digits = merchantId.substring(subLengthPos, subLengthPos + 2);
                        int length = parseLength(digits);
                        String value = merchantId.substring(subLengthPos + 2, subLengthPos + 2 + length);
                        if (subTag.equalsIgnoreCase("01")) {
                            upiAddress = value;
                        } else if (subTag.equalsIgnoreCase("02")) {
                            // With the "02010" set for tag 08 this subfield is sub-tag 02, length
                            // 1, value "0"; since only "0.0", "0.00" and "null" count as no
                            // amount, isMamAvailable becomes true with MAM "0".
                            merchantAmount = value;
                            if (merchantAmount.equalsIgnoreCase("0.0") || merchantAmount.equalsIgnoreCase("0.00") || merchantAmount.equalsIgnoreCase("null")) {
                                isMamAvailable = false;
                            } else {
                                isMamAvailable = true;
                                intent.putExtra("Is_MAM_AVA", true);
                                intent.putExtra("MAM", merchantAmount);
                            }
                        }
                        subTagPos += (4 + length);
                    }

                    if (additionalData != null) {
                        // Same subfield layout as above; a repeated sub-tag overwrites the earlier
                        // value.
                        for (int subTagPos = 0; subTagPos < additionalData.length(); ) {
                            String subTag = additionalData.substring(subTagPos, subTagPos + 2);
                            int subLengthPos = subTagPos + 2;
                            String digits = additionalData.substring(subLengthPos, subLengthPos + 2);
                            int length = parseLength(digits);

                            String value = additionalData.substring(subLengthPos + 2, subLengthPos + 2 + length);
                            if (subTag.equalsIgnoreCase("01")) {
                                transactionRef = value;
                            } else if (subTag.equalsIgnoreCase("02")) {
                                refUrl = value;
                            }
                            subTagPos += (4 + length);
                        }
                    }

                    if (note != null) {
                        // Stops at the first sub-tag 08. Its value becomes the note unless it
                        // contains "*", in which case no note is sent at all.
                        for (int subTagPos = 0; subTagPos < note.length(); ) {
                            String subTag = note.substring(subTagPos, subTagPos + 2);
                            int subLengthPos = subTagPos + 2;
                            String digits = note.substring(subLengthPos, subLengthPos + 2);
                            int length = parseLength(digits);

                            String value = note.substring(subLengthPos + 2, subLengthPos + 2 + length);
                            if (subTag.equalsIgnoreCase("08")) {
                                if (!value.contains("*")) {
                                    intent.putExtra("Note", value);
                                    object.put("tn", value);
                                }
                                break;
                            }
                            subTagPos += (4 + length);
                        }
                    }
                    // A UPI address from sub-tag 01 is used as the payee address as it stands.
                    // Without one, the address is built from tag 08's account number and IFSC,
                    // which also needs a merchant category code and a transaction reference.
                    if (!upiAddress.equalsIgnoreCase("")) {
                        object.put("pa", upiAddress);
                        object.put("pn", "");
                        intent.putExtra("status", 0);
                        intent.putExtra("message", "scan successfully");
                        // The final putExtra calls below write these keys again with the completed
                        // object and replace these values.
                        intent.putExtra("result", object.toString());
                    } else {
                        if (merchantCategoryCode.equalsIgnoreCase("0000")) {
                            Toast.makeText(this, "MMC Invalid Qr COde", Toast.LENGTH_LONG).show();
                            // Returns without finishing, so the camera stays open for another try.
                            return;
                        } else if (transactionRef.equalsIgnoreCase("")) {
                            Toast.makeText(this, "TR Invalid Qr COde", Toast.LENGTH_LONG).show();
                            return;
                        }
                        else
                        {
                            String upiNumber = accountNumber + "@" + ifscCode + ".ifsc.npci";
                            intent.putExtra("TxnType", "ACCIFSC");
                            object.put("pa", upiNumber);
                            object.put("pn", payeeName);
                            object.put("payid", "0000");
                            object.put("apn", payeeName);
                        }
                    }
                    if (isAmountAvailable) {
                        intent.putExtra("Is_Amt_AVA", isAmountAvailable);
                        intent.putExtra("Amount", amount);
                        object.put("Is_Amt_AVA", isAmountAvailable);
                        object.put("am", amount);
                    }
                    if (isMamAvailable) {
                        intent.putExtra("Is_MAM_AVA", isMamAvailable);
                        // When both amounts are present, this replaces tag 54's value in the
                        // "Amount" extra, while the JSON keeps them apart as am and mam.
                        intent.putExtra("Amount", merchantAmount);
                        object.put("Is_MAM_AVA", isMamAvailable);
                        object.put("mam", merchantAmount);
                    }
                    intent.putExtra("MCC", merchantCategoryCode);

                    if (!refUrl.equalsIgnoreCase("")) {
                        intent.putExtra("ref_URL", refUrl);
                        object.put("ref_URL", refUrl);
                    }
                    // Replaces the empty pn put for a UPI address with the name from tag 59, or
                    // with "" when that tag was absent.
                    object.put("pn", payeeName);
                    object.put("isBharat", true);
                    object.put("qrString", qrText);
                    object.put("qrMedium", qrMedium);
                    object.put("isGalleryQR", qrMedium.equals("01"));


                      intent.putExtra("status", 0); // -1 for error
                      intent.putExtra("message", "scan successfully");
                      intent.putExtra("result", object.toString());
                      setResult(RESULT_OK, intent);
                      // The activity ends here with status 0.
                      finish();
                } else {
                    Toast.makeText(this, "Invalid Qrcode", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_LONG).show();
            }
        } else {
            // A single leftover character makes this substring throw; the exception reaches the
            // parseTag that called here and is reported there.
            String tagStr = qrText.substring(position, position + 2);
            parseTag(tagStr);
        }
    }

    /**
     * Consumes one field at parseOffset: skips the tag, reads the two-digit length, takes that
     * many characters as the value, moves parseOffset past it and continues with parseQrData. For
     * "000201520454115903Ram", tag 00 takes "01" and moves to 6, tag 52 stores "5411" and moves to
     * 14, and tag 59 stores "Ram" and reaches 21, the text length, so parseQrData assembles the
     * result.
     */
    public final void parseTag(String tag) {
        if (!tag.equalsIgnoreCase("")) {
            try {
                int fieldLen;
                String fieldString;
                switch (tag) {
                    case "00":         // get payload format identifier and call next tag
                        parseOffset = parseOffset + 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset = parseOffset + 2;
                        fieldString = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);
                        break;
                    case "08":         // get payload tag for beneficiary of transaction and Call next tag
                        // Tag 08 holds an 11-character IFSC followed by the account number. If no
                        // tag 26 came first, merchantId is set to "02010" so that the code counts
                        // as Bharat QR; a later tag 26 overwrites it.
                        if (!isBharatQr) {
                            isBharatQr = true;
                            merchantId = "02010";
                        }
                        parseOffset = parseOffset + 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset = parseOffset + 2;
                        fieldString = qrText.substring(parseOffset, parseOffset + fieldLen);
                        // A value shorter than 11 characters throws here and is reported as an
                        // invalid code.
                        ifscCode = fieldString.substring(0, 11);
                        accountNumber = fieldString.substring(11);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);

                        break;
                    case "26":         // get payload tag for beneficiary of transaction and Call next tag
                        // A later tag 26 replaces merchantId, including the "02010" set by tag 08.
                        isBharatQr = true;
                        parseOffset = parseOffset + 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset = parseOffset + 2;
                        merchantId = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);

                        break;
                    case "27":
                        parseOffset = parseOffset + 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset = parseOffset + 2;
                        additionalData = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);
                        break;
                    case "52":
                        parseOffset += 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset += 2;
                        merchantCategoryCode = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);
                        break;
                    case "54":
                        parseOffset += 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset += 2;
                        amount = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        if (amount.equalsIgnoreCase("0.0") || amount.equalsIgnoreCase("0.00") || amount.equalsIgnoreCase("null")) {
                            isAmountAvailable = false;
                        } else {
                            isAmountAvailable = true;
                        }
                        parseQrData(parseOffset);
                        break;
                    case "59":
                        parseOffset += 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset += 2;
                        payeeName = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);
                        break;
                    case "62":
                        parseOffset += 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset += 2;
                        note = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);
                        break;
                    // Tags 00 and 01, and any tag not listed, are consumed only to advance
                    // parseOffset; their values are not kept.
                    case "01":
                        parseOffset = parseOffset + 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset = parseOffset + 2;
                        fieldString = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);
                        break;
                    default:
                        parseOffset = parseOffset + 2;
                        fieldLen = parseLength(qrText.substring(parseOffset, parseOffset + 2));
                        parseOffset = parseOffset + 2;
                        fieldString = qrText.substring(parseOffset, parseOffset + fieldLen);
                        parseOffset += fieldLen;
                        parseQrData(parseOffset);
                }
            } catch (Exception ex) {
                Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Entry point for text from both the camera and the gallery.
     */
    public final void handleScannedText(String qrDataString) {
        qrText = qrDataString.trim();
        if (qrText.contains("upi://") || qrText.contains("upiGlobal://") || qrText.contains("upiglobal://")) {
            Uri uri = Uri.parse(qrText);
            String vpa = uri.getQueryParameter("pa");
            if (!TextUtils.isEmpty(vpa)) {
                JSONObject object = new JSONObject();
                try {
                    Set<String> queryParams = uri.getQueryParameterNames();
                    for (String paramName : queryParams) {
                        // Names come from a Set, so each key is written once; for a repeated name,
                        // getQueryParameter gives its first value.
                        object.put(paramName, uri.getQueryParameter(paramName));
                    }

                    object.put("isBharat", false);
                    object.put("qrString", qrText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();

                intent.putExtra("status", 0); // -1 for error
                intent.putExtra("message", "scan successfully");
                intent.putExtra("result", object.toString());
                setResult(RESULT_OK, intent);
                finish();

            }


        } else {
            // A new text is parsed from the start: nothing is kept from an earlier, failed scan.
            parseOffset = 0;
            isBharatQr = false;
            merchantId = null;
            additionalData = null;
            note = null;
            payeeName = "";
            accountNumber = "";
            ifscCode = "";
            transactionRef = "";
            isMamAvailable = false;
            merchantCategoryCode = "0000";
            amount = "";
            merchantAmount = "";
            isAmountAvailable = false;
            refUrl = "";
            qrLength = qrText.length();
            // Texts of two characters or fewer are rejected before any tag is read.
            if ((parseOffset + 2) >= qrLength) {
                Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_LONG).show();
                return;
            }
            String tagStr = qrText.substring(parseOffset, parseOffset + 2);
            parseTag(tagStr);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Frees the camera while the activity is not in the foreground, for example while the
        // photo picker is open.
        codeScanner.releaseResources();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restarts the live preview, so returning from a picker that was cancelled or failed to
        // decode resumes scanning.
        codeScanner.startPreview();
    }
}
