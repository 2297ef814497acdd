package com.ralvenia.sdk.activity;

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
import com.evriza.capptain.android.sdk.activity.CapptainActivity;

/**
 * 
 * This activity allows to interacts with the camera, show capture view and
 * process capture result.
 * 
 */
public abstract class ScannerCapptainActivity extends CapptainActivity implements
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, Decoder.DecodeResultCallback {

	/**
	 * Each flag is one independent reason to hold decoding. A decode starts only when the whole
	 * mask is 0.
	 */
	protected static final int DECODING_EXPLICITLY_DISABLED = 0x1;
	protected static final int DECODING_DISABLED_NO_ACTIVITY_FOCUS = 0x2;
	protected static final int DECODING_DISABLED_ACTIVITY_PAUSED = 0x4;
	/**
	 * This flag is set while a decode is in flight. It blocks a second decode but is ignored when
	 * reporting whether decoding is enabled.
	 */
	protected static final int DECODING_DISABLED_DECODER_BUSY = 0x8;
	
	MediaPlayer mediaPlayer;
	
	Handler handler = new Handler();
	private boolean lastDecodingState = false;
	
	private Decoder decoder = null;
	private boolean audioEnabled = false;
	private boolean vibraEnabled = false;
	CameraManager camera = new CameraManager();
	
	private int decodingStatus = 0; 
	private final Object statusLock = new Object();
	private boolean surfaceUnavailable;
	
	boolean paused;
	
	private OverlayView overlayView;	
	FrameLayout container; 
	int pendingViews = 0;
	
	private Runnable decodeRestartTask = new ScanRestartTask(this);
	
	/**
	 * Bits in statusRemoved are cleared before statusChanged is set, so a bit in both ends up set.
	 * Example: mask 0x6 (no focus, paused); onResume removes 0x4|0x8, leaving 0x2, so nothing
	 * starts until focus clears the last bit.
	 */
	private final void updateDecodingStatus(int statusChanged, int statusRemoved) {
		
		synchronized (statusLock) {
			int oldStatus = decodingStatus;
			
			decodingStatus &= (~statusRemoved);
			decodingStatus |= statusChanged;
			
			handler.removeCallbacks(decodeRestartTask);
			if (decodingStatus == 0) {
				// Starting a decode sets the busy bit, so the mask stays nonzero until
				// onDecodeComplete clears it.
				if (camera != null && decoder != null && camera.requestOneShotPreview()) {
					if (!decoder.isReady()) {
						decoder.initialize();
					}
					decoder.decodeAsync(this);
					decodingStatus |= DECODING_DISABLED_DECODER_BUSY;
				} else {
					// Retry later if the camera or the decoder is not ready yet
					handler.postDelayed(decodeRestartTask, 1000);
				}
			}
		
			// The busy bit is masked out, so starting or finishing a decode does not toggle
			// onDecodingChanged; it fires only when the enabled state really changes. The check
			// runs under the lock, and the callback is posted to the main thread in order.
			final boolean newState = (decodingStatus & ~DECODING_DISABLED_DECODER_BUSY) == 0; 
			if (newState != lastDecodingState) {
				lastDecodingState = newState;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onDecodingChanged(newState);
					}
				});
			}
		}
	}

	/**
	 * This does nothing while no surface exists. Any failure, including a null decoder, is
	 * logged and leaves the decoder start thread unstarted.
	 */
	private void startCamera(SurfaceHolder holder) {
		
		if (surfaceUnavailable) return;
		
		try {
			camera.initializeCamera(getApplicationContext(), holder, decoder);
			// Index 0 is the framing rect and index 1 the crop rect.
			Rect[] computedRects = FramingRectCalculator.calculateRects(this, camera.getPreviewRect(), true, 3);
			decoder.setFramingRect(computedRects[0]);
			decoder.setCropRect(computedRects[1]);

			new Thread(new DecoderStartThread(this)).start();
			
		} catch (Exception e) {
			ScannerCapptainActivity.logError(ScannerCapptainActivity.class, "", e.getMessage());
		}
	}

	private static final void logError(Class sourceClass, String userEmail, String message) {
		reportToSdk(sourceClass.getSimpleName(), userEmail, message);
	}

	/**
	 * This is a reflective call. Any failure, including a missing class or method, is ignored so
	 * logging never affects scanning.
	 */
	private static final void reportToSdk(String ident, String mail, String desc) {
		try {
			Class clazz = Class.forName("com.ralvenia.sdk.RalveniaSdk");
			java.lang.reflect.Method method = clazz.getDeclaredMethod("log", new Class[] { String.class, String.class, String.class });
			method.setAccessible(true);
			method.invoke(null, ident, mail, desc);
		} catch (Throwable e) {/** Never mind this exception **/}
	}
	
	/**
	 * Display an ovely layer on top of camera preview.
	 * 
	 * @param overlay
	 *            Asks for an overlay
	 * @param color
	 *            Overlay color. see {@link OverlayView#setOverlayColor}.
	 * @return Returns <code>true</code> if the overlay is displayed,
	 *         <code>false</code> otherwise.
	 */
	private final boolean showOverlay(boolean overlay, int color) {
		// Returns false only when no overlay is requested and none is shown.
		boolean overlayActivated = true;

		if (overlay) {
			if (overlayView != null) {
				hideView(overlayView);
				overlayView = null;
			} else {
				overlayView = new OverlayView(this);

				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				overlayView.setLayoutParams(lp);
			}

			try {
				overlayView.setOverlayColor(color);
			} catch (Exception e) {
				overlayView.setOverlayColor(Color.WHITE);
			}
		} else {
			if (overlayView == null) {
				overlayActivated = false;
			} else {
				hideView(overlayView);
				overlayView = null;
			}
		}

		return overlayActivated;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();

		// This blocks the camera restart in surfaceChanged; onResume starts the camera itself.
		paused = true;

		// With the paused bit set, clearing busy here cannot start a decode.
		updateDecodingStatus(DECODING_DISABLED_ACTIVITY_PAUSED,
				DECODING_DISABLED_DECODER_BUSY);

		if (camera != null) {
			camera.shutdownCamera();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();

		paused = false;

		// The camera is started before the flags are cleared, because clearing them can start a
		// decode at once.
		startCamera(surfaceView.getHolder());

		updateDecodingStatus(0, DECODING_DISABLED_DECODER_BUSY
				| DECODING_DISABLED_ACTIVITY_PAUSED);
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		synchronized (statusLock) {
			// The whole mask is saved, busy bit included; onResume clears busy and paused after a
			// restore.
			outState.putInt("SDK_DECODING_STATUS_KEY", decodingStatus);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		synchronized (statusLock) {
			if (savedInstanceState.containsKey("SDK_DECODING_STATUS_KEY")) {
				decodingStatus = savedInstanceState
						.getInt("SDK_DECODING_STATUS_KEY");
			}
		}
	}

	/** {@inheritDoc} */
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
	 * Returns if the activity detects orientation changes to adjust
	 * preview and decoding
	 * @return the detection of orientation changes
	 */
	public boolean isChangeOrientationBySensor(){
		return true;
	}

	/**
	 * Add a view inflated from the given layout on top of the camera preview.
	 * @param resLayout The resource layout ID
	 * @param optionals Optionals parameters (for the moment only the overlay color, as a color String or an Integer)
	 */
	public final void addViewFromXml(int resLayout, Object... optionals)
	{		
		// Dropping the overlay reference first means showOverlay always builds a new overlay
		// rather than toggling the old one.
		clearOverlay();      

        // With no optionals no overlay is shown. An unparseable color string falls back to white,
        // an Integer is used as the color, and any other type shows no overlay.
        if(optionals.length > 0){
        	
			if (optionals[0] instanceof String) {
				try {
					showOverlay(true, Color.parseColor((String) optionals[0]));
				} catch (Exception e) {
					showOverlay(true, Color.parseColor("white"));
				}
			} else if (optionals[0] instanceof Integer) {
				showOverlay(true, ((Integer) optionals[0]).intValue());
			} else {
				showOverlay(false, Color.parseColor("white"));
			}
        }
		
		
		if(overlayView != null){
			showView(overlayView);
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(resLayout, null);
		showView(view);
	} 

	/**
	 * Add the parameter view to this activity
	 * @param view
	 */
	private void showView(View view)
	{
		ViewAddTask viewAddTask = new ViewAddTask(this, view);
		runOnUiThread(viewAddTask);
		// pendingViews counts views added minus views removed; the surface view added in onCreate
		// makes it 1.
		pendingViews ++;
	}

	/**
	 * Remove the parameter view to this activity
	 * @param view
	 */
	private void hideView(View view)
	{
		ViewRemoveTask viewRemoveTask = new ViewRemoveTask(this, view);
		runOnUiThread(viewRemoveTask);
		pendingViews --;
	}

	/**
	 * Remove all added views except the first one.
	 */
	private void clearOverlay() {
		overlayView = null;
		// The first view, the preview surface, is kept. Example: 3 pending views queue two
		// reducers and leave 1.
		while (pendingViews > 1) {
			pendingViews--;
			runOnUiThread(new ViewCountReducer(this));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
	                             int height) {
		if (surfaceView != null) { 
			surfaceUnavailable = false; 
			
			// Each surface change shuts the camera down and restarts it with the new surface;
			// failures are logged and the restart still runs.
			try {
					if (camera != null) 
						camera.shutdownCamera(); 
					} 
			catch (Throwable e) {
				ScannerCapptainActivity.logError(ScannerCapptainActivity.class, "", e.getMessage());
				}
			
			if (!paused) {
				startCamera(surfaceView.getHolder());
				// This re-evaluates the mask without changing it, so a decode starts if nothing
				// holds it.
				updateDecodingStatus(0, 0);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceUnavailable = false; 
	}

	/** {@inheritDoc} */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceUnavailable = true;
	}

	/**
	 * @return the camera 
	 */
	public ICamera getCamera(){
		return this.camera;
	}
	
	/**
	 * @param audioEnabled whether a sound is played when a tag is decoded
	 */
	public final void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}
	
	/**
	 * @param vibraEnabled whether the device vibrates when a tag is decoded
	 */
	public final void setVibraEnabled(boolean vibraEnabled) {
		this.vibraEnabled = vibraEnabled;
	}

	/**
	 * Called when capture is ready. 
	 */
	public abstract void onCameraInitialized();
	
	/**
	 * Callback method called when decoding status has changed.
	 * @param enabled true if the overall status is decoding enabled.
	 */
	public abstract void onDecodingChanged(boolean enabled);
	
	/**
	 * Method called to process given tag.
	 * @param tag
	 */
	public abstract void onBarcodeDecoded(Tag tag);

	/**
	 * Method called to turn on or off tag decoding 
	 * @param active
	 */
	public void enableDecoding(boolean active) {
		if (active) {
			updateDecodingStatus(0, DECODING_EXPLICITLY_DISABLED);
		} else {
			updateDecodingStatus(DECODING_EXPLICITLY_DISABLED, 0);
		}
	}

	/**
	 * Returns the current capture status
	 * @return true if decoding is enabled
	 */
	public boolean isDecodingEnabled() {
		synchronized (statusLock) {
			return (decodingStatus & ~DECODING_DISABLED_DECODER_BUSY) == 0; 
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before API 8, the screen is locked to landscape mode.
	        if(Sdk.getAndroidApiVersion()<8){                
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(!isChangeOrientationBySensor()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		lastDecodingState = false;

		container = new FrameLayout(this);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(layoutParams);

		surfaceView = new SurfaceView(this);
		surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Camera preview needs this type on old platform versions; newer ones set it themselves.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// This stays true until surfaceCreated, so onResume does not start the camera without a
		// surface.
		surfaceUnavailable = true;

		showView(surfaceView);
		setContentView(container);
		
		// Retrieve protected decoder from core
		try {
			ISDK sdk = Sdk.Instance();
			Class sdkClass = sdk.getClass();
			java.lang.reflect.Method method = sdkClass.getDeclaredMethod(
						    "getDecoderObject", new Class[] {});
			method.setAccessible(true);
			// On any failure decoder stays null, and updateDecodingStatus keeps retrying every
			// 1000 ms.
			decoder = (Decoder) method.invoke(sdk);
			method.setAccessible(false);			
		} catch (Throwable e) {/** Never mind this exception **/ decoder = null; }
	}

    private void vibrate3(int duration){	
    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	v.vibrate(duration);
    }
	
	private void playBeep()
	{
		if (audioEnabled) {			
			new Thread(new BeepThread(this)).start();				
		}
	}

	private void playRawSound(int rawSoundId)
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING); 
		mediaPlayer.setOnCompletionListener(completionListener);
		AssetFileDescriptor file = getResources().openRawResourceFd(rawSoundId);
		try
		{				
			mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());		
			file.close();
	    	
	    	mediaPlayer.setOnPreparedListener(this);
		}
		catch (Throwable e)
		{
			mediaPlayer = null;
		}
	}
	
	private final MediaPlayer.OnCompletionListener completionListener = new PlaybackCompletionListener(this);	

	public void onTagProcessed(Intent intentOrNull)
	{
		// No intent means the tag was handled in place, so decoding resumes. A started activity
		// leaves decoding disabled.
		if (intentOrNull == null)
		{
			updateDecodingStatus(0, DECODING_EXPLICITLY_DISABLED);
		}
		else try 
		{
			startActivity(intentOrNull);
		} 
		catch (Throwable e) 
		{
			// If the activity cannot be started, decoding resumes.
			ScannerCapptainActivity.logError(ScannerCapptainActivity.class, "", e.getMessage());
			updateDecodingStatus(0, DECODING_EXPLICITLY_DISABLED);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		new Thread(new PlayerStartThread(this, mp)).start();
	}
	
	/** camera preview surface */
	private SurfaceView surfaceView;

	@Override
	public final void onDecodeComplete(Decoder.DecodeResult result, Tag tagOrNull) {
		boolean deliver = false;

		// statusLock is reentrant, so the nested updateDecodingStatus call does not block, but
		// onDecodingChanged runs while the lock is held.
		synchronized (statusLock) {
			// A result is dropped when any flag other than busy is set, for example after a pause.
			if (Decoder.DecodeResult.SUCCESSFUL == result
					&& (decodingStatus & ~DECODING_DISABLED_DECODER_BUSY) == 0) {

				try {

					ISDK sdk = Sdk.Instance();
					Class sdkClass = sdk.getClass(); 
					java.lang.reflect.Method method = sdkClass.getDeclaredMethod(
						    "logBarcode", new Class[] { Tag.class });
					method.setAccessible(true);
					method.invoke(sdk, tagOrNull);
					method.setAccessible(false);
					
				} catch (Throwable e) {/** Never mind this exception **/ }
				
				// The 1 passed below is DECODING_EXPLICITLY_DISABLED. Clearing busy without it
				// lets an undelivered result start the next decode at once.
				deliver = true;
				runOnUiThread(new TagResultTask(this, tagOrNull));
			}

			// After a delivered tag, decoding stays disabled until the tag is processed
			updateDecodingStatus(deliver ? 1 : 0, DECODING_DISABLED_DECODER_BUSY);
		}

		if (deliver) {
			if (vibraEnabled)
				vibrate3(100);
			if (audioEnabled)
				playBeep();
		}
	}

	/** Runs the decoding status again, which starts a decode once nothing holds it. */
	static final class ScanRestartTask implements Runnable {
		private final ScannerCapptainActivity activity;

		ScanRestartTask(ScannerCapptainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updateDecodingStatus(0, 0);
		}
	}

	/** Starts the preview off the main thread, then tells the activity and starts decoding. */
	static final class DecoderStartThread implements Runnable {
		private final ScannerCapptainActivity activity;

		DecoderStartThread(ScannerCapptainActivity activity) {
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

	static final class ViewAddTask implements Runnable {
		private final ScannerCapptainActivity activity;
		private final View view;

		ViewAddTask(ScannerCapptainActivity activity, View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void run() {
			activity.container.addView(view);
		}
	}

	static final class ViewRemoveTask implements Runnable {
		private final ScannerCapptainActivity activity;
		private final View view;

		ViewRemoveTask(ScannerCapptainActivity activity, View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void run() {
			activity.container.removeView(view);
		}
	}

	/** Removes the last view added over the preview. */
	static final class ViewCountReducer implements Runnable {
		private final ScannerCapptainActivity activity;

		ViewCountReducer(ScannerCapptainActivity activity) {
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
	static final class BeepThread implements Runnable {
		private final ScannerCapptainActivity activity;

		BeepThread(ScannerCapptainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			int sound = SdkUtils.getResourceId(activity, "beep", "raw");
			if (sound != 0) {
				activity.playRawSound(sound);
				if (activity.mediaPlayer != null) {
					activity.mediaPlayer.prepareAsync();
				}
			}
		}
	}

	static final class PlayerStartThread implements Runnable {
		private final MediaPlayer player;

		PlayerStartThread(ScannerCapptainActivity activity, MediaPlayer player) {
			this.player = player;
		}

		@Override
		public void run() {
			player.start();
		}
	}

	static final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
		private final ScannerCapptainActivity activity;

		PlaybackCompletionListener(ScannerCapptainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			player.release();
			if (activity.mediaPlayer == player) {
				activity.mediaPlayer = null;
			}
		}
	}

	static final class TagResultTask implements Runnable {
		private final ScannerCapptainActivity activity;
		private final Tag tag;

		TagResultTask(ScannerCapptainActivity activity, Tag tag) {
			this.activity = activity;
			this.tag = tag;
		}

		@Override
		public void run() {
			activity.onBarcodeDecoded(tag);
		}
	}
}
