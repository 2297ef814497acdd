/*
 * Default handler for parser results: each direct tag type becomes an Intent through SdkUtils or a
 * redirect URL, and onTagProcessed hands it to the ITagProcessed delegate on the UI thread.
 * Indirect web and contact tags start a download through the Parser with a matching retriever.
 * While the download runs, the retriever callbacks lock the screen orientation and show a
 * cancelable progress dialog, and the result is then delivered the same way. Unknown, incorrect
 * and info callbacks deliver a null Intent; initialize must run before any callback, and after
 * shutdown onTagProcessed delivers nothing.
 */
package com.ralvenia.sdk.premium.parser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.util.Log;

import com.ralvenia.sdk.activity.StreamInterface;
import com.ralvenia.sdk.activity.StreamLight;
import com.ralvenia.sdk.decoder.Tag;
import com.ralvenia.sdk.premium.activity.StreamCapptain;
import com.ralvenia.sdk.premium.database.DatabaseUtils;
import com.ralvenia.sdk.premium.management.SdkDataHolder;
import com.ralvenia.sdk.premium.management.SdkIndirectVCardRetriever;
import com.ralvenia.sdk.premium.management.SdkIndirectWebRetriever;
import com.ralvenia.sdk.utils.SdkUtils;
import com.ralvenia.sdk.utils.WifiUtils;

public class DefaultCallBackParser extends AbstractCallBackParser {

	public final static int IDD_DIALOG_PROGRESS = 100;
	public final static int IDD_DIALOG_NO_INTERNET_CONNECTION = 101;
	public final static int IDD_DIALOG_ACCESS_CONFIRMATION = 102;
	public final static int IDD_DIALOG_FEATURE_NOT_FOUND = 103;
	public final static int IDD_DIALOG_ERROR = 104;

	private Activity mActivity = null;
	private Parser mParser = null;
	private Parser.ParserCallback mParserCallback = null;
	private ITagProcessed mTagProcessedDelegate = null;

	private DatabaseUtils mDbUtils = null;

	private ProgressDialog mProgressDialog = null;

	public DefaultCallBackParser() {
		super();
	}

	@Override
	public void initialize(Activity activity, Parser parser,
			Parser.ParserCallback parserCallback,
			ITagProcessed TagProcessedDelegate) {
		mActivity = activity;
		mParser = parser;
		// A null callback makes this object receive the retrieval callbacks itself.
		mParserCallback = null == parserCallback ? this : parserCallback;
		mTagProcessedDelegate = TagProcessedDelegate;
	}

	@Override
	public synchronized void shutdown() {
		mActivity = null;
		mParser = null;
		mParserCallback = null;
		mTagProcessedDelegate = null;
		mProgressDialog = null;
	}

