package com.ralvenia.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Keeps a log of the scanned tags in the app's files ("mtag_sdk_tags.log"), one line each: the
 * time in ms, the barcode type and the raw data.
 */
final class TagLogger {

	static final String LOG_FILE = "mtag_sdk_tags.log";

	private File logFile;

	void init(Context context) {
		logFile = new File(context.getFilesDir(), LOG_FILE);
	}

	synchronized void logTag(String rawData, String barcodeType) {
		if (logFile == null) {
			return;
		}
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			try {
				out.write(System.currentTimeMillis() + "\t" + barcodeType + "\t" + rawData.replace('\n', ' ') + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A scan is never stopped by its log line.
		}
	}

	synchronized void release() {
		logFile = null;
	}
}
