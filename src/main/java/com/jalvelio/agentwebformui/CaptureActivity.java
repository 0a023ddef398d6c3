package com.jalvelio.agentwebformui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the system camera, writes the extra "text" on it in the extra "color"
 * (#RRGGBB, black when missing or wrong), saves it as a JPEG and returns its path as "file".
 */
public class CaptureActivity extends Activity {
    private static final int REQUEST_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (resultCode != RESULT_OK || photo == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap captioned = photo.copy(Bitmap.Config.ARGB_8888, true);
        String text = getIntent().getStringExtra("text");
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            try {
                paint.setColor(Color.parseColor(getIntent().getStringExtra("color")));
            } catch (IllegalArgumentException | NullPointerException e) {
                paint.setColor(Color.BLACK);
            }
            paint.setTextSize(Math.max(12, captioned.getWidth() / 20f));
            new Canvas(captioned).drawText(text, paint.getTextSize() / 2, captioned.getHeight() - paint.getTextSize() / 2, paint);
        }
        File file = new File(getExternalCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            captioned.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra("file", file.getAbsolutePath()));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
