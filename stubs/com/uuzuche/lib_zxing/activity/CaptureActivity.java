/* Stand-in for lib_zxing (com.uuzuche.lib_zxing, a camera scanner library, not served by any registry): the members the app calls; the picture comes from the system camera and is decoded by com.google.zxing:core. */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Takes a picture with the system camera and answers, in its result's extras, "result_type" 1 and
 * "result_string" with the code it shows, or "result_type" 2 when it shows none.
 */
public class CaptureActivity extends Activity {
    private static final int REQUEST_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (resultCode != RESULT_OK || picture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bundle bundle = new Bundle();
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", text);
        } catch (NotFoundException e) {
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
        }
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
