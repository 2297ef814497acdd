package com.ralvenia.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvenia.sdk.ISDK;
import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.utils.SdkUtils;
import com.ralvenia.sdk.camera.ICamera;

import java.lang.reflect.Method;

public abstract class ScannerActivity extends Activity implements //
		MediaPlayer.OnPreparedListener, //
		SurfaceHolder.Callback, //
		Decoder.DecodeResultCallback //
{

	private boolean audioEnabled = false;
	FrameLayout container;
	private int decodingStatus = 0;
	Handler handler = new Handler();
	boolean paused;
	private final Object lock = new Object();
	int pendingViewCount = 0;
	MediaPlayer player;
	private final MediaPlayer.OnCompletionListener completionListener = new AudioCompletionListener(this);
	private boolean surfaceUnavailable;
	private boolean vibraEnabled = false;
	private SurfaceView surfaceView;

	CameraManager camera = new CameraManager();
	private boolean decodingIdle = false;
	private Decoder decoder = null;

	//
	// Utility methods
	//

	/**
	 * Clear pending view.
	 */
	private void clearViews() {
		// Dropping the reference makes the next showOverlay(true) build a fresh overlay.
		this.overlay = null;
		// Stops at 1, so the first view ever added, the surface view from onCreate, is never
		// counted for clearing. One ClearViewsTask is posted per decrement.
		while (pendingViewCount > 1) {
			--pendingViewCount;
			runOnUiThread(new ClearViewsTask(this));
		}
	}

	/**
	 * get system vibrator and forces vibration for the given duration in ms
	 */
	private void vibrate2(int duration) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(duration);
	}

	private final void updateDecodingStatus(int statusToAdd,
			int statusToRemove) {
		// updates should be serialised since this method might be called from
		// background threads (decoder, handler, etc)
		synchronized (lock) {
			// The remove mask is applied before the add mask, so a flag present in both ends up
			// set.
			this.decodingStatus &= ~statusToRemove;
			this.decodingStatus |= statusToAdd;
			// Any pending retry is cancelled first, so at most one restartDecodingTask is queued
			// at a time.
			handler.removeCallbacks(restartDecodingTask);

			// A decode starts only when no flag at all is set, including
			// DECODING_DISABLED_DECODER_BUSY.
			boolean beginDecode = (decodingStatus == 0);
			if (beginDecode) {
				// Without a camera, a decoder, or an accepted one-shot preview, decoding is
				// retried through restartDecodingTask after 1000 ms.
				if (this.camera == null || decoder == null
						|| !this.camera.requestOneShotPreview()) {
					// if there is no camera, for instance, do a regular
					// callback
					handler.postDelayed(restartDecodingTask, 1000);
				} else {
					if (!decoder.isReady()) {
						decoder.initialize();
					}

					decoder.decodeAsync(this);
					// Set under the lock right after the async decode starts, so no second decode
					// begins before onDecodeComplete clears it.
					this.decodingStatus |= DECODING_DISABLED_DECODER_BUSY;
				}
			}

			// The idle check runs under the lock, and the callback is posted to the main thread in
			// order.
			int mask2 = 0;
			mask2 |= DECODING_DISABLED_DECODER_BUSY;
			// The busy bit does not count against idleness: status 8 gives true, while status 9 or 12
			// gives false.
			final boolean isReady = ((this.decodingStatus & ~mask2) == 0);

			// onDecodingChanged fires only when idleness actually flips.
			if (isReady != this.decodingIdle) {
				this.decodingIdle = isReady;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onDecodingChanged(isReady);
					}
				});
			}
		}
	}

	private Runnable restartDecodingTask = new DecodeResumeTask(this);

	/**
	 * Open the camera and start decoding graphical codes.
	 */
	private void startCamera(SurfaceHolder holder) {
		// The camera is opened only once a surface exists. Any exception while opening leaves
		// decoding without a camera, and the one-second retry then applies.
		if (surfaceUnavailable == false) {
			try {
				camera.initializeCamera(this.getApplicationContext(), holder,
						this.decoder);
				Rect[] rects = FramingRectCalculator.calculateRects(this,
						camera.getPreviewRect(), true, 3);

				// rects[0] becomes the framing rectangle and rects[1] the crop rectangle.
				decoder.setFramingRect(rects[0]);
				decoder.setCropRect(rects[1]);
				new Thread(new CameraStartTask(this)).start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * add a view to the activity
	 * 
	 * @param view
	 *            the view to add
	 */
	private void addView(View view) {
		runOnUiThread(new AddViewTask(this, view));
		++pendingViewCount;
	}

	/**
	 * log class domain message to SDK safely
	 * 
	 * @param classe
	 *            the class name
	 * @param domain
	 *            the dom name
	 * @param text
	 *            the message
	 */
	private final static void logFor(Class classe, String domain, String text) {
		logToSdk(classe.getSimpleName(), domain, text);
	}

	/**
	 * Logs through the SDK by reflection; if the SDK logging method is not
	 * available, logging just does not happen.
	 * 
	 * @param classLabel
	 *            category label
	 * @param domain
	 *            domain
	 * @param text
	 *            message
	 */
	private final static void logToSdk(String classLabel, String domain,
			String text) {
		try {
			Class sdk = Class.forName("com.ralvenia.sdk.RalveniaSdk");
			Method log = sdk.getDeclaredMethod("log", new Class[] {
					String.class, String.class, String.class });
			log.setAccessible(true);
			log.invoke(null, classLabel, domain, text);
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * background overlay
	 */
	private OverlayView overlay;

	/**
	 * show the backgroud overlay
	 * 
	 * @param enabled
	 *            should appear
	 * @param color
	 *            the color
	 * @return true in case of success
	 */
	private final boolean showOverlay(boolean enabled, int color) {
		boolean result = true;
		if (enabled) {
			if (overlay != null) {
				this.removeView(overlay);
				overlay = null;
			} else {
				overlay = new OverlayView(this);
				ViewGroup.LayoutParams dimensions = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				overlay.setLayoutParams(dimensions);
			}
			try {
				overlay.setOverlayColor(color);
			} catch (Exception e) {
				// Falls back to white if the colour cannot be applied.
				overlay.setOverlayColor(Color.WHITE);
			}
		} else {
			// Hiding when no overlay is shown reports false.
			if (overlay == null) {
				result = false;
			} else {
				removeView(overlay);
				overlay = null;
			}
		}
		return result;
	}

	/**
	 * check boolean and start the audio thread if needed
	 */
	private void startAudioThread() {
		if (audioEnabled) {
			new Thread(new AudioPlaybackTask(this)).start();
		}
	}

	/**
	 * Prepare the player with the raw resource
	 * 
	 * @param ressource
	 *            the resource
	 */
	private void prepareAudio(int ressource) {
		player = new MediaPlayer();
		// Playback uses the ring stream, so its volume follows that stream.
		player.setAudioStreamType(AudioManager.STREAM_RING);
		player.setOnCompletionListener(completionListener);
		AssetFileDescriptor file = getResources().openRawResourceFd(ressource);
		try {
			player.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			// The descriptor is closed once the data source is set. Any failure here leaves player
			// null.
			file.close();
			player.setOnPreparedListener(this);
		} catch (Throwable e) {
			player = null;
		}
	}

	/**
	 * remove view
	 * 
	 * @param view
	 *            to remove
	 */
	private void removeView(View view) {
		runOnUiThread(new RemoveViewTask(this, view));
		--pendingViewCount;
	}

	/**
	 * Set content view according to some xml description file specified by the
	 * resourceId and add it to the view hierarchy. Optional argument <br/>
	 * background color is defaulted to White
	 * 
	 * @param resourceId
	 *            The resource identifier of the layout
	 * @param args
	 *            optional arguments, background color (either in string or in
	 *            int format), defaulted to white
	 */
	public final void addViewFromXml(int resourceId, Object... args) {
		// clearViews nulls the overlay, so with no args no overlay is shown.
		clearViews();
		// A String goes through Color.parseColor, and an unparsable one falls back to white. An
		// Integer is used as the colour as is. Any other type hides the overlay.
		if (args.length > 0) {
			if (args[0] instanceof String) {
				try {
					showOverlay(true, Color.parseColor((String) args[0]));
				} catch (Exception e) {
					showOverlay(true, Color.parseColor("white"));
				}
			} else if (args[0] instanceof Integer) {
				showOverlay(true, ((Integer) args[0]).intValue());
			} else {
				showOverlay(false, Color.parseColor("white"));
			}
		}
		// The overlay is queued before the inflated layout.
		if (overlay != null) {
			addView(overlay);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, layout parameters from the XML root are not applied.
		View inflatedLayout = inflater.inflate(resourceId, null);
		addView(inflatedLayout);

	}

	/**
	 * Enable or disable decoding from camera.
	 * 
	 * @param enabled
	 *            {@code true} enables decoding, {@code false} disables.
	 */
	public void enableDecoding(boolean enabled) {
		if (enabled) {
			// Only the explicit flag changes; focus, pause or busy flags can still hold decoding
			// off.
			updateDecodingStatus(0, DECODING_EXPLICITLY_DISABLED);
		} else {
			updateDecodingStatus(DECODING_EXPLICITLY_DISABLED, 0);
		}
	}

	public ICamera getCamera() {
		return camera;
	}

	/**
	 * Indicates if the Activity will automatically be turned according to the
	 * phone's position. Override in subclass to disable this feature.
	 */
	public boolean isChangeOrientationBySensor() {
		return true;
	}

	/**
	 * Indicates if the activity is can recognize codes.
	 * 
	 * @return true if decoding is enabled.
	 */
	public boolean isDecodingEnabled() {
		synchronized (lock) {
			// A busy decoder does not count as disabled here.
			return (decodingStatus & ~DECODING_DISABLED_DECODER_BUSY) == 0;
		}
	}

	/**
	 * called by SDK's Decoder when a Decoded object is available
	 * 
	 * @param ralveNia
	 *            the object
	 */
	public abstract void onBarcodeDecoded(Tag ralveNia);

	/**
	 * Called whenever the camera is ready to be used for decoding
	 */
	public abstract void onCameraInitialized();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below API 8 the activity is always landscape.
		if (Sdk.getAndroidApiVersion() < 8) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (!isChangeOrientationBySensor()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}
		}
		decodingIdle = false;
		container = new FrameLayout(this);
		ViewGroup.LayoutParams parameters = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		container.setLayoutParams(parameters);
		surfaceView = new SurfaceView(this);
		parameters = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		surfaceView.setLayoutParams(parameters);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Stays true until a surface callback, so the startCamera call in onResume does nothing
		// before the surface exists.
		surfaceUnavailable = true;
		// The surface view is the first counted view, which clearViews leaves in place.
		addView(surfaceView);
		setContentView(container);
		try {
			ISDK sdk = Sdk.Instance();
			// The decoder is fetched reflectively. If that fails it stays null, decoding never
			// starts, and the one-second retry keeps running.
			Method method = sdk.getClass().getDeclaredMethod("getDecoderObject");
			method.setAccessible(true);
			this.decoder = (Decoder) method.invoke(sdk);
			method.setAccessible(false);
		} catch(Throwable e) {
			this.decoder = null;
		}
	}

	@Override
	public final void onDecodeComplete(Decoder.DecodeResult result, Tag ralveNia) {
		boolean success = false;
		boolean was_ready = false;

		synchronized (lock) {
			int mask = DECODING_DISABLED_DECODER_BUSY;

			// A result counts only if no flag other than busy is set; for example, a result
			// arriving after a pause (flag 4) is dropped.
			if (Decoder.DecodeResult.SUCCESSFUL == result
					&& (decodingStatus & ~mask) == 0) {
				was_ready = true;
			}

			if (was_ready) {
				// log successful decode
				try {
					ISDK sdk = Sdk.Instance();
					// Logged reflectively; any failure is ignored and does not affect the
					// callback.
					Method method = sdk.getClass().getDeclaredMethod("logBarcode", Tag.class);
					method.setAccessible(true);
					method.invoke(sdk, ralveNia);
					method.setAccessible(false);
				} catch(Throwable e) {
				}
				// dispatch onBarcodeDecoded callback
				runOnUiThread(new BarcodeDecodedTask(this, ralveNia));
				success = true;
			}
			// Update decoding status:
			// - add DECODING_EXPLICITLY_DISABLED after a successful decode
			// - clear DECODING_DISABLED_DECODER_BUSY
			updateDecodingStatus(was_ready ? DECODING_EXPLICITLY_DISABLED : 0,
					DECODING_DISABLED_DECODER_BUSY);
		}

		// Vibration and sound run outside the lock.
		if (success) {
			if (vibraEnabled) {
				vibrate2(100);
			}

			if (audioEnabled) {
				startAudioThread();
			}
		}
	}

	/**
	 * Called whenever decoding gets enabled or disabled
	 * 
	 * @param idle
	 *            true if decoding is enabled, false if decoding is disabled
	 */
	public abstract void onDecodingChanged(boolean idle);

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// abort decoding on pause
		updateDecodingStatus(DECODING_DISABLED_ACTIVITY_PAUSED,
				DECODING_DISABLED_DECODER_BUSY);
		if (camera != null) {
			camera.shutdownCamera();
		}
	}

	@Override
	public void onPrepared(MediaPlayer audioPlayer) {
		new Thread(new AudioStartTask(this, audioPlayer)).start();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		synchronized (lock) {
			// Every saved flag is restored, including the explicit and focus flags; onResume then
			// clears only the pause and busy flags.
			if (state.containsKey("SDK_DECODING_STATUS_KEY")) {
				decodingStatus = state
						.getInt("SDK_DECODING_STATUS_KEY");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// The camera starts before the flags are cleared, so the one-shot preview request can
		// succeed when decoding begins.
		startCamera(surfaceView.getHolder());
		updateDecodingStatus(0, DECODING_DISABLED_DECODER_BUSY
				| DECODING_DISABLED_ACTIVITY_PAUSED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		synchronized (lock) {
			outState.putInt("SDK_DECODING_STATUS_KEY",
					decodingStatus);
		}
	}

	/**
	 * Called when a decoding phase is complete and the application returns
	 * information about the decoded object. The activity should implement this
	 * method to start a new activity based on the received Intent.
	 * 
	 * @param action
	 *            an intent describing the decoded object
	 */
	public void onTagProcessed(Intent action) {
		if (action == null) {
			// A null intent, or a failure to start it, re-enables scanning. After a successful
			// start the explicit flag stays set.
			updateDecodingStatus(0, DECODING_EXPLICITLY_DISABLED);
		} else {
			try {
				startActivity(action);
			} catch (Throwable t) {
				logFor(ScannerActivity.class, "", t.getMessage());
				updateDecodingStatus(0, DECODING_EXPLICITLY_DISABLED);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			updateDecodingStatus(0, DECODING_DISABLED_NO_ACTIVITY_FOCUS);
		} else {
			updateDecodingStatus(DECODING_DISABLED_NO_ACTIVITY_FOCUS, 0);
		}
	}

	/**
	 * Enable or disable playing of a sound file when a barcode is scanned.
	 * 
	 * @param enabled
	 *            true to enable, false for no playback.
	 */
	public final void setAudioEnabled(boolean enabled) {
		this.audioEnabled = enabled;
	}

	/**
	 * Enable or disable the Vibra feedback whe a barcode is scanned.
	 * 
	 * @param enabled
	 *            true to enable, false for no vibra.
	 */
	public final void setVibraEnabled(boolean enabled) {
		this.vibraEnabled = enabled;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (surfaceView != null) {
			// The camera is shut down and restarted on every surface change.
			surfaceUnavailable = false;
			try {
				if (this.camera != null) {
					this.camera.shutdownCamera();
				}
			} catch (Throwable e) {
				logFor(ScannerActivity.class, "", e.getMessage());
			}
			if (!paused) {
				startCamera(surfaceView.getHolder());
				// Empty masks only re-evaluate the flags, starting a decode if all are clear.
				updateDecodingStatus(0, 0);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceUnavailable = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceUnavailable = true;
	}

	/**
	 * Disable decoding while the activity is paused
	 */
	protected static final int DECODING_DISABLED_ACTIVITY_PAUSED = 4;
	/**
	 * Disable decoding if decoder is busy
	 */
	protected static final int DECODING_DISABLED_DECODER_BUSY = 8;

	/**
	 * Disable decoding if no activity focus;
	 */
	protected static final int DECODING_DISABLED_NO_ACTIVITY_FOCUS = 2;

	/**
	 * Disable decoding.
	 * 
	 * This flag can be set using {@link #enableDecoding(boolean)}.
	 */
	protected static final int DECODING_EXPLICITLY_DISABLED = 1;

	/** Runs the decoding status again, which starts a decode once nothing holds it. */
	static final class DecodeResumeTask implements Runnable {
		private final ScannerActivity activity;

		DecodeResumeTask(ScannerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updateDecodingStatus(0, 0);
		}
	}

	/** Starts the preview off the main thread, then tells the activity and starts decoding. */
	static final class CameraStartTask implements Runnable {
		private final ScannerActivity activity;

		CameraStartTask(ScannerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.camera.startPreview()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.onCameraInitialized();
						activity.updateDecodingStatus(0, 0);
					}
				});
			}
		}
	}

	static final class AddViewTask implements Runnable {
		private final ScannerActivity activity;
		private final View view;

		AddViewTask(ScannerActivity activity, View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void run() {
			activity.container.addView(view);
		}
	}

	static final class RemoveViewTask implements Runnable {
		private final ScannerActivity activity;
		private final View view;

		RemoveViewTask(ScannerActivity activity, View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void run() {
			activity.container.removeView(view);
		}
	}

	/** Removes the last view added over the preview. */
	static final class ClearViewsTask implements Runnable {
		private final ScannerActivity activity;

		ClearViewsTask(ScannerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.container.getChildCount() > 1) {
				activity.container.removeViewAt(activity.container.getChildCount() - 1);
			}
		}
	}

	/** Plays the app's "beep" raw sound, when it has one. */
	static final class AudioPlaybackTask implements Runnable {
		private final ScannerActivity activity;

		AudioPlaybackTask(ScannerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			int sound = SdkUtils.getResourceId(activity, "beep", "raw");
			if (sound != 0) {
				activity.prepareAudio(sound);
				if (activity.player != null) {
					activity.player.prepareAsync();
				}
			}
		}
	}

	static final class AudioStartTask implements Runnable {
		private final MediaPlayer player;

		AudioStartTask(ScannerActivity activity, MediaPlayer player) {
			this.player = player;
		}

		@Override
		public void run() {
			player.start();
		}
	}

	static final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
		private final ScannerActivity activity;

		AudioCompletionListener(ScannerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			player.release();
			if (activity.player == player) {
				activity.player = null;
			}
		}
	}

	static final class BarcodeDecodedTask implements Runnable {
		private final ScannerActivity activity;
		private final Tag tag;

		BarcodeDecodedTask(ScannerActivity activity, Tag tag) {
			this.activity = activity;
			this.tag = tag;
		}

		@Override
		public void run() {
			activity.onBarcodeDecoded(tag);
		}
	}
}
