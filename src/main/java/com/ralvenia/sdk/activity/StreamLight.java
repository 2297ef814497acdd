/*
 * Runs a camera-scanning fragment. onCreateView stacks a full-screen SurfaceView in a FrameLayout.
 * The SurfaceHolder callbacks, onResume and launchCamera start the camera preview through a
 * CameraManager, give the decoder its crop and framing rects, and then call the subclass hook
 * onCameraInitialized. setDecodingStatus drives decoding: a lock can hold it, a retry runs once a
 * second while the camera refuses a one-shot preview, and onDecodingChanged hears only of ENABLED
 * and DISABLED changes. onActivityCreated loads the decoder by reflection and picks the class from
 * the static isSecured flag, so setSDKSecurity must run before it. Many fields are static, so all
 * instances share them.
 */
package com.ralvenia.sdk.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralvenia.sdk.utils.SdkUtils;

import java.lang.reflect.Constructor;

/**
 * The fragment registers itself as the surface callback, as the decode callback passed to
 * decodeAsync, and as the prepared listener of the beep player.
 */
public abstract class StreamLight  extends Fragment implements StreamInterface, SurfaceHolder.Callback, Decoder.DecodeResultCallback, MediaPlayer.OnPreparedListener {

    // for fragment only
    private FragmentActivity activity;
    /**
     * Read only in onResume, where it decides whether decoding is enabled. setVisibility sets it.
     */
    private boolean isVisible = true;


