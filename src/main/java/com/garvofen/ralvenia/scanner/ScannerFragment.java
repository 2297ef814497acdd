/*
 * Runs the live scanner: a camera preview on a SurfaceView, a ScannerHandler that hands decodes
 * back to handleDecode, and a crop that limits decoding to the overlay's frame rectangle. On each
 * decode it vibrates or beeps according to saved settings, stores the code and opens
 * ScanResultActivity when the network is up. A null handler field means decoding is stopped;
 * startDecoding and stopDecoding switch it and also arm or cancel a timer that opens the result
 * screen with code id -1. The host activity is cast to MainActivity.
 */
package com.garvofen.ralvenia.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.garvofen.ralvenia.MainActivity;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.ScanResultActivity;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.scanner.camera.CameraManager;
import com.garvofen.ralvenia.scanner.camera.CameraOverlay;
import com.garvofen.ralvenia.utils.RalveniaConfigs;
import com.garvofen.ralvenia.utils.Utils;

import java.io.IOException;

public class ScannerFragment extends SherlockFragment implements SurfaceHolder.Callback {

	private static final String TAG = "MT_SCANNER_FRAGMENT";

	private View view;
	private SurfaceView cameraPreview;
	private SurfaceHolder surfaceHolder;
	private CameraOverlay cameraOverLay;
	private CameraManager cameraManager;
	private RalveniaConfigs configs;
	private ToggleButton flashToggleBtn;
	private boolean isVisible = true;
	private ScannerHandler handler;
	
	private float oldDist;
	private float curDist;
	/**
	 * Zoom level in percent, changed in steps of 5 between 0 and 100 by the pinch handler and
	 * passed to cameraManager.setZoom.
	 */
	private int curZoomPerc = 0;
	private boolean zooming;
	
