/*
 * Shows a QR code drawn from the content in the launch intent, together with the content's kind as
 * a name and an icon. onCreate reads the extras, draws the bitmap and builds a Tag. A TEXT tag is
 * reported as finished at once; any other tag goes to the SDK parser. Both paths go through
 * GeneratedCodeParserCallback to onParsingFinished, which posts ParsingFinishedRunnable to the UI
 * thread. Menu ids 201, 202 and 203 share, edit or delete the code. Dialogs are built by id in
 * onCreateDialog from fields that the listeners fill in just before showDialog.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.application.ParseTask;
import com.garvofen.common.ralvenia.application.TagExecuteManager;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemLongClickListener;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.helpers.PluralsFormatter;
import com.garvofen.common.ralvenia.tools.QrBitmapFactory;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.menu.IMenuListener;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.ApplicationDefaults;

public class ScreenGenerateCode extends ActivityBase implements IParserCallback, OnItemClickListener, OnItemLongClickListener, IMenuListener {
	/**
	 * Used as the event key for every Analytics.logEvent call on this screen.
	 */
	public static final String			CAPPTAIN_SCREEN_NAME				= "screen_generate_code";

	/**
	 * onCreate reads these keys, and the edit menu sends the first three back to ScreenCreateCode.
	 */
	public static final String			EXTRA_KEY_CODE_CONTENT				= "EXTRA_KEY_CODE_CONTENT";
	public static final String			EXTRA_KEY_CODE_TITLE				= "EXTRA_KEY_CODE_TITLE";
	public static final String			EXTRA_KEY_CODE_CONTENT_TYPE			= "EXTRA_KEY_CODE_CONTENT_TYPE";
	public static final String			EXTRA_KEY_MY_CODE_DATABASE_ID		= "EXTRA_KEY_MY_CODE_DATABASE_ID";
	
	private MenuView							menuView						= null;
	/**
	 * Each menu item created in onCreate is given this controller.
	 */
	private MenuItem.IMenuItemController		menuController					= new ItemsMenuController(this);
	
	// Extra data
	String										content							= ""; 
	/**
	 * Trimmed when read from the extras. When it is empty, the share dialog uses the tag's own
	 * title.
	 */
	String										title							= "";
	/**
	 * Set first from the extras, then replaced by the parsed kind in ParsingFinishedRunnable, so
	 * edit and share see the parsed kind.
	 */
	ContentType									contentType						= ContentType.UNKNOWN;
	/**
	 * Stays -1 when the intent carries no database id.
	 */
	long										databaseId						= -1;
	
	// Internal
	final ApplicationParserCallback				parserCallback					= new ApplicationParserCallback();
	/**
	 * Filled by CodeImageClickListener just before dialog 1000 is shown.
	 */
	String 										errorTitle						= "";
	String 										errorMessage					= "";
	/**
	 * Filled by ParsingFinishedRunnable from the resolved task just before dialog 1003 is shown.
	 */
	String 										offlineTitle					= "";
	String 										offlineMessage					= "";
	
	// UI Controls
	TextView									contentTypeText;
	ImageView									contentTypeImage;
	private ImageView 							codeImage;
	/**
	 * Built in onCreate. The menu handlers and the share dialog read it, so they rely on onCreate
	 * having run.
	 */
	private Tag									tag;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "on_create");
        
        setContentView(R.layout.screen_generate_code);
        
        {
    		// The flipper is optional. The scan button is looked up again below and given its
    		// listener either way.
    		final ViewFlipper headerButtonSwitcher = findViewById(R.id.header_button_switcher);
    		if (headerButtonSwitcher != null) {
    			headerButtonSwitcher.setDisplayedChild(headerButtonSwitcher.indexOfChild(findViewById(R.id.header_button_scan)));
    		}
    		findViewById(R.id.header_button_scan).setOnClickListener(new HeaderScanClickListener(this));
        	}

        menuView = (MenuView)findViewById(R.id.menu);
		// Ids 201, 202 and 203 are the same ids that onMenuItemClicked switches on.
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 201, menuController), -1, false);
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 202, menuController), -1, false);
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 203, menuController), -1, false);
		menuView.getMenuController().setMenuListener(this);
        
        contentTypeText = findViewById(R.id.screen_generate_code_content_type);
		
        codeImage = findViewById(R.id.screen_generate_code_generated_code);
        codeImage.setOnClickListener(new CodeImageClickListener(this));
        
        contentTypeImage = findViewById(R.id.screen_generate_code_content_type_image);
        
        // With no extras, content stays empty, no bitmap is set, and the tag is built from the
        // empty string.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if (extras.containsKey(EXTRA_KEY_CODE_CONTENT)) {
        		content = extras.getString(EXTRA_KEY_CODE_CONTENT);
        		// The image is only set when the content extra is present.
        		final Bitmap qrCode = QrBitmapFactory.createQrBitmap(this, content, 0, 200);
        		codeImage.setImageBitmap(qrCode);
        	}
        	if (extras.containsKey(EXTRA_KEY_CODE_TITLE)) {
        		title = extras.getString(EXTRA_KEY_CODE_TITLE).trim();
        	}
        	if (extras.containsKey(EXTRA_KEY_MY_CODE_DATABASE_ID)) {
        		databaseId = extras.getLong(EXTRA_KEY_MY_CODE_DATABASE_ID);
        	}
        	if (extras.containsKey(EXTRA_KEY_CODE_CONTENT_TYPE)) {
        		final String type = extras.getString(EXTRA_KEY_CODE_CONTENT_TYPE);
        		try {
        			// valueOf throws for any name that is not a constant, so for example "TEXT"
        			// gives ContentType.TEXT and "foo" falls back to UNKNOWN.
        			contentType = ContentType.valueOf(type);
        		} catch (Throwable t) {
        			contentType = ContentType.UNKNOWN;
        		}
        	}
        }
        
        
        // Built after the extras are read so that it carries the passed content.
        tag = new Tag(content, BarcodeType.BARCODE_TYPE_QR);
        final IParserCallback parserCallback = new GeneratedCodeParserCallback(this);
		// TEXT skips the parser. The raw and resolved data are both the content itself, and
		// finishing with SdkError.NONE means the offline dialog never opens on this path.
		if (ContentType.TEXT == contentType) {
			tag.setContentType(ContentType.TEXT);
			tag.setRawData(content);
			tag.setResolvedData(content);
			parserCallback.onParsingFinished(tag, SdkError.NONE, null);
		} else {
        	Sdk.Instance().getParser().parse(tag, parserCallback, 1, this, null);
		}
    }

    @Override
    public Dialog onCreateDialog(int id) {
    	// Ids 1000, 1002, 1003 and 1004 are handled; any other id returns null.
    	Dialog dialog = null;
    	switch (id) {
    		case 1000: {
    			dialog = DialogFactory.createMessageDialog(
    					this,
    					1000,
    					"dialog_error",
    					errorTitle,
    					errorMessage,
    					null,
    					true,
    					null);
    		} break;
    		
    		// Confirms the delete with the plural text for a count of one. Confirming runs
    		// CodeDeleteListener.
    		case 1002: {
            	final CodeDeleteListener dialogListener = new CodeDeleteListener(this); 
    			dialog = DialogFactory.createConfirmationDialog(
    					this,
    					1002,
    					"dialog_delete",
    					null,
    					PluralsFormatter.format(this, R.plurals.code_delete_confirmation, 1, true),
    					dialogListener,
    					true,
    					null,
    					true,
    					null);
    		} break;
    		
    		case 1003: {
    			dialog = DialogFactory.createTextDialog(
    					this,
    					1003,
    					"dialog_offline_text",
    					offlineTitle,
    					offlineMessage,
    					null);
    		}break;
    		
    		// Shares the parsed raw data under the passed title. For example, a title of "" falls
    		// back to tag.getTitle().
    		case 1004: {
    			final HistoryItem item = new HistoryItem(
    					-1, 
    					"",
    					tag.getRawData(),
    					tag.getContentType(), 
    					tag.getBarcodeType(), 
    					(title.length() != 0) ? title : tag.getTitle(), 
    					"",
    					databaseId,
    					false);
    			dialog = ShareUtils.createShareDialog(this, 1004, "dialog_share", item, null);
    		}
    	}
    	// No dialog from this screen closes on a touch outside it.
    	if (dialog != null) {
    		dialog.setCanceledOnTouchOutside(false);
    	}
		return dialog;
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "on_destroy");
	}
	
	/**
	 * Both item-click callbacks are no-ops.
	 */
	@Override
	public void onItemClicked(Object object) {}

	@Override
	public void onItemLongClick(Object object) {}
	
	@Override
	public void onMenuItemClicked(MenuItem menuItem) {
		switch (menuItem.getId()) {
	        case 201:
	        	// When the tag's kind is not supported, the click does nothing, and no analytics
	        	// event is logged either.
	        	if (ApplicationDefaults.isSupported(tag.getContentType())) {
	        	    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "menu_share");
	        		showDialog(1004);
	        	}
	        	break;
	        case 203: {
        	    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "menu_delete");
	        	showDialog(1002);
				break;
			}
	        case 202: {
        	    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "menu_edit");
				// Edit hands the tag's raw data, not the original extra, to ScreenCreateCode,
				// along with the current title, kind and id.
				final Intent intent = new Intent(this, ScreenCreateCode.class);
				intent.putExtra(EXTRA_KEY_CODE_CONTENT, tag.getRawData());
				intent.putExtra(EXTRA_KEY_CODE_TITLE, title);
				intent.putExtra(EXTRA_KEY_CODE_CONTENT_TYPE, contentType.name());
				intent.putExtra("EXTRA_KEY_CODE_DATABASE_ID", databaseId);
				startActivity(intent);
        		ActivityLauncher.onActivityStarted(this, intent);
        		// This screen closes, so the create screen takes its place.
        		finishActivity();
				break;
			}
		}
	}

	@Override
	public boolean onMenuItemLongClick(MenuItem menuItem) {
		return false;
	}


	@Override
	public void onParsingStarted(Tag tag, Object clientData) {}

	/**
	 * The view updates are posted with runOnUiThread, so they run on the UI thread whichever
	 * thread reports the result.
	 */
	@Override
	public void onParsingFinished(Tag tag, SdkError error, Object clientData) {
		runOnUiThread(new ParsingFinishedRunnable(this, tag, error));
	}

	/**
	 * Adds nothing to ScanButtonClickListener; it binds that behaviour to the header scan button.
	 */
	static final class HeaderScanClickListener extends ScanButtonClickListener {
		HeaderScanClickListener(ScreenGenerateCode screen) {
			super(screen);
		}
	}

	/** A tap on the code's picture shows what it holds. */
	static final class CodeImageClickListener implements View.OnClickListener {
		private final ScreenGenerateCode screen;

		CodeImageClickListener(ScreenGenerateCode screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// Reuses message dialog 1000 to show the title and content.
			screen.errorTitle = screen.title;
			screen.errorMessage = screen.content;
			// Activity caches dialogs built by onCreateDialog, so the old one is removed first.
			// Without this, a cached dialog from an earlier tap would be shown again instead of a
			// fresh one built from the current fields.
			screen.removeDialog(1000);
			screen.showDialog(1000);
		}
	}

	/** Delete confirmed: the code leaves my codes, and the screen closes. */
	static final class CodeDeleteListener implements DialogInterface.OnClickListener {
		private final ScreenGenerateCode screen;

		CodeDeleteListener(ScreenGenerateCode screen) {
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The content is captured before the background task starts. The removal then runs on
			// BackgroundExecutor while finishActivity runs at once, so the screen may close before
			// the removal ends.
			final String content = screen.content;
			new BackgroundExecutor().execute(new Runnable() {
				public void run() {
					screen.parserCallback.removeTagByValue(content);
				}
			});
			screen.finishActivity();
		}
	}

	/** The parse of the code shown reports to the screen. */
	static final class GeneratedCodeParserCallback implements IParserCallback {
		private final ScreenGenerateCode screen;

		GeneratedCodeParserCallback(ScreenGenerateCode screen) {
			this.screen = screen;
		}

		public void onParsingStarted(Tag tag, Object clientData) {
		}

		/**
		 * Forwards to the screen for both the TEXT path and the parser path.
		 */
		public void onParsingFinished(Tag tag, SdkError error, Object clientData) {
			screen.onParsingFinished(tag, error, clientData);
		}
	}

	/** The code's kind is shown (its name and icon); a failed parse shows why. */
	static final class ParsingFinishedRunnable implements Runnable {
		private final ScreenGenerateCode screen;
		private final Tag tag;
		private final SdkError error;

		ParsingFinishedRunnable(ScreenGenerateCode screen, Tag tag, SdkError error) {
			this.screen = screen;
			this.tag = tag;
			this.error = error;
		}

		public void run() {
			// A tag with no kind is treated as UNKNOWN.
			ContentType type = null == tag.getContentType() ? ContentType.UNKNOWN : tag.getContentType();
			screen.contentType = type;
			// The name is picked by ordinal, so the order of content_type_names must match the
			// declaration order of ContentType.
			screen.contentTypeText.setText(screen.getResources().getStringArray(R.array.content_type_names)[type.ordinal()]);
			// getIdentifier returns 0 when no drawable has that name, and in that case the
			// type_notes icon is used.
			int icon = screen.getResources().getIdentifier(HistoryUtils.getIcon(type), "drawable", screen.getPackageName());
			screen.contentTypeImage.setImageResource(0 != icon ? icon : R.drawable.type_notes);
			// A null error or SdkError.NONE shows no dialog. Any other error resolves a task whose
			// title and message fill offline dialog 1003.
			if (null != error && SdkError.NONE != error) {
				final ParseTask task = TagExecuteManager.resolveTagAction(screen, tag, error, false, null, null);
				screen.offlineTitle = task.title;
				screen.offlineMessage = task.message;
				screen.showDialog(1003);
			}
		}
	}
}
