/*
 * Opens the first back-facing camera in onResume and releases it in onPause. The preview starts
 * when both the camera and the surface exist, whichever comes second. onResume starts it if
 * mHasSurface is set, and surfaceCreated starts it once a camera is open. Each preview frame is
 * decoded as a QR code unless mHandling is set. A decode sets mHandling, beeps and checks the
 * text. A binding URL with a device id goes to queryDevice. Other codes and failed queries go to
 * refuse, which clears mHandling after RESCAN_DELAY by posting mRescan on the preview view.
 */
package com.cyvolio.miner.scanner;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.DeviceBindingActivity;
import com.cyvolio.miner.ErrorCode.UbusErrorCode;
import com.cyvolio.miner.R;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Ubus.UbusQueryDeviceCmdResp;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.GsonHelper;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * Scans a miner's binding QR code from the camera preview. A binding URL leads, with the miner's
 * reply to get_device, to DeviceBindingActivity; any other code is refused and scanning goes on.
 */
public class ScannerActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	// how long a refused code keeps the next frames from being decoded
	private static final long RESCAN_DELAY = 2000L;

	/**
	 * Null while paused and when no back camera could be opened.
	 */
	protected Camera mCamera;
	/**
	 * Read on each resume, and frames are decoded with this size.
	 */
	private Camera.Size mPreviewSize;
	private SurfaceHolder mHolder;
	private View mPreview;
	/**
	 * Lets onResume start the preview only when the surface already exists.
	 */
	private boolean mHasSurface = false;
	// set from a decoded code until it is refused, so the same code is not handled twice
	private boolean mHandling = false;
	private final QRCodeReader mReader = new QRCodeReader();

	/**
	 * Posted through the preview view, so it runs on the main thread, and onPause removes any
	 * pending post.
	 */
	private final Runnable mRescan = new Runnable() {
		@Override
		public void run() {
			mHandling = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_scanner);
		super.onCreate(savedInstanceState);
		mTitleBar.tvTitle.setText(getString(R.string.scanner_title));
		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);
		mPreview = findViewById(R.id.scanner_preview_view);
		mHolder = ((SurfaceView) mPreview).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			// The loop ends at the first back camera, because the mCamera == null test then fails.
			for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
				Camera.getCameraInfo(id, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mCamera = Camera.open(id);
				}
			}
		} catch (RuntimeException e) {
			// Camera.open throws a RuntimeException when the camera is busy or unavailable, which
			// ends here with mCamera still null.
			Log.e(TAG, "camera open failed", e);
		}
		if (mCamera == null) {
			showToast(R.string.msg_camera_framework_bug);
			finish();
			return;
		}
		// getRotation returns 0 to 3 quarter turns. For a camera mounted at 90 and a display
		// rotated once, (90 - 90 + 360) % 360 gives 0. For display rotation 0 it gives 90. The
		// +360 keeps the result from going negative, so 0 - 270 becomes 90.
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only where the device lists it, and otherwise the default mode
		// stays.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		mPreviewSize = parameters.getPreviewSize();
		// Set on every resume, because onPause cleared it before releasing the camera.
		mCamera.setPreviewCallback(this);
		if (mHasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		mPreview.removeCallbacks(mRescan);
		if (mCamera != null) {
			// The callback is cleared before release, so no frame arrives for a camera that is
			// already released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		// startPreview returns early when the camera is not open yet, and onResume starts the
		// preview later.
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops here, and the camera stays open until onPause releases it.
		mHasSurface = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			// If the surface cannot be attached, the failure is logged and the preview stays off.
			Log.e(TAG, "camera preview failed", e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped while a code is being handled, until mRescan clears the flag or the
		// screen leaves.
		if (mHandling) {
			return;
		}
		// the luminance plane of an NV21 frame is its first width * height bytes
		int width = mPreviewSize.width;
		int height = mPreviewSize.height;
		Result result;
		try {
			// The crop is the whole frame, from (0, 0) to width by height, and is not mirrored.
			result = mReader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
		} catch (ReaderException e) {
			// A frame with no readable code is skipped, and the next one is tried.
			return;
		} finally {
			// The reset runs whether or not decoding succeeded, so no state carries into the next
			// frame.
			mReader.reset();
		}
		// Set before the beep and the handling, so frames that arrive meanwhile are ignored.
		mHandling = true;
		beep();
		handleCode(result.getText());
	}

	private void beep() {
		// create returns null when playback cannot be prepared, and then no sound plays. Otherwise
		// the player is released once it finishes.
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	private void handleCode(String code) {
		Log.d(TAG, "scanned:" + code);
		String deviceId = null;
		// Either binding prefix is accepted. A code with another prefix, or without a device id
		// parameter, leaves deviceId null or empty and is refused.
		if (code.startsWith(Const.MINER_QRCODE_BINDING_URL_FORMAT)
				|| code.startsWith(Const.MINER_QRCODE_BINDING_URL_FORMAT2)) {
			// getQueryParameter returns null when the parameter is absent.
			deviceId = Uri.parse(code).getQueryParameter(Const.MINER_QRCODE_BINDING_URL_PARAM_DEVICEID_KEY);
		}
		if (TextUtils.isEmpty(deviceId)) {
			refuse(R.string.bar_invalid_text);
		} else {
			queryDevice(deviceId);
		}
	}

	/** Tells why the code leads nowhere and scans again after a while. */
	private void refuse(int msg) {
		showToast(msg);
		// mHandling stays true until mRescan runs, so the same code is not read again during the
		// delay.
		mPreview.postDelayed(mRescan, RESCAN_DELAY);
	}

	private void queryDevice(final String deviceId) {
		// Every outcome below dismisses this dialog before it starts the next screen or refuses.
		showWaitingDialog(R.string.scanning_miner);
		RemoteUbusRestClient.queryDevice(deviceId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				dismissWaitingDialog();
				// parseCollection runs before the error and result codes are read.
				UbusQueryDeviceCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusQueryDeviceCmdResp.class);
				cmdResp.parseCollection();
				// the binding screen shows a miner, or that another account's miner is not the user's
				if (cmdResp.getErrCode() == UbusErrorCode.NO_PREVILEGE
						|| (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0)) {
					// The parsed reply and the scanned id go to the binding screen. This screen
					// then finishes, so going back does not return to the scanner.
					Intent intent = new Intent(ScannerActivity.this, DeviceBindingActivity.class);
					intent.putExtra("device_status", cmdResp);
					intent.putExtra("fakeBinding_key", deviceId);
					startActivity(intent);
					finish();
				} else {
					// Any other error or result code is logged and refused, and scanning resumes
					// after the delay.
					Log.e(TAG, "query device failed, errCode:" + cmdResp.getErrCode() + ", resultCode:" + cmdResp.getResultCode());
					refuse(R.string.bar_invalid_text);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				failed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				failed();
			}

			// Shared by both failure overloads, so an error with JSON and an error with text are
			// handled the same way.
			private void failed() {
				dismissWaitingDialog();
				refuse(R.string.remote_broker_service_not_avail);
			}
		});
	}
}