	private Handler notFoundHandler;
	private Runnable notFoundRunnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_scanner, container, false);
		cameraPreview = (SurfaceView) view.findViewById(R.id.cameraPreview);
		cameraOverLay = (CameraOverlay) view.findViewById(R.id.cameraOverlay);
		flashToggleBtn = (ToggleButton) view.findViewById(R.id.flashButton);

		configs = new RalveniaConfigs(getSherlockActivity());
		cameraManager = new CameraManager(getSherlockActivity().getWindowManager().getDefaultDisplay().getRotation());
		
		// Set the action of the flash toggle button
		flashToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setTorch returns the torch state actually reached; writing it back fires this
				// listener once more when it differs from the request, and that second call just
				// asks for the same state.
				boolean torchOn = cameraManager.setTorch(isChecked);
				flashToggleBtn.setChecked(torchOn);
				
				// The button is locked for one second after each change, so taps cannot toggle the
				// torch faster than that.
				flashToggleBtn.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						flashToggleBtn.setEnabled(true);
					}
				}, 1000);
			}
		});
		
		// Pinch-to-zoom handling for multitouch
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Getting the action code of the event
				if (event.getPointerCount() > 1) {
			        switch (event.getAction() & MotionEvent.ACTION_MASK) {
			            case MotionEvent.ACTION_POINTER_DOWN:
			                // Get the distance when the second pointer touch
			                oldDist = Utils.spacing(event);
			                // A spacing of 10 or less does not start a zoom, and move events are
			                // then ignored until the next pointer-down.
			                if (oldDist > 10f) {
			                	zooming = true;
			                	cameraManager.stopAutoFocus();
			                }
			                break;
			            case MotionEvent.ACTION_MOVE:
			            	if (zooming) {
				            	curDist = Utils.spacing(event);
				                double dist = Math.abs(curDist - oldDist);
				                // Each move event changes the zoom by exactly 5 whatever the
				                // distance; spreading the fingers over four move events takes it
				                // from 0 to 20. Since it starts at 0 and moves by 5, the checks
				                // against 100 and 0 hold it in that range. oldDist follows the
				                // fingers, so the direction is judged from the last step.
				                if (oldDist < curDist && curZoomPerc < 100) {
				                	if (dist > 0) {
					                	curZoomPerc += 5;
					                	oldDist = curDist;
					                	cameraManager.setZoom(curZoomPerc);
				                	}
				                } else if (oldDist > curDist && curZoomPerc > 0) {
				                	if (dist > 0) {
					                	curZoomPerc -= 5;
					                	oldDist = curDist;
					                	cameraManager.setZoom(curZoomPerc);
				                	}
				                }
			            	}
			            	break;
			            case MotionEvent.ACTION_POINTER_UP:
			            	zooming = false;
			            	cameraManager.startAutoFocus();
			                break;
			        }
				}
			    return true;
			}	
		});
		
		notFoundHandler = new Handler();
		notFoundRunnable =  new Runnable() {
				@Override
				public void run() {
					// Runs after not_found_timer milliseconds of decoding unless it is cancelled
					// first, and does nothing without network; -1 is sent as codeID in place of
					// the id of a stored code.
					if (Utils.isNetworkAvailable(getSherlockActivity())) {
						Intent oItn = new Intent(getSherlockActivity(), ScanResultActivity.class);
						Bundle oBun = new Bundle();
						oBun.putInt("codeID", -1);
						oItn.putExtras(oBun);
						startActivityForResult(oItn, 10004);
					}
				}
			};
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		cameraManager.setCamera();
		flashToggleBtn.setChecked(false);
		if (!cameraManager.hasTorch()) {
			flashToggleBtn.setVisibility(View.GONE);
		}
		
		// While surfaceHolder is null this fragment registers as the surface callback and decoding
		// starts later in surfaceCreated; if the holder is still set from an earlier surface,
		// decoding starts at once when a camera is present.
		if (surfaceHolder == null) {
			surfaceHolder = cameraPreview.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} else if (cameraManager.hasCamera()) {
			startDecoding();
		}
	}

	/**
	 * Starts the preview on the new surface and then decoding, and removes the host's splash
	 * screen even when there is no camera.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		
		if (cameraManager.hasCamera()) {
			cameraManager.startCameraPreview(surfaceHolder);
			startDecoding();
		}
		
		((MainActivity)getSherlockActivity()).removeSplashScreen();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (cameraManager.hasCamera()) {
			cameraManager.releaseCamera();
		}
	}

	/**
	 * Decoding stops before the base pause runs; the camera itself is released only in
	 * surfaceDestroyed.
	 */
	@Override
	public void onPause() {
		stopDecoding();
		super.onPause();
	}

	private boolean checkCameraHardware(Context context) {
		// Check if this device has a camera
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			// no camera on this device	
			Toast.makeText(context, R.string.no_camera_error, getResources().getInteger(R.integer.msg_show_time));
			return false;
		}
	}

	/**
	 * Settings are read as Integer values where 1 means on. Feedback comes first, then the code is
	 * saved and the history list refreshed before the result screen opens.
	 */
	public void handleDecode(Result rawResult) {		
		SherlockFragmentActivity activity = getSherlockActivity();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		Integer vibration = (Integer) configs.getConfig("vibration");
		Integer sound = (Integer) configs.getConfig("sound");

		// The device may not provide a vibrator service
		if (vibrator != null) {
			try {
				if (vibration.equals(1)) {
					vibrator.vibrate(500); // Milliseconds
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (sound.equals(1)) {
			try {
				// The descriptor is closed in finally once the player has its data source, and the
				// player releases itself when playback ends; if opening or preparing fails, the
				// error is printed and the scan goes on.
				AssetFileDescriptor afd = activity.getAssets().openFd("beep.wav");
				MediaPlayer player = new MediaPlayer();
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Get the scan results (format and description)
		String barCodeFormat = rawResult.getBarcodeFormat().toString().trim();
		String barCodeDescription = rawResult.getText().trim();
		barCodeFormat = Utils.parseFormat(barCodeFormat);

		CodeItem qrCode = Utils.saveCode(getSherlockActivity(), barCodeFormat, barCodeDescription);
		((MainActivity) getSherlockActivity()).updateHistoryList();
		
		// Without network the code stays saved, a message is shown, and decoding resumes after
		// msg_show_time milliseconds; the null check skips the restart if decoding was stopped in
		// the meantime, for example by onPause.
		if (Utils.isNetworkAvailable(activity)) {
			Intent oItn = new Intent(activity, ScanResultActivity.class);
			Bundle oBun = new Bundle();
			oBun.putInt("codeID", qrCode.getCodeId());
			oItn.putExtras(oBun);
			startActivityForResult(oItn, 10004);	
		} else {
			Toast.makeText(activity, R.string.no_internet_msg, Toast.LENGTH_LONG).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (handler != null) {
						handler.restartPreviewAndDecode();
					}
				}
			}, getResources().getInteger(R.integer.msg_show_time));
		}
	}

	/**
	 * The camera frame arrives as width by height and is turned a quarter turn clockwise into a
	 * buffer height pixels wide: the source pixel (x, y) goes to row x, column height-1-y. With
	 * width 4 and height 2, source index 0 lands at index 1 and source index 4 lands at index 0.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Dimensions are rotated because it is on portrait mode
		int dataWidth = height;
		int dataHeight = width;
		
		// Getting the dimensions of the frame and the actual camera view
		Rect frameRect = cameraOverLay.getFrameRect();
		Rect cameraRect = cameraOverLay.getCanvasRect();
		
		// Calculating the relative position of frame in the camera
		int top = frameRect.top * dataHeight / cameraRect.height();
		int left = frameRect.left * dataWidth / cameraRect.width();
		int frameWidth = frameRect.width() * dataWidth / cameraRect.width();
		int frameHeight = frameRect.height() * dataHeight / cameraRect.height();
		
		// Rotating the frame
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++) {
		    for (int x = 0; x < width; x++) {
		        rotatedData[x * height + height - y - 1] = data[x + y * width];
		    }
		}
		return new PlanarYUVLuminanceSource(rotatedData, dataWidth, dataHeight, left, top, frameWidth, frameHeight, false);
	}

	public Handler getHandler() {
		return handler;
	}
	
	public void stopDecoding() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		if (cameraManager != null) {
			cameraManager.setTorch(false);
			flashToggleBtn.setChecked(false);
		}
		
		stopNotFoundTimer();
	}
	
	/**
	 * Starts only when no handler is running and the fragment is visible, so calls from both
	 * onResume and surfaceCreated give at most one handler and one pending timer.
	 */
	public void startDecoding() {
		if (handler == null && isVisible) {
			handler = new ScannerHandler(this, cameraManager);
			startNotFoundTimer();
		}
	}
	
	/** The advertising image (version "c") shown at the top of the scanner, once the fragment has its view. */
	public void setAdvertisingImage(android.graphics.Bitmap image) {
		if (view != null && image != null) {
			((android.widget.ImageView) view.findViewById(R.id.codesImage)).setImageBitmap(image);
		}
	}

	public void setVisibility(boolean visible) {
		isVisible = visible;
	}

	public void stopNotFoundTimer() {
		if (notFoundHandler != null) {
			notFoundHandler.removeCallbacks(notFoundRunnable);
		}
	}
	
	public void startNotFoundTimer() {
		if (notFoundHandler == null) {
			notFoundHandler = new Handler();
		}
		notFoundHandler.postDelayed(notFoundRunnable, getResources().getInteger(R.integer.not_found_timer));
	}

}
