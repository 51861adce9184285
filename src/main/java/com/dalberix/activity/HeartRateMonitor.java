/*
 * Turns camera preview frames into a pulse reading. After the user accepts the opening dialog,
 * startMeasure opens the camera with the torch on and takes preview frames; each frame's average
 * red level goes to countBeat, which counts falls below the recent mean as beats. The lens must
 * stay covered for MEASURE_TIME, because a frame under FINGER_MIN_RED restarts the count.
 * finishMeasure then releases the camera and gives beats per minute or asks for a new try.
 */
package com.dalberix.activity;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;

import java.util.ArrayDeque;

/**
 * Measures the pulse with the phone's camera: with a finger over the lens and the flash on, the
 * red level of the preview frames rises and falls with each beat. The beats seen over
 * MEASURE_TIME give the beats per minute shown in heart_text.
 */
public class HeartRateMonitor extends BaseActivity implements Camera.PreviewCallback {
	/** How long a measurement takes, in ms. */
	public static final long MEASURE_TIME = 10000;
	/** Below this average red level no finger covers the lens. */
	public static final int FINGER_MIN_RED = 150;
	/** The red level is compared with its mean over this many ms. */
	private static final long AVERAGE_WINDOW = 1500;
	/** A fall within this many levels below the mean is the camera's flicker, not a beat. */
	private static final double BEAT_MARGIN = 1.5;
	/** Beats closer than this (240 a minute) are noise. */
	private static final long MIN_BEAT_INTERVAL = 250;

	private TextView mHeartText;
	private TextView mRemindTop;
	private TextView mRemindBottom;
	private Camera mCamera;
	private boolean mMeasuring;
	private long mStartTime;
	/**
	 * True once a frame was above the mean; a fall counts only after this, so one dip gives one
	 * beat.
	 */
	private boolean mAbove;
	private int mBeats;
	private long mFirstBeat;
	private long mLastBeat;
	/**
	 * Recent frames as {time in ms, red level}, oldest first; countBeat drops those older than
	 * AVERAGE_WINDOW so the mean follows slow changes in brightness.
	 */
	private final ArrayDeque<long[]> mSamples = new ArrayDeque<long[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heart_main);
		mHeartText = (TextView) findViewById(R.id.heart_text);
		mRemindTop = (TextView) findViewById(R.id.heart_remind_top);
		mRemindBottom = (TextView) findViewById(R.id.heart_remind_bottom);
		mRemindBottom.setText(R.string.heart_tv2);
		showAlertDialog(this, getString(R.string.heart_tv1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startMeasure();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		stopCamera();
		super.onPause();
	}

	private void startMeasure() {
		if (mCamera == null) {
			try {
				// Opened from the dialog click on the main thread, so preview frames arrive on the
				// main thread and may update the views directly.
				mCamera = Camera.open();
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
				mCamera.setPreviewCallback(this);
				mCamera.startPreview();
			} catch (RuntimeException e) {
				DebugInfo.PrintMessage("heart camera failed: " + e.getMessage());
				mCamera = null;
				mRemindTop.setText(R.string.heart_toast);
				return;
			}
		}
		resetMeasure();
		mMeasuring = true;
		mHeartText.setText("--");
		mRemindTop.setText(R.string.lable_activity_hearting);
	}

	private void resetMeasure() {
		mStartTime = SystemClock.elapsedRealtime();
		mBeats = 0;
		mSamples.clear();
	}

	private void stopCamera() {
		mMeasuring = false;
		if (mCamera != null) {
			// Removing the callback before release stops frames arriving for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!mMeasuring || data == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		int red = averageRed(data, size.width, size.height);
		long now = SystemClock.elapsedRealtime();
		if (red < FINGER_MIN_RED) {
			// No finger on the lens: start again once there is one.
			resetMeasure();
			mHeartText.setText("--");
			mRemindTop.setText(R.string.heart_wait_tv);
			return;
		}
		mRemindTop.setText(R.string.lable_activity_hearting);
		countBeat(now, red);
		// mStartTime is reset on every frame without a finger, so this counts only time with the
		// lens covered.
		if (now - mStartTime >= MEASURE_TIME) {
			finishMeasure();
		}
	}

	/** A beat is the red level, once above its recent mean, falling clearly below it. */
	private void countBeat(long now, int red) {
		while (!mSamples.isEmpty() && now - mSamples.peekFirst()[0] > AVERAGE_WINDOW) {
			mSamples.pollFirst();
		}
		mSamples.addLast(new long[] { now, red });
		long sum = 0;
		for (long[] sample : mSamples) {
			sum += sample[1];
		}
		double mean = (double) sum / mSamples.size();
		if (red > mean) {
			mAbove = true;
		} else if (mAbove && red < mean - BEAT_MARGIN && mSamples.size() > 2) {
			mAbove = false;
			if (mBeats == 0) {
				mFirstBeat = mLastBeat = now;
				mBeats = 1;
			} else if (now - mLastBeat >= MIN_BEAT_INTERVAL) {
				mLastBeat = now;
				mBeats++;
			}
		}
	}

	private void finishMeasure() {
		stopCamera();
		// Two beats at distinct times are needed for one interval and to avoid dividing by zero.
		if (mBeats < 2 || mLastBeat == mFirstBeat) {
			mHeartText.setText("--");
			mRemindTop.setText(R.string.heart_wait_tv);
			mRemindBottom.setText(R.string.heart_anew_tv);
			return;
		}
		// Counts intervals, not beats, over the span: 11 beats from 1000 to 9000 ms give 60000 ×
		// 10 / 8000 = 75.
		int bpm = Math.round(60000f * (mBeats - 1) / (mLastBeat - mFirstBeat));
		mHeartText.setText(String.valueOf(bpm));
		mRemindTop.setText(R.string.lable_activity_heartover);
		mRemindBottom.setText(R.string.lable_activity_heart_rate);
	}

	/** The mean red of an NV21 frame, 0 to 255. */
	static int averageRed(byte[] yuv, int width, int height) {
		// NV21 is width × height luma bytes followed by half as many interleaved V,U bytes; a
		// shorter buffer or empty size returns 0, which reads as no finger. For 640 × 480 that is
		// 307200 luma bytes and at least 460800 in all.
		int frameSize = width * height;
		if (frameSize == 0 || yuv.length < frameSize * 3 / 2) {
			return 0;
		}
		long sum = 0;
		for (int j = 0; j < height; j++) {
			// Each chroma row serves two luma rows and each V,U pair serves two pixels: even
			// columns read V and skip U.
			int uvp = frameSize + (j >> 1) * width;
			int v = 0;
			for (int i = 0; i < width; i++) {
				int y = (0xff & yuv[j * width + i]) - 16;
				if (y < 0) {
					y = 0;
				}
				if ((i & 1) == 0) {
					v = (0xff & yuv[uvp++]) - 128;
					uvp++;
				}
				// Red uses only luma and V, in integers scaled by 1024; clamping to 262143 before
				// the shift by 10 keeps each pixel within 0 to 255.
				int r = 1192 * y + 1634 * v;
				r = Math.max(0, Math.min(262143, r));
				sum += r >> 10;
			}
		}
		return (int) (sum / frameSize);
	}
}
