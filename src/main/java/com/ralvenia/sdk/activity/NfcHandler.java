package com.ralvenia.sdk.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.Tag;

/**
 * Hands what an NFC activity read to it: message 1 carries the tag's text, which becomes an NFC
 * Tag for onDecodeComplete; message 0 (nothing readable) needs nothing more.
 */
final class NfcHandler extends Handler {

	private final NfcActivity activity;
	private final NfcCapptainActivity capptainActivity;

	NfcHandler(NfcActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.capptainActivity = null;
	}

	NfcHandler(NfcCapptainActivity activity) {
		super(Looper.getMainLooper());
		this.activity = null;
		this.capptainActivity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what != 1) {
			return;
		}
		Tag tag = new Tag((String) message.obj, BarcodeType.BARCODE_TYPE_NFC);
		if (activity != null) {
			activity.onDecodeComplete(tag);
		} else {
			capptainActivity.onDecodeComplete(tag);
		}
	}
}
