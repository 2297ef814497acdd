/*
 * Runs the main camera-scanning screen: a decoded code, from the camera or from a gallery image,
 * is added to the history strip, stored, parsed by the SDK and then answered with a lottery,
 * offline, info or run-code dialog. Decoding is gated by decodingLockFlags, a bit set of lock
 * reasons (1 menu shown, 2 a code in progress, 4 tutorial, 8 delete mode, 16 drag). Touch and key
 * input are gated by uiLockMask (1 tutorial, 2 default start animation, 4 scanned-code animation,
 * and bits 1 and 8 for 1.5 s while the gallery chooser opens). A scan starts in onBarcodeDecoded,
 * which sets currentTag and lock 2; parser callbacks post their UI work to the UI thread, and lock
 * 2 is released by cancelCurrentParse, UnlockRunnable or onResume. The nested static classes are
 * the listeners, runnables and handlers that drive these flows, most of them holding the activity
 * and writing its package-private fields, while the lifecycle methods save and restore menu
 * visibility, flash, zoom and items mode.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.activity.ScannerCapptainActivity;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.camera.IFlashManager;
import com.ralvenia.sdk.camera.IFlashManager.FlashMode;
import com.ralvenia.sdk.camera.IZoomManager;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.ralvenia.sdk.resolver.IResolverCallback;
import com.ralvenia.sdk.utils.SdkUtils;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.HistoryListAdapter;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.adapters.ItemAdapterBase.IItemViewUpdateListener;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.IDataBaseSaveCallback;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.IDefaultActionReadyCallback;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.application.ParseTask;
import com.garvofen.common.ralvenia.application.DefaultActionResolver;
import com.garvofen.common.ralvenia.application.TagExecuteManager;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.UserEditedModifications;
import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.common.ralvenia.ui.drag.IDragListener;
import com.garvofen.common.ralvenia.ui.drag.IDragSource;
import com.garvofen.common.ralvenia.data.update.HistoryUpdate;
import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemDoubleClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemLongClickListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.ISynchronizationListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit;
import com.garvofen.common.ralvenia.ui.dialogs.LoadingDialog;
import com.garvofen.common.ralvenia.ui.drag.ActivityDragController;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.drag.IDragController;
import com.garvofen.common.ralvenia.ui.menu.IMenuListener;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuItem.IMenuItemController;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.common.ralvenia.ui.menu.MenuView.IMenuContentAnimationListener;
import com.garvofen.common.ralvenia.ui.menu.MenuView.VisibleContent;
import com.garvofen.common.ralvenia.ui.utils.ViewLocator;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DelayedUnlockTask;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.helpers.PluralsFormatter;
import com.garvofen.common.ralvenia.helpers.RemoteLookup;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.transitions.SlideZoomAnimation;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AnalyticsLogger;
import com.garvofen.switcher.AppSettings;
import com.garvofen.switcher.ApplicationDefaults;
import com.garvofen.switcher.ApplicationDefaults.IItemsModeGetter;
import com.garvofen.switcher.ApplicationDefaults.ItemsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @brief Main application activity. Contains scanning camera view and entry
 *        points to other application activities.
 */
