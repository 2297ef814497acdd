package com.ralvenia.sdk.activity;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.decoder.DecoderType;
import com.garvofen.decoder.IJavaDecoder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Privileged version of the decoder.
 */
final class StandardDecoder extends Decoder {

	
	public StandardDecoder() { super();

	/** Only allow construction from the SDK itself, checked through the call stack */
	boolean validContext = false; 
		// The check reads fixed stack frames: index 2 must be reflective construction with
		// RalveniaSdk at index 3, or index 3 must lie in the activity or support package. Adding
		// a call layer shifts these indices; the frames of the JVM's own reflection layer
		// (jdk.internal.reflect), which the device runtime has not, are passed over. A short
		// stack throws, is caught and leaves validContext false.
		try { 
			StackTraceElement[] elements = withoutReflectionLayer(new Throwable().getStackTrace());
			if ("java.lang.reflect.Constructor".equals(elements[2].getClassName()) &&
				"com.ralvenia.sdk.RalveniaSdk".equals(elements[3].getClassName()) ) validContext = true;
			else if (elements[3].getClassName().startsWith("com.ralvenia.sdk.activity")) validContext = true;
			else if (elements[3].getClassName().startsWith("com.ralvenia.sdk.support")) validContext = true;
			} catch (Throwable e) {}
	    // An Error is thrown, so catch blocks for Exception do not absorb it.
	    if (!validContext) throw new Error(); 
	}; 
	
	Object stateLock = new Object(); 
	Object frameLock = new Object();
	private Object threadLock = new Object();
	
	/** Last decoding result */	
	private Tag lastTag = null;
	private DecodeResult lastResult = DecodeResult.FAILED;
	
	/** The callback for decoding results */
	private DecodeResultCallback callback = null; 
	
	/** Decoding state */
	Boolean frameBusy = false;
	private DecodeThread decodeThread = null;
	 	
	NativeDecoder nativeDecoder = new NativeDecoder();
	Rect previewRect = null;
	
	/**
	 * A result whose barcode type has no enabled decoder becomes FAILED; 1D passes if either 1D or
	 * blurred 1D is enabled. The callback runs after stateLock is released.
	 */
	final void deliverResult(DecodeResult result, Tag tagOrNull) {
		
		DecodeResultCallback deliver = null;

		synchronized (stateLock) {
			
			/** Reject results of barcode types whose decoder is not enabled */
			if (result != DecodeResult.FAILED && tagOrNull != null) {

				
				int enabledDecoders = Sdk.Instance().getDecoder().getDecoderTypes();
				boolean isQr = (DecoderType.DECODER_QR.getValue() & enabledDecoders) != 0; 
				boolean isDm = (DecoderType.DECODER_DM.getValue() & enabledDecoders) != 0;
				boolean is1d = (enabledDecoders & (DecoderType.DECODER_1D.getValue() | 
						DecoderType.DECODER_BLURRED_1D.getValue())) != 0;

				if (tagOrNull.getBarcodeType() == BarcodeType.BARCODE_TYPE_QR && !isQr) {
					result = DecodeResult.FAILED;
					
				} else if (tagOrNull.getBarcodeType() == BarcodeType.BARCODE_TYPE_DM && !isDm) {
					result = DecodeResult.FAILED;
					
				} else if (tagOrNull.getBarcodeType() == BarcodeType.BARCODE_TYPE_1D && !is1d) {
					result = DecodeResult.FAILED;
				}				
			}
			// The result is stored even when no callback is installed.
			lastResult = result;
			lastTag = tagOrNull;
	
			deliver = this.callback;
		}
		if (deliver != null) {
			deliver.onDecodeComplete(result, tagOrNull);
		}
	}

	int rotation = 0;
	Rect scanRect = null;
	IJavaDecoder javaDecoder = createJavaDecoder();

	static StackTraceElement[] withoutReflectionLayer(StackTraceElement[] frames) {
		List<StackTraceElement> kept = new ArrayList<StackTraceElement>();
		for (StackTraceElement frame : frames) {
			if (!frame.getClassName().startsWith("jdk.internal.reflect.") && !frame.getClassName().startsWith("sun.reflect.")) {
				kept.add(frame);
			}
		}
		return kept.toArray(new StackTraceElement[kept.size()]);
	}

