// Stands in for the barcode scanner app's CaptureActivity (com.google.zxing.client.android), which
// reads a barcode through the camera. The camera is a device the host does not have, so it
// finishes at once with no result (the caller sees RESULT_CANCELED).
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