	/**
	 * The Intent views a WEB-type redirect URL built from the raw barcode and its type, in a new
	 * task, rather than the text argument.
	 */
	@Override
	public void onTextTag(String text, Tag tag, Object cookie, int flags) {
		final StringBuilder urlBuilder = SdkDataHolder
				.Instance()
				.createRedirectUrl(
						tag.getRawBarcode(),
						tag.getBarcodeType().value,
						SdkDataHolder.URL_PARAM_TYPE.WEB.value,
						true, false);
		Intent wIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(urlBuilder.toString()));
		wIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		onTagProcessed(wIntent, -1);
	}

	@Override
	public void onAndroidMarketTag(String applicationId, Tag tag, Object cookie,
			int flags) {
		onTagProcessed(SdkUtils.prepare_web(mActivity,
				applicationId), -1);
	}

	@Override
	public void onSmsTag(String phoneNumber, String textMessage, Tag tag,
			Object cookie, int flags) {
		onTagProcessed(SdkUtils
				.prepare_SMS_MMS(phoneNumber, textMessage),
				-1);
	}

	@Override
	public void onMmsTag(String phoneNumber, String imageUrl, Tag tag,
			Object cookie, int flags) {
		onTagProcessed(SdkUtils
				.prepare_SMS_MMS(phoneNumber, imageUrl),
				-1);
	}

	@Override
	public void onCallTag(String phoneNumber, Tag tag, Object cookie, int flags) {
		onTagProcessed(SdkUtils.prepare_Call(phoneNumber),
				-1);
	}

	@Override
	public void onWebTag(String weblink, Tag tag, Object cookie, int flags) {
		final StringBuilder urlBuilder = SdkDataHolder
				.Instance()
				.createRedirectUrl(
						tag.getRawBarcode(),
						tag.getBarcodeType().value,
						SdkDataHolder.URL_PARAM_TYPE.WEB.value,
						true, false);
		onTagProcessed(SdkUtils.prepare_web(mActivity,
				urlBuilder.toString()), -1);
	}

	@Override
	public void onContactTag(String vCard, Tag tag, Object cookie, int flags) {
		onTagProcessed(SdkUtils.prepare_Contact(mActivity,
				vCard, "", null), -1);
	}

	@Override
	public void onIndirectWebTag(String url_id, Tag tag, Object cookie,
			int flags) {
		// Flags 0 start the download; NO_INTERNET_CONNECTION reports through onInfo, which
		// delivers a null Intent; any other flag does nothing.
		if (0 == flags) {
			mParser.retrieveIndirectData(new SdkIndirectWebRetriever(tag,
					url_id), mParserCallback, null);
		} else if (Parser.ParserCallback.FLAGS.NO_INTERNET_CONNECTION == flags) {
			onInfo(Parser.ParserCallback.INFO_MESSAGES.NO_INTERNET_CONNECTION, tag);
		}
	}

	@Override
	public void onIndirectContactTag(String vCard_id, Tag tag, Object cookie,
			int flags) {
		// Same flag handling as onIndirectWebTag, with the vCard retriever.
		if (0 == flags) {
			mParser.retrieveIndirectData(new SdkIndirectVCardRetriever(tag,
					vCard_id), mParserCallback, null);
		} else if (Parser.ParserCallback.FLAGS.NO_INTERNET_CONNECTION == flags) {
			onInfo(Parser.ParserCallback.INFO_MESSAGES.NO_INTERNET_CONNECTION, tag);
		}
	}

	@Override
	public void onIndirectRetrieverStarted(Parser.IndirectRetriever retreiver,
			Object cookie) {
		// Saves the requested orientation and locks it while the dialog is shown.
		previousOrientation = mActivity.getRequestedOrientation();
		SdkUtils.setLockedOrientation(mActivity);
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage("Downloading");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the download and sets the stream activity's decoding to
						// UNLOCKED and then ENABLED; other activity types are left as they are.
						mParser.cancelIndirectRetriving();
						if (DefaultCallBackParser.this.mActivity instanceof StreamLight) {
							((StreamLight) DefaultCallBackParser.this.mActivity)
									.setDecodingStatus(StreamInterface.Decoding_Status.UNLOCKED);
							((StreamLight) DefaultCallBackParser.this.mActivity)
									.setDecodingStatus(StreamInterface.Decoding_Status.ENABLED);
						} else if (DefaultCallBackParser.this.mActivity instanceof StreamCapptain) {
							((StreamCapptain) DefaultCallBackParser.this.mActivity)
									.setDecodingStatus(StreamInterface.Decoding_Status.UNLOCKED);
							((StreamCapptain) DefaultCallBackParser.this.mActivity)
									.setDecodingStatus(StreamInterface.Decoding_Status.ENABLED);
						}
					}
				});
		mProgressDialog.show();
	}

	@Override
	public void onIndirectRetrieverFinished(Parser.IndirectRetriever retreiver,
			Object cookie) {
		// The orientation is re-read from the activity here, applied again if set, and the field
		// then returns to UNSPECIFIED.
		previousOrientation = mActivity.getRequestedOrientation();
		if (previousOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			try {
				mActivity.setRequestedOrientation(previousOrientation);
			} catch (Throwable e) {
				Log.e("ralvenia", e.getMessage(), e);
			}
			previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		try {
			// Errors from dismiss, including a null dialog after shutdown, are ignored.
			mProgressDialog.dismiss();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onIndirectWebTagRetrieved(Parser.IndirectRetriever retreiver,
			Object cookie, int flags) {
		Log.e("ralvenia", "flags " + flags);
		Log.e("ralvenia",
				"retriever.getTag().getRawBarcode() "
						+ retreiver.getTag().getRawBarcode());
		// The opened URL is rebuilt from the retriever's tag, as in onWebTag; the retrieved data
		// is not read.
		onTagProcessed(
				SdkUtils.prepare_web(
						mActivity,
						SdkDataHolder
								.Instance()
								.createRedirectUrl(
										retreiver.getTag().getRawBarcode(),
										retreiver.getTag().getBarcodeType().value,
										SdkDataHolder.URL_PARAM_TYPE.WEB.value,
										true, false).toString()), -1);
	}

	/**
	 * Runs only while both the activity and the delegate are set. A non-negative rowId also marks
	 * that database row as viewed; every call here passes -1, which skips that step. Exceptions
	 * from the delegate are swallowed.
	 */
	protected void onTagProcessed(final Intent intent, final long rowId) {
		if (null != mActivity && null != mTagProcessedDelegate) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mTagProcessedDelegate.onTagProcessed(intent);
						if (rowId >= 0) {
							mDbUtils.setItemUserViewed(rowId, true);
						}
					} catch (Throwable e) {
					}
				}
			});
		}
	}

	@Override
	public void onIndirectContactTagRetrieved(Parser.IndirectRetriever retreiver,
			Object cookie, int flags) {
		// For SdkIndirectVCardRetriever, getData is the response body, or null after a failed
		// read.
		onTagProcessed(
				SdkUtils.prepare_Contact(mActivity,
						retreiver.getData(), "", null), -1);
	}

	@Override
	public void onUnknownTag(Tag tag, Object cookie) {
		// A null Intent tells the delegate there is nothing to open.
		onTagProcessed(null, -1);
	}

	@Override
	public void onUnknownIndirectTagCompleted(Parser.IndirectRetriever retriever,
			Object cookie) {
		onTagProcessed(null, -1);
	}

	@Override
	public void onIncorrectTag(Tag tag, Object cookie) {
		onTagProcessed(null, -1);
	}

	@Override
	public void onInfo(String infoMessage, Object cookie) {
		onTagProcessed(null, -1);
	}

	@Override
	public void on1DTag(String data, Tag tag, Object cookie, int flags) {
		// 1D data is used as the indirect web id, with the same flag handling.
		onIndirectWebTag(data, tag, cookie, flags);
	}

	/**
	 * Set in both retriever callbacks; UNSPECIFIED means there is nothing to reapply.
	 */
	private int previousOrientation;

	@Override
	public void onWifiTag(String ssid, String password, Tag tag, Object cookie,
			int flags) {
		// Every callback is a no-op and one trial is requested, so the delegate receives no Intent
		// for Wi-Fi tags.
		WifiUtils.WifiCallback wifiCallback = new WifiUtils.WifiCallback() {
			@Override
			public void onStartScanning() {
			}

			@Override
			public void onSucessScanning() {
			}

			@Override
			public void onNumberOfTrialsExceed() {
			}

			@Override
			public void onNetWorkDetected(ScanResult result) {
			}

			@Override
			public void onFailedScanning() {
			}

			@Override
			public int getNumberOfTrials() {
				return 1;
			}
		};
		WifiUtils.connectToWifiSpot(mActivity, ssid, password, wifiCallback);
	}

	/**
	 * Processed tag-delegate
	 */
	public interface ITagProcessed {
		/**
		 * Called on the UI thread with the Intent to launch, or null when the tag yields nothing
		 * to open.
		 */
		void onTagProcessed(Intent intent);
	}
}
