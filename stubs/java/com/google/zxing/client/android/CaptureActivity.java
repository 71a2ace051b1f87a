/*
 * Stand-in for zxing's barcode scanner screen (the Barcode Scanner app's CaptureActivity; there
 * is no camera here): it takes its frame from the picture scan.jpg in external storage, decodes it
 * with the served zxing core, and returns RESULT_OK with the text under "code"; no picture or no
 * barcode returns RESULT_CANCELED and no data.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        Bitmap oFrame = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "scan.jpg").getPath());
        if (oFrame != null) {
            int iWidth = oFrame.getWidth();
            int iHeight = oFrame.getHeight();
            int[] aPixel = new int[iWidth * iHeight];
            oFrame.getPixels(aPixel, 0, iWidth, 0, 0, iWidth, iHeight);
            try {
                String sCode = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(iWidth, iHeight, aPixel)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("code", sCode));
            } catch (Exception E) {
                // no barcode in the frame
            }
        }
        finish();
    }
}
