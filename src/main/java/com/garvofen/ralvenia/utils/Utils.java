package com.garvofen.ralvenia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;

import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the scanner, the result and history screens and the creation forms.
 */
public class Utils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * The address followed by "?" and the URL-encoded parameters joined with "&"; a null value is
	 * sent empty.
	 */
	public static String generateGetUrlFromMap(String address, Map<String, String> params) {
		StringBuilder url = new StringBuilder(address);
		char separator = address.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
			separator = '&';
		}
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The distance between the first two fingers of a touch. */
	public static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Turns a zxing format name into the one the code-lookup service takes: QR, DM, or EAN for the
	 * retail product codes; any other name is kept.
	 */
	public static String parseFormat(String format) {
		if ("QR_CODE".equals(format)) {
			return "QR";
		} else if ("DATA_MATRIX".equals(format)) {
			return "DM";
		} else if (format.startsWith("EAN_") || format.startsWith("UPC_")) {
			return "EAN";
		}
		return format;
	}

	/**
	 * Stores a scanned or created code, typed from its content, and returns it with its database
	 * id. A code of the same type and content that was stored before is replaced.
	 */
	public static CodeItem saveCode(Activity activity, String format, String content) {
		CodeItem code = new CodeItem();
		code.setFormat(format);
		code.setContent(content);
		code.setType(getCodeType(format, content));
		code.setDate(System.currentTimeMillis());
		DatabaseManager.init(activity);
		DatabaseManager.getInstance().addCode(code);
		return code;
	}

	private static int getCodeType(String format, String content) {
		String lower = content.toLowerCase(Locale.US);
		if (lower.startsWith("begin:vcard")) {
			return CodeItem.TYPE.VCARD;
		} else if (lower.startsWith("tel:")) {
			return CodeItem.TYPE.CALLS;
		} else if (lower.startsWith("sms:") || lower.startsWith("smsto:")) {
			return CodeItem.TYPE.SMS;
		} else if (lower.matches("^(https?://|www\\.)\\S+$")) {
			return CodeItem.TYPE.WEBSITES;
		} else if ("EAN".equals(format)) {
			return CodeItem.TYPE.PRODUCTS;
		}
		return CodeItem.TYPE.TEXT;
	}

	/** Shows the message in a dialog with an OK button. */
	public static void alertMsg(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}
}
