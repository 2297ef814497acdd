package com.garvofen.ralvenia.scanner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.garvofen.ralvenia.scanner.camera.CameraManager;

/**
 * Runs on the main thread and drives the scan loop: it asks the camera for one preview frame, a
 * decode thread reads it with zxing, and either the result goes to the fragment or the next frame
 * is asked for.
 */
public final class ScannerHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final ScannerFragment fragment;
	private final CameraManager cameraManager;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean running = true;

	public ScannerHandler(ScannerFragment fragment, CameraManager cameraManager) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
		this.cameraManager = cameraManager;
		decodeThread = new HandlerThread("MT_DECODE");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == DECODE) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};
		restartPreviewAndDecode();
	}

	// Runs on the decode thread; the frame is width x height, landscape, luminance first.
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(fragment.buildLuminanceSource(data, width, height)));
			result = reader.decodeWithState(bitmap);
		} catch (ReaderException e) {
			// No code in this frame.
		} catch (RuntimeException e) {
			// The overlay has no size yet, or the frame was cut short.
		} finally {
			reader.reset();
		}
		if (result != null) {
			obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
		} else {
			sendEmptyMessage(DECODE_FAILED);
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		if (message.what == DECODE_SUCCEEDED) {
			// The loop waits here until the fragment restarts it or a new handler is made.
			fragment.handleDecode((Result) message.obj);
		} else if (message.what == DECODE_FAILED) {
			restartPreviewAndDecode();
		}
	}

	/** Asks the camera for the next preview frame, which goes to the decode thread. */
	public void restartPreviewAndDecode() {
		if (running) {
			cameraManager.requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/** Stops the loop and waits for the decode thread to end. */
	public void quitSynchronously() {
		running = false;
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
