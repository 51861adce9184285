/*
 * Runs a camera preview driven both by on-screen buttons and by broadcasts. The band is told to
 * enter camera mode in onCreate and to leave it in onDestroy, and the receiver lives for the same
 * span, so band frames still arrive while paused, when takePicture finds no camera and returns.
 * The camera is opened in onResume and released in onPause. The preview starts once both the
 * camera and the surface exist, whichever comes last.
 */
package com.dalberix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The band's remote shutter: the camera preview fills the screen and the band is in camera
 * mode while it shows. The band's capture frame takes a picture, its exit frame closes the
 * screen; camera_capture takes one by hand and camera_position switches cameras.
 */
public class MyCameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
	public static final String ACTION_RECEIVE_CAMERA_CAPTURE = "com.dalberix.broadcast.action.ACTION_RECEIVE_CAMERA_CAPTURE";
	public static final String ACTION_RECEIVE_CAMERA_EXIT = "com.dalberix.broadcast.action.ACTION_RECEIVE_CAMERA_EXIT";
	private Camera mCamera;
	/**
	 * Holds the facing constant at start, which serves as the id of the first open; it changes
	 * only when an open succeeds.
	 */
	private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private SurfaceHolder mHolder;
	/**
	 * True from a takePicture call until its JPEG arrives, so a second tap or band frame in
	 * between is ignored.
	 */
	private boolean mTaking;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_RECEIVE_CAMERA_CAPTURE.equals(intent.getAction())) {
				takePicture();
			} else if (ACTION_RECEIVE_CAMERA_EXIT.equals(intent.getAction())) {
				finish();
			}
		}
	};

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			mTaking = false;
			File file = savePicture(data);
			if (file != null) {
				T.showShort(mContext, getString(R.string.lable_camera_save) + " " + file.getAbsolutePath());
			} else {
				T.showShort(mContext, R.string.lable_camera_file_creation_failed);
			}
			// Taking a picture stops the preview, so it is restarted after each shot.
			startPreview();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycamera_layout);
		SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
		findViewById(R.id.camera_capture).setOnClickListener(this);
		findViewById(R.id.camera_position).setOnClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RECEIVE_CAMERA_CAPTURE);
		filter.addAction(ACTION_RECEIVE_CAMERA_EXIT);
		registerReceiver(mReceiver, filter);
		mApp.getBleManager().sendEntryCamera(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera(mCameraId);
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mApp.getBleManager().sendEntryCamera(false);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.camera_capture) {
			takePicture();
		} else if (v.getId() == R.id.camera_position) {
			int next = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
					: Camera.CameraInfo.CAMERA_FACING_BACK;
			// openCamera returns early while a camera is held, so the current one must be released
			// first.
			releaseCamera();
			openCamera(findCamera(next));
		}
	}

	/** The id of the first camera facing that way, or the current one when there is none. */
	private int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// With no camera facing that way, the current one is reopened.
		return mCameraId;
	}

	private void openCamera(int id) {
		// A held camera is kept, so a second call does nothing.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open(id);
			mCameraId = id;
			startPreview();
		} catch (RuntimeException e) {
			DebugInfo.PrintMessage("camera open failed: " + e.getMessage());
			// A failed open leaves no camera, and the other camera methods then return early.
			mCamera = null;
		}
	}

	private void startPreview() {
		// Called from openCamera and surfaceCreated; whichever runs second finds both the camera
		// and the surface and starts the preview.
		if (mCamera == null || mHolder.getSurface() == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			DebugInfo.PrintMessage("camera preview failed: " + e.getMessage());
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void takePicture() {
		if (mCamera == null || mTaking) {
			return;
		}
		mTaking = true;
		mCamera.takePicture(null, null, mJpegCallback);
	}

	private File savePicture(byte[] data) {
		if (data == null) {
			return null;
		}
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DigiCare");
		// Pictures go to a folder under the public DCIM directory; null when it can't be made.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		// Milliseconds in the name keep quick shots from sharing a file.
		File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			// A null from a failed write makes the toast report that the file could not be
			// created.
			return file;
		} catch (IOException e) {
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera itself is released only in onPause.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
