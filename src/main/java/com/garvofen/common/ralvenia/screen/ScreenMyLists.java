/*
 * Shows the user's lists in a MenuView and lets the user open, add, rename, delete, reorder and
 * drag them. The field itemsMode (DEFAULT, EDIT or DELETE) decides what taps, double taps and
 * selection changes do, and which menu buttons stay enabled. Rename, delete and create actions
 * open dialogs by id through showDialog and onCreateDialog. Their confirm callbacks start async
 * database work on mParserCallback, and an OrderChangeCallback then reloads the adapter on the UI
 * thread. Dragging a list onto the rename or delete button opens the same dialogs. A sync listener
 * is registered in onResume and removed in onPause.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvofen.common.ralvenia.adapters.ItemAdapterBase.IItemViewUpdateListener;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.adapters.MyListsAdapter;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemDoubleClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemLongClickListener;
import com.garvofen.common.ralvenia.listeners.OnSelectionChangedListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.ISynchronizationListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit.ButtonSet;
import com.garvofen.common.ralvenia.ui.drag.ActivityDragController;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.drag.IDragController;
import com.garvofen.common.ralvenia.ui.menu.IMenuListener;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuItem.IMenuItemController;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.helpers.PluralsFormatter;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.ApplicationDefaults;
import com.garvofen.switcher.ApplicationDefaults.IItemsModeGetter;
import com.garvofen.switcher.ApplicationDefaults.ItemsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ScreenMyLists extends ActivityBase implements IDropFlowListener, OnItemClickListener, OnItemDoubleClickListener, OnItemLongClickListener,
		ISynchronizationListener, IMenuListener, IItemsModeGetter
{

	/**
	 * Holds both the menu buttons and the list view; the adapter is attached to its items
	 * controller.
	 */
	MenuView menuView = null;
	/**
	 * Shared by the four menu items that onCreate builds.
	 */
	private IMenuItemController menuItemController = new ItemsMenuController(this);
	MyListsAdapter adapter = null;
	/**
	 * Keeps the delete button's "(n)" counter in step with the selection while in delete mode.
	 */
	private OnSelectionChangedListener selectionChangedListener = new SelectionChangeListener(this);

	/**
	 * The list to rename; it must be set before showDialog(104), because onCreateDialog reads its
	 * name when it builds that dialog.
	 */
	ListItem editingItem = null;

	/**
	 * Handles taps in EDIT and DELETE modes; it is the adapter's secondary click listener and is
	 * also reached through ClickHandler.
	 */
	private OnItemClickListener itemClickListener = new ItemClickHandler(this);

	/**
	 * Runs the async database work: create, rename, delete and reorder.
	 */
	ApplicationParserCallback mParserCallback = new ApplicationParserCallback();
	/**
	 * Set true when the create or rename dialog is built, and cleared by that dialog's done and
	 * cancel callbacks.
	 */
	boolean dialogShowing = false;
	/**
	 * Passed on to ScreenMyListsItems as an extra when a list is opened.
	 */
	private boolean showGoToScanScreenButton = true;

	/**
	 * Stops a second tap from launching the list screen again before this activity resumes;
	 * onResume resets it.
	 */
	private boolean itemClickInProgress = false;
	private View.OnClickListener clickListener = new ClickHandler(this);

	/**
	 * DEFAULT, EDIT and DELETE are the modes this screen handles; it starts in DEFAULT.
	 */
	ItemsMode itemsMode = ItemsMode.DEFAULT;
	/**
	 * One controller shared by the drag layer, the menu and the adapter, so a drag started on the
	 * list can end on a menu button.
	 */
	private IDragController dragController = null;
	private IItemViewUpdateListener itemViewUpdateListener;

	/**
	 * Lets code that holds this screen as an IItemsModeGetter read the current mode.
	 */
	@Override
	public ItemsMode getItemsMode()
	{
		return itemsMode;
	}

	/**
	 * The drag controller is created before the menu and adapter receive it, and the first reload
	 * runs only after every listener is attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.logEvent("screen_my_lists", "on_create");

		setContentView(R.layout.screen_my_lists_items);

		DragLayer dragLayer = (DragLayer) findViewById(R.id.drag_layer);
		dragController = new ActivityDragController(this);
		// The layer is wired only when the layout contains one.
		if (dragLayer != null)
		{
			dragLayer.setDragController(dragController);
		}

		menuView = (MenuView) findViewById(R.id.menu);
		// menu item ids: 200 add list, 202 rename list, 203 delete list, 204 delete all lists
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 200, menuItemController), -1, false);
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 202, menuItemController), -1, false);
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 203, menuItemController), -1, false);
		menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 204, menuItemController), -1, false);
		menuView.getMenuController().setMenuListener(this);

		// The menu's item view given here is also the source view put into the DragData when a
		// drag starts.
		adapter = new MyListsAdapter(this, menuView.getItemView());
		menuView.getItemsController().setAdapter(adapter);
		menuView.getMenuController().setDragController(dragController);
		menuView.getMenuController().setDropTargetEnabled(true);
		// Drops on menu buttons reach onDropRequested and onDropDone of this activity.
		menuView.getMenuController().setDropFlowListener((IDropFlowListener) this);

		// The list starts without selection boxes; edit and delete modes switch them on.
		adapter.setSelectionMode(false);
		adapter.setItemClickListener(this);
		adapter.setItemLongClickListener((OnItemLongClickListener) this);
		adapter.setItemDoubleClickListener((OnItemDoubleClickListener) this);
		adapter.setSelectionChangedListener(selectionChangedListener);
		adapter.setSecondaryItemClickListener(itemClickListener);
		// The default view update listener receives clickListener, so taps on parts of an item
		// view go through ClickHandler.
		itemViewUpdateListener = ApplicationDefaults.getDefaultItemViewUpdateListener(this, adapter, clickListener);
		adapter.setItemViewUpdateListener(itemViewUpdateListener);
		adapter.setDragController(dragController);
		adapter.setDragAllowed(true);
		adapter.setDropTargetEnabled(true);
		adapter.setDropFlowListener((IDropFlowListener) this);

		TextView screenTitle = (TextView) findViewById(R.id.screen_subheader_title);
		screenTitle.setText(R.string.lists_screen_title);

		// First load; onRestart, item sync and every database callback reload again.
		adapter.reload(null, null);
	}

	/**
	 * Android calls this only the first time an id is shown until removeDialog drops it, which is
	 * why the create and rename callbacks remove their dialogs.
	 */
	@Override
	public Dialog onCreateDialog(int dialog)
	{
		Dialog dlg = null;
		if (null == dlg)
		{
			switch (dialog)
			{
				// create list
				case 101:
				{
					dlg = DialogFactory.createEditDialog(this, getResources().getString(R.string.lists_create_new_list_message), "",
							getResources().getString(R.string.lists_edit_list_name_hint), 20,
							ButtonSet.CREATE_CANCEL);
					CreateListCallback itemDoneListener = new CreateListCallback(this, dlg);
					CreateCancelListener itemCancelListener = new CreateCancelListener(this);
					// Reset by CreateListCallback or CreateCancelListener.
					dialogShowing = true;
					DialogFactory.setupEditDialog(	this, 101, dlg, "dialog_create_list", itemDoneListener, false, null, true, itemCancelListener,
							DialogFactory.getInputView(dlg));
				}
				break;
				// delete selected lists
				case 102:
				{

					DeleteConfirmListener confirmListener = new DeleteConfirmListener(this);
					DeleteCancelListener cancelListener = new DeleteCancelListener(this);
					// The message is pluralised by the number of lists selected when the dialog is
					// built.
					dlg = DialogFactory.createConfirmationDialog(this, 102, "dialog_delete_confirmation", "",
							PluralsFormatter.format(this, R.plurals.lists_delete_confirmation, adapter.getSelectedItems().size(), true), confirmListener, true, cancelListener,
							true, null);
				}
				break;
				// delete all lists
				case 103:
				{
					DeleteAllConfirmListener confirmListener = new DeleteAllConfirmListener(this);
					dlg = DialogFactory.createConfirmationDialog(this, 103, "dialog_delete_all_confirmation", "", getResources().getString(
							R.string.lists_delete_all_lists_confirmation), confirmListener, true, null, true, null);
				}
				break;
				// rename list
				case 104:
				{
					// Fails if editingItem is null, so every path to showDialog(104) sets it
					// first.
					String name = editingItem.getName();
					dlg = DialogFactory.createEditDialog(this, getResources().getString(R.string.lists_edit_list_name_message), name,
							getResources().getString(R.string.lists_edit_list_name_hint), 20, ButtonSet.SAVE_CANCEL);
					// Keeps the old name both to rename from and to notice an unchanged name.
					EditListCallback itemDoneListener = new EditListCallback(this, dlg, name);
					EditCancelListener itemCancelListener = new EditCancelListener(this);
					dialogShowing = true;
					DialogFactory.setupEditDialog(this, 104, dlg, "dialog_edit_item", itemDoneListener, false, null, true, itemCancelListener,
							DialogFactory.getInputView(dlg));
				}
				break;
				// too many lists
				case 107:
				{
					dlg = DialogFactory
							.createMessageDialog(	this, 107, "dialog_max_lists_created", null, getResources().getString(R.string.message_lists_overflow),
									null, true, null);
				}
				break;
				// list name already taken
				case 108:
				{
					dlg = DialogFactory
							.createMessageDialog(this, 108, "dialog_list_already_exists", null, getResources().getString(R.string.list_already_exist_message),
									null, true, null);
				}
				break;
			}
		}

		// Every dialog built here ignores touches outside it; an unknown id returns null.
		if (dlg != null)
		{
			dlg.setCanceledOnTouchOutside(false);
		}
		return dlg;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Analytics.logEvent("screen_my_lists", "on_destroy");
	}

	/**
	 * Acts only when an enabled menu button receives data of type "MyList". Dropping on delete
	 * (203) selects the list so that dialog 102 counts it: dropping one list in default mode gives
	 * a count of 1. Dropping on rename (202) makes it editingItem and opens dialog 104.
	 */
	@Override
	public void onDropDone(View target, Object source, DragData dragData)
	{
		if (source instanceof MenuItem)
		{
			MenuItem mi = (MenuItem) source;
			if (mi.isEnabled())
			{
				if (dragData.type.equals("MyList"))
				{
					ListItem item = (ListItem) dragData.item;
					int id = mi.getId();
					if (203 == id)
					{
						adapter.setItemSelected(item, true);
						showDialog(102);
					}
					else if (202 == id)
					{
						editingItem = item;
						showDialog(104);
					}
				}
			}
		}
	}

	/**
	 * Uses the same tests as onDropDone, so only the enabled rename and delete buttons accept a
	 * dragged list and every other target refuses it.
	 */
	@Override
	public boolean onDropRequested(View target, Object source, DragData dragData)
	{
		if (source instanceof MenuItem)
		{
			MenuItem mi = (MenuItem) source;

			if (mi.isEnabled())
			{
				if (dragData.type.equals("MyList"))
				{
					int id = mi.getId();
					if (203 == id)
					{
						return true;
					}
					else if (202 == id)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Opens ScreenMyListsItems for the tapped list, passing its name; the guard stays set until
	 * onResume.
	 */
	@Override
	public void onItemClicked(Object itemData)
	{
		if (!itemClickInProgress)
		{
			itemClickInProgress = true;
			ListItem listItemViewData = (ListItem) itemData;
			Analytics.logEvent("screen_my_lists", "my_list_clicked");
			Intent scanScreenActivity = new Intent(getApplicationContext(), ScreenMyListsItems.class);
			scanScreenActivity.putExtra("EXTRA_KEY_SHOW_GO_TO_SCANSCREEN_BUTTON", showGoToScanScreenButton);
			scanScreenActivity.putExtra("EXTRA_KEY_LIST_NAME", listItemViewData.getName());
			startActivity(scanScreenActivity);
			ActivityLauncher.onActivityStarted(this, scanScreenActivity);
		}
	}

	/**
	 * In default mode a double tap acts as a tap on delete, which enters delete mode; in delete
	 * mode it acts as a long press on delete, which leaves it. In EDIT mode it does nothing.
	 */
	@Override
	public void onItemDoubleClicked(Object itemData)
	{
		if (ItemsMode.DEFAULT == itemsMode)
		{
			onMenuItemClicked(menuView.getMenuController().getItem(203));
		}
		else if (ItemsMode.DELETE == itemsMode)
		{
			onMenuItemLongClick(menuView.getMenuController().getItem(203));
		}
	}

	/**
	 * Only non-favourite lists in default mode can be dragged, and the "MyList" type set here is
	 * what the rename and delete buttons accept. No drag starts if the item has no view on screen.
	 */
	@Override
	public void onItemLongClick(Object itemData)
	{
		ListItem item = (ListItem) itemData;
		if (!item.isFavourite())
		{
			if (ItemsMode.DEFAULT == itemsMode)
			{
				View v = adapter.getViewForItem(item);
				if (v != null)
				{
					dragController.startDrag(v, adapter, new DragData(menuView.getItemView(), "MyList", item), IDragController.DRAG_ACTION_COPY);
				}
			}
		}
	}

	/**
	 * Only state 2 triggers a reload; other finished states are ignored.
	 */
	@Override
	public void onItemSynchronizationFinished(int synchState, SynchronizationError errorType)
	{
		switch (synchState)
		{
			case 2:
				adapter.reload(null, null);
				break;
		}
	}

	@Override
	public void onItemSynchronizationStarted(int synchState)
	{

	}

	@Override
	public void onMenuItemClicked(MenuItem mi)
	{
		switch (mi.getId())
		{
			case 200:
				// At most 30 lists: with 30 shown, dialog 107 opens instead of the create dialog.
				if (adapter.getCount() < 30)
				{
					Analytics.logEvent("screen_my_lists", "menu_add_list");
					showDialog(101);
				}
				else
				{
					showDialog(107);
				}
				break;
			case 202:
				// With one list or none the rename button does nothing.
				if (adapter.getCount() > 1)
				{
					if (ItemsMode.DEFAULT == itemsMode)
					{
						Analytics.logEvent("screen_my_lists", "prepare_edit_mode");
						itemsMode = ItemsMode.EDIT;
						adapter.setSelectionMode(true);
						adapter.refreshViews();
						// Only rename stays enabled, so pressing it again is the way back to
						// DEFAULT.
						MenuItemFactory.disableAllExcept(menuView, Arrays.asList(202));
					}
					else
					{
						Analytics.logEvent("screen_my_lists", "cancel_edit_mode");
						itemsMode = ItemsMode.DEFAULT;
						adapter.setSelectionMode(false);
						adapter.refreshViews();
						MenuItemFactory.enableAllExcept(menuView, null);
					}
				}
				break;
			case 203:

				if (ItemsMode.DEFAULT == itemsMode)
				{
					// With a single list, delete mode is not entered and the mode stays DEFAULT.
					if (1 == (adapter.getItems().size()))
					{
						break;
					}

					itemsMode = ItemsMode.DELETE;
					Analytics.logEvent("screen_my_lists", "prepareDeleteMode");
					enterDeleteMode();
				}
				else
				{
					// A second press on delete leaves delete mode if nothing is selected;
					// otherwise it asks to confirm.
					int selectedItemsQty = adapter.getSelectedItems().size();
					if (0 == selectedItemsQty)
					{
						Analytics.logEvent("screen_my_lists", "cancelDeleteMode");
						itemsMode = ItemsMode.DEFAULT;
						exitDeleteMode();
					}
					else
					{
						showDialog(102);
					}
				}
				break;
			case 204:
				// Delete-all likewise needs more than one list.
				if (adapter.getCount() > 1)
				{
					Analytics.logEvent("screen_my_lists", "menu_delete_all");
					showDialog(103);
				}
				break;
		}
	}

	/**
	 * A long press on delete in delete mode leaves the mode without deleting. It returns true in
	 * every case.
	 */
	@Override
	public boolean onMenuItemLongClick(MenuItem mi)
	{
		if ((203 == mi.getId()) && (ItemsMode.DELETE == itemsMode))
		{
			Analytics.logEvent("screen_my_lists", "cancel_delete_mode");
			itemsMode = ItemsMode.DEFAULT;
			exitDeleteMode();
		}
		return true;
	}

	/**
	 * The caller sets itemsMode to DELETE first; only the delete button stays enabled.
	 */
	private void enterDeleteMode()
	{
		adapter.setSelectionMode(true);
		adapter.refreshViews();
		MenuItemFactory.disableAllExcept(menuView, Arrays.asList(203));
	}

	/**
	 * The caller sets itemsMode back to DEFAULT first, then every button is re-enabled.
	 */
	private void exitDeleteMode()
	{
		adapter.setSelectionMode(false);
		adapter.refreshViews();
		MenuItemFactory.enableAllExcept(menuView, null);
		MenuItem deleteItem = menuView.getMenuController().getItem(203);
		// strip the "(n)" selection counter from the title
		String formattedName = deleteItem.getTitle().split(Pattern.quote("("))[0];
		// For example, "Delete (2)" splits to "Delete " and trims to "Delete"; a title without "("
		// is kept whole.
		deleteItem.setTitle(formattedName.trim());
	}

	@Override
	public void onOrderChangeDone(View listView, Object itemData, final int position)
	{
		// A drop at position 0, before the favourites, queues no reorder.
		if (position != 0)
		{
			ListItem listItemViewData = (ListItem) itemData;
			int oldPos = adapter.indexOfItem(listItemViewData);

			// The adapter's index before the move and the drop position are queued together, and
			// the callback reloads the list when the save ends.
			mParserCallback.queueItemsAsync(oldPos, position, new OrderChangeCallback(ScreenMyLists.this));
		}
	}

	@Override
	public boolean onOrderChangeRequested(View listView, Object itemData, int position)
	{
		// For example, an item at index 3 dropped at 3 is refused, and dropped at 1 it is
		// accepted.
		ListItem listItemViewData = (ListItem) itemData;
		// A reorder is accepted only when the item would move, and not to the gap before the
		// favourites (-1), which stay first.
		if (position >= 0 && adapter.indexOfItem(listItemViewData) != position)
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with the addListener call in onResume, so sync events reach the screen only while
		// it is in the foreground.
		AppContext.getInstance().getSynchronizationEngine().removeListener((ISynchronizationListener) this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reads the lists again when the screen returns from being stopped.
		adapter.reload(null, null);
	}

	@Override
	protected void onResume()
	{
		AppContext.getInstance().getSynchronizationEngine().addListener((ISynchronizationListener) this);
		super.onResume();
		// Allows a list to be opened again after returning from the list screen.
		itemClickInProgress = false;
	}

	/**
	 * Whole-sync events are ignored here; only a finished item sync reloads the list.
	 */
	@Override
	public void onSynchronizationFinished(int synchState, SynchronizationError errorType)
	{

	}

	@Override
	public void onSynchronizationStarted(int synchState)
	{

	}

	@Override
	public void updateProgress(int progress)
	{

	}


	/** Reloads the lists once the database is done (on the main thread). */
	static final class OrderChangeCallback implements ApplicationParserCallback.IDataBaseSaveMyListItemsCallback, IAsyncOperationListener,
			ApplicationParserCallback.IDataBaseSaveMyListCallback
	{
		/**
		 * One instance serves create, rename, delete and reorder, because it implements the save
		 * and operation callbacks they use.
		 */
		private final ScreenMyLists screen;

		OrderChangeCallback(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onSaveToDataBaseComplete()
		{
			// The reload changes views, so it is posted to the UI thread whatever thread reports
			// completion.
			screen.runOnUiThread(new Runnable()
			{
				public void run()
				{
					screen.adapter.reload(null, null);
				}
			});
		}

		public void onOperationComplete(boolean success, Object result)
		{
			// success and result are not checked, so the list reloads after a failure as well.
			onSaveToDataBaseComplete();
		}

		public void onSaveToDataBaseComplete(long result, String listName)
		{
			// The id and name given are not used; the reload reads everything again.
			onSaveToDataBaseComplete();
		}
	}

	/** Whether one of my lists has the name. */
	final boolean hasList(String name)
	{
		// Compares with case-sensitive equals, so "Home" and "home" count as different names;
		// callers trim the name first.
		for (Object list : adapter.getItems())
		{
			if (((ListItem) list).getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/** In delete mode the delete button tells how many lists are selected: "Delete (2)". */
	static final class SelectionChangeListener implements OnSelectionChangedListener
	{
		private final ScreenMyLists screen;

		SelectionChangeListener(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onSelectionChanged(List selected)
		{
			// Outside delete mode the title is left alone.
			if (ItemsMode.DELETE == screen.itemsMode)
			{
				MenuItem item = screen.menuView.getMenuController().getItem(203);
				String title = item.getTitle().split(Pattern.quote("("))[0].trim();
				// For example, "Delete (1)" with two lists selected becomes "Delete (2)", and with
				// none selected just "Delete".
				item.setTitle(selected.isEmpty() ? title : title + " (" + selected.size() + ")");
			}
		}
	}

	/** A tap on a list in a mode: renamed in edit mode, selected in delete mode (not the favourites). */
	static final class ItemClickHandler implements OnItemClickListener
	{
		private final ScreenMyLists screen;

		ItemClickHandler(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onItemClicked(Object item)
		{
			ListItem list = (ListItem) item;
			if (list.isFavourite())
			{
				return;
			}
			// Any mode other than EDIT toggles the list's selection.
			if (ItemsMode.EDIT == screen.itemsMode)
			{
				screen.editingItem = list;
				screen.showDialog(104);
			}
			else
			{
				screen.adapter.toggleSelection(list);
			}
		}
	}

	/** A tap on a list's icon opens it, as a tap on the list does. */
	static final class ClickHandler implements View.OnClickListener
	{
		private final ScreenMyLists screen;

		ClickHandler(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onClick(View view)
		{
			// The view's tag must be the ListItem, because both paths cast it.
			if (ItemsMode.DEFAULT == screen.itemsMode)
			{
				screen.onItemClicked(view.getTag());
			}
			else
			{
				screen.itemClickListener.onItemClicked(view.getTag());
			}
		}
	}

	/** A new list under the name typed: not empty, not taken. */
	static final class CreateListCallback implements View.OnClickListener
	{
		private final ScreenMyLists screen;
		private final Dialog dialog;

		CreateListCallback(ScreenMyLists screen, Dialog dialog)
		{
			this.screen = screen;
			this.dialog = dialog;
		}

		public void onClick(View view)
		{
			// "  Home " becomes "Home"; a blank name returns early and leaves the dialog open.
			String name = DialogSimpleEdit.getEditorText(dialog).trim();
			if (0 == name.length())
			{
				return;
			}
			// The dialog is removed before the duplicate check so that dialog 108 can open, and so
			// the next create starts empty.
			screen.removeDialog(101);
			screen.dialogShowing = false;
			if (screen.hasList(name))
			{
				screen.showDialog(108);
				return;
			}
			// The reload after the save shows the new list.
			screen.mParserCallback.createMyListAsync(name, new OrderChangeCallback(screen));
		}
	}

	static final class CreateCancelListener implements DialogInterface.OnCancelListener
	{
		private final ScreenMyLists screen;

		CreateCancelListener(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onCancel(DialogInterface dialog)
		{
			// Removing the dialog means the next create builds it empty again.
			screen.dialogShowing = false;
			screen.removeDialog(101);
		}
	}

	/** The list gets the name typed: not empty, not another list's. */
	static final class EditListCallback implements View.OnClickListener
	{
		private final ScreenMyLists screen;
		private final Dialog dialog;
		private final String oldName;

		EditListCallback(ScreenMyLists screen, Dialog dialog, String oldName)
		{
			this.screen = screen;
			this.dialog = dialog;
			this.oldName = oldName;
		}

		public void onClick(View view)
		{
			// Trimmed the same way as on create.
			String name = DialogSimpleEdit.getEditorText(dialog).trim();
			if (0 == name.length())
			{
				return;
			}
			screen.removeDialog(104);
			screen.dialogShowing = false;
			// A name that is unchanged after trimming closes the dialog without a rename; this
			// check must come first, because hasList would find the list's own name.
			if (name.equals(oldName))
			{
				return;
			}
			if (screen.hasList(name))
			{
				screen.showDialog(108);
				return;
			}
			screen.mParserCallback.renameMyListAsync(oldName, name, new OrderChangeCallback(screen));
		}
	}

	static final class EditCancelListener implements DialogInterface.OnCancelListener
	{
		private final ScreenMyLists screen;

		EditCancelListener(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onCancel(DialogInterface dialog)
		{
			screen.dialogShowing = false;
			// Removing the dialog lets the next rename build it with the new editingItem's name.
			screen.removeDialog(104);
		}
	}

	/** The lists given leave, with their entries (never the favourites). */
	static void deleteLists(ScreenMyLists screen, List lists)
	{
		// Favourites are filtered out here; if nothing is left, an empty list is still passed on.
		List deleted = new ArrayList();
		for (Object list : lists)
		{
			if (!((ListItem) list).isFavourite())
			{
				deleted.add(list);
			}
		}
		screen.mParserCallback.deleteListsAsync(deleted, new OrderChangeCallback(screen));
	}

	static final class DeleteConfirmListener implements DialogInterface.OnClickListener
	{
		private final ScreenMyLists screen;

		DeleteConfirmListener(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// Deletes the selected lists; when confirmed from delete mode, the screen also leaves
			// that mode.
			deleteLists(screen, screen.adapter.getSelectedItems());
			if (ItemsMode.DELETE == screen.itemsMode)
			{
				screen.itemsMode = ItemsMode.DEFAULT;
				screen.exitDeleteMode();
			}
		}
	}

	/** No deletion: the list dropped on delete is no longer selected. */
	static final class DeleteCancelListener implements DialogInterface.OnClickListener
	{
		private final ScreenMyLists screen;

		DeleteCancelListener(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// Only a selection made by a drop in default mode is cleared; in delete mode a cancel
			// keeps the selection so the user can change it.
			if (ItemsMode.DEFAULT == screen.itemsMode)
			{
				screen.adapter.clearSelection();
			}
		}
	}

	static final class DeleteAllConfirmListener implements DialogInterface.OnClickListener
	{
		private final ScreenMyLists screen;

		DeleteAllConfirmListener(ScreenMyLists screen)
		{
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// Passes every list; deleteLists leaves out the favourites.
			deleteLists(screen, screen.adapter.getItems());
		}
	}
}
