/* Stand-in for the code-scanner library's decode callback, called off the main thread. */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