	/** The Java decoder lets only this class make it, by reflection. */
	private static IJavaDecoder createJavaDecoder() {
		try {
			Constructor<?> constructor = Class.forName("com.garvofen.decoder.JavaDecoder").getDeclaredConstructor();
			constructor.setAccessible(true);
			return (IJavaDecoder) constructor.newInstance();
		} catch (Throwable t) {
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Boolean initialize() {
		
		synchronized (threadLock) {
		
			// Once the thread has died this returns false until stop clears it.
			if (decodeThread == null) {
				
				decodeThread = new DecodeThread(this);
				if (decodeThread != null) {
					decodeThread.start(); return true;
				} 				
				else
					return false;

			} else if (decodeThread.isAlive()){
				return true;

			} else {
				return false;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public Boolean decodeAsync(DecodeResultCallback callback) {
		
		// This only stores the callback, replacing any earlier one; results reach it through
		// deliverResult.
		synchronized (stateLock) {		
			
			/** Install callbacks */
			this.callback = callback;
			
			/** Installation is always successful */
			return true;
		}		
	}

	/** {@inheritDoc} */
	@Override
	public Boolean decodeFrame(byte[] frame, int width, int height) {
		
		// Locks are taken threadLock first, then stateLock; keep that order everywhere.
		synchronized (threadLock) {
		
			if (this.decodeThread == null) {
				return false;
				
			} else {
				Handler handler = decodeThread.getHandler();
				if (handler != null) {
					boolean result = false;

					synchronized (stateLock) {

						// Frames are dropped while frameBusy is set. Message 1 carries width and
						// height as args and the frame as obj.
						if (frame != null && width > 0 && height > 0 &&	!frameBusy) {
							Message.obtain(handler, 1, width, height, frame).sendToTarget();
							result = true;
						}
					}					
					if (result) return true;				
				}			
				return false;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setOrientation(int degrees) { 
		
		synchronized (stateLock) { rotation = degrees; }
	}
	
	/** {@inheritDoc} */
	@Override
	public void setFramingRect(Rect rect) { 
		
		// The rect is copied, so later changes to the caller's rect do not reach the decoder.
		synchronized (stateLock) { previewRect = (rect == null) ? null : new Rect(rect); }
	}

	/** {@inheritDoc} */
	@Override
	public Boolean isReady() {

		synchronized (stateLock) {
			
			return (decodeThread != null && decodeThread.isAlive());
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void setCropRect(Rect rect) { 
		
		synchronized (stateLock) { scanRect = (rect == null) ? null : new Rect(rect); }
	}

	/** Stop the decoding thread */ 
	public void stop() {
		
		synchronized (threadLock) {
			if (decodeThread != null) {
				
				try {
					// Message 0 goes to the decode thread; the fields are reset in finally even if
					// sending fails.
					Message.obtain(decodeThread.getHandler(), 0).sendToTarget();
				} catch (Throwable e) { } finally {
					synchronized (stateLock) {
						decodeThread = null;
						lastTag = null;
						lastResult = DecodeResult.FAILED;
						callback = null;
						frameBusy = false;
						previewRect = scanRect = null;
					}
				}
			}
		}
	}

	/**
	 * The decode thread. Message 1 carries a frame (arg1 width, arg2 height, obj the frame, its
	 * luminance plane first); message 0 ends the thread. The frame's crop rect, centred in a
	 * square, goes to the Java decoder with the camera's rotation, and the result to
	 * deliverResult.
	 */
	static final class DecodeThread extends Thread {
		private final StandardDecoder decoder;
		private final CountDownLatch started = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(StandardDecoder decoder) {
			super("MTAG_DECODE");
			this.decoder = decoder;
		}

		Handler getHandler() {
			try {
				started.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message.what == 0) {
						Looper.myLooper().quit();
					} else if (message.what == 1) {
						decode((byte[]) message.obj, message.arg1, message.arg2);
					}
				}
			};
			started.countDown();
			Looper.loop();
		}

		private void decode(byte[] frame, int width, int height) {
			Rect area;
			int rotation;
			synchronized (decoder.stateLock) {
				decoder.frameBusy = true;
				area = decoder.scanRect == null ? new Rect(0, 0, width, height) : new Rect(decoder.scanRect);
				rotation = decoder.rotation;
			}
			Tag tag = null;
			if (area.intersect(0, 0, width, height) && decoder.javaDecoder != null) {
				IJavaDecoder reader = decoder.javaDecoder;
				reader.setDecodersToUse(Sdk.Instance().getDecoder().getDecoderTypes());
				if (reader.decode(squareOf(frame, width, area), rotation, 8)) {
					DecoderType type = reader.getCodeType();
					tag = new Tag(reader.getDecodedString(), type == DecoderType.DECODER_QR ? BarcodeType.BARCODE_TYPE_QR
							: type == DecoderType.DECODER_DM ? BarcodeType.BARCODE_TYPE_DM : BarcodeType.BARCODE_TYPE_1D);
				}
			}
			synchronized (decoder.stateLock) {
				decoder.frameBusy = false;
			}
			decoder.deliverResult(tag != null ? DecodeResult.SUCCESSFUL : DecodeResult.FAILED, tag);
		}

		/**
		 * The area of the luminance plane, centred in a square as wide as its longer side (the
		 * decoders search from the middle). The filling repeats the area's edge rows or columns,
		 * so it draws no edge for them to follow.
		 */
		static byte[] squareOf(byte[] frame, int width, Rect area) {
			int side = Math.max(area.width(), area.height());
			int left = (side - area.width()) / 2;
			int top = (side - area.height()) / 2;
			byte[] square = new byte[side * side];
			for (int y = 0; y < side; y++) {
				int row = (area.top + Math.max(0, Math.min(y - top, area.height() - 1))) * width + area.left;
				for (int x = 0; x < side; x++) {
					square[y * side + x] = frame[row + Math.max(0, Math.min(x - left, area.width() - 1))];
				}
			}
			return square;
		}
	}
}
