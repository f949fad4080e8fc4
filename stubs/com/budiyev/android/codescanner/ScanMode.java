/* Stand-in for the code-scanner library's scan modes: only the one QrScanActivity uses. */
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE
}
