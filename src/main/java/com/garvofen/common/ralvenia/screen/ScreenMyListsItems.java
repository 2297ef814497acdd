/*
 * Shows the entries of one stored list, or of the favourites, and lets the user run, rename,
 * share, delete, reorder and drag them onto menu buttons. The screen works as a small state
 * machine over itemsMode: the four menu buttons move it between DEFAULT, DELETE, EDIT and SHARE,
 * and every tap, drop and dialog branches on that mode. In DEFAULT mode, tapping an entry starts
 * an SDK parse. currentTag records the parse in flight, and most user actions cancel it first, so
 * only the latest tapped entry shows as executing. Parser results arrive through the
 * IParserCallback methods and are handed to runnables posted with runOnUiThread, which turn them
 * into a dialog or an activity launch. Database changes go through ApplicationParserCallback and
 * end in a reload of the adapter.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.helpers.PluralsFormatter;
import com.garvofen.common.ralvenia.adapters.AdTagItem;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.adapters.ListItemsAdapter;
import com.garvofen.common.ralvenia.adapters.ItemAdapterBase.IItemViewUpdateListener;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.application.DefaultActionResolver;
import com.garvofen.common.ralvenia.application.ParseTask;
import com.garvofen.common.ralvenia.application.TagExecuteManager;
import com.garvofen.common.ralvenia.data.update.HistoryUpdate;
import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemDoubleClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemLongClickListener;
import com.garvofen.common.ralvenia.listeners.OnSelectionChangedListener;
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
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
import com.garvofen.common.ralvenia.ui.animation.AnimationFactory;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.ApplicationDefaults;
import com.garvofen.switcher.ApplicationDefaults.IItemsModeGetter;
import com.garvofen.switcher.ApplicationDefaults.ItemsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Screen that shows the content of a list. Items can be edited, shared, deleted and sorted by drag'n drop.
 */

