/*
 * Scans QR codes from the camera preview. The camera is opened in onResume once CAMERA permission
 * is granted, and permission is requested otherwise. Preview starts only when both mCamera and the
 * surface holder mHolder exist, so whichever of openCamera and surfaceCreated runs second actually
 * starts it. Frames are requested one at a time with setOneShotPreviewCallback. Each failed decode
 * asks for the next frame, and a success returns the text as the "result" extra and finishes.
 * onPause releases the camera, so it is reopened on every resume.
 */
package com.syvovio.activity.intelligenthome.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvovio.BaseActivity;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

/**
 * 扫描二维码：相机预览，逐帧解码，解出后以 "result" 返回并关闭。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	@ViewInject(id = R.id.capture_preview)
	private SurfaceView mPreview;

	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		mPreview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is not checked. A first result of granted opens the camera; an empty or
		// denied result closes the page.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is cleared before stopPreview and release. mCamera is set to null so
			// that openCamera opens a fresh camera on the next resume.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void openCamera() {
		try {
			if (mCamera == null) {
				// Camera.open() with no argument opens the first back-facing camera.
				mCamera = Camera.open();
			}
			startPreview();
		} catch (Exception e) {
			// A failure is only logged; the page stays open with no preview.
			Logger.logError(this, e);
		}
	}

	/**
	 * 相机和预览面都就绪后开始预览，并取下一帧解码
	 */
	private void startPreview() throws Exception {
		if (mCamera != null && mHolder != null) {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		try {
			startPreview();
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the holder is dropped; the camera keeps running until onPause.
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read for each frame so that decode gets the real frame dimensions.
		Camera.Size size = camera.getParameters().getPreviewSize();
		Result result = decode(data, size.width, size.height);
		if (result != null) {
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} else {
			// Asking for exactly one more frame after each miss keeps at most one decode in
			// progress.
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * 从一帧预览（YUV，亮度在前）中解码二维码，没有则返回 null
	 */
	private static Result decode(byte[] data, int width, int height) {
		// The whole frame is the scan area, not mirrored. The luminance is taken from the first
		// width×height bytes of the frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			// Any decode exception, including no code found, becomes null, and the caller then
			// requests another frame.
			return null;
		}
	}
}