public class ScreenScanner extends ScannerCapptainActivity implements OnTouchListener,
		IParserCallback,
		IResolverCallback,
		IDataBaseSaveCallback,
		IDefaultActionReadyCallback,
		IDropFlowListener,
		OnItemClickListener,
		OnItemDoubleClickListener,
		OnItemLongClickListener,
		ISynchronizationListener,
		IMenuListener,
		IItemsModeGetter {
	/**
	 * Result extras returned by ScreenScanFromLibrary under request code 2: onActivityResult reads
	 * the success flag, then the barcode type by its BarcodeType name and the raw text, and
	 * replays them as a fresh scan.
	 */
	public static final String EXTRA_KEY_SCAN_FROM_LIBRARY_BARCODE_TYPE = "EXTRA_KEY_SCAN_FROM_LIBRARY_BARCODE_TYPE";
	public static final String EXTRA_KEY_SCAN_FROM_LIBRARY_COMPLETE_SUCCESSFUL = "EXTRA_KEY_SCAN_FROM_LIBRARY_COMPLETE_SUCCESSFUL";
	public static final String EXTRA_KEY_SCAN_FROM_LIBRARY_RAW_BARCODE = "EXTRA_KEY_SCAN_FROM_LIBRARY_RAW_BARCODE";

	/**
	 * @brief Extra data that could be passed via intent to define start
	 *        animation.
	 */
	public static final String EXTRA_KEY_START_ANIMATION = "EXTRA_KEY_START_ANIMATION";
	
	/**
	 * @brief Animation type which plays the first start tutorial.
	 */
	public static final int EXTRA_VALUE_FIRST_START_ANIMATION = 1;
	
	/**
	 * @brief Animation type which doesn't play tutorial, but plays the
	 *        default start animation.
	 */
	public static final int EXTRA_VALUE_DEFAULT_START_ANIMATION = 2;
	
	
	/**
	 * Guards onMenuItemClicked so that only the first menu click acts; it stays true after a
	 * screen is launched and is cleared in onResume, so taps made during the transition are
	 * ignored.
	 */
	private boolean menuClickHandled = false;
	private LoadingDialog pendingDialog = null;
	/**
	 * The tag being parsed or answered; non-null means a code is in progress. It is read and
	 * written under the activity's monitor by the synchronized methods and runnables, cleared by
	 * cancelCurrentParse and UnlockRunnable, and compared by raw data in onParsingFinished so that
	 * stale results are dropped.
	 */
	Tag currentTag = null;
	private View streamHeader = null;
	View splashBackground = null;
	View tutorialLayer = null;
	View scanStatusLayout = null;
	private Button searchButton = null;
	MenuView menuView = null;
	Button menuOpenButton = null;
	IMenuItemController menuItemController = new ItemsMenuController(this);
	/**
	 * Length in ms of the long animation, read from resources; both start animations use it as the
	 * start offset of the menu slide-in.
	 */
	private final int longAnimTime = RalveniaApplication.getInstance().getResources().getInteger(R.integer.config_longAnimTime);

	
	/**
	 * @brief True while the scanner activity exists (set in onCreate, cleared
	 *        in onDestroy).
	 */
	public static boolean isRunning = false;
	
	/**
	 * @brief View with tag specific information.
	 */
	View scannedTagView = null;
	/**
	 * @brief Callback with custom parsing logic for SDK.
	 */
	final ApplicationParserCallback parserCallback = new ApplicationParserCallback();
	private ImageButton flashButton = null;
	IFlashManager flashManager = null;


	/**
	 * Pinch-zoom state for onTouch: pinchZooming is set only when two fingers start more than 10
	 * px apart, zoomLevel is the working zoom, and previousPinchDistance is the distance that the
	 * next move is measured against.
	 */
	private boolean pinchZooming = false;
	private int zoomLevel = 0;
	private float previousPinchDistance;
	private float currentPinchDistance;
	
	private IZoomManager zoomManager;
	/**
	 * Texts for the offline (1010), error (1000) and run-code (1005) dialogs; they are set before
	 * the dialog is removed and shown again, because onCreateDialog reads them only when it builds
	 * a dialog.
	 */
	String offlineTitle = "";
	String offlineMessage = "";
	String errorTitle = "";
	String errorMessage = "";
	String runCodeTitle = "";
	String runCodeMessage = "";
	/**
	 * State held for the answer dialogs: pendingText is the raw data of a product offered the
	 * lottery, and pendingIntent and pendingRunnable are the run-code action, which
	 * RunCodeClickListener runs and clears and RunCodeCancelListener only clears.
	 */
	String pendingText = "";
	Intent pendingIntent = null;
	Runnable pendingRunnable = null;

	/**
	 * @brief Mask for decoding lock. Corresponding bits in decoding lock flags
	 *        represent lock reasons. Decoding is enabled only while all lock
	 *        flags are 0.
	 * @see #updateDecodingStatus(int, int)
	 */
	private int decodingLockFlags = 0;
	private IDragController dragController = null;
	/**
	 * Filled by onDropDone with the drop target first and the dragged item second, for the
	 * create-list dialog 1002 to turn into a new list.
	 */
	List selectedItemsForList = new ArrayList();
	
	/**
	 * @brief Determines mode of items managed by adapter.
	 */
	ItemsMode itemsMode = ItemsMode.DEFAULT;

	/**
	 * Bit set of reasons that block touch and key input, checked by dispatchTouchEvent, onKeyDown
	 * and onKeyUp; input flows only while it is 0.
	 */
	private long uiLockMask = 0;
	
	/**
	 * @brief Handler for delayed hiding of menu and tutorial and for showing
	 *        the tips dialog.
	 */
	Handler handler2 = new Handler();
	
	/**
	 * @brief Runnable which removes tutorial screen.
	 */
	Runnable hideTutorialRunnable = new HideTutorialRunnable(this);
	
	/**
	 * @brief Runnable which removes menu from screen.
	 */
	Runnable hideMenuRunnable = new HideMenuRunnable(this);
	
	/**
	 * Shows the tips dialog 1004; scheduleTipsDialog posts it 1000 ms after a progress-showing
	 * parse starts and removes it when the parse ends or is cancelled.
	 */
	private Runnable tipsDialogRunnable = new TipsDialogRunnable(this);
	/**
	 * Posted to the UI thread by onDecodingChanged to show or hide the scanning status according
	 * to decodingLockFlags.
	 */
	private Runnable refreshDecodingRunnable = new DecodingChangedRunnable(this);
	/**
	 * Flash and zoom wanted for this screen: saved and restored with the instance state, applied
	 * again in onCameraInitialized, and reset by resetScanState when another screen opens.
	 */
	boolean flashOn = false;
	private int savedZoomLevel = 0;
	private Runnable unlockRunnable = new UnlockRunnable(this);
	/**
	 * @brief Delayed unlock task; a pending one is reset on resume and the
	 *        parser lock is released.
	 */
	DelayedUnlockTask deferredUnlock = new DelayedUnlockTask(3, unlockRunnable); 
	/**
	 * Adapter of the history strip shown in the menu view's item view; it is created in onCreate,
	 * so every method that touches it needs onCreate to have run.
	 */
	HistoryListAdapter historyAdapter;
	ParseTask parseDelegate = null;
	private IItemViewUpdateListener itemViewUpdateListener;
	private Point screenSize;
	final IMenuContentAnimationListener menuAnimationListener =
		new MenuContentAnimationListener(this);
	
	private View.OnClickListener headerClickListener = new ItemViewClickListener(this);

	
	/**
	 * @brief Builds the animation that fades out the scanned tag view while
	 *        sliding it away.
	 * @return Animation set combining fade out and slide/zoom animation.
	 */
	final Animation clearOverlay() {
		// Sizes are read from laid-out views and are 0 before layout, which is why
		// ScannedTagAnimationCallback calls this only when the tag view already has a width.
		View containerView = this.findViewById(R.id.screen_scanner);
		int containerWidth = containerView.getWidth();
		int containerHeight = containerView.getHeight();
		AnimationSet clearAnimation = new AnimationSet(true);
		Animation itemAlpha = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		itemAlpha.setZAdjustment(Animation.ZORDER_TOP);
		// The fade lasts 300 ms and the slide 500 ms, so the view is already transparent during
		// the last 200 ms of its slide.
		itemAlpha.setDuration(500 - 200);
		clearAnimation.addAnimation(itemAlpha);
		// Example: a 1080x1920 container and a tag view at left 40 with width 200 and height 300
		// give endY = (300-1920)/2 = -810 and endX = (1080-40-200)/2 = 420; integer division
		// truncates toward zero.
		int endYValue = (this.scannedTagView.getHeight() - containerHeight) / 2;
		int endXValue = (containerWidth - this.scannedTagView.getLeft() - this.scannedTagView.getWidth()) / 2;
		SlideZoomAnimation slide = new SlideZoomAnimation(endXValue, this.scannedTagView.getLeft(), endYValue, 0);
		slide.setDuration(500);
		clearAnimation.addAnimation(slide);
		return clearAnimation;
	}
	
	/**
	 * @brief Checks if a scanned QR code starts with one of the configured
	 *        prefixes and its base-36 path decodes to 16 digits starting
	 *        with 52 or 54. In that case a QR tag with these digits is
	 *        returned.
	 * @param tag
	 *            Source tag which is preprocessed.
	 */
	private static Tag applyQrRedirect(Tag tag) {
		final AppSettings app = AppContext.getInstance().getSettings();
		// The configured prefixes are a semicolon-separated list; both they and the data are
		// compared in lower case, and only QR tags are examined, so other barcode types come back
		// unchanged.
		String[] dns = app.getPrefixDns().split(";");
		String tagData = tag.getRawData().toLowerCase();
		if(BarcodeType.BARCODE_TYPE_QR == tag.getBarcodeType()) {
			for(String dnsPart : dns ) {
				if(tagData.startsWith(dnsPart.toLowerCase())) {
					try {
						// Only the first matching prefix is tried, because of the break below,
						// whether or not its path converts.
						tagData = tagData.substring(dnsPart.length());
						tagData = tagData.replaceAll("/", ""); //extract path
						// The rest, with every slash removed, is read as a base-36 number and
						// printed in decimal. Example: a path of "/3f" gives 3*36+15 = 123, which
						// has three digits, so the tag is kept. An empty rest, a character outside
						// 0-9 and a-z, or a value beyond Long.MAX_VALUE throws
						// NumberFormatException, which the catch swallows, and the original tag is
						// returned.
						String newTag = Long.valueOf(Long.parseLong(tagData, 36)).toString();
						// Only a 16-digit decimal starting with 52 or 54 replaces the tag, as a
						// new QR tag with those digits as its raw data.
						if((16 == newTag.length())
								&& (newTag.startsWith("52") || newTag.startsWith("54"))) {
							//String digits starts from 52-54 and has 16 symbols length.
							tag = new Tag(newTag, BarcodeType.BARCODE_TYPE_QR);
						}
					} catch (Throwable e) {
						//Can't do anything if something went wrong.
					}					
					break;
				}
			}
		}
		return tag;
	}

	/**
	 * @brief Updates decoding lock/unlock status.
	 * 
	 *        Will lock decoding if at least one of reasons set in lockFlags
	 *        argument.
	 * @param lockFlags
	 *            Flags that set reasons for locking decoding.
	 * @param unlockFlags
	 *            Flags that set reasons for unlocking decoding.
	 * @see #enableDecoding(boolean)
	 */
	synchronized private void updateDecodingStatus(int lockFlags, int unlockFlags) {
		// Lock bits are set before unlock bits are cleared, so a bit named in both ends up
		// cleared. Example: flags 3 (menu and scan) with (0, 2) become 1, so decoding stays off
		// until the menu closes.
		decodingLockFlags |= lockFlags;
		decodingLockFlags &= ~unlockFlags;
		if (0 == decodingLockFlags) {
			enableDecoding(true);
		} else {
			enableDecoding(false);
		}
	}

  private void launchIntentSafely(final Intent intent) {
    // Any Throwable from starting the activity, such as having no handler for the intent, turns
    // into the error dialog 1000 with an empty title; the scan state is reset only when the start
    // succeeds.
    try {
      startActivity(intent);
      ActivityLauncher.onActivityStarted(this, intent);
      resetScanState();
    } catch (final Throwable e) {
      errorTitle = "";
      errorMessage = getResources().getString(R.string.message_cannot_execute_code);
      showDialog(1000);
    }
  }

  /**
   * @brief Changes flash mode and changes image on flash button.
   */
  private void applyFlashMode(final FlashMode flashMode) {
    // A failure to set the mode is only logged, and the icon is switched anyway; modes other than
    // OFF and ON leave the icon as it was.
    try {
      flashManager.setFlashMode(flashMode);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    if (flashMode == FlashMode.OFF) {
      flashButton.setImageResource(R.drawable.selector_button_flash_off);
    } else if (flashMode == FlashMode.ON) {
      flashButton.setImageResource(R.drawable.selector_button_flash_on);
    }
  }

	private void openWebApp(final String s) {
		// Opens ScreenWebApp in a new task at the URL from AnalyticsLogger.getWebAppUrl(), records
		// the launch with ActivityLauncher, then resets flash, zoom and items mode.
		final Intent i = new Intent(this, ScreenWebApp.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("EXTRA_PARAM_URL", AnalyticsLogger.getWebAppUrl());
    startActivity(i);
    ActivityLauncher.onActivityStarted(this, i);
    resetScanState();
  }

	/**
	 * @brief Sets value of flag of HistoryItem with matching scan data. Set
	 *        before parsing to disable/enable item.
	 * @param rawData
	 *            Data scanned in tag.
	 * @param value
	 *            Value to set.
	 */
	private void setHistoryItemFlag(final String rawData, final boolean value) {
		// Nothing happens when no history item has this raw data. The parsing flag drives the
		// item's progress look: it is set when a parse needs progress and cleared when the parse
		// ends or is cancelled.
		final HistoryItem hi = historyAdapter.findItem(rawData);
		if (hi != null) {
			hi.parsing = value;
			historyAdapter.refreshItem(hi);
		}
	}
	
	/**
	 * @brief Starts or stops tip dialog showing.
	 * @param start
	 *            If true, the tips dialog is shown after a delay; otherwise
	 *            the pending request is cancelled and the dialog removed.
	 */
	private void scheduleTipsDialog(final boolean start) {
		if (start) {
			// Removing before posting keeps at most one request pending, so a repeated start
			// restarts the 1000 ms delay instead of queueing two dialogs.
			handler2.removeCallbacks(tipsDialogRunnable);
			handler2.postDelayed(tipsDialogRunnable, 1000);
		} else {
			handler2.removeCallbacks(tipsDialogRunnable);
			// removeDialog also discards the managed dialog, so the next showDialog(1004) builds a
			// fresh one through onCreateDialog.
			removeDialog(1004);
		}
	}
	
	/**
	 * @brief Checks if the code is a product, the settings flag is enabled
	 *        and the country from the id_cfg configuration (or the default
	 *        locale) is France.
	 * @param contentType
	 *            Code content type.
	 * @return True if codes processed for french locale.
	 */
	private boolean isFrenchProduct(final ContentType contentType) {
		// Only a product code with remote lookup enabled can qualify; every other case returns
		// false at once.
		if ((contentType == ContentType.PRODUCT)
				&& AppContext.getInstance().getSettings().isRemoteLookupEnabled()) {
			// A null config is replaced by an empty map, and a missing country key falls back to
			// the default locale's country in lower case. Example: with no key and the locale
			// fr_FR the country is "fr", equal to the country of Locale.FRANCE, so the result is
			// true.
			Map idCfgConfig = RemoteLookup.getIdCfgConfig("", "", "", 3, false, true);
			if (idCfgConfig == null) {
				idCfgConfig = new HashMap();
			}
			if (!idCfgConfig.containsKey("&country=")) {
				idCfgConfig.put("&country=",
						Locale.getDefault().getCountry().toLowerCase());
			}
			final String country = (String) idCfgConfig
					.get("&country=");
			if (Locale.FRANCE.getCountry().toLowerCase().equals(country)) {
				return true;
			}
		}
		return false;
	}



	/**
	 * @brief Plays the default start animation: header push down, menu slide
	 *        in and fade in.
	 */
	private void playBeep() {
		// The header pushes down first and the menu slides in after longAnimTime ms. When the
		// slide ends, DefaultStartMenuListener fades the menu button in, and only when that fade
		// ends does DefaultStartFadeInListener release the UI lock 2 taken below. setFillBefore
		// keeps each view at its first frame until its animation begins.
		final Animation pushDownIn = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
		pushDownIn.setFillBefore(true);
		final Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		slideIn.setFillBefore(true);
		slideIn.setStartOffset(longAnimTime / 1);

		menuView.setAnimation(slideIn);
		final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeIn.setFillBefore(true);

		pushDownIn.setAnimationListener(new DefaultStartHeaderListener(this));
		
		slideIn.setAnimationListener(new DefaultStartMenuListener(this, fadeIn));
		fadeIn.setAnimationListener(new DefaultStartFadeInListener(this));
		
		streamHeader.setAnimation(pushDownIn);
		streamHeader.setVisibility(View.VISIBLE);
		
		// Input stays blocked for the whole sequence, until the menu button has faded in.
		lockUiEvents(2);
	}

	final void openLotteryResult(final String scanResult) {
		// The lottery result config gives the page URL as its first entry and the POST data as its
		// second; the scanned raw data goes along as its own extra.
		final String[] conf = AnalyticsLogger.getLotteryResultConfig();
		final Intent i = new Intent(this, ScreenWebApp.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("EXTRA_PARAM_URL", conf[0]);
		i.putExtra("EXTRA_PARAM_POST_DATA",
				conf[1]);
		i.putExtra("EXTRA_PARAM_URL_LOTTERY_SCAN_RESULT", scanResult);
		startActivity(i);
		ActivityLauncher.onActivityStarted(this, i);
		resetScanState();
	}

  /**
   * @brief Shows the tutorial animation for the first start of
   *        application. Animation starts from pushing down application
   *        header from screen top.
   */
  private void startTutorialAnimation() {
		// Decoding lock 4 is held for the whole tutorial and is released only by
		// HideTutorialRunnable, after the layer fades out by itself or is tapped.
		updateDecodingStatus(4, 0);
		final Animation pushDownIn = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
		pushDownIn.setFillBefore(true);
		final Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		slideIn.setFillBefore(true);
		slideIn.setStartOffset(longAnimTime / 1);

		menuView.setAnimation(slideIn);
		final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeIn.setFillBefore(true);

		// The chain is header push-down, menu slide-in, then tutorial layer fade-in; the end of
		// the fade-in releases UI lock 1 and posts the fade-out trigger 5000 ms later.
		pushDownIn.setAnimationListener(new TutorialHeaderListener(this));
		
		slideIn.setAnimationListener(new TutorialMenuListener(this, fadeIn));
		final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		final Animation fadeInButton = AnimationUtils.loadAnimation(this, R.anim.fadein);
		final TutorialFadeOutTrigger fadeIn1 = new TutorialFadeOutTrigger(this, fadeOut);
		fadeIn.setAnimationListener(new TutorialFadeInListener(this, fadeIn1));
		
		streamHeader.setAnimation(pushDownIn);
		streamHeader.setVisibility(View.VISIBLE);
		
		// Input is blocked until the tutorial layer has faded in; a tap on the layer then ends the
		// tutorial at once and fades the menu button in.
		lockUiEvents(1);

		tutorialLayer.setOnClickListener(new TutorialLayerClickListener(this, fadeInButton));
		
		fadeInButton.setAnimationListener(new TutorialFadeInButtonListener(this));
	}

	/**
	 * @brief Switches history items into delete mode and locks decoding.
	 */
	final void enterDeleteMode() {
		// Decoding lock 8 keeps the camera from adding codes while items are being chosen for
		// deletion; exitDeleteMode clears the same bit.
		updateDecodingStatus(8, 0);
		historyAdapter.setSelectionMode(true);
		historyAdapter.refreshViews();
	}

	/**
	 * @brief Leaves delete mode of history items and releases its decoding
	 *        lock.
	 */
	final void exitDeleteMode() {
		updateDecodingStatus(0, 8);
		historyAdapter.setSelectionMode(false);
		historyAdapter.refreshViews();
	}

	/**
	 * @brief Calculates current user lists number.
	 * @return Number of user lists.
	 */
	private int countMyLists() {
		// Built-in menu items use ids 100 to 105, while ids of 1000 and above are the user's
		// lists, so this counts the latter; onDropDone compares the count with its limit of 30
		// lists.
		int counter = 0;
		for (final MenuItem item : (List<MenuItem>) this.menuView.getMenuController().getItems()) {
			if (item.getId() >= 1000) {
				counter += 1;
			}
		}
		return counter;
	}

	/**
	 * @brief Shows lottery terms and conditions.
	 */
	final void showLotteryTermsDialog() {
		showDialog(1012);
	}

	/**
	 * @brief Iterates over menu items to collect user lists names.
	 * @return List of user list names.
	 */
	final List getMyListNames() {
		final List res = new ArrayList();
		for (final MenuItem item : (List<MenuItem>) this.menuView.getMenuController().getItems()) {
			if (item.getId() >= 1000) {
				res.add(item.getTitle());
			}
		}
		return res;
	}

	/**
	 * @brief Cancels current parse operation, and stops tips cycle.
	 */
	final synchronized void cancelCurrentParse() {
		// Does nothing when no tag is current, so it can be called before any new scan, click or
		// screen. Otherwise, while holding the activity lock, it stops the tips, clears the item's
		// progress flag, asks the SDK parser to cancel, drops currentTag and releases decoding
		// lock 2, in that order.
		if (currentTag != null) {
			scheduleTipsDialog(false);
			setHistoryItemFlag(currentTag.getRawData(), false);
			Sdk.Instance().getParser().cancelParse(currentTag);
			currentTag = null;
			updateDecodingStatus(0, 2);
		}
	}

	/**
	 * @brief Sets items mode to default, flash off and zoom level to 0 on
	 *        new screen.
	 */
	final void resetScanState() {
		// Called after another screen is started, so that coming back opens with flash off, zoom 0
		// and the default items mode; onCameraInitialized applies the flash and zoom values.
		flashOn = false;
		savedZoomLevel = 0;
		itemsMode = ItemsMode.DEFAULT;
	}

	/**
	 * While any UI lock bit is set, every touch is swallowed before it reaches a view. Otherwise a
	 * press cancels the pending menu hide and a release re-arms it for 5000 ms if the menu is
	 * showing, so the menu hides 5 s after the last touch.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		if (isUiEventsUnlocked()) {
			boolean ret;
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					//any touch removes pending menu dissolution.
					handler2.removeCallbacks(hideMenuRunnable);
					break;
				case MotionEvent.ACTION_UP:
					if (MenuView.VisibleContent.Menu == menuView
							.getVisibleContent()) {
						//If menu is visible and user did nothing for
						// enough time (about 5 seconds)
						// menu disappears automatically.
						handler2.postDelayed(hideMenuRunnable, 5000);
					}
					break;
				default:
					break;
			}
			ret = super.dispatchTouchEvent(ev);
			return ret;
		} else {
			// Touch input is consumed while UI events are locked.
			return true;
		}
	}

	@Override
	public ItemsMode getItemsMode() {
		return this.itemsMode;
	}

	/**
	 * Returns the raw data strings of the selected history items, or an empty list when none is
	 * selected; onResume passes them to reload so that HistoryReloadCallback can select the same
	 * codes again.
	 */
	public List getSelectedItems() {
		final List res = new ArrayList();
		final List items = historyAdapter.getSelectedItems();
		if (items.size() > 0) {
			for (int i = 0; i != items.size(); i += 1) {
				res.add(((HistoryItem) items.get(i)).rawData);
			}
			return res;
		} else {
			return res;
		}
	}

	/**
	 * @brief Synchronously checks if at least one user interaction is locked.
	 * @return True if at least one button is locked, otherwise false.
	 */
	synchronized protected boolean isUiEventsLocked() {
		return 0 != uiLockMask;
	}
	
	/**
	 * @brief Invert result of isUiEventsLocked() call.
	 * @return True if there is no one button lock.
	 */
	synchronized protected boolean isUiEventsUnlocked() {
		return 0 == uiLockMask;
	}

	/**
	 * @brief Synchronously locks UI events. Until UI are locked all user
	 *        interaction are not reacting on input.
	 * @param mask
	 *            Different locking reasons.
	 * @see #isUiEventsLocked()
	 * @see #unlockUiEvents(long)
	 */
	synchronized protected void lockUiEvents(final long mask) {
		uiLockMask |= mask;
	}

	/**
	 * @brief Locks UI events and unlocks them after defined period.
	 * @param mask
	 *            Different locking reasons.
	 * @param time
	 *            Time after which events will be unlocked.
	 * @see #unlockUiEvents(long)
	 */
	synchronized protected void lockUiEvents(final long mask,
			final long time) {
		// The UnlockUiHandler is bound to the calling thread's looper and clears only this mask
		// after time ms, so lock reasons set in the meantime survive unless they share a bit with
		// this mask.
		lockUiEvents(mask);
		new UnlockUiHandler(this, mask).sendMessageDelayed(new Message(),
				time);
	}

	/**
	 * Request 1 is the gallery chooser: the chosen image's URI is handed to ScreenScanFromLibrary
	 * as request 2, whose result comes back here in turn; any other request code, or a result that
	 * is not OK, is ignored.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				final Intent scannerIntent = new Intent(getApplicationContext(),
						ScreenScanFromLibrary.class);
				scannerIntent.setData(data.getData());
				startActivityForResult(scannerIntent,
						2);
				ActivityLauncher.onActivityStarted(this, scannerIntent);
        resetScanState();
        break;
      case 2:
        final boolean completeSuccessful = data.getBooleanExtra(
            EXTRA_KEY_SCAN_FROM_LIBRARY_COMPLETE_SUCCESSFUL, false);
        // The menu is closed first because decoding lock 1 is set while it shows, and
        // onBarcodeDecoded drops any code that arrives while a lock bit is set.
        if (menuView.getVisibleContent() == VisibleContent.Menu) {
          menuView.setVisibleContent(VisibleContent.Items, false, menuAnimationListener);
        }
        if (completeSuccessful) {
          // valueOf throws when the type name is missing or unknown.
          final BarcodeType barcodeType = BarcodeType.valueOf(data.getStringExtra(EXTRA_KEY_SCAN_FROM_LIBRARY_BARCODE_TYPE));
          final String rawBarcode = data.getStringExtra(EXTRA_KEY_SCAN_FROM_LIBRARY_RAW_BARCODE);
          final ScanFromLibraryHandler msg = new ScanFromLibraryHandler(this, rawBarcode, barcodeType);
          // The replay waits one and a half long animations, giving the menu time to close and
          // clear lock 1. Example: a long animation of 400 ms would give a 600 ms delay.
          final double animationScale = getResources().getInteger(R.integer.config_longAnimTime) * 1.5;
          msg.sendMessageDelayed(new Message(), (long) animationScale);
        }
        break;
      default:
        break;
      }
		}
	}
	
	/**
	 * Called for each camera decode and by ScanFromLibraryHandler for a gallery image; a code that
	 * arrives while any decoding lock bit is set is dropped without notice.
	 */
	@Override
	public synchronized void onBarcodeDecoded(final Tag tag) {
		if (0 == decodingLockFlags) {
			final Tag qrCorrectTag = applyQrRedirect(tag);
			// Any earlier parse is cancelled before the new tag becomes current, so its result no
			// longer matches currentTag and is ignored.
			cancelCurrentParse();
			currentTag = qrCorrectTag;
			if (BarcodeType.BARCODE_TYPE_1D == qrCorrectTag.getBarcodeType()) {
				AppContext.getInstance().getScanEvents().on1dScanned();
			} else if ((BarcodeType.BARCODE_TYPE_QR == qrCorrectTag.getBarcodeType())
					|| (BarcodeType.BARCODE_TYPE_DM == qrCorrectTag.getBarcodeType())) {
				AppContext.getInstance().getScanEvents().on2dScanned();
			}

			// UI lock 4 is released by ScannedTagAnimationCallback when the fly-in ends; decoding
			// lock 2 lasts until the code is done with, through UnlockRunnable, cancelCurrentParse
			// or onResume.
			lockUiEvents(4);
			updateDecodingStatus(2, 0);

			// The adapter calls ScannedTagAddedCallback to store and parse the tag and
			// ScannedTagAnimationCallback to end the fly-in; when addScannedTag returns true, the
			// item with this raw data has its state updated with false.
			if (historyAdapter.addScannedTag(qrCorrectTag, new ScannedTagAddedCallback(this, qrCorrectTag),
					new ScannedTagAnimationCallback(this))) {
				historyAdapter.updateItemState(qrCorrectTag.getRawData(), false);
			}
		}
	}

	@Override
	public void onCameraInitialized() {
		// The flash button stays hidden unless the camera has a flash; when it has one, the saved
		// flashOn value is applied to the camera, and applyFlashMode sets it again and keeps the
		// icon in step.
		if (getCamera().hasFlash()) {
			flashManager = getCamera().getFlashManager();
			flashButton.setVisibility(View.VISIBLE);
			flashButton.setOnClickListener(new FlashButtonClickListener(this));
			if (flashOn) {
				getCamera().getFlashManager()
						.setFlashMode(IFlashManager.FlashMode.ON);
				applyFlashMode(IFlashManager.FlashMode.ON);
			} else {
				getCamera().getFlashManager()
				.setFlashMode(IFlashManager.FlashMode.OFF);
				applyFlashMode(IFlashManager.FlashMode.OFF);
			}
		}
		// Lock 1 is set when the menu is showing and cleared otherwise, so decoding matches the
		// menu state the camera starts with.
		updateDecodingStatus(MenuView.VisibleContent.Menu == menuView
				.getVisibleContent() ? 1 : 0,
				MenuView.VisibleContent.Menu == menuView.getVisibleContent() ? 0
						: 1);
		// Pinch zoom is wired only when the camera can zoom; a negative saved zoom is replaced by
		// 0.
		if (getCamera().hasZoom()) {
			this.findViewById(R.id.screen_scanner).setOnTouchListener(this);
			this.zoomManager = getCamera().getZoomManager();
			if (savedZoomLevel >= 0) {
				zoomManager.setZoom(savedZoomLevel);
			} else {
				zoomManager.setZoom(0);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// On first start the logger, the app context and the SDK are set up here, with any
		// previous SDK shut down before a new one is created and completeInitialization called
		// last; if only the SDK is missing, it alone is created. Both paths run before
		// super.onCreate.
		if (AppContext.getInstance().isInitialized() == false) {
			AnalyticsLogger.init(RalveniaApplication.getInstance());
			AnalyticsLogger.log("ScreenScanner", "info", "initializing ApplicationDataHolder & SDK" );
			AppContext.getInstance().initialize(RalveniaApplication.getInstance());
			Sdk.shutdownSdk();
			Sdk.createSdk(
					this.getApplicationContext(),
					"YOUR_SDK_KEY",
					AppContext.getInstance().getSdkConfiguration());
			AppContext.getInstance().completeInitialization();
		} else if (Sdk.Instance() == null) {
			Sdk.createSdk(this.getApplicationContext(),
					"YOUR_SDK_KEY",
					AppContext.getInstance().getSdkConfiguration());
		}
		super.onCreate(savedInstanceState);

		ScreenScanner.isRunning = true;
		Analytics.logEvent("screen_scanner", "on_create");
		screenSize = ViewLocator.getDisplaySize(this);
		addViewFromXml(R.layout.screen_scanner, "white");
		scanStatusLayout = findViewById(R.id.scan_status_layout);
    scanStatusLayout.setVisibility(View.INVISIBLE);
    final Rect displaySize = SdkUtils.getDisplaySize(this);

    // The status line is padded up from the bottom by 70 dp plus half the space beside the centred
    // square. Example: 1080x1920 at density 3 gives rs 1080, then 1080*6/10 = 648 capped to 480,
    // and an offset of 210 + (1920-480)/2 = 930 px.
    final int rs = Math.min(displaySize.width(), displaySize.height());
    final int maximumSquareSize = 480;
    final int size = Math.min(maximumSquareSize, rs * 6 / 10);
    int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
        getResources().getDisplayMetrics());
    offset += (displaySize.height() - size) / 2;
    scanStatusLayout.setPadding(0, 0, 0, offset);

		streamHeader = findViewById(R.id.stream_header);

		menuView = (MenuView) findViewById(R.id.scanner_menu);
		menuOpenButton = (Button) findViewById(R.id.scanner_menu_open);
		splashBackground = findViewById(R.id.splash_background);
		tutorialLayer = findViewById(R.id.stream_tutorial_layer);
		searchButton = (Button) findViewById(R.id.header_button_search);
		searchButton.setOnClickListener(new SearchButtonClickListener(this));
		
		scannedTagView = findViewById(R.id.stream_scanned_tag);
		// The header switcher, when the layout has one, shows the search button.
		final ViewFlipper vf = (ViewFlipper)findViewById(R.id.header_button_switcher);
		if(vf != null) {
			vf.setDisplayedChild( vf.indexOfChild(findViewById(R.id.header_button_search)));
		}
		
		pendingRunnable = null;
		pendingIntent = null;

		flashButton = (ImageButton) findViewById(R.id.stream_icon_flash);
		flashButton.setVisibility(View.INVISIBLE);
		flashButton.setBackgroundColor(Color.TRANSPARENT);

		// One drag controller serves both the menu and the history strip, so history items can be
		// dropped on user lists or on each other; ScannerDragListener holds decoding lock 16 while
		// a drag runs.
		final View view = (DragLayer) findViewById(R.id.drag_layer);
		dragController = new ActivityDragController(this);
		dragController.addDragListener(new ScannerDragListener(this));
		if (view != null) {
			((DragLayer) view).setDragController(dragController);
		}
		// The built-in items get ids 101, 103, 105, 104, 102 and 100, which onMenuItemClicked maps
		// to history, my lists, my codes, scan from library, profile and settings.
		menuView.getMenuController().addItem(
				MenuItemFactory.createMenuItem(
						this,
						101,
						menuItemController),
				-1, false);
		menuView.getMenuController().addItem(
				MenuItemFactory.createMenuItem(
						this,
						103,
						menuItemController),
				-1, false);

		menuView.getMenuController().addItem(
				MenuItemFactory.createMenuItem(
						this,
						105,
						menuItemController),
				-1, false);

		menuView.getMenuController().addItem(
				MenuItemFactory.createMenuItem(
						this,
						104,
						menuItemController),
				-1, false);

		menuView.getMenuController().addItem(
				MenuItemFactory.createMenuItem(
						this,
						102,
						menuItemController),
				-1, false);
		menuView.getMenuController().addItem(
				MenuItemFactory.createMenuItem(
						this,
						100,
						menuItemController),
				-1, false);
		
		menuView.getMenuController().setMenuListener((IMenuListener)this);
		
		menuView.getMenuController().setDragController(dragController);
		menuView.getMenuController().setDropTargetEnabled(true);
		menuView.getMenuController().setDropFlowListener((IDropFlowListener)this);
		menuOpenButton.setOnClickListener(new MenuOpenClickListener(this));
		// The history adapter fills the menu view's item view and reports clicks, double clicks,
		// long clicks and drops back to this activity.
		this.historyAdapter = new HistoryListAdapter(this, menuView.getItemView());

		this.historyAdapter.setItemClickListener(this);
		this.historyAdapter.setItemLongClickListener((OnItemLongClickListener) this);
		this.historyAdapter.setItemDoubleClickListener((OnItemDoubleClickListener) this);
			itemViewUpdateListener = ApplicationDefaults.getDefaultItemViewUpdateListener(this, this.historyAdapter, headerClickListener);
		this.historyAdapter.setItemViewUpdateListener(itemViewUpdateListener);
		
		this.historyAdapter.setDragController(dragController);
		this.historyAdapter.setDragAllowed(true);
		this.historyAdapter.setDropTargetEnabled(true);
		historyAdapter.setDropFlowListener((IDropFlowListener) this);
		this.menuView.getItemsController().setAdapter(this.historyAdapter);

		// A start-animation extra picks the tutorial or the default animation and is then removed
		// from the intent; without it, the header and menu show at once with the items strip.
		final Bundle bundle = getIntent().getExtras();
		if ((bundle != null)
				&& bundle.containsKey(
						EXTRA_KEY_START_ANIMATION)) {
			final int flag = bundle.getInt(EXTRA_KEY_START_ANIMATION);
			switch (flag) {
			case EXTRA_VALUE_FIRST_START_ANIMATION:
				startTutorialAnimation();
				break;
			case EXTRA_VALUE_DEFAULT_START_ANIMATION:
				playBeep();
				break;
			default:
				break;
			}
			getIntent().removeExtra(EXTRA_KEY_START_ANIMATION);
		} else {
			splashBackground.setVisibility(View.GONE);
			tutorialLayer.setVisibility(View.GONE);
			streamHeader.setVisibility(View.VISIBLE);
			menuView.setVisibility(View.VISIBLE);
			menuView.setVisibleContent(VisibleContent.Items, false, menuAnimationListener);
		}
		// A menu-open flag in the intent extras, as written by onNewIntent, is applied after the
		// start-animation choice.
		if ((bundle != null)
				&& bundle.containsKey("instance_state_scanner_is_menu_open")) {
			if (bundle.getBoolean("instance_state_scanner_is_menu_open")) {
				menuView.setVisibleContent(VisibleContent.Menu, false, menuAnimationListener);
			} else {
				menuView.setVisibleContent(VisibleContent.Items, false, menuAnimationListener);
			}
		}
		// The saved state is also applied here directly, so menu, flash, zoom and mode are set
		// before the first resume.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * Builds the managed dialog for each id from the current text fields. Android keeps the built
	 * dialog, which is why callers call removeDialog before showDialog when the text has changed.
	 * An unknown id gives null, and each built dialog ignores touches outside it.
	 */
	@Override
	public Dialog onCreateDialog(final int id) {
		Dialog r = null;
		switch (id) {
		case 1010: {
			final OfflineDialogClickListener ok = new OfflineDialogClickListener(this);
			r = DialogFactory.createTextDialog(this,
					1010, "dialog_offline_text", offlineTitle,
					offlineMessage, ok);
		}
			break;
		case 1000: {
			final ErrorDialogClickListener ok = new ErrorDialogClickListener(this);
			r = DialogFactory.createMessageDialog(this, 1000, "dialog_error", errorTitle,
					errorMessage, null, true, ok);
		}
			break;
		case 1005: {
			final RunCodeClickListener ok = new RunCodeClickListener(this);
			final RunCodeCancelListener cancel = new RunCodeCancelListener(this);
			r = DialogFactory.createConfirmationDialog(this, 1005, "dialog_run_code",
					runCodeTitle, runCodeMessage, ok, true, null, true, cancel);
		}
			break;
		case 1004:
      r = AppContext.getInstance().getTipsManager().createDialog(this, 1004, "dialog_tips");
      break;
		case 1003: {
			Analytics.logEvent("screen_scanner", "dialog_delete_items");

			// The confirmation text is built from the selection size at creation time, which is
			// why ItemViewClickListener removes this dialog before showing it.
			final DeleteItemsClickListener ok = new DeleteItemsClickListener(this);
			r = DialogFactory.createConfirmationDialog(this, 1003, "dialog_delete_items",
					"", PluralsFormatter.format(this, R.plurals.history_delete_items_confirmation, historyAdapter
							.getSelectedItems().size(), true), ok, true, null, true, null);
		}
			break;
		case 1002:
			r = DialogFactory.createEditDialog(this,
					getResources().getString(R.string.lists_create_new_list_message),
					"",
					getResources().getString(
							R.string.lists_edit_list_name_hint), 20,
					DialogSimpleEdit.ButtonSet.CREATE_CANCEL);
			// The create-list dialog's buttons are handled by CreateListClickListener and
			// CreateListCancelListener, which receive the dialog and this activity.
			DialogFactory.setupEditDialog(this, 1002, r,
					"dialog_create_list", new CreateListClickListener(this,
							r), true, new CreateListCancelListener(this),
					true, null, null);
			break;
		case 1006:
			r = DialogFactory.createMessageDialog(this, 1006, "dialog_max_lists_created",
					null, getResources()
							.getString(R.string.message_lists_overflow),
					null, true, null);
			break;
		case 1009:
			r = DialogFactory.createMessageDialog(
					this,
					1009,
					"dialog_max_items_in_list",
					null,
					getResources()
							.getString(
									R.string.message_list_items_overflow), null,
					true, null);
			break;
		case 1008:
			r = DialogFactory.createMessageDialog(
					this,
					1008,
					"dialog_list_already_exists",
					null,
					getResources()
							.getString(
									R.string.list_already_exist_message), null,
					true, null);
			break;
		case 1011: {
			// The lottery dialog wires the participate, results and OK buttons, the don't-show and
			// terms check boxes, and a cancel handler; each way of closing it removes dialog 1011
			// and signals the deferred unlock.
			final AppSettings app = AppContext.getInstance().getSettings();
			final LotteryOkClickListener ok = new LotteryOkClickListener(this);
			final LotteryParticipateClickListener participate = new LotteryParticipateClickListener(this);
			final LotteryResultClickListener toLottery = new LotteryResultClickListener(this);
			final LotteryDontShowCheckListener cb1 = new LotteryDontShowCheckListener(this, app);
			final LotteryTermsCheckListener cb2 = new LotteryTermsCheckListener(this, app);
			final LotteryCancelListener cancelListener = new LotteryCancelListener(this);
			final String ms = getString(SdkUtils.getResourceId(this, "lottery_message", "string"));
			final String p = getString(SdkUtils.getResourceId(this, "lottery_participate", "string"));
			final String tr = getString(SdkUtils.getResourceId(this, "lottery_to_result", "string"));
			final String t = getString(SdkUtils.getResourceId(this, "lottery_terms", "string"));
			final String df = getString(SdkUtils.getResourceId(this, "lottery_dont_show", "string"));
			r = DialogFactory.createLotteryDialog(this, 1011, "dialog_lottery", "", ms, df,
					p, tr, t, !app.isRemoteLookupEnabled(), cb1, cb2, participate, ok,
					toLottery, cancelListener);
		}
			break;
		case 1012: {
			final String[] conf = AnalyticsLogger.getLotteryTermsConfig();
			r = DialogFactory.createWebViewDialog(this, 1012, "dialog_lottery_terms",
					conf[0],
					conf[1]);
		}
			break;

		default:
			break;
		}
		if (r != null) {
			r.setCanceledOnTouchOutside(false);
		}
		return r;
	}

	@Override
	public void onDecodingChanged(final boolean enabled) {
		// The refresh is posted with runOnUiThread, which runs it at once when already on the UI
		// thread; it reads decodingLockFlags rather than the enabled argument.
		this.runOnUiThread(refreshDecodingRunnable);
	}

	@Override
	public void onDefaultActionReady(Intent intent, SdkError error,
			Tag resultTag, Object param) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenScanner.isRunning = false;
		Analytics.logEvent("screen_scanner", "on_destroy");
	}

	/**
	 * Drops act only in the default items mode. A history item dropped on another one starts a new
	 * list from both unless 30 user lists exist, which brings dialog 1006 instead. A history item
	 * dropped on a user list is saved there asynchronously unless the list holds 30 items, which
	 * brings dialog 1009, and the list's counter is refreshed after the save.
	 */
	@Override
	public void onDropDone(final View target, final Object dstView,
			final DragData dragData) {
		if (ItemsMode.DEFAULT == this.itemsMode) {
			if ((dstView instanceof HistoryItem)
					&& dragData.type.equals("HistoryItem")) {
				if (countMyLists() < 30) {
					this.selectedItemsForList.clear();
					this.selectedItemsForList.add((HistoryItem) dstView);
					this.selectedItemsForList.add((HistoryItem) dragData.item);
					showDialog(1002);
				} else {
					showDialog(1006);
				}
			} else if ((dstView instanceof MenuItem)
					&& (((MenuItem) dstView).getId() >= 1000)
					&& dragData.type.equals("HistoryItem")) {
				final MenuItem menuItem = (MenuItem) dstView;
				final HistoryItem historyItem = (HistoryItem) dragData.item;
				final ListItem listItem = (ListItem) menuItem.getData();
				if (listItem.getItemCount() < 30) {
					final ItemsSavedToListCallback cb = new ItemsSavedToListCallback(this, listItem);
					this.parserCallback.saveAdapterItemsAsync(menuItem.getTitle(), listItem.isFavourite(),
							Arrays.asList(new HistoryItem[] { historyItem }), cb);
				} else {
					showDialog(1009);
				}
			}
		}
	}

	/**
	 * Refuses every drop while a code is being parsed. In default mode it accepts a history item
	 * onto a different, unselected history item, compared by id, or onto a user-list menu item;
	 * everything else is refused.
	 */
	@Override
	public boolean onDropRequested(final View target, final Object dragInfo,
			final DragData dragData) {
		if (currentTag != null) {
			return false;
		} else {
			if (ItemsMode.DEFAULT == this.itemsMode) {
				if ((dragInfo instanceof HistoryItem)
						&& (dragData.type
								.equals("HistoryItem"))
						&& !historyAdapter.isItemSelected(dragInfo)) {
							return ((HistoryItem) dragData.item).id != ((HistoryItem) dragInfo).id;
				} else if((dragInfo instanceof MenuItem)
						&& (((MenuItem) dragInfo).getId() >= 1000)
						&& dragData.type.equals("HistoryItem")){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A click runs a code from history again: the old parse is cancelled, decoding lock 2 is
	 * taken, and the SDK parses the item's tag. A Tag argument is looked up by its raw data, and
	 * the Boolean saying whether it was a Tag comes back as param to onParsingFinished and goes on
	 * to TagExecuteManager.
	 */
	@Override
	synchronized public void onItemClicked(final Object item) {
		if (item != null) {
			Analytics.logEvent("screen_scanner", "history_item_clicked");
			cancelCurrentParse();
			updateDecodingStatus(2, 0);
			final boolean isTag = item instanceof Tag;
			final HistoryItem hi = isTag ? historyAdapter.findItem(((Tag) item)
					.getRawData()) : (HistoryItem) item;
			try {
				currentTag = HistoryItem.toTag(hi);
				setHistoryItemFlag(hi.rawData, true);
				Sdk.Instance().getParser()
						.parse(currentTag, this, 1, this, new Boolean(isTag));
			} catch (Exception e) {
				// On any failure, the parse state is rolled back and decoding lock 2 is released.
				cancelCurrentParse();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles delete mode. Entering it needs at least one history item; leaving it works whatever
	 * the selection.
	 */
	@Override
	public void onItemDoubleClicked(final Object item) {
		cancelCurrentParse();
		if (ItemsMode.DEFAULT == itemsMode) {
			if (historyAdapter.getItems().size() != 0) {
				Analytics.logEvent("screen_scanner", "prepare_delete_mode");
				this.itemsMode = ItemsMode.DELETE;
				enterDeleteMode();
			}
		} else {
			Analytics.logEvent("screen_scanner", "cancel_delete_mode");
			this.itemsMode = ItemsMode.DEFAULT;
			exitDeleteMode();
		}
	}

	/**
	 * 0x11 masks the menu (1) and drag (16) reasons. Example: flags 1 allow a drag while the menu
	 * is open, while flags 3 block it because a code is in progress. A drag also needs default
	 * mode, more than one history item and a view for the item.
	 */
	@Override
	synchronized public void onItemLongClick(final Object o) {
		// Lock reasons 1 and 16 don't prevent dragging.
		int lockMask = 0x11;
		if ((decodingLockFlags & ~lockMask) == 0) {
			cancelCurrentParse();
			final HistoryItem item = (HistoryItem) o;
			if ((ItemsMode.DEFAULT == this.itemsMode)
					&& (historyAdapter.getCount() > 1)) {
				final View v = historyAdapter.getViewForItem(item);
				if (v != null) {
					dragController
							.startDrag(
									v,
									historyAdapter,
									new DragData(this.menuView
											.getItemView(),
											"HistoryItem", o),
									1);
				}
			}
		}
	}

	@Override
	public void onItemSynchronizationFinished(final int index, final SynchronizationError errorCode) {
		// Index 1 reloads the history strip and index 2 the user lists; other indices and the
		// error code are ignored.
		switch (index) {
		case 1:
			this.historyAdapter.reload(null, null);
			break;
		case 2:
			reloadMyLists();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSynchronizationStarted(final int index) {
		switch (index) {
		default:
			break;
		}
	}

	/**
	 * While any UI lock bit is set, every key is consumed. Otherwise Back closes a visible menu
	 * with animation, Menu toggles it through the open button unless the tutorial is showing, the
	 * focus, camera and explorer keys are swallowed, and Search opens search; repeats of Back and
	 * Menu get the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean res;
		if (this.isUiEventsUnlocked()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getRepeatCount() == 0) {
					if (MenuView.VisibleContent.Menu == menuView.getVisibleContent()) {
						menuView.setVisibleContent(VisibleContent.Items, true, menuAnimationListener);
						res = true;
					} else {
						res = super.onKeyDown(keyCode, event);
					}
				} else {
					res = super.onKeyDown(keyCode, event);
				}
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (event.getRepeatCount() == 0) {
					if (tutorialLayer.getVisibility() != View.VISIBLE) {
						menuOpenButton.performClick();
					}
					res = true;
				} else {
					res = super.onKeyDown(keyCode, event);
				}
			} else if ((keyCode == KeyEvent.KEYCODE_FOCUS)
					|| (keyCode == KeyEvent.KEYCODE_CAMERA)
					|| (keyCode == KeyEvent.KEYCODE_EXPLORER)) {
				res = true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				AppContext.getInstance().getScanEvents().openSearch((Context) this);
				res = true;
			} else {
				res = super.onKeyDown(keyCode, event);
			}
		} else {
			res = true;
		}
		return res;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Key-ups are always reported as handled, but they reach the default handling only while
		// input is unlocked.
		if (this.isUiEventsUnlocked()) {
			super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public void onMenuItemClicked(final MenuItem mi) {
		// menuClickHandled is set for every id, including ones that open nothing, so after the
		// first click no menu item acts until onResume clears it.
		if (!menuClickHandled) {
			menuClickHandled = true;
			// Each screen launch below is recorded with ActivityLauncher and then resets flash,
			// zoom and mode.
			cancelCurrentParse();
			Intent i;
			switch (mi.getId()) {
			case 105:
				Analytics.logEvent("screen_scanner", "menu_my_codes");
				i = new Intent(
						getApplicationContext(),
						ScreenMyCodes.class);
				startActivity(i);
        ActivityLauncher.onActivityStarted(this, i);
        resetScanState();
        break;
      case 103:
        Analytics.logEvent("screen_scanner", "menu_my_lists");
        i = new Intent(getApplicationContext(), ScreenMyLists.class);
        startActivity(i);
        ActivityLauncher.onActivityStarted(this, i);
        resetScanState();
        break;
      case 101:
        Analytics.logEvent("screen_scanner", "menu_history");
        i = new Intent(getApplicationContext(), ScreenHistory.class);
        startActivity(i);
        ActivityLauncher.onActivityStarted(this, i);
        resetScanState();
        break;
      case 102:
        Analytics.logEvent("screen_scanner", "menu_profile");
        i = new Intent(getApplicationContext(), ScreenProfile.class);
        startActivity(i);
				ActivityLauncher.onActivityStarted(this, i);
        resetScanState();
        break;
			case 104:
				// Input is blocked with bits 1 and 8 for 1500 ms while the chooser opens; its
				// result comes back as request 1 in onActivityResult, and a failure to start it is
				// ignored.
				lockUiEvents(9, 1500);
				Analytics.logEvent("screen_scanner", "menu_scan_from_library");
				i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				try {
					startActivityForResult(Intent.createChooser(i, ""),
							1);
				} catch (final Throwable e) {
				}
				break;
			case 100:
				Analytics.logEvent("screen_scanner", "menu_settings");
				i = new Intent(this, ScreenSettings.class);
				startActivity(i);
				ActivityLauncher.onActivityStarted(this, i);
        resetScanState();
        break;
      default:
        //Can be item of list item menu:
        if (mi.getId() >= 1000) {
          Analytics.logEvent("screen_scanner", "menu_my_list");
          i = new Intent(getApplicationContext(), ScreenMyListsItems.class);
					boolean isFavorites = false;
          if (mi.getData() instanceof ListItem) {
            isFavorites = ((ListItem) mi.getData()).isFavourite();
          }
					if (isFavorites) {
						i.putExtra("EXTRA_KEY_LIST_IS_FAVOURITE", isFavorites);
					} else {
	          i.putExtra("EXTRA_KEY_LIST_NAME", mi.getTitle());
					}
          startActivity(i);
          ActivityLauncher.onActivityStarted(this, i);
          resetScanState();
        }
        break;
			}
		}

	}

	@Override
	public boolean onMenuItemLongClick(final MenuItem item) {
		return false;
	}

	/**
	 * A new intent sent to the running screen carries the current menu state and a reset of flash,
	 * zoom and mode, and it replaces getIntent(); the flash, zoom and mode fields are reset here
	 * as well.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		intent.putExtra(
				"instance_state_scanner_is_menu_open",
				(MenuView.VisibleContent.Menu == ScreenScanner.this.menuView
						.getVisibleContent()));
		intent.putExtra("instance_state_scanner_is_flash_on",false);
		intent.putExtra("instance_state_scanner_zoom_level", 0);
		intent.putExtra("instance_state_scanner_mode",
				ApplicationDefaults.ItemsMode.DEFAULT.name());
		resetScanState();
		setIntent(intent);
	}

	@Override
	public void onOrderChangeDone(View source, Object item, int targetPosition) {
	}

	@Override
	public boolean onOrderChangeRequested(View source, Object item,
			int targetPosition) {
		return false;
	}

	@Override
	public void onParsingFinished(final Tag tag, final SdkError errorCode,
			final Object param) {
		// A cancelled connection updates nothing. Any other result, errors included, is written to
		// the history item through HistoryUpdate on the calling thread, and a stored item still of
		// unknown type is first saved again and takes the tag's type.
		final boolean withoutError = SdkError.CONNECTION_CANCELLED != errorCode;
		boolean needBackUpdate;
		if (withoutError) {
			final HistoryItem item = historyAdapter.findItem(tag.getRawData());
			// A scanned code is stored before its parse ends: its row and item take the type found.
			if (null != item && ContentType.UNKNOWN == item.contentType) {
				parserCallback.saveTagSync(tag, null, UserEditedModifications.DONT_TOUCH, true, null, null);
				item.contentType = tag.getContentType();
			}
			needBackUpdate = HistoryUpdate.applyResolvedData(this, HistoryUpdate.UPDATE_HISTORY_TAG,
					errorCode, item, tag.getFields());
		} else {
			needBackUpdate = false;
		}
		// The result is shown only if the same raw data is still current; a code cancelled or
		// replaced in the meantime still updates history but opens no dialog.
		synchronized (this) {
			if ((currentTag != null)
					&& currentTag.getRawData().equals(tag.getRawData())) {
				this.runOnUiThread(new ParsingFinishedRunnable(this, tag, needBackUpdate, errorCode, param));
			}
		}
	}

	@Override
	public void onParsingStarted(final Tag tag, final Object param) {
		// Only a parse that HistoryUtils says needs progress shows it and schedules the tips
		// dialog.
		if (HistoryUtils.needsProgress(tag)) {
			this.runOnUiThread(new ParsingStartedRunnable(this));
		}
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: the synchronization listener is removed, pending menu and tutorial
		// hides are dropped, and any parse is cancelled, which releases decoding lock 2.
		super.onPause();
		AppContext.getInstance().getSynchronizationEngine().removeListener((ISynchronizationListener) this);
		if (isFinishing()) {
			ActivityLauncher.onActivityFinishing(this);
		}
		handler2.removeCallbacks(hideMenuRunnable);
		handler2.removeCallbacks(hideTutorialRunnable);
		cancelCurrentParse();
	}

	@Override
	public void onResolverFinished(Tag tag, SdkError errorCode, Object param) {
	}

	@Override
	public void onResolverStarted(Tag tag, Object param) {
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Reads the four keys written by onSaveInstanceState, each applied only when present; a
		// mode string that valueOf cannot map, or a missing one, falls back to DEFAULT.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState
				.containsKey("instance_state_scanner_is_menu_open")) {
			if (savedInstanceState
					.getBoolean("instance_state_scanner_is_menu_open")) {
				menuView
						.setVisibleContent(VisibleContent.Menu, false,
								menuAnimationListener);
			} else {
				menuView
						.setVisibleContent(VisibleContent.Items, false,
								menuAnimationListener);
			}
		}
		if (savedInstanceState
				.containsKey("instance_state_scanner_is_flash_on")) {
			flashOn = savedInstanceState
					.getBoolean("instance_state_scanner_is_flash_on");
		}
		if (savedInstanceState
				.containsKey("instance_state_scanner_zoom_level")) {
			savedZoomLevel = savedInstanceState
					.getInt("instance_state_scanner_zoom_level");
		}
		if (savedInstanceState
				.containsKey("instance_state_scanner_mode")) {
			try {
				itemsMode = ApplicationDefaults.ItemsMode
						.valueOf(savedInstanceState.getString("instance_state_scanner_mode"));
			} catch (final Throwable e) {
				itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// menuClickHandled is cleared so the menu reacts again after returning from another
		// screen.
		menuClickHandled = false;
		AppContext.getInstance().getSynchronizationEngine().addListener((ISynchronizationListener) this);
		historyAdapter.scrollToPosition(0);
		// The reload is given the raw data of the current selection, which HistoryReloadCallback
		// applies again in delete mode.
		historyAdapter.reload(new HistoryReloadCallback(this),this.getSelectedItems());
		// Drag lock 16 is cleared unconditionally, so a drag cut short by the pause cannot keep
		// decoding off.
		updateDecodingStatus(0, 16);
		// A scan still waiting in the deferred unlock is abandoned: the task is reset and lock 2
		// released. Lock 2 is also released whenever no tag is current.
		if (deferredUnlock.getPendingCount() != 0) {
			deferredUnlock.reset();
			updateDecodingStatus(0, 2);
		}
		if ((currentTag == null)
				&& ((decodingLockFlags & 2) != 0)) {
			updateDecodingStatus(0, 2);
		}
		reloadMyLists();
		Sdk.Instance().setGeolocalizationEnabled(AppContext.getInstance().getSettings().isGeolocationEnabled());
		setVibraEnabled(AppContext.getInstance().getSettings().isVibrationEnabled());
		setAudioEnabled(AppContext.getInstance().getSettings().isSoundEnabled());
		// The menu and tutorial hides are re-armed for 5000 ms when those views are still showing,
		// since onPause dropped them.
		handler2.removeCallbacks(hideMenuRunnable);
		if (MenuView.VisibleContent.Menu == menuView.getVisibleContent()) {
			handler2.postDelayed(hideMenuRunnable, 5000);
		}
		handler2.removeCallbacks(hideTutorialRunnable);
		if (tutorialLayer.getVisibility() == View.VISIBLE) {
			handler2.postDelayed(hideTutorialRunnable, 5000);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Writes the four keys that onRestoreInstanceState reads back: menu open, flash on, saved
		// zoom level and the items mode's name.
		super.onSaveInstanceState(outState);
		outState.putBoolean("instance_state_scanner_is_menu_open",
				(MenuView.VisibleContent.Menu == ScreenScanner.this.menuView.getVisibleContent()));
		outState.putBoolean("instance_state_scanner_is_flash_on", flashOn);
		outState.putInt("instance_state_scanner_zoom_level", savedZoomLevel);
		outState.putString("instance_state_scanner_mode", itemsMode.name());
	}

	@Override
	public void onSaveToDataBaseComplete(final long databaseItemId,
			final Tag tag, final Object param) {

	}
	
	@Override
	public void onSynchronizationFinished(final int synchronizationItem, 
			final SynchronizationError errorCode) {
		
	}
	@Override
	public void onSynchronizationStarted(int synchronizationItem) {
		
	}

	/**
	 * Pinch zoom on the scanner view: a second finger more than 10 px from the first starts
	 * zooming from the camera's current zoom and turns autofocus off, and lifting a finger ends it
	 * and turns autofocus back on. Every event is reported as consumed.
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		default:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (pinchZooming) {
				getCamera().enableAutoFocus(true);
			}
			pinchZooming = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			float x = 0, y = 0;
			// If the second pointer cannot be read, x and y stay 0, the distance is 0 and no zoom
			// starts.
			try {
				x = event.getX(0) - event.getX(1);
				y = event.getY(0) - event.getY(1);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			previousPinchDistance = (float) Math.sqrt(x * x + y * y);
			if (previousPinchDistance < 10f) {
				pinchZooming = false;
			} else {
				pinchZooming = true;
				try {
					zoomLevel = zoomManager.getCurrentZoom();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				getCamera().enableAutoFocus(false);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (pinchZooming) {
				float x = 0, y = 0;
				try {
					x = event.getX(0) - event.getX(1);
					y = event.getY(0) - event.getY(1);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				currentPinchDistance = (float) Math.sqrt(x * x + y * y);
				// Moves that bring the fingers within 10 px of each other are ignored, and the
				// previous distance is kept.
				if (currentPinchDistance > 10f) {
					// Each move adds a third of the change in distance, and the compound
					// assignment truncates toward zero. Example: zoom 10 with the distance going
					// from 100 to 130 gives 20, while zoom 5 with a change of -4 gives 5 - 1.33 =
					// 3.67, stored as 3. The level never goes below 0 and is copied to
					// savedZoomLevel.
					zoomLevel += (currentPinchDistance - previousPinchDistance) / 3;
					if (zoomLevel < 0) {
						zoomLevel = 0;
					}
					try {
						zoomManager.setZoom(zoomLevel);
					} catch (final Exception e) {
						e.printStackTrace();
					}
					previousPinchDistance = currentPinchDistance;
					savedZoomLevel = zoomLevel;
				}
			}
			break;
		}
		return true;
	}

	public void reloadMyLists() {
		// Loads the user lists asynchronously through the parser callback, and
		// MyListsLoadedCallback receives the result; called on resume and after the lists
		// synchronize.
		final MyListsLoadedCallback cb = new MyListsLoadedCallback(this);
		parserCallback.loadMyListsAsync(cb, null, this);
	}

	public void restoreSelectedItems(List selItems,
			IItemsModeGetter stateProvider) {
		// Acts only in a non-default mode with a non-empty selection: every history item whose raw
		// data equals one of the strings is selected again, with the nested loops comparing each
		// item against each string.
		final int selSize = selItems.size();
		if (ApplicationDefaults.ItemsMode.DEFAULT == stateProvider
				.getItemsMode() || selSize == 0) {
			return;
		} else {
			final HistoryListAdapter adapter = historyAdapter;
			final List items = adapter.getItems();
			for (int j = 0; j != items.size(); j += 1) {
				final HistoryItem hi = (HistoryItem) items.get(j);
				for (int i = 0; i != selSize; i += 1) {
					if (hi.rawData.equals(selItems.get(i))) {
						adapter.setItemSelected(hi, true);
						break;
					}
				}
			}
		}
	}

	synchronized protected void unlockUiEvents(final long mask) {
		// XOR with all ones is a bitwise NOT, so this clears exactly the mask's bits. Example:
		// locks 13 (1, 4 and 8) unlocked with mask 9 leave 4.
		uiLockMask &= (0xffffffffffffffffL ^ mask);
	}

	public void updateListCounter(ListItem li) {
		// Updates the list entry asynchronously, and ListCounterUpdatedCallback then redraws the
		// list's count in the menu.
		parserCallback.updateListEntryAsync(li, new ListCounterUpdatedCallback(this, li));
	}

	@Override
	public void updateProgress(final int progress) {

	}

	/** The menu hides itself when left alone. */
	static final class HideMenuRunnable implements Runnable {
		private final ScreenScanner screen;

		HideMenuRunnable(ScreenScanner screen) {
			this.screen = screen;
		}

		public void run() {
			// Does nothing when the menu is already hidden; hiding it with animation lets
			// MenuContentAnimationListener release decoding lock 1.
			if (VisibleContent.Menu == screen.menuView.getVisibleContent()) {
				screen.menuView.setVisibleContent(VisibleContent.Items, true, screen.menuAnimationListener);
			}
		}
	}

	/** The tutorial ends: its layer goes, and decoding and input come back. */
	static final class HideTutorialRunnable implements Runnable {
		private final ScreenScanner screen;

		HideTutorialRunnable(ScreenScanner screen) {
			this.screen = screen;
		}

		public void run() {
			// Removing itself drops any pending 5000 ms post from onResume once the tutorial has
			// ended; a TutorialFadeOutTrigger still pending will find the layer gone and do
			// nothing.
			screen.handler2.removeCallbacks(this);
			screen.tutorialLayer.setVisibility(View.GONE);
			screen.splashBackground.setVisibility(View.GONE);
			screen.unlockUiEvents(1);
			screen.updateDecodingStatus(0, 4);
		}
	}

	/**
	 * Posted by scheduleTipsDialog; shows the tips dialog that onCreateDialog builds for 1004.
	 */
	static final class TipsDialogRunnable implements Runnable {
		private final ScreenScanner screen;

		TipsDialogRunnable(ScreenScanner screen) {
			this.screen = screen;
		}

		public void run() {
			screen.showDialog(1004);
		}
	}

	/** The "scanning" status shows while decoding is on. */
	static final class DecodingChangedRunnable implements Runnable {
		private final ScreenScanner screen;

		DecodingChangedRunnable(ScreenScanner screen) {
			this.screen = screen;
		}

		public void run() {
			// Any lock bit hides the status, so it shows exactly when onBarcodeDecoded would
			// accept a code.
			screen.scanStatusLayout.setVisibility(0 == screen.decodingLockFlags ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** A scanned code is done with (stored, shown, its result answered): decoding comes back. */
	static final class UnlockRunnable implements Runnable {
		private final ScreenScanner screen;

		UnlockRunnable(ScreenScanner screen) {
			this.screen = screen;
		}

		public void run() {
			// Moves to the UI thread, clears currentTag under the activity monitor (the same lock
			// that onBarcodeDecoded and cancelCurrentParse use), then releases decoding lock 2 so
			// the next code can be read.
			screen.runOnUiThread(new Runnable() {
				public void run() {
					synchronized (screen) {
						screen.currentTag = null;
					}
					screen.updateDecodingStatus(0, 2);
				}
			});
		}
	}

	/**
	 * Message target for lockUiEvents(mask, time): delivering the delayed message clears only the
	 * mask it was built with.
	 */
	static final class UnlockUiHandler extends Handler {
		private final ScreenScanner screen;
		private final long mask;

		UnlockUiHandler(ScreenScanner screen, long mask) {
			this.screen = screen;
			this.mask = mask;
		}

		@Override
		public void handleMessage(Message message) {
			screen.unlockUiEvents(mask);
		}
	}

	/** The parse goes online: the code shows its progress, and tips come if it takes long. */
	static final class ParsingStartedRunnable implements Runnable {
		private final ScreenScanner screen;

		ParsingStartedRunnable(ScreenScanner screen) {
			this.screen = screen;
		}

		public void run() {
			// The tag is checked under the activity lock because the parse can be cancelled
			// between posting and running; a cancelled one gets no progress and no tips.
			synchronized (screen) {
				if (null == screen.currentTag) {
					return;
				}
				screen.setHistoryItemFlag(screen.currentTag.getRawData(), true);
			}
			screen.scheduleTipsDialog(true);
		}
	}

	/**
	 * The parse result: the strip shows what the tag service told; then the code is run after
	 * the run-code question, or its text or error is shown; a product first invites to the
	 * lottery (while it is allowed).
	 */
	static final class ParsingFinishedRunnable implements Runnable {
		private final ScreenScanner screen;
		private final Tag tag;
		private final boolean updated;
		private final SdkError error;
		private final Object param;

		ParsingFinishedRunnable(ScreenScanner screen, Tag tag, boolean updated, SdkError error, Object param) {
			this.screen = screen;
			this.tag = tag;
			this.updated = updated;
			this.error = error;
			this.param = param;
		}

		public void run() {
			// The tips stop and the progress flag is cleared before the action is resolved; the
			// resolved task is kept in parseDelegate.
			screen.scheduleTipsDialog(false);
			screen.setHistoryItemFlag(tag.getRawData(), false);
			final ParseTask task = TagExecuteManager.resolveTagAction(screen, tag, error, false, screen, param);
			screen.parseDelegate = task;
			// A product, while the lottery is allowed, gets the lottery dialog whatever the task's
			// action; its raw data is kept in pendingText for the lottery buttons.
			if (ContentType.PRODUCT == tag.getContentType() && AppContext.getInstance().getSettings().isLotteryAllowed()) {
				screen.pendingText = tag.getRawData();
				screen.showDialog(1011);
			} else if (TagExecuteManager.Action.SHOW_OFFLINE_DIALOG == task.action) {
				screen.offlineTitle = task.title;
				screen.offlineMessage = task.message;
				// Each message dialog is removed before it is shown, so onCreateDialog rebuilds it
				// with the new title and message.
				screen.removeDialog(1010);
				screen.showDialog(1010);
			} else if (TagExecuteManager.Action.SHOW_INFO_DIALOG == task.action) {
				screen.errorTitle = task.title;
				screen.errorMessage = task.message;
				screen.removeDialog(1000);
				screen.showDialog(1000);
			} else {
				// The run-code dialog holds the default action's intent and the task's callback;
				// RunCodeClickListener runs the callback first and then launches the intent.
				screen.pendingIntent = DefaultActionResolver.prepareDefaultAction(screen, tag, error).intent;
				screen.pendingRunnable = task.callback;
				screen.runCodeTitle = task.title;
				screen.runCodeMessage = task.message;
				screen.removeDialog(1005);
				screen.showDialog(1005);
			}
		}
	}

	/** The scanned code is in the strip: it is stored in the history and parsed. */
	static final class ScannedTagAddedCallback implements IAsyncOperationListener {
		private final ScreenScanner screen;
		private final Tag tag;

		ScannedTagAddedCallback(ScreenScanner screen, Tag tag) {
			this.screen = screen;
			this.tag = tag;
		}

		public void onOperationComplete(boolean success, Object item) {
			// Runs after the adapter has added the tag: the deferred unlock is started, the tag is
			// stored without waiting and parsed with param FALSE, and the unlock is signalled
			// once. Along a camera scan the unlock is signalled here, again when the fly-in ends,
			// and again when the answer dialog closes.
			screen.deferredUnlock.start();
			screen.scannedTagView.setVisibility(View.VISIBLE);
			screen.parserCallback.saveTagAsync(tag, null, UserEditedModifications.DONT_TOUCH, true, screen, null);
			Sdk.Instance().getParser().parse(tag, screen, 1, screen, Boolean.FALSE);
			screen.deferredUnlock.signal();
		}
	}

	/** The strip shows the code: the scanned code's picture flies into it, and input comes back. */
	static final class ScannedTagAnimationCallback implements IAsyncOperationListener {
		private final ScreenScanner screen;

		ScannedTagAnimationCallback(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onOperationComplete(boolean success, Object item) {
			// clearOverlay uses laid-out sizes, so the animation runs only if the view has a
			// width; either way the view is hidden, UI lock 4 is released and the deferred unlock
			// is signalled.
			if (screen.scannedTagView.getWidth() > 0) {
				screen.scannedTagView.startAnimation(screen.clearOverlay());
			}
			screen.scannedTagView.setVisibility(View.INVISIBLE);
			screen.unlockUiEvents(4);
			screen.deferredUnlock.signal();
		}
	}

	static final class HistoryReloadCallback implements IAsyncOperationListener {
		private final ScreenScanner screen;

		HistoryReloadCallback(ScreenScanner screen) {
			this.screen = screen;
		}

		/**
		 * Receives the selection that onResume passed to reload and selects those codes again.
		 */
		public void onOperationComplete(boolean success, Object selected) {
			screen.restoreSelectedItems((List) selected, screen);
		}
	}


	/**
	 * After items are saved into a user list, the list's entry is updated and its count redrawn in
	 * the menu.
	 */
	static final class ItemsSavedToListCallback implements ApplicationParserCallback.IDataBaseSaveMyListItemsCallback {
		private final ScreenScanner screen;
		private final ListItem list;

		ItemsSavedToListCallback(ScreenScanner screen, ListItem list) {
			this.screen = screen;
			this.list = list;
		}

		public void onSaveToDataBaseComplete() {
			screen.updateListCounter(list);
		}
	}

	static final class ListCounterUpdatedCallback implements IAsyncOperationListener {
		private final ScreenScanner screen;
		private final ListItem list;

		ListCounterUpdatedCallback(ScreenScanner screen, ListItem list) {
			this.screen = screen;
			this.list = list;
		}

		public void onOperationComplete(boolean success, Object result) {
			MyListsLoadedCallback.showCount(screen, screen.menuView.getMenuController(), list);
		}
	}



	/** The selected codes leave the history; the strip goes back to its default mode. */
	static final class DeleteItemsClickListener implements DialogInterface.OnClickListener {
		private final ScreenScanner screen;

		DeleteItemsClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The selection is copied first so that deletions changing the adapter's selection
			// cannot disturb the loop; the deletes start without waiting, then delete mode is left
			// and the strip is reloaded.
			for (Object item : new ArrayList(screen.historyAdapter.getSelectedItems())) {
				screen.parserCallback.deleteAdapterItemAsync((HistoryItem) item, null);
			}
			screen.itemsMode = ItemsMode.DEFAULT;
			screen.exitDeleteMode();
			screen.historyAdapter.reload(null, null);
		}
	}

	/** Yes to "run this code?": its action runs. */
	static final class RunCodeClickListener implements DialogInterface.OnClickListener {
		private final ScreenScanner screen;

		RunCodeClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The callback runs before the intent is launched; both are cleared afterwards, and
			// the deferred unlock is signalled so decoding can return.
			if (null != screen.pendingRunnable) {
				screen.pendingRunnable.run();
			}
			if (null != screen.pendingIntent) {
				screen.launchIntentSafely(screen.pendingIntent);
			}
			screen.pendingIntent = null;
			screen.pendingRunnable = null;
			screen.deferredUnlock.signal();
		}
	}

	/**
	 * Cancelling the run-code dialog drops the action without running it, but still signals the
	 * deferred unlock.
	 */
	static final class RunCodeCancelListener implements DialogInterface.OnCancelListener {
		private final ScreenScanner screen;

		RunCodeCancelListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onCancel(DialogInterface dialog) {
			screen.pendingIntent = null;
			screen.pendingRunnable = null;
			screen.deferredUnlock.signal();
		}
	}

	/** A message read: the code is done with. */
	static final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
		private final ScreenScanner screen;

		ErrorDialogClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which) {
			screen.deferredUnlock.signal();
		}
	}

	/**
	 * Closing the offline dialog, like closing the error dialog, signals the deferred unlock once,
	 * ending the code's answer.
	 */
	static final class OfflineDialogClickListener implements DialogInterface.OnClickListener {
		private final ScreenScanner screen;

		OfflineDialogClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which) {
			screen.deferredUnlock.signal();
		}
	}

	/** A code picked from the gallery is taken as if just scanned. */
	static final class ScanFromLibraryHandler extends Handler {
		private final ScreenScanner screen;
		private final String rawData;
		private final BarcodeType type;

		ScanFromLibraryHandler(ScreenScanner screen, String rawData, BarcodeType type) {
			this.screen = screen;
			this.rawData = rawData;
			this.type = type;
		}

		@Override
		public void handleMessage(Message message) {
			// Replays the gallery code through onBarcodeDecoded, so it goes through the same
			// locks, history entry and parse as a camera scan.
			screen.onBarcodeDecoded(new Tag(rawData, type));
		}
	}

	/** While an item is dragged, decoding waits and the menu stays. */
	static final class ScannerDragListener implements IDragListener {
		private final ScreenScanner screen;

		ScannerDragListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onDragStart(IDragSource source, DragData data, int action) {
			// Starting a drag also cancels the pending menu hide, so the menu stays for a drop on
			// a list.
			screen.handler2.removeCallbacks(screen.hideMenuRunnable);
			screen.updateDecodingStatus(16, 0);
		}

		public void onDragEnd(IDragSource source, DragData data, int result) {
			screen.updateDecodingStatus(0, 16);
		}
	}

	/** The menu's content changed: decoding pauses while the menu shows, which hides itself after 5 s. */
	static final class MenuContentAnimationListener implements IMenuContentAnimationListener {
		private final ScreenScanner screen;

		MenuContentAnimationListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onAnimationStarted(VisibleContent oldContent, VisibleContent newContent) {
		}

		public void onAnimationFinished(VisibleContent visible) {
			boolean menu = VisibleContent.Menu == visible;
			// Lock 1 follows the visible content, set for the menu and cleared for the items
			// strip; the 5000 ms hide is re-armed only for the menu.
			screen.updateDecodingStatus(menu ? 1 : 0, menu ? 0 : 1);
			screen.handler2.removeCallbacks(screen.hideMenuRunnable);
			if (menu) {
				screen.handler2.postDelayed(screen.hideMenuRunnable, 5000);
			}
		}
	}

	/**
	 * Toggles the menu with animation; the animation listener then updates decoding lock 1.
	 */
	static final class MenuOpenClickListener implements View.OnClickListener {
		private final ScreenScanner screen;

		MenuOpenClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			boolean open = VisibleContent.Menu == screen.menuView.getVisibleContent();
			Analytics.logEvent("screen_scanner", open ? "menu_close" : "menu_open");
			screen.menuView.setVisibleContent(open ? VisibleContent.Items : VisibleContent.Menu, true, screen.menuAnimationListener);
		}
	}

	/**
	 * A tap on a code's icon runs it again, as a tap on the code does; in delete mode it asks to
	 * delete the selected codes (this one when none is).
	 */
	static final class ItemViewClickListener implements View.OnClickListener {
		private final ScreenScanner screen;

		ItemViewClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// Outside delete mode, a tap on an icon is handled as an item click on the view's tag.
			if (ItemsMode.DELETE != screen.itemsMode) {
				screen.onItemClicked(view.getTag());
				return;
			}
			// With nothing selected, the tapped item is selected, so the confirmation counts at
			// least one item.
			if (screen.historyAdapter.getSelectedItems().isEmpty()) {
				screen.historyAdapter.setItemSelected(view.getTag(), true);
			}
			screen.removeDialog(1003);
			screen.showDialog(1003);
		}
	}

	/**
	 * Opens search through the scan events, as the Search key does in onKeyDown.
	 */
	static final class SearchButtonClickListener implements View.OnClickListener {
		private final ScreenScanner screen;

		SearchButtonClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			AppContext.getInstance().getScanEvents().openSearch(screen);
		}
	}

	static final class FlashButtonClickListener implements View.OnClickListener {
		private final ScreenScanner screen;

		FlashButtonClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// Toggles flashOn and applies it; the button is wired only in onCameraInitialized, and
			// only when the camera has a flash.
			screen.flashOn = !screen.flashOn;
			screen.applyFlashMode(screen.flashOn ? FlashMode.ON : FlashMode.OFF);
		}
	}

	/** Ends of the start animations: the splash goes, then the menu, then input comes back. */
	static class DefaultStartHeaderListener implements Animation.AnimationListener {
		/**
		 * Base listener for both start sequences; the subclasses change only what happens at the
		 * end.
		 */
		final ScreenScanner screen;

		DefaultStartHeaderListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// When the header has pushed down, the splash goes and the menu becomes visible for
			// its slide-in.
			screen.splashBackground.setVisibility(View.GONE);
			screen.menuView.setVisibility(View.VISIBLE);
		}
	}

	static class DefaultStartMenuListener extends DefaultStartHeaderListener {
		final Animation next;

		DefaultStartMenuListener(ScreenScanner screen, Animation next) {
			super(screen);
			this.next = next;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// When the menu has slid in, it shows the items strip and the menu button starts its
			// fade-in, whose end releases UI lock 2.
			screen.menuView.setVisibleContent(VisibleContent.Items, false, screen.menuAnimationListener);
			screen.menuOpenButton.startAnimation(next);
		}
	}

	static final class DefaultStartFadeInListener extends DefaultStartHeaderListener {
		DefaultStartFadeInListener(ScreenScanner screen) {
			super(screen);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			screen.unlockUiEvents(2);
		}
	}

	/**
	 * The tutorial's header end behaves as in the default start.
	 */
	static final class TutorialHeaderListener extends DefaultStartHeaderListener {
		TutorialHeaderListener(ScreenScanner screen) {
			super(screen);
		}
	}

	/** The menu is in: the tutorial layer fades in over the camera. */
	static final class TutorialMenuListener extends DefaultStartMenuListener {
		TutorialMenuListener(ScreenScanner screen, Animation fadeIn) {
			super(screen, fadeIn);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Instead of fading in the menu button, the tutorial layer is shown and faded in.
			screen.menuView.setVisibleContent(VisibleContent.Items, false, screen.menuAnimationListener);
			screen.tutorialLayer.setVisibility(View.VISIBLE);
			screen.tutorialLayer.startAnimation(next);
		}
	}

	/** The tutorial shows: input comes back (a tap ends it), and it ends by itself after 5 s. */
	static final class TutorialFadeInListener extends DefaultStartHeaderListener {
		private final Runnable fadeOut;

		TutorialFadeInListener(ScreenScanner screen, Runnable fadeOut) {
			super(screen);
			this.fadeOut = fadeOut;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Input comes back once the layer is in, so a tap can dismiss it; the fade-out trigger
			// runs 5000 ms later.
			screen.unlockUiEvents(1);
			screen.handler2.postDelayed(fadeOut, 5000);
		}
	}

	/** Fades the tutorial layer out, then ends the tutorial. */
	static final class TutorialFadeOutTrigger implements Runnable, Animation.AnimationListener {
		private final ScreenScanner screen;
		private final Animation fadeOut;

		TutorialFadeOutTrigger(ScreenScanner screen, Animation fadeOut) {
			this.screen = screen;
			this.fadeOut = fadeOut;
		}

		public void run() {
			// Fades out only if the layer is still visible, since a tap may already have ended the
			// tutorial; the end of the fade runs HideTutorialRunnable.
			if (View.VISIBLE == screen.tutorialLayer.getVisibility()) {
				fadeOut.setAnimationListener(this);
				screen.tutorialLayer.startAnimation(fadeOut);
			}
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			screen.hideTutorialRunnable.run();
		}
	}

	/** A tap on the tutorial ends it, and the menu button fades in. */
	static final class TutorialLayerClickListener implements View.OnClickListener {
		private final ScreenScanner screen;
		private final Animation fadeInButton;

		TutorialLayerClickListener(ScreenScanner screen, Animation fadeInButton) {
			this.screen = screen;
			this.fadeInButton = fadeInButton;
		}

		public void onClick(View view) {
			screen.hideTutorialRunnable.run();
			screen.menuOpenButton.startAnimation(fadeInButton);
		}
	}

	/**
	 * Makes the menu button stay visible once its fade-in after a tutorial tap has ended.
	 */
	static final class TutorialFadeInButtonListener extends DefaultStartHeaderListener {
		TutorialFadeInButtonListener(ScreenScanner screen) {
			super(screen);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			screen.menuOpenButton.setVisibility(View.VISIBLE);
		}
	}

	/** The lottery dialog's parts: take part, see the results, or go on with the code. */
	static final class LotteryParticipateClickListener implements View.OnClickListener {
		private final ScreenScanner screen;

		LotteryParticipateClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// Closes the lottery dialog, opens the lottery result page with the scanned raw data,
			// and signals the deferred unlock like every other way out of this dialog.
			screen.removeDialog(1011);
			screen.openLotteryResult(screen.pendingText);
			screen.deferredUnlock.signal();
		}
	}

	static final class LotteryResultClickListener implements View.OnClickListener {
		private final ScreenScanner screen;

		LotteryResultClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			screen.removeDialog(1011);
			// Closes the lottery dialog, opens the web app screen and signals the deferred unlock.
			screen.openWebApp(screen.pendingText);
			screen.deferredUnlock.signal();
		}
	}

	static final class LotteryOkClickListener implements View.OnClickListener {
		private final ScreenScanner screen;

		LotteryOkClickListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// OK only closes the lottery dialog and signals the deferred unlock; the code's own
			// action is not run.
			screen.removeDialog(1011);
			screen.deferredUnlock.signal();
		}
	}

	static final class LotteryCancelListener implements DialogInterface.OnCancelListener {
		private final ScreenScanner screen;

		LotteryCancelListener(ScreenScanner screen) {
			this.screen = screen;
		}

		public void onCancel(DialogInterface dialog) {
			screen.removeDialog(1011);
			screen.deferredUnlock.signal();
		}
	}

	/** "Don't show again": no more lottery invitations. */
	static final class LotteryDontShowCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final AppSettings settings;

		LotteryDontShowCheckListener(ScreenScanner screen, AppSettings settings) {
			this.settings = settings;
		}

		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Checking the box disallows the lottery, so ParsingFinishedRunnable stops offering it
			// for products.
			settings.setLotteryAllowed(!checked);
		}
	}

	/** Ticking the terms box accepts the lottery's terms (products are then looked up online) and shows them. */
	static final class LotteryTermsCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final ScreenScanner screen;
		private final AppSettings settings;

		LotteryTermsCheckListener(ScreenScanner screen, AppSettings settings) {
			this.screen = screen;
			this.settings = settings;
		}

		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// The box's state becomes the remote lookup setting, and checking it also shows the
			// terms dialog 1012.
			settings.setRemoteLookupEnabled(checked);
			if (checked) {
				screen.showLotteryTermsDialog();
			}
		}
	}
}