public class ScreenMyListsItems extends ActivityBase implements IParserCallback, IDropFlowListener, OnItemClickListener,
        OnItemDoubleClickListener, OnItemLongClickListener, ISynchronizationListener, IMenuListener, IItemsModeGetter {

    /**
     * Screen name passed with every analytics event this screen logs.
     */
    public static final String CAPPTAIN_SCREEN_NAME = "screen_my_lists_items";
    /**
     * Intent extra keys read in onCreate. The list name and the favourite flag choose which stored
     * list the title, the adapter, the history update and the saves work on.
     */
    public static final String EXTRA_KEY_LIST_NAME = "EXTRA_KEY_LIST_NAME";
    public static final String EXTRA_KEY_LIST_IS_FAVOURITE = "EXTRA_KEY_LIST_IS_FAVOURITE";
    public static final String EXTRA_KEY_SHOW_GO_TO_SCANSCREEN_BUTTON = "EXTRA_KEY_SHOW_GO_TO_SCANSCREEN_BUTTON";

    /* the tag that is currently looked up by the parser so that a tag can be cancelled */
    Tag currentTag = null;

    /**
     * Holds both the menu buttons and the item list view. It is set in onCreate and used by almost
     * every handler, so none of them may run before onCreate.
     */
    MenuView menuView = null;
    /**
     * Controller handed to each menu button created in onCreate.
     */
    private MenuItem.IMenuItemController menuItemController = new ItemsMenuController(this);
    
    /** contains an instance of the listname passed in an intent as extra data */
    String listName = null;
    /** contains an instance of the list-is-favourite-flag passed in an intent as extra data */
    boolean isFavourite = false;
    
    /**
     * Set from the intent. When true, the header flipper shows the scan button.
     */
    private boolean showScanButton = false;


    /** adapter for list items*/
    ListItemsAdapter itemsAdapter = null;

    /* selection listener for list items */
    private OnSelectionChangedListener selectionListener = new SelectionListener(this);

    /* lines for dialog title and dialog message if an error occurs */
    String dialogTitle = "";
    String dialogMessage = "";
    /**
     * Title and text of dialog 110. Like dialogTitle and dialogMessage, these are read only when
     * the dialog is built, so callers assign them and call removeDialog before showDialog to force
     * a rebuild with the new text.
     */
    String offlineTitle = "";
    String offlineMessage = "";

    /** contains an instance to the list item for which a certain action is currently executed (e.g. edit item) */
    AdTagItem selectedItem = null;

    /* item click Listener for list items */
    private OnItemClickListener itemClickListener = new ItemClickListener(this);

    // click listener for the item views
    private View.OnClickListener itemViewClickListener = new ItemViewClickListener(this);

    /**
     * Runs the asynchronous database work of this screen: reordering, removing and updating
     * entries.
     */
    ApplicationParserCallback mParserCallback = new ApplicationParserCallback();

    /**
     * True while the edit dialog is shown. It is set when dialog 104 is built and cleared by its
     * save and cancel listeners.
     */
    boolean editDialogOpen = false;

    /**
     * Current interaction mode. DEFAULT runs entries. DELETE, EDIT and SHARE turn taps into
     * selection, title editing and sharing. The adapter reads this value through getItemsMode.
     */
    ItemsMode itemsMode = ItemsMode.DEFAULT;

    private IItemViewUpdateListener itemViewUpdateListener;
    /**
     * One controller is shared by the drag layer, the menu and the adapter, so an entry dragged
     * out of the list can be dropped onto a menu button.
     */
    private IDragController dragController = null;

    /**
     * These two flags guard the one-time history update in onCreate. If starting the update
     * throws, started is reset but done stays true, so the update is skipped rather than retried.
     */
    boolean historyUpdateStarted = false;
    private boolean historyUpdateDone = false;
    
    /**
     * Created during construction of the activity, so it posts to the UI thread. It delays
     * showTipsRunnable so the tips only appear if a parse is still running after one second.
     */
    private Handler handler = new Handler();
    private Runnable showTipsRunnable = new ShowTipsRunnable(this);
/**
 * Returns the views of the item list.
 * @return
 */
    final List getItemViewList() {
        // Needs menuView, so this is valid only after onCreate has run.
        return AnimationFactory.getItemViews(menuView.getItemView());
    }

    /**
     * Any failure to start the activity, for example when nothing handles the intent, becomes the
     * generic error dialog 100 with an empty title instead of an exception. ActivityLauncher is
     * told only after a successful start.
     */
    private void startIntentSafely(Intent intent) {
        try {
            startActivity(intent);
            ActivityLauncher.onActivityStarted(this, intent);
        } catch (Throwable t) {
            dialogTitle = "";
            dialogMessage = getResources().getString(R.string.message_cannot_execute_code);
            // Removing first discards a cached dialog 100, so it is rebuilt with the new title and
            // message.
            removeDialog(100);
            showDialog(100);
        }
    }

    /**
     * sets the isExecuted-flag of a list item that is "currently executed" to set an animation that indicates the
     * parsing of the item
     * @param rawData identifies the item to set the state for
     * @param executed new state of the item
     */

    final void setItemFlag(String rawData, boolean executed) {
        // Entries are matched by raw data. If no entry matches, for example after a reload without
        // it, nothing changes.
        AdTagItem item = (AdTagItem) itemsAdapter.findItem(rawData);
        if (item != null) {
            item.isExecuting = executed;
            itemsAdapter.refreshItem(item);
        }
    }
    
    /**
     * With true, this restarts a one-second timer that shows tips dialog 111. With false, it stops
     * the timer and removes the tips dialog. Calling removeCallbacks before postDelayed keeps at
     * most one pending timer, so repeated starts restart the delay instead of stacking.
     */
    private void scheduleTipsDialog(boolean isScharguing) {
        
        if (isScharguing) {
            
            // schedule tips dialog in case of no result
            handler.removeCallbacks(showTipsRunnable);
            handler.postDelayed(showTipsRunnable, 1000);
        }
        else {
            handler.removeCallbacks(showTipsRunnable);
            removeDialog(111);
        }
    }
    
    
    /**
     * Enter DELETE mode. In this mode, tapping on an item toggles it's delete-selection-state. It will be deleted when
     * you tap on the main menu delete button again.
     */
    private void prepareDeleteMode() {
        // chagne grouped heart icon into checkbox
        itemsAdapter.setSelectionMode(true);
        // modify selectable state because the checkbox indicates if we are in "select for delete" mode
        itemsAdapter.refreshViews();
        // switch menu buttons to contain the menu buttons for delete mode
        MenuItemFactory.disableAllExcept(menuView, Arrays.asList(new Integer[] {
            203
        }));
    }

    /**
     * finish DELETE and return to DEFAULT mode.
     */
    private void cancelDeleteMode() {
        // change checkbox into heart
        itemsAdapter.setSelectionMode(false);
        // modify selectable state because the heart indicates if we can drag a list item to the heart or not
        itemsAdapter.refreshViews();
        // switch back menu buttons
        MenuItemFactory.enableAllExcept(menuView, null);
        // remove deleted item count from main menu delete button's title
        MenuItem item = menuView.getMenuController().getItem(203);
        // Strips the count suffix added by SelectionListener. For example, "Delete (2)" splits at
        // "(" into "Delete " and trims to "Delete". A title without "(" comes back unchanged.
        item.setTitle(item.getTitle().split(Pattern.quote("("))[0].trim());
    }

    /**
     * enter share mode.
     */
    private void prepareShareMode() {
        // Uses the same selection display as delete mode, but only button 201 stays enabled, so
        // pressing it again is the way out of share mode.
        itemsAdapter.setSelectionMode(true);
        itemsAdapter.refreshViews();
        MenuItemFactory.disableAllExcept(menuView, Arrays.asList(new Integer[] {
            201
        }));
    }

    /**
     * finish share mode.
     */
    private void cancelShareMode() {
        itemsAdapter.setSelectionMode(false);
        itemsAdapter.refreshViews();
        MenuItemFactory.enableAllExcept(menuView, null);
    }

    /**
     * When the user clicked another item while another one is still parsing, we have to finish the current parsing
     * process to return the parser to it's "idle" state.
     */
    private synchronized void cancelPendingParse() {
        // Synchronized on the screen, like onItemClicked and the check in onParsingFinished, so
        // currentTag cannot change between the null test and the reset. It stops the tips timer,
        // clears the executing animation, cancels the parse in the SDK and forgets the tag. A
        // result that still arrives for that tag then fails the currentTag match and is not shown.
        if (currentTag != null) {
        	scheduleTipsDialog(false);
            setItemFlag(currentTag.getRawData(), false);
            Sdk.Instance().getParser().cancelParse(currentTag);
            currentTag = null;
        }
    }

    /**
     * The adapter receives this screen as its mode getter in onCreate and asks it for the mode
     * when rendering entries.
     */
    @Override
    public ItemsMode getItemsMode() {
        return itemsMode;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "on_create");
        setContentView(R.layout.screen_my_lists_items);

        // At most one of the two is read. When the list name extra is present, the favourite flag
        // stays false, so the favourite list is opened by passing the flag without a name.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(EXTRA_KEY_LIST_NAME)) {
            listName = bundle.getString(EXTRA_KEY_LIST_NAME);
        }
        else if (bundle != null && bundle.containsKey(EXTRA_KEY_LIST_IS_FAVOURITE)) {
            isFavourite = bundle.getBoolean(EXTRA_KEY_LIST_IS_FAVOURITE);
        }
        
        if (bundle != null && bundle.containsKey(EXTRA_KEY_SHOW_GO_TO_SCANSCREEN_BUTTON)) {
            showScanButton = bundle.getBoolean(EXTRA_KEY_SHOW_GO_TO_SCANSCREEN_BUTTON);
        }
        
        // init "go to scan screen" button
        if (showScanButton) {
            
            // The scan button replaces the flipper's current child only if the flipper exists in
            // the layout.
            final ViewFlipper vf = (ViewFlipper) findViewById(R.id.header_button_switcher);
            if (null != vf) {
                vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.header_button_scan)));
            }    
        }
        
        findViewById(R.id.header_button_scan).setOnClickListener(new HeaderScanClickListener(this));
        
        DragLayer dndDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        

        // The drag layer is optional in the layout. The controller is still handed to the menu and
        // the adapter below.
        dragController = new ActivityDragController(this);
        if (dndDragLayer != null) {
            dndDragLayer.setDragController(dragController);
        }

        menuView = (MenuView) findViewById(R.id.menu);
        // Buttons 201 to 204 are added at positions 0 to 3. Every handler below switches on these
        // ids: 201 share, 202 edit, 203 delete, 204 delete all.
        menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 201, menuItemController), 0, false);
        menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 202, menuItemController), 1, false);
        menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 203, menuItemController), 2, false);
        menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 204, menuItemController), 3, false);
        menuView.getMenuController().setDragController(dragController);
        menuView.getMenuController().setDropTargetEnabled(true);

        // Drops onto menu buttons report back through onDropRequested and onDropDone.
        menuView.getMenuController().setDropFlowListener((IDropFlowListener) this);

        TextView subHeaderTitle = ((TextView) findViewById(R.id.screen_subheader_title));
        // Favourites show a fixed title from resources, because listName stays null for them.
        subHeaderTitle.setText(!isFavourite ? listName : getResources().getString(R.string.lists_favorite_list_name));

        menuView.getMenuController().setMenuListener((IMenuListener) this);

        // The adapter loads the same list the title names. The favourite flag selects the
        // favourite list instead of a named one.
        itemsAdapter =
                new ListItemsAdapter(this, menuView.getItemView(), listName, isFavourite);
        menuView.getItemsController().setAdapter(itemsAdapter);

        itemsAdapter.setSelectionMode(false);
        itemsAdapter.setItemsModeGetter(this);
        itemsAdapter.setItemLongClickListener((OnItemLongClickListener) this);
        itemsAdapter.setItemDoubleClickListener((OnItemDoubleClickListener) this);
        itemsAdapter.setSelectionChangedListener(selectionListener);
        // itemViewClickListener is handed to the default view update listener.
        // ItemViewClickListener forwards to the same mode-based handler as a tap on the entry.
        itemViewUpdateListener = ApplicationDefaults.getDefaultItemViewUpdateListener(this, itemsAdapter, itemViewClickListener);
        itemsAdapter.setItemViewUpdateListener(itemViewUpdateListener);
        // Taps go to ItemClickListener, which dispatches by mode. Only DEFAULT mode reaches this
        // screen's onItemClicked and starts a parse.
        itemsAdapter.setItemClickListener(itemClickListener);
        itemsAdapter.setDragController(dragController);
        itemsAdapter.setDragAllowed(true);
        itemsAdapter.setDropTargetEnabled(true);
        itemsAdapter.setDropFlowListener((IDropFlowListener) this);
        // First load. Later reloads follow onRestart, synchronization type 2, every database save
        // and the end of the history update.
        itemsAdapter.reload(null, null);

        try {
            // Both flags are set before the task starts, so this block starts at most one update
            // per activity instance. For favourites, the update targets the favourite marker
            // instead of a list name.
            if (!historyUpdateDone && !historyUpdateStarted) {
                historyUpdateStarted = true;
                historyUpdateDone = true;
                HistoryUpdate.createUpdateTask(this,
                        isFavourite ? HistoryUpdate.UPDATE_LIST_FAVORITE_TAG : listName, new HistoryUpdateCallback(
                            this)).execute();
            }
        } catch (Throwable t) {
            // Ignore problems with the history update
            historyUpdateStarted = false;
            historyUpdateDone = true;
        }

    }
    
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Builds each dialog from the current field values. Android caches a dialog per id after
        // its first showDialog, which is why callers use removeDialog first whenever the content
        // must change. Unknown ids return null.
        Dialog dialog = null;
    
        boolean usePluginDialog = false;
    
        if (!usePluginDialog) {
            switch (id) {
                case 100:
                    dialog =
                            DialogFactory.createMessageDialog(this, 100, "dialog_error", dialogTitle,
                                dialogMessage, null, true, null);
                    break;
                
                case 102:
                    DeleteConfirmListener deleteConfirmListener =
                            new DeleteConfirmListener(this);
                    DeleteCancelListener deleteCancelListener =
                            new DeleteCancelListener(this);
                    // The message counts the selection when the dialog is built, so callers remove
                    // dialog 102 before showing it to get the current count.
                    dialog =
                            DialogFactory.createConfirmationDialog(this, 102, "dialog_delete_confirmation",
                                "", PluralsFormatter.format(this, R.plurals.lists_delete_list_item_confirmation, itemsAdapter.getSelectedItems().size(), true),
                                deleteConfirmListener, true, deleteCancelListener, true, null);
                    break;
                
                case 103:
                    DeleteAllConfirmListener deleteAllConfirmListener = new DeleteAllConfirmListener(this);
                    dialog =
                            DialogFactory.createConfirmationDialog(this, 103, "dialog_delete_all_confirmation",
                                "", getResources().getString(R.string.lists_delete_list_all_items_confirmation),
                                deleteAllConfirmListener, false, null, true, null);
                    break;
                
                case 104:
                    // selectedItem must be set before dialog 104 is shown, because its current
                    // title prefills the editor. A null selectedItem would fail here.
                    dialog =
                            DialogFactory.createEditDialog(this, getResources().getString(R.string.history_edit_title_message),
                                selectedItem.title, getResources().getString(R.string.history_edit_title_hint),
                                100, DialogSimpleEdit.ButtonSet.SAVE_CANCEL);
                    EditSaveListener editSaveListener = new EditSaveListener(this, dialog);
                    EditCancelListener editCancelListener = new EditCancelListener(this);
                    editDialogOpen = true;
                    DialogFactory.setupEditDialog(this, 104, dialog,
                        "dialog_edit_item", editSaveListener, false, null, true,
                        editCancelListener, DialogFactory.getInputView(dialog));
                    break;
                
                case 109: {
                    // Shown while the history update runs. It cannot be cancelled, and
                    // HistoryUpdateCallback removes it when the update finishes.
                    LoadingDialog loadingDialog = new LoadingDialog(this);
                    dialog = loadingDialog;
                    loadingDialog.setMessage(getResources().getString(R.string.list_update_message));
                    loadingDialog.setCancelable(false);
                }
                    break;
                
                case 110:
                    dialog =
                            DialogFactory.createTextDialog(this, 110,
                                "dialog_offline_text", offlineTitle, offlineMessage, null);
                    break;
                
                case 111:
                    dialog = AppContext.getInstance().getTipsManager().createDialog(this, 111, "dialog_tips");
                    break;
                
          
                case 112:
                    ShareListener dismissListener = new ShareListener(this);
                    // Shares selectedItem, which must be set first. ShareListener ends share mode
                    // when the dialog closes.
                    dialog =
                            ShareUtils.createShareDialog(this, 112, "dialog_share", selectedItem, dismissListener);
                    break;

                default:
                    break;
            }
        }
        if (null != dialog) {
            // No dialog of this screen closes on a touch outside it.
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
     * Called in menuController after a drag&drop flow ended (item was dropped)
     * @param v the associated view
     * @param target the menu item that was the target of the drop operation
     * @param data contains the dragged list item
     */
    @Override
    public void onDropDone(View v, Object target, DragData data) {
        // Acts only on list entries dropped on a menu button in DEFAULT mode. Drags start only in
        // DEFAULT mode, see onItemLongClick. A drop on delete selects the entry and asks for
        // confirmation, and DeleteCancelListener clears that selection if the user declines. Drops
        // on share or edit set selectedItem and open the matching dialog. A drop on button 204
        // does nothing.
        if ((target instanceof MenuItem) && data.type.equals("MyListItem")) {
            MenuItem menuItem = (MenuItem) target;
            int id = menuItem.getId();
            AdTagItem dragDropItem = (AdTagItem) (data.item);

            // flow deletes the item
            if ((id == 203)
                    && (itemsMode == ItemsMode.DEFAULT)) {
                // The dropped entry becomes the selection, so dialog 102 counts it and
                // DeleteConfirmListener removes it.
                itemsAdapter.setItemSelected(dragDropItem, true);

                removeDialog(102);
                showDialog(102);
            }
            // keep the item: share flow
            else if ((id == 201)
                    && (itemsMode == ItemsMode.DEFAULT)) {
                selectedItem = dragDropItem;
                showDialog(112);
            }
            // keep the item: modify flow
            else if ((id == 202)
                    && (itemsMode == ItemsMode.DEFAULT)) {
                selectedItem = dragDropItem;
                showDialog(104);
            }

        }

    }

    /**
     * Called in menuController before a drop is processed.
     * @param v the associated view
     * @param target the menu item that could be a target of the drop operation
     * @param data contains the dragged item
     * @return true if the drop should be processed, false else
     */
    @Override
    public boolean onDropRequested(View v, Object target, DragData data) {
        // While a parse is running, every drop is refused.
        if (currentTag != null) {
            return false;
        }
        // For list entries on an enabled button, share accepts only content types
        // ApplicationDefaults supports, while delete and edit always accept. Any other case also
        // returns true.
        if ((target instanceof MenuItem) && ((MenuItem) target).isEnabled()
                && data.type.equals("MyListItem")) {
            AdTagItem dragDropItem = (AdTagItem) (data.item);
            int id = ((MenuItem) target).getId();
            if (id == 203) {
                return true;
            } else if (id == 201) {
                return ApplicationDefaults.isSupported(dragDropItem.contentType);
            } else if (id == 202) {
                return true;
            }
        }
        return true;
    }

    /**
     * called when a list item was clicked
     */
    @Override
    public synchronized void onItemClicked(Object target) {
        // Synchronized with cancelPendingParse and the result checks. The previous parse is
        // cancelled first, so only this entry animates and currentTag names the entry whose result
        // will be shown. Progress and results come back through onParsingStarted and
        // onParsingFinished.
        AdTagItem item = (AdTagItem) (target);
        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "my_list_item_clicked");
        cancelPendingParse();
        currentTag = AdTagItem.toTag(item);
        setItemFlag(item.rawData, true);
        Sdk.Instance().getParser().parse(currentTag, this, 1, this, null);
    }

    /**
     * called when a list item was double clicked
     */
    @Override
    public void onItemDoubleClicked(Object target) {
        // In DEFAULT mode this acts like a press on delete, which enters delete mode if the list
        // has entries. In DELETE mode it acts like a long press on delete, which leaves delete
        // mode without deleting.
        cancelPendingParse();
        if (ItemsMode.DEFAULT == itemsMode) {
            // do what a delete button click would do
            onMenuItemClicked(menuView.getMenuController().getItem(
                    203));
        } else if (ItemsMode.DELETE == itemsMode) {
            onMenuItemLongClick(menuView.getMenuController().getItem(
                    203));
        }
    }

    /**
     * called when a list-item was long clicked
     */
    @Override
    public void onItemLongClick(Object target) {
        // A drag starts only in DEFAULT mode, and only if the entry currently has a view. The
        // DragData type "MyListItem" is what onDropRequested and onDropDone check.
        cancelPendingParse();
        AdTagItem item = (AdTagItem) (target);
        if (ItemsMode.DEFAULT == itemsMode) {
            View targetView = itemsAdapter.getViewForItem(item);
            if (targetView != null) {
                dragController.startDrag(targetView, itemsAdapter, new DragData(
                        menuView.getItemView(), "MyListItem", item), 1);
            }
        }
    }

    @Override
    public void onItemSynchronizationFinished(int type,
                                              SynchronizationError error) {
        // Only synchronization type 2 reloads the list. The error is not inspected.
        switch (type) {
            case 2:
                itemsAdapter.reload(null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSynchronizationStarted(int type) {
    }

    /**
     * called when a main menu item was clicked
     */
    @Override
    public void onMenuItemClicked(MenuItem menuItem) {

        // Each mode button toggles its own mode. The first press in DEFAULT mode enters the mode,
        // but only when the list has entries. A press outside DEFAULT mode leaves it.
        cancelPendingParse();

        if (203 == menuItem.getId()) {
            if (ItemsMode.DEFAULT == itemsMode) {
                if (itemsAdapter.getItems().size() != 0) {
                    itemsMode = ItemsMode.DELETE;
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepare_delete_mode");
                    prepareDeleteMode();
                }

            } else {
                // Outside DEFAULT mode, a press with a selection asks for confirmation to delete
                // those entries and stays in delete mode until the user confirms. With nothing
                // selected, the press just returns to DEFAULT mode.
                if (itemsAdapter.getSelectedItems().size() != 0) {
                    removeDialog(102);
                    showDialog(102);
                } else {
                    itemsMode = ItemsMode.DEFAULT;
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_delete_mode");
                    cancelDeleteMode();
                }
            }
        } else if (204 == menuItem.getId()) {
            // Asks for confirmation only when there is something to delete. Dialog 103 is shown
            // without removeDialog because its text never changes.
            if ((itemsAdapter.getCount() > 0)) {
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "dialog_delete_all_confirmation");
                showDialog(103);
            }
        }

        else if (202 == menuItem.getId()) {
            if (ItemsMode.DEFAULT == itemsMode) {
                if ((itemsAdapter.getCount() > 0)) {
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepare_edit_mode");
                    itemsMode = ItemsMode.EDIT;
                    itemsAdapter.setSelectionMode(true);
                    itemsAdapter.refreshViews();
                    // Only the edit button stays enabled, so pressing it again is the one way back
                    // to DEFAULT mode.
                    MenuItemFactory.disableAllExcept(menuView, Arrays
                            .asList(new Integer[] {
                                202
                            }));
                }
            } else {
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_edit_mode");
                itemsMode = ItemsMode.DEFAULT;
                itemsAdapter.setSelectionMode(false);
                itemsAdapter.refreshViews();
                MenuItemFactory.enableAllExcept(menuView, null);
            }

        }
        
        else if (201 == menuItem.getId()) {
          
            if (ItemsMode.DEFAULT == itemsMode) {
                if ((itemsAdapter.getCount() > 0)) {
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepare_share_mode");
                    itemsMode = ItemsMode.SHARE;
                    prepareShareMode();
                }
            } else {
                itemsMode = ItemsMode.DEFAULT;
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_share_mode");
                cancelShareMode();
            }
        }
    }

    @Override
    public boolean onMenuItemLongClick(MenuItem menuItem) {
        // A long press on delete in DELETE mode leaves that mode without deleting and restores the
        // plain button title. Any other long press only cancels a running parse. The method
        // returns true in every case.
        cancelPendingParse();
        if (203 == menuItem.getId()
                && ItemsMode.DELETE == itemsMode) {
            // finish delete and return to normal mode
            itemsMode = ItemsMode.DEFAULT;
            Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_delete_mode");
            cancelDeleteMode();
        }
        return true;
    }

    @Override
    public void onOrderChangeDone(View v, Object target, int oldOrderPos) {
        // Called after the adapter has already moved the entry. Its new index is read back from
        // the adapter, and the old and new positions are saved for this list. For example, moving
        // the entry at index 2 to index 0 saves new 0 and old 2. The reload from
        // OrderChangeCallback then shows the stored order.
        int newOrderPos = itemsAdapter.indexOfItem((AdTagItem) (target));
        mParserCallback.changeItemOrder(listName, isFavourite, newOrderPos, oldOrderPos, new OrderChangeCallback(this));
    }

    @Override
    public boolean onOrderChangeRequested(View v, Object target, int newOrderIndex) {
        // Refuses a move to the index the entry already has, so a drag that ends in place triggers
        // no save.
        return itemsAdapter.indexOfItem((AdTagItem) (target)) != newOrderIndex;
    }

    @Override
    public void onParsingFinished(Tag tag, SdkError error, Object obj) {
        // May run off the UI thread. Unless the parse was cancelled, the resolved fields are
        // written to this list's history entry, which is found by raw data. The result says
        // whether stored data changed.
        boolean historyChanged = false;

        // record in history unless the parsing was cancelled
        if (error != SdkError.CONNECTION_CANCELLED) {

            historyChanged = HistoryUpdate.applyResolvedData(this,
                isFavourite ? HistoryUpdate.UPDATE_LIST_FAVORITE_TAG : listName,
                error, itemsAdapter.findItem(tag.getRawData()), tag.getFields());

        }

        // show the result if this tag is still the one being parsed
        synchronized (ScreenMyListsItems.this) {
            // Uses the same lock as the synchronized methods. Only the result for the tag still in
            // currentTag is shown. A result for a cancelled or replaced tag is still recorded
            // above but is dropped here. The work is posted because dialogs and views must be
            // handled on the UI thread.
            if (currentTag != null && currentTag.getRawData().equals(tag.getRawData())) {
                runOnUiThread(new ParsingFinishedRunnable(this, historyChanged, tag, error));
            }
        }
    }

    @Override
    public void onParsingStarted(Tag tag, Object extra) {
        // For tags that HistoryUtils says need progress, the tips timer is started on the UI
        // thread.
        if (HistoryUtils.needsProgress(tag)) {
            runOnUiThread(new ParsingStartedRunnable(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Synchronization listening and any running parse both stop while the screen is paused.
        // onResume adds the listener again, but a cancelled parse is not restarted. The
        // synchronized block re-enters the lock cancelPendingParse already takes, which Java
        // monitors allow.
        AppContext.getInstance().getSynchronizationEngine().removeListener((ISynchronizationListener) this);
        synchronized (this) {
            cancelPendingParse();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads entries that may have changed while the screen was stopped.
        itemsAdapter.reload(null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppContext.getInstance().getSynchronizationEngine().addListener((ISynchronizationListener) this);

    }

    @Override
    public void onSynchronizationFinished(int type,
                                          SynchronizationError error) {
    }

    @Override
    public void onSynchronizationStarted(int type) {

    }

    @Override
    public void updateProgress(int action) {

    }

    /** Reloads the entries once the database is done (on the main thread). */
    static final class OrderChangeCallback implements ApplicationParserCallback.IDataBaseSaveMyListItemsCallback {
        private final ScreenMyListsItems screen;

        OrderChangeCallback(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        /**
         * Shared by reorder, delete, delete-all and edit. The reload is posted with runOnUiThread,
         * so it runs on the UI thread whatever thread calls back.
         */
        public void onSaveToDataBaseComplete() {
            screen.runOnUiThread(new Runnable() {
                public void run() {
                    screen.itemsAdapter.reload(null, null);
                }
            });
        }
    }

    /** In delete mode the delete button tells how many entries are selected: "Delete (2)". */
    static final class SelectionListener implements OnSelectionChangedListener {
        private final ScreenMyListsItems screen;

        SelectionListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        /**
         * Runs on every selection change but edits the title only in DELETE mode. The old count is
         * stripped first, so "Delete (2)" plus one more selection becomes "Delete (3)", and an
         * empty selection restores "Delete".
         */
        public void onSelectionChanged(List selected) {
            if (ItemsMode.DELETE == screen.itemsMode) {
                MenuItem item = screen.menuView.getMenuController().getItem(203);
                String title = item.getTitle().split(Pattern.quote("("))[0].trim();
                item.setTitle(selected.isEmpty() ? title : title + " (" + selected.size() + ")");
            }
        }
    }

    /** A tap on an entry: run; its title edited in edit mode; shared in share mode; selected in delete mode. */
    static final class ItemClickListener implements OnItemClickListener {
        private final ScreenMyListsItems screen;

        ItemClickListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        public void onItemClicked(Object item) {
            final AdTagItem entry = (AdTagItem) item;
            switch (screen.itemsMode) {
                case EDIT:
                    screen.selectedItem = entry;
                    // Removing first rebuilds the editor with the newly selected entry's title.
                    screen.removeDialog(104);
                    screen.showDialog(104);
                    break;
                case SHARE:
                    // Entries with unsupported content types ignore the tap, matching the check
                    // onDropRequested makes for the share button.
                    if (ApplicationDefaults.isSupported(entry.contentType)) {
                        screen.selectedItem = entry;
                        screen.showDialog(112);
                    }
                    break;
                case DELETE:
                    screen.itemsAdapter.toggleSelection(entry);
                    break;
                default:
                    screen.onItemClicked(entry);
                    break;
            }
        }
    }

    /** A tap on an entry's icon does what a tap on the entry does. */
    static final class ItemViewClickListener implements View.OnClickListener {
        private final ScreenMyListsItems screen;

        ItemViewClickListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        public void onClick(View view) {
            // The view's tag must hold the AdTagItem, because ItemClickListener casts it.
            screen.itemClickListener.onItemClicked(view.getTag());
        }
    }

    static final class HeaderScanClickListener extends ScanButtonClickListener {
        HeaderScanClickListener(ScreenMyListsItems screen) {
            super(screen);
        }
    }

    /** The selected entries leave the list; delete mode ends. */
    static final class DeleteConfirmListener implements DialogInterface.OnClickListener {
        private final ScreenMyListsItems screen;

        DeleteConfirmListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        /**
         * The selection is copied into a new list before the asynchronous removal, so later
         * selection changes do not affect it. The reload after the save removes the entries from
         * view. Delete mode ends right away. In DEFAULT mode, after a drop on delete, the mode is
         * left as it is.
         */
        public void onClick(DialogInterface dialog, int which) {
            screen.mParserCallback.removeItemsAsync(new ArrayList(screen.itemsAdapter.getSelectedItems()), new OrderChangeCallback(screen));
            if (ItemsMode.DELETE == screen.itemsMode) {
                screen.itemsMode = ItemsMode.DEFAULT;
                screen.cancelDeleteMode();
            }
        }
    }

    /** No deletion: the entry dropped on delete is no longer selected. */
    static final class DeleteCancelListener implements DialogInterface.OnClickListener {
        private final ScreenMyListsItems screen;

        DeleteCancelListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Clears the selection only in DEFAULT mode, where it came from a drop. In delete
            // mode, the user's selection survives the cancel.
            if (ItemsMode.DEFAULT == screen.itemsMode) {
                screen.itemsAdapter.clearSelection();
            }
        }
    }

    static final class DeleteAllConfirmListener implements DialogInterface.OnClickListener {
        private final ScreenMyListsItems screen;

        DeleteAllConfirmListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Removes the dialog after the choice, then removes a copy of every entry in the list.
            // The mode is not changed here.
            screen.removeDialog(103);
            screen.mParserCallback.removeItemsAsync(new ArrayList(screen.itemsAdapter.getItems()), new OrderChangeCallback(screen));
        }
    }

    /** The title typed becomes the entry's own title. */
    static final class EditSaveListener implements View.OnClickListener {
        private final ScreenMyListsItems screen;
        private final Dialog dialog;

        EditSaveListener(ScreenMyListsItems screen, Dialog dialog) {
            this.screen = screen;
            this.dialog = dialog;
        }

        public void onClick(View view) {
            // The typed title is trimmed and saved for selectedItem in this list. The dialog is
            // removed before the asynchronous save, and edit mode stays active so more entries can
            // be renamed.
            String title = DialogSimpleEdit.getEditorText(dialog).trim();
            screen.editDialogOpen = false;
            screen.removeDialog(104);
            screen.mParserCallback.updateItemAsync(screen.listName, screen.isFavourite, title, true, screen.selectedItem,
                    new OrderChangeCallback(screen));
        }
    }

    static final class EditCancelListener implements DialogInterface.OnCancelListener {
        private final ScreenMyListsItems screen;

        EditCancelListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        /**
         * Cancelling also removes the dialog, so the next edit rebuilds it with the next entry's
         * title.
         */
        public void onCancel(DialogInterface dialog) {
            screen.editDialogOpen = false;
            screen.removeDialog(104);
        }
    }

    /** The share dialog closed: share mode ends. */
    static final class ShareListener implements DialogInterface.OnDismissListener {
        private final ScreenMyListsItems screen;

        ShareListener(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        /**
         * Removing the dialog makes the next share rebuild it for the entry selected then. Share
         * mode ends only if it was active, so a share started by a drop in DEFAULT mode leaves the
         * mode unchanged.
         */
        public void onDismiss(DialogInterface dialog) {
            screen.removeDialog(112);
            if (ItemsMode.SHARE == screen.itemsMode) {
                screen.itemsMode = ItemsMode.DEFAULT;
                screen.cancelShareMode();
            }
        }
    }

    static final class ShowTipsRunnable implements Runnable {
        private final ScreenMyListsItems screen;

        ShowTipsRunnable(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        public void run() {
            // Posted by scheduleTipsDialog. It fires one second after a parse that needs progress
            // started, unless that parse ended or was cancelled first.
            screen.showDialog(111);
        }
    }

    static final class ParsingStartedRunnable implements Runnable {
        private final ScreenMyListsItems screen;

        ParsingStartedRunnable(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        public void run() {
            // Starts the tips timer for a parse that onParsingStarted found to need progress.
            screen.scheduleTipsDialog(true);
        }
    }

    /** The entry's result: it is run, or its text, error or the offline message shown. */
    static final class ParsingFinishedRunnable implements Runnable {
        private final ScreenMyListsItems screen;
        private final boolean changed;
        private final Tag tag;
        private final SdkError error;

        ParsingFinishedRunnable(ScreenMyListsItems screen, boolean changed, Tag tag, SdkError error) {
            this.screen = screen;
            this.changed = changed;
            this.tag = tag;
            this.error = error;
        }

        /**
         * Checks again under the screen lock, because a cancel or a new tap may have happened
         * after onParsingFinished posted this. Only the runner that finds its tag current clears
         * currentTag, so each result is handled at most once.
         */
        public void run() {
            synchronized (screen) {
                if (screen.currentTag == null || !screen.currentTag.getRawData().equals(tag.getRawData())) {
                    return;
                }
                screen.currentTag = null;
            }
            screen.scheduleTipsDialog(false);
            screen.setItemFlag(tag.getRawData(), false);
            // Refreshes the entry's view only when the history write changed stored data.
            if (changed) {
                screen.itemsAdapter.refreshItem(screen.itemsAdapter.findItem(tag.getRawData()));
            }
            // TagExecuteManager picks the outcome: offline dialog 110, info dialog 100, or
            // otherwise the default action's intent. The intent is launched through
            // startIntentSafely, so a failed start shows dialog 100.
            ParseTask task = TagExecuteManager.resolveTagAction(screen, tag, error, false, null, null);
            if (TagExecuteManager.Action.SHOW_OFFLINE_DIALOG == task.action) {
                screen.offlineTitle = task.title;
                screen.offlineMessage = task.message;
                screen.removeDialog(110);
                screen.showDialog(110);
            } else if (TagExecuteManager.Action.SHOW_INFO_DIALOG == task.action) {
                screen.dialogTitle = task.title;
                screen.dialogMessage = task.message;
                screen.removeDialog(100);
                screen.showDialog(100);
            } else {
                screen.startIntentSafely(DefaultActionResolver.prepareDefaultAction(screen, tag, error).intent);
            }
        }
    }

    /** The list's update from the tag service: a wait dialog meanwhile, the entries again after. */
    static final class HistoryUpdateCallback implements HistoryUpdate.IHistoryUpdateListener {
        private final ScreenMyListsItems screen;

        HistoryUpdateCallback(ScreenMyListsItems screen) {
            this.screen = screen;
        }

        /**
         * Dialog 109 stays up until the update finishes. The list is then reloaded whether or not
         * anything changed.
         */
        public void onHistoryUpdateStarted() {
            screen.showDialog(109);
        }

        public void onHistoryUpdateFinished(boolean historyUpdated) {
            screen.removeDialog(109);
            screen.itemsAdapter.reload(null, null);
        }
    }
}
