package com.jalvelio.agentwebformui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

/**
 * Scans a tag's code with the code scanner and returns it as "tag"; cancelled when no code is read.
 */
public class CapForTagScanActivity extends Activity {
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("result_type", 0) == 1) {
            setResult(RESULT_OK, new Intent().putExtra("tag", data.getStringExtra("result_string")));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
