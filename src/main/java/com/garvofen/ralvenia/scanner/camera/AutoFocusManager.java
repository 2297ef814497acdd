package com.garvofen.ralvenia.scanner.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the camera focusing: a new autofocus is asked for two seconds after the last one ends,
 * until stop is called.
 */
final class AutoFocusManager implements Camera.AutoFocusCallback {

    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };
    private boolean stopped = true;

    AutoFocusManager(Camera camera) {
        this.camera = camera;
        start();
    }

    synchronized void start() {
        stopped = false;
        focus();
    }

    synchronized void stop() {
        stopped = true;
        handler.removeCallbacks(focusTask);
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            // The camera was already released.
        }
    }

    private synchronized void focus() {
        if (!stopped) {
            try {
                camera.autoFocus(this);
            } catch (RuntimeException e) {
                // No autofocus now (preview stopped): try again later.
                onAutoFocus(false, camera);
            }
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        handler.removeCallbacks(focusTask);
        if (!stopped) {
            handler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS);
        }
    }
}
