/*
 * A full-screen camera that shows a live preview and, on the shutter button, writes the JPEG bytes
 * to photo.jpg in external storage and then calls onPhoto. The camera is opened in onResume and
 * released in onPause, while the preview surface arrives through the SurfaceHolder callbacks.
 * startPreview runs from both places and acts only once both are present, whichever arrives first.
 * Subclasses swap the layout and surface id through FiLayout and FiSurface, and change what
 * happens after saving by overriding onPhoto.
 */
package com.fy8848.expressapp.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fy8848.expressapp.BaseActivity;
import com.fy8848.expressapp.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照界面：预览摄像头，按拍照键把照片写入外部存储的 photo.jpg
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * These ids are read in onCreate, so a subclass must set them before that, for example in an
	 * instance initializer.
	 */
	protected int FiLayout = R.layout.activity_camera;
	protected int FiSurface = R.id.surfaceView1;
	protected Camera FoCamera = null;
	protected SurfaceHolder FoHolder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(FiLayout);
		((SurfaceView) findViewById(FiSurface)).getHolder().addCallback(this);
		findViewById(R.id.ivtake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePhoto();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			FoCamera = Camera.open();
			startPreview();
		} catch (Exception E) {
			showMess("无法打开摄像头：" + E.getMessage(), true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (FoCamera != null) {
			// Releasing here lets other apps use the camera; takePhoto does nothing while FoCamera
			// is null.
			FoCamera.release();
			FoCamera = null;
		}
	}

	protected void startPreview() throws Exception {
		if (FoCamera != null && FoHolder != null) {
			FoCamera.setPreviewDisplay(FoHolder);
			FoCamera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		FoHolder = holder;
		try {
			startPreview();
		} catch (Exception E) {
			showMess("无法预览：" + E.getMessage(), true);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		FoHolder = null;
	}

	protected void takePhoto() {
		// A failure to open the camera leaves FoCamera null, so the shutter button then does
		// nothing.
		if (FoCamera == null)
			return;
		FoCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					FileOutputStream oOut = new FileOutputStream(
							new File(Environment.getExternalStorageDirectory(), "photo.jpg"));
					oOut.write(data);
					oOut.close();
					onPhoto();
				} catch (Exception E) {
					// A write error only shows a toast, and the screen stays open for another try.
					showMess("保存照片错误：" + E.getMessage(), true);
				}
			}
		});
	}

	/**
	 * 照片已保存，返回调用界面
	 */
	protected void onPhoto() {
		setResult(RESULT_OK);
		finish();
	}
}
