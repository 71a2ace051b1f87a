/*
 * A camera screen whose layout also holds a number field; after the photo is saved it returns the
 * typed number as the "no" extra with RESULT_OK.
 */
package com.fy8848.expressapp.camera;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.fy8848.expressapp.R;

/**
 * 身份证采集：拍下证件照片（photo.jpg），证件号码作为 extra "no" 返回
 */
public class CertCaptureActivity extends CameraActivity {
	{
		// Runs before onCreate, so the base class inflates this layout and registers on
		// surfaceView2.
		FiLayout = R.layout.activity_cert_capture;
		FiSurface = R.id.surfaceView2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tvmess)).setText("请对准身份证，输入证件号码后拍照");
	}

	@Override
	protected void onPhoto() {
		Intent oInt = new Intent();
		oInt.putExtra("no", ((EditText) findViewById(R.id.editText1)).getText().toString());
		setResult(RESULT_OK, oInt);
		finish();
	}
}
