/*
 * Lets the user pick an image, zoom and pan it, and decode a barcode from the part currently
 * visible, returning the code to the scanner screen. The image comes from the launching intent's
 * data or from a picker opened by menu item 305, whose result arrives as request 200. Menu item
 * 206 starts a decode of the visible area. DecodeCallback then moves back to the UI thread, closes
 * the loading dialog, and either finishes with the barcode or shows a no-code dialog. The static
 * decoding flag stops a second decode from starting while one is running.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import com.ralvenia.sdk.activity.DecoderUtils;
import com.ralvenia.sdk.barcode.Tag;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.ui.TouchImageView;
import com.garvofen.common.ralvenia.ui.dialogs.LoadingDialog;
import com.garvofen.common.ralvenia.ui.menu.IMenuListener;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuItem.IMenuItemController;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.ralvenia.R;

public class ScreenScanFromLibrary extends ActivityBase implements IMenuListener
{
	/**
	 * Static, so every instance shares it; it is set when a decode starts and cleared by the
	 * callback, or at once when there is no visible area.
	 */
	static boolean decoding = false;
	private TouchImageView imageView = null;
	Bitmap bitmap = null;
	private MenuView menuView = null;
	private MenuItem.IMenuItemController menuController = new ItemsMenuController(this);
	Uri imageUri = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 200:
					imageView.setImageResource(0);

					// Frees the previous bitmap before loading the picked one, so two full images
					// aren't held at once.
					if (bitmap != null)
					{
						bitmap.recycle();
						System.gc();
					}

					bitmap = DecoderUtils.loadBitmap(data.getData(), this);
					imageView.setImageBitmap(bitmap);

					break;
				default:

					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.logEvent("screen_scan_from_library", "on_create");

		setContentView(R.layout.screen_scan_from_library);

		imageView = (TouchImageView) findViewById(R.id.image_view);
		// Zoom is capped at 4x; decoding later reads only the area left visible.
		imageView.setMaxZoom(4f);

		menuView = (MenuView) findViewById(R.id.menu);

		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 206, menuController), 0, false);
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 305, menuController), 0, false);

		menuView.getMenuController().setMenuListener(this);

		Intent intent = getIntent();

		if (intent != null && null != intent.getData())
		{
			imageUri = intent.getData();
			imageView.setImageResource(0);

			if (bitmap != null)
			{
				bitmap.recycle();
			}

			bitmap = DecoderUtils.loadBitmap(imageUri, this);
			imageView.setImageBitmap(bitmap);

		}
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog ret = null;
		switch (id)
		{
			case 100:
				LoadingDialog progressDialog = new LoadingDialog(this);
				ret = progressDialog;
				progressDialog.setMessage(getResources().getString(R.string.image_import_decoding));
				break;
			case 101:
				ret = DialogFactory.createMessageDialog(this, 101, "dialog_scan_unsuccessfull", "", getResources().getString(R.string.image_import_no_code_message),
						null, true, null);
				break;
			default:
				break;
		}

		if (ret != null)
		{
			// Neither dialog closes on a touch outside it.
			ret.setCanceledOnTouchOutside(false);
		}

		return ret;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Analytics.logEvent("screen_scan_from_library", "on_destroy");
	}

	@Override
	public void onMenuItemClicked(MenuItem menuItem)
	{
		switch (menuItem.getId())
		{
			case 206:
				if (!decoding)
				{
					decoding = true;
					Analytics.logEvent("screen_scan_from_library", "menu_decode");
					showDialog(100);
					// Only the visible part of the bitmap goes to the decoder; for example, a
					// 100x80 visible area at (20, 40) decodes just that region. With no visible
					// area, the loading dialog is replaced by the no-code dialog.
					final Rect visibleRect = imageView.getVisibleArea();

					if (visibleRect != null)
					{
						DecoderUtils.initDecoder();
						DecoderUtils.decode(bitmap, visibleRect.left, visibleRect.top, visibleRect.width(), visibleRect.height(), new DecodeCallback(this));
					}
					else
					{
						removeDialog(100);
						showDialog(101);

						decoding = false;
					}
				}

				break;
			case 305:
				Analytics.logEvent("screen_scan_from_library", "menu_new_picture");

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				try
				{
					// The chooser's result comes back to onActivityResult as request 200; if the
					// chooser fails to start, the error is ignored and the current image stays.
					startActivityForResult(Intent.createChooser(intent, ""), 200);
				}
				catch (Throwable t)
				{
					// ignored
				}

				break;
			default:
				break;
		}
	}

	@Override
	public boolean onMenuItemLongClick(MenuItem menuItem)
	{
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The bitmap is freed only when finishing; a plain pause keeps it for when the screen
		// returns.
		if (isFinishing())
		{
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
		}

	}

	/** The picture's code: handed back to the scanner (raw content and symbology); none found is said so. */
	static final class DecodeCallback implements DecoderUtils.OnDecodeCompleteListener
	{
		private final ScreenScanFromLibrary screen;

		DecodeCallback(ScreenScanFromLibrary screen)
		{
			this.screen = screen;
		}

		public void onDecodeComplete(final DecoderUtils.Result result, final Tag tag)
		{
			// Posts to the UI thread so that the flag reset, the dialogs and setResult run there.
			screen.runOnUiThread(new Runnable()
			{
				public void run()
				{
					decoding = false;
					screen.removeDialog(100);
					// Success needs both SUCCESSFUL and a tag; the extras carry the symbology name
					// and raw content back to ScreenScanner.
					if (DecoderUtils.Result.SUCCESSFUL == result && null != tag)
					{
						Intent data = new Intent();
						data.putExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_COMPLETE_SUCCESSFUL, true);
						data.putExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_BARCODE_TYPE, tag.getBarcodeType().name());
						data.putExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_RAW_BARCODE, tag.getRawData());
						screen.setResult(RESULT_OK, data);
						screen.finish();
					}
					else
					{
						screen.showDialog(101);
					}
				}
			});
		}
	}
}