    // android activity fields
    public static int screenWidth;
    public static int screenHeight;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that loads this class.
     * The retry runnable is posted to it.
     */
    protected static Handler timerStatus = new Handler();
    protected FrameLayout mainLayout;
    protected SurfaceView surfaceView;
    /**
     * Static and swapped only while playSound's worker thread holds the StreamLight.class lock.
     */
    protected static MediaPlayer mMediaPlayer;
    /**
     * Starts false, so both playSound methods do nothing until setSDKAudioEnabled(true) is called.
     */
    protected static boolean audioEnabled = false;
    /**
     * Stops and releases the player once the beep has finished playing.
     */
    private final MediaPlayer.OnCompletionListener mBeepListener = new MediaPlayer.OnCompletionListener() {
        // Runs when a clip ends. It stops and releases the finished player on a separate thread.
        public void onCompletion(MediaPlayer mediaPlayer) {
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                    } catch (Throwable e) {
                        // Should not happen but we do not care
                        e.printStackTrace();
                    }
                }
            })).start();
        }
    };

    /**
     * Vibrates for 100 ms
     */
    public void vibrate() {
        // activity is assigned in onCreateView and onActivityCreated, so this must not be called
        // before those run.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        int duration = 100;
        vibrator.vibrate(duration);
    }


    private OverlayView viewFinder;

    /**
     * Counts the children placed in mainLayout and serves as the next insertion index, so each
     * added view lands on top. The SurfaceView always takes index 0.
     */
    private int depth = 0;

    /**
     * Static and only stored and returned here. vibrate() does not consult it.
     */
    protected static boolean mIsVibrating = false;
    public boolean getSDKVibrator() {
        return mIsVibrating;
    }
    public void setSDKVibrator(boolean enabled) {
        mIsVibrating = enabled;
    }

    /**
     *
     * @param view view to add
     */
    private void addView(final View view) {
        // The runnable reads depth when it runs. When called on the UI thread, runOnUiThread
        // executes it at once, so the view goes in at the current depth before the increment
        // below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainLayout.addView(view, depth);
            }
        });
        depth++;
    }

    /**
     * Removes by reference, so the view's position does not matter. The depth counter still drops
     * by one.
     */
    private void removeView(final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainLayout.removeView(view);
            }
        });
        depth--;
    }

    /**
     * Removes children from the top down to index 1, which keeps the SurfaceView at index 0. Each
     * index is copied into a final local so every posted runnable removes its own position. For
     * example, depth 3 removes index 2, then index 1, and leaves depth at 1. viewFinder is dropped
     * by nulling it, since it sat within that range.
     */
    private void clearViews() {
        viewFinder = null;
        while (depth > 1) {
            depth--;
            final int index = depth;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainLayout.removeViewAt(index);
                }
            });
        }
    }

    /**
     * params[0] chooses the view finder. A String is parsed as a color and falls back to white if
     * it does not parse. An Integer is used as the color directly. Any other type hides the view
     * finder. With no params nothing is shown, because clearViews already nulled it. For example,
     * (id, "#FF0000") clears the stack, adds a red finder at index 1 and the inflated layout at
     * index 2.
     */
    public void setSDKAddViewFromXml(int layoutId, Object ... params) {
        clearViews();
        if (params.length > 0) {
            if (params[0] instanceof String) {
                try {
                    setSDKViewFinder(true, Color.parseColor((String) params[0]));
                } catch (Exception e) {
                    setSDKViewFinder(true, Color.parseColor("white"));
                }
            } else if (params[0] instanceof Integer) {
                setSDKViewFinder(true, (Integer) params[0]);
            } else {
                setSDKViewFinder(false, Color.parseColor("white"));
            }
        }
        if (viewFinder != null) {
            addView(viewFinder);
        }
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the root's layout_ attributes from XML are not applied,
        // and the view is placed on top of the view finder.
        addView(inflater.inflate(layoutId, null));
    }

    public void setSDKAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /**
     * Builds a new player on the ring stream and points it at the raw resource's descriptor range.
     * mBeepListener frees the player after playback. Playback begins only when prepare() later
     * fires onPrepared. If any step throws, mMediaPlayer is left null.
     */
    protected void initSound(int resource) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        mMediaPlayer.setOnCompletionListener(mBeepListener);

        AssetFileDescriptor file = getResources().openRawResourceFd(resource);
        try {
            mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mMediaPlayer.setOnPreparedListener(this);
        } catch (Throwable e) {
            mMediaPlayer = null;
        }
    }

    /**
     * Work happens on a new thread under the class lock, so concurrent calls replace the shared
     * player one at a time. The previous player is released first, and then the raw resource named
     * "beep" is loaded.
     */
    protected void playSound() {
        if (audioEnabled) {
            (new Thread(new Runnable() {
                public void run() {
                    synchronized (StreamLight.class) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        // initSound catches its own failures. Only a failed resource lookup
                        // returns here; the player is left null in that case.
                        int audioId = 0;
                        try {
                            audioId = SdkUtils.getResourceId(activity, "beep", "raw");
                            initSound(audioId);
                        } catch (Throwable t) {
                            return;
                        }
                        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        // In silent or vibrate ringer mode the player is created but never
                        // prepared, so onPrepared never fires and nothing plays. The ring stream's
                        // volume index is passed as both channel values.
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                            try {
                                int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                                mMediaPlayer.setVolume(volume, volume);
                            } catch (Throwable t) {
                                Log.e("ralvenia", t.getMessage(), t);
                            }
                            try {
                                // A synchronous prepare fires onPrepared, which starts playback.
                                // If initSound left the player null, this call and setVolume throw
                                // and are only logged.
                                mMediaPlayer.prepare();
                            } catch (Throwable t) {
                                Log.e("ralvenia", t.getMessage(), t);
                            }
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Same steps as playSound(), but with a caller-chosen raw resource name, so playSound("beep")
     * behaves like the no-argument version.
     */
    public void playSound(final String nameOfSound) {
        if (audioEnabled) {
            (new Thread(new Runnable() {
                public void run() {
                    synchronized (StreamLight.class) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        int audioId = 0;
                        try {
                            audioId = SdkUtils.getResourceId(activity, nameOfSound, "raw");
                            initSound(audioId);
                        } catch (Throwable t) {
                            return;
                        }
                        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                            try {
                                int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                                mMediaPlayer.setVolume(volume, volume);
                            } catch (Throwable t) {
                                Log.e("ralvenia", t.getMessage(), t);
                            }
                            try {
                                mMediaPlayer.prepare();
                            } catch (Throwable t) {
                                Log.e("ralvenia", t.getMessage(), t);
                            }
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Starts playback on yet another thread once prepare completes. Playback errors are swallowed.
     */
    public void onPrepared(final MediaPlayer mp) {
        (new Thread(new Runnable() {
            public void run() {
                if (mp != null) {
                    try {
                        mp.start();
                    } catch (Throwable t) {
                        // Errors when playing the sound are ignored
                    }
                }
            }
        })).start();
    }


    /**
     * Current decoding status
     */
    protected static StreamInterface.Decoding_Status decodingStatus = StreamInterface.Decoding_Status.DISABLED;
    /**
     * Last status notified through onDecodingChanged
     */
    protected static StreamInterface.Decoding_Status lastNotifiedDecodingStatus = StreamInterface.Decoding_Status.DISABLED;
    /**
     * Set once setSDKSecurity has been called
     */
    private static boolean isSecured = false;
    /**
     * Called every time a new decoding status is notified
     */
    protected void onDecodingChanged(StreamInterface.Decoding_Status aStatus) {}

    /**
     * Returns the last notified value rather than the raw state. While LOCKED or UNLOCKED it still
     * reports the prior ENABLED or DISABLED.
     */
    public StreamInterface.Decoding_Status getDecodingStatus() {
        return lastNotifiedDecodingStatus;
    }

    /**
     * Apply the changes if valid
     *
     * @param aDecodingStatus The new decoding status
     */
    protected void setDecodingChanged(StreamInterface.Decoding_Status aDecodingStatus) {
        // Always stores the raw status but notifies only on a change to ENABLED or DISABLED.
        // Example: ENABLED is notified, then LOCKED is stored silently, then UNLOCKED is stored
        // silently, and then DISABLED is notified.
        decodingStatus = aDecodingStatus;
        if ((StreamInterface.Decoding_Status.ENABLED == decodingStatus || StreamInterface.Decoding_Status.DISABLED == decodingStatus) && lastNotifiedDecodingStatus != decodingStatus) {
            // Notify real changes
            lastNotifiedDecodingStatus = decodingStatus;
            onDecodingChanged(aDecodingStatus);
        }
    }

    // Retries enabling the decoder until the camera accepts frames, unless paused
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // onPause is set by onPause(). The runnable then drops itself; otherwise it retries
            // enabling, which may post it again.
            if (onPause) {
                timerStatus.removeCallbacks(this);
            } else {
                setDecodingStatus(StreamInterface.Decoding_Status.ENABLED);
            }
        }
    };

    /**
     * Manage the decoding state
     *
     * @param aDecodingStatus the requested status.
     */
    public void setDecodingStatus(StreamInterface.Decoding_Status aDecodingStatus) {

        // Enum compareTo returning 0 means the same constant. LOCKED and UNLOCKED are only stored.
        // ENABLED is ignored while LOCKED, but works after UNLOCKED. Every other request counts as
        // a disable, which also does nothing while LOCKED.
        if (aDecodingStatus.compareTo(StreamInterface.Decoding_Status.LOCKED) == 0) {
            setDecodingChanged(aDecodingStatus);
        }
        // if real unlock
        else if (aDecodingStatus.compareTo(StreamInterface.Decoding_Status.UNLOCKED) == 0) {
            setDecodingChanged(aDecodingStatus);
        }
        // Else enable if not locked
        else if (aDecodingStatus.compareTo(StreamInterface.Decoding_Status.ENABLED) == 0) {
            // and we are not locked
            if (decodingStatus.compareTo(StreamInterface.Decoding_Status.LOCKED) != 0) {
                // The decoder is re-initialized and this fragment is handed to decodeAsync before
                // the camera is asked for a frame.
                if (mDecoder != null) {
                    mDecoder.initialize();
                    mDecoder.decodeAsync(this);
                }
                // A refused one-shot preview reports DISABLED and schedules statusRunnable to try
                // again after 1000 ms, which keeps retrying until the camera accepts.
                if (!cameraManager.requestOneShotPreview()) {
                    // disable
                    setDecodingChanged(StreamInterface.Decoding_Status.DISABLED);
                    timerStatus.postDelayed(statusRunnable, 1000);
                } else {
                    // enable
                    setDecodingChanged(StreamInterface.Decoding_Status.ENABLED);
                }
            }
        }
        // Disable request
        else if (decodingStatus.compareTo(StreamInterface.Decoding_Status.LOCKED) != 0) {
            // and not locked
            // stop status
            timerStatus.removeCallbacks(statusRunnable);
            // disabled
            setDecodingChanged(StreamInterface.Decoding_Status.DISABLED);
            if (mDecoder != null) {
                // Passes null in place of this fragment as the decode callback.
                mDecoder.decodeAsync(null);
            }
        }
    }

    /**
     * Per instance and loaded reflectively in onActivityCreated. It stays null if loading fails.
     */
    private Decoder mDecoder = null;
    private final CameraManager cameraManager = new CameraManager();



    //////////////////// UI INTERFACE //////////////////
    /**
     * Called once the camera preview has started
     */
    public abstract void onCameraInitialized();


    /**
     * Tracks whether the preview surface exists. Both launchCamera methods do nothing while it is
     * true.
     */
    private boolean surfaceIsNull = true;
    /**
     * Package-private flag set by onPause and onResume and read by statusRunnable.
     */
    boolean onPause;

    ///////////// Life cycle ///////////


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity hosting the fragment (a parent fragment's, when nested, is the same one).
        activity = this.getActivity();
        // Before API 8 the screen is forced to landscape. Otherwise NOSENSOR is applied whenever
        // getSDKNoSensor() returns true, which this class always does unless a subclass overrides
        // it.
        if (android.os.Build.VERSION.SDK_INT < 8) {
            // Use landscape
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // Do we restrict screen orientation
            if (getSDKNoSensor()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }

        // get screen size
        screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // Resetting only the notified status means the next ENABLED is reported. The static
        // decodingStatus, including a lock, carries over.
        lastNotifiedDecodingStatus = StreamInterface.Decoding_Status.DISABLED;
        // Fills the screen on the camera preview
        mainLayout = new FrameLayout(activity);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Add the SurfaceView
        surfaceView = new SurfaceView(activity);
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The push-buffer type is ignored from API 11 on, but earlier camera previews need it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceIsNull = true;
        // A fresh layout is built on each view creation, so depth restarts and the SurfaceView
        // goes in at index 0.
        depth = 0;
        addView(surfaceView);

        return mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.activity = this.getActivity();
        super.onActivityCreated(savedInstanceState);
        // A true flag loads StandardDecoder and a false one loads SecurityDecoder, each through
        // its no-argument constructor made accessible. newInstance(null) passes an empty argument
        // list. A decoder that already exists is kept. On failure mDecoder stays null, and
        // launchCamera later throws inside its try, which skips onCameraInitialized.
        if (isSecured == true) {
            // try the standard decoder
            if (mDecoder == null) {
                try {
                    Class klass = Class.forName("com.ralvenia.sdk.activity.StandardDecoder");
                    Constructor cons = klass.getDeclaredConstructor();
                    cons.setAccessible(true);
                    mDecoder = (Decoder) cons.newInstance(null);
                } catch (Exception e) {
                    mDecoder = null;
                    e.printStackTrace();
                    return;
                }
                mDecoder.initialize();
            }
        } else {
            // else try the Security decoder
            if (mDecoder == null) {
                try {
                    Class klass = Class.forName("com.ralvenia.sdk.activity.SecurityDecoder");
                    Constructor cons = klass.getDeclaredConstructor();
                    cons.setAccessible(true);
                    mDecoder = (Decoder) cons.newInstance(null);
                } catch (Exception e) {
                    mDecoder = null;
                    e.printStackTrace();
                    return;
                }
                mDecoder.initialize();
            }
        }

    }

    /**
     * Static, so the value applies to every instance.
     */
    public boolean isSecured() {
        return isSecured;
    }

    /**
     * Only raises the static flag; the two arguments are not stored. It must be called before
     * onActivityCreated to affect which decoder is loaded.
     */
    public void setSDKSecurity(String aAppKey, String aAppSecret) {
        isSecured = true;
    }

    /**
     * Set the view Finder to display area
     * @param flag displayed or not
     * @param color color of the view finder
     * @return false only when hiding and no view finder is shown
     */
    private boolean  setSDKViewFinder(boolean flag, int color) {
        if (flag) {
            if (viewFinder != null) {
                removeView(viewFinder);
                viewFinder = null;
            } else {
                // The only caller runs clearViews first, so a new finder is created here with
                // full-screen params before its color is set.
                viewFinder = new OverlayView(activity);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                viewFinder.setLayoutParams(params);
            }
            try {
                viewFinder.setOverlayColor(color);
            } catch (Exception ex) {
                viewFinder.setOverlayColor(Color.WHITE);
            }
            return true;
        } else {
            // Hiding when no finder is shown changes nothing and returns false.
            if (viewFinder == null) {
                return false;
            }
            removeView(viewFinder);
            viewFinder = null;
            return true;
        }
    }

    /**
     * Uses the SurfaceView's own holder and does nothing until the surface exists. Every exception
     * is swallowed without logging, unlike the private overload.
     */
    public void launchCamera() {
        // perform
        if (surfaceIsNull == false) {
            try {
                cameraManager.initializeCamera(activity.getApplicationContext(), surfaceView.getHolder(), mDecoder);
                cameraManager.startPreview();
                // areas[1] is the decode (crop) area and areas[0] the viewfinder (framing) area. If no decoder was
                // loaded, this throws, is caught, and onCameraInitialized is skipped.
                Rect areas[] = FramingRectCalculator.calculateRects(activity, cameraManager.getPreviewRect(), true, 3);
                getDecoder().setCropRect(areas[1]);
                getDecoder().setFramingRect(areas[0]);
                onCameraInitialized();
            } catch (Exception io) {
                // launch it only when a surface is created
            }
        }
    }

    /**
     * Called from onResume and surfaceChanged with an explicit holder. Failures are logged under
     * the "CAMERA" tag.
     */
    private void launchCamera(SurfaceHolder aHolder) {
        // perform
        if (surfaceIsNull == false) {
            try {
                cameraManager.initializeCamera(activity.getApplicationContext(), aHolder, mDecoder);
                cameraManager.startPreview();
                Rect areas[] = FramingRectCalculator.calculateRects(activity, cameraManager.getPreviewRect(), true, 3);
                getDecoder().setCropRect(areas[1]);
                getDecoder().setFramingRect(areas[0]);
                // Now we can initialize the video
                onCameraInitialized();
            } catch (Exception io) {
                // launch it only when a surface is created
                Log.d("CAMERA", String.valueOf(io.getMessage()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before enabling so that statusRunnable keeps retrying instead of removing
        // itself.
        onPause = false;
        // ensure video is ready
        // ensure preview area has been defined
        if (isVisible) {
            // Enabling runs before the camera is launched. If the one-shot preview is refused, the
            // one-second retry takes over.
            setDecodingStatus(Decoding_Status.ENABLED);
        }
        // On a first resume the surface may not exist yet, so this does nothing and surfaceChanged
        // starts the camera later.
        launchCamera(surfaceView.getHolder());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set first so a pending retry stops itself. UNLOCKED is requested before DISABLED because
        // a disable request is ignored while LOCKED.
        onPause = true;
        // Unlock if needed
        setDecodingStatus(Decoding_Status.UNLOCKED);
        // disable
        setDecodingStatus(Decoding_Status.DISABLED);

        // The camera is shut down only after decoding has been disabled.
        cameraManager.shutdownCamera();

    }

    /**
     * Fragments receive no window-focus callback, so outside code must call this. It passes the
     * event on to the activity and enables decoding on focus gain or disables it on focus loss.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        activity.onWindowFocusChanged(hasFocus);

        if (hasFocus == true) {
            setDecodingStatus(StreamInterface.Decoding_Status.ENABLED);
        } else {
            setDecodingStatus(StreamInterface.Decoding_Status.DISABLED);
        }
    }

    /**
     * Opens the gate for launchCamera; the camera itself is launched from surfaceChanged.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceIsNull = false;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceIsNull = true;
    }

    /**
     * Every size change restarts the camera. A shutdown error is only logged, so the relaunch
     * still happens.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceView == null) {
            return;
        }
        // must restart camera with preferred size
        surfaceIsNull = false;
        try {
            cameraManager.shutdownCamera();
        } catch (Throwable t) {
            Log.e("ralvenia", t.getMessage(), t);
        }
        launchCamera(surfaceView.getHolder());
    }

    public Decoder getDecoder() {
        return mDecoder;
    }

    // get/set SDK specs flags

    public boolean getSDKNoSensor() {
        // Always true here, so the sensor-locked orientation applies unless a subclass overrides
        // this.
        return true;
    }

    /**
     * Takes effect only at the next onResume; it does not change the current decoding status.
     */
    public void setVisibility(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
