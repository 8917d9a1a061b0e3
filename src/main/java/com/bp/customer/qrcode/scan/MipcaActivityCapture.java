/*
 * Runs a camera preview on a SurfaceView and decodes each preview frame as a QR code until one
 * succeeds. The camera is opened in onResume and released in onPause, while the surface arrives
 * through the holder callbacks. Whichever of the two is ready last starts the preview, with
 * hasSurface and the camera field as the shared state. The first decoded text goes back to the
 * caller and closes the screen.
 */
package com.bp.customer.qrcode.scan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zcore.zutils.view.annotation.ViewInject;

import java.io.IOException;

/**
 * 扫一扫: 相机预览, 逐帧解码二维码, 解出的文字以 "result" 返回
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	@ViewInject(R.id.preview_view)
	private SurfaceView surfaceView;

	private Camera camera;

	private boolean hasSurface;

	private boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(context, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Turns only the on-screen preview; the frame bytes decoded below keep the sensor's
		// orientation.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The frame callback is cleared before stopping and releasing, so no frame reaches
			// onPreviewFrame with a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Toast.makeText(context, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can still arrive between a successful decode and the screen closing; done keeps
		// them from setting the result again.
		if (done) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The luminance source covers the whole frame, width by height, with no crop and no
		// mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			done = true;
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (ReaderException e) {
			// no code in this frame, try the next one
		}
	}
}
