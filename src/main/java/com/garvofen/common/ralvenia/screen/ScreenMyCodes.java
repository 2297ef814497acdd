/*
 * Runs the screen that lists the user's own codes, with a five-button menu added here and a hidden
 * panel of code types. A single itemsMode field decides what taps, double taps, long presses,
 * drops and menu clicks do. In DEFAULT a tap opens a code and a long press drags it onto the
 * share, edit or delete button. CREATE_A_CODE, SHARE, EDIT and DELETE are each entered and left
 * through their own button, which stays the only enabled one while the mode lasts. Deletions run
 * on a BackgroundExecutor and reorders go through parserCallback, and both end with a reload of
 * itemsAdapter on the UI thread. onResume reloads the list and, outside DEFAULT, reselects codes
 * by their rawData.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import com.ralvenia.sdk.barcode.ContentType;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.helpers.PluralsFormatter;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;
import com.garvofen.common.ralvenia.adapters.ItemAdapterBase;
import com.garvofen.common.ralvenia.adapters.ItemsAdapter;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemDoubleClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemLongClickListener;
import com.garvofen.common.ralvenia.listeners.OnSelectionChangedListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine;
import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.animation.AnimationFactory;
import com.garvofen.common.ralvenia.ui.drag.ActivityDragController;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.drag.IDragController;
import com.garvofen.common.ralvenia.ui.menu.IMenuListener;
import com.garvofen.common.ralvenia.ui.menu.ListPresenter;
import com.garvofen.common.ralvenia.ui.menu.MenuController;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.ApplicationDefaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registers itself as drop-flow, item tap, synchronization and menu listener, and as the
 * IItemsModeGetter that restoreSelectedItems asks for the current mode.
 */
public class ScreenMyCodes extends ActivityBase implements IDropFlowListener,
                                                                        OnItemClickListener,
                                                                        OnItemDoubleClickListener,
                                                                        OnItemLongClickListener,
                                                                        SynchronizationEngine.ISynchronizationListener,
                                                                        IMenuListener,
																        ApplicationDefaults.IItemsModeGetter {
    /**
     * Screen name passed as the first argument of every Analytics.logEvent call in this class.
     */
    public static final String CAPPTAIN_SCREEN_NAME = "screen_my_codes";

    /**
     * Pointer to the adapter object for handling the list of history items view
     */
    ItemsAdapter itemsAdapter = null;

    /**
     * View holding the list of history items
     */
    MultilineItemView itemsView = null;

    /**
     * Current mode the screen is running in.
     */
	ApplicationDefaults.ItemsMode itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;

    /**
     * One drag controller is shared by the DragLayer, the top menu and itemsAdapter, so a code
     * dragged from the list can land on a menu button or at another list position.
     */
    private IDragController dragController = null;

    /**
     * Storage calls for the list: removeTagByValue when deleting and clearItemsAsync when
     * reordering.
     */
    ApplicationParserCallback parserCallback = new ApplicationParserCallback();

    /**
     * Row of code-type buttons 300 to 304; INVISIBLE from onCreate until create mode is entered.
     */
    HorizontalListView codeTypesPanel = null;

    private ListPresenter itemsMenu = null;

    /**
     * Code used by the share dialog 105 and by the edit launch in onDropDone; it is set just
     * before either one runs.
     */
    HistoryItem selectedItem = null;

    /**
     * Top menu with ids 106 and 201 to 204; double taps, long presses and the selection counter
     * look up the delete button 203 in it.
     */
    MenuView menuView = null;

    /**
     * Controls codeTypesPanel. Its clicks reach onMenuItemClicked like the top menu's and are told
     * apart by ids 300 to 304.
     */
    private MenuController codeTypesMenuController = null;

    private ItemAdapterBase.IItemViewUpdateListener itemViewUpdateListener;

    /**
     * Title and message of error dialog 100, read when that dialog is built.
     */
    private String errorTitle = "";

    private String errorMessage = "";

    /**
     * One controller is handed to every MenuItem created in onCreate, in both menus.
     */
    private MenuItem.IMenuItemController menuItemController = new ItemsMenuController(this);

    /**
     * The nested handlers keep a reference to this screen and read or write its package-private
     * fields directly.
     */
    private OnSelectionChangedListener selectionListener = new SelectionChangedHandler(this);

    private View.OnClickListener clickListener = new ClickHandler(this);

    /**
     * Mode-aware tap handler given to itemsAdapter; ClickHandler routes icon taps through it too.
     */
    private OnItemClickListener itemClickListener = new ItemClickHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "on_create");
        setContentView(R.layout.screen_my_codes);
        final DragLayer dragLayer = (DragLayer) findViewById(R.id.drag_layer);
        dragController = new ActivityDragController(this);
        // Only the hookup to the layer is skipped when the layout has no drag layer.
        if (null != dragLayer) {
            dragLayer.setDragController(dragController);
        }
        menuView = (MenuView) findViewById(R.id.menu);
        // Top buttons at positions 0 to 4: create mode (106), share (201), edit (202), delete
        // (203) and delete all (204), matching the cases of onMenuItemClicked.
        menuView.getMenuController().addItem(
                MenuItemFactory.createMenuItem(this, 106,
                        menuItemController), 0, false);
            menuView.getMenuController().addItem(
                    MenuItemFactory.createMenuItem(this, 201,
                            menuItemController), 1, false);
        menuView.getMenuController().addItem(
                MenuItemFactory.createMenuItem(this, 202,
                        menuItemController), 2, false);
        menuView.getMenuController().addItem(
                MenuItemFactory.createMenuItem(this, 203,
                        menuItemController), 3, false);
        menuView.getMenuController().addItem(
                MenuItemFactory.createMenuItem(this, 204,
                        menuItemController), 4, false);
        // The menu both reports clicks and accepts dropped codes; a drop is checked in
        // onDropRequested and carried out in onDropDone.
        menuView.getMenuController().setMenuListener((IMenuListener) this);
        menuView.getMenuController().setDragController(dragController);
        menuView.getMenuController().setDropTargetEnabled(true);
        menuView.getMenuController().setDropFlowListener((IDropFlowListener) this);
        itemsView = (MultilineItemView) findViewById(R.id.items);
        itemsView.setVisibility(View.VISIBLE);
        // The list reports synchronization, taps, double taps, long presses and drops to this
        // screen; drops inside the list arrive as order changes.
        itemsAdapter = new ItemsAdapter(this, itemsView, null);
        itemsAdapter.setSynchronizationListener(this);
        itemsAdapter.setItemDoubleClickListener((OnItemDoubleClickListener) this);
        itemsAdapter.setItemLongClickListener((OnItemLongClickListener) this);
        itemsAdapter.setItemClickListener(itemClickListener);
        itemsAdapter.setDragController(dragController);
        itemsAdapter.setDragAllowed(true);
        itemsAdapter.setDropTargetEnabled(true);
        itemsAdapter.setDropFlowListener((IDropFlowListener) this);
        // Gets clickListener, which forwards a view's tag to the mode-aware tap handler.
        itemViewUpdateListener = ApplicationDefaults.getDefaultItemViewUpdateListener(
                this, itemsAdapter,
                clickListener);
        // Keeps the delete button's counter in step with the selection.
        itemsAdapter.setSelectionChangedListener(selectionListener);
        itemsAdapter.setItemViewUpdateListener(itemViewUpdateListener);
        itemsMenu = new ListPresenter(this, itemsView);
        itemsMenu.setAdapter(itemsAdapter);
        itemsMenu.setMaxLines(itemsView.getMaxLines());
        codeTypesPanel = (HorizontalListView) findViewById(R.id.screen_my_codes_code_types_panel);
        codeTypesMenuController = new MenuController(this, codeTypesPanel);
        codeTypesMenuController.setLayoutResId(R.layout.menu_item);
        codeTypesMenuController.setMenuListener((IMenuListener) this);
        // Hidden until create mode; showCodeTypesPanel and the animation listeners make it
        // visible.
        codeTypesPanel.setVisibility(View.INVISIBLE);
        // Buttons are appended in the order 300, 301, 302, 304, 303; onMenuItemClicked maps them
        // to WEB, CONTACT, CALL, SMS and TEXT.
        codeTypesMenuController.addItem(
                MenuItemFactory.createMenuItem(this, 300,
                        menuItemController), -1, false);
        codeTypesMenuController
                .addItem(MenuItemFactory.createMenuItem(this, 301,
                        menuItemController), -1, false);
        codeTypesMenuController.addItem(
                MenuItemFactory.createMenuItem(this, 302,
                        menuItemController), -1, false);
        codeTypesMenuController.addItem(
                MenuItemFactory.createMenuItem(this, 304,
                        menuItemController), -1, false);
        codeTypesMenuController.addItem(
                MenuItemFactory.createMenuItem(this, 303,
                        menuItemController), -1, false);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (null == dialog) {
            // Android caches a dialog per id after its first showDialog, so the values read here
            // stay fixed until removeDialog is called for that id.
            switch (id) {

                case 100: {
                    dialog = DialogFactory.createMessageDialog(this, 100,
                            "dialog_error", this.errorTitle, this.errorMessage,
                            null, true, null);
                    break;
                }

                case 102: {
                    // The count in the message comes from the selection when the dialog is built.
                    // Callers call removeDialog(102) before showDialog(102) so it is counted
                    // again; 3 selected codes give the plural form for 3.
                    final DeleteConfirmListener confirmListener = new DeleteConfirmListener(
                            this);
                    final DeleteCancelListener cancelListener = new DeleteCancelListener(
                            this);
                    dialog = DialogFactory
                            .createConfirmationDialog(
                                    this,
                                    102,
                                    "dialog_delete_confirmation",
                                    "",
                                    PluralsFormatter
                                            .format(
                                                    this,
                                                    R.plurals.code_delete_confirmation,
                                                    itemsAdapter.getSelectedItems()
                                                            .size(), true),
                                    confirmListener, true, cancelListener, true, null);
                    break;

                }

                case 103: {
                    final DeleteAllConfirmListener confirmListener = new DeleteAllConfirmListener(
                            this);
                    // Has no cancel listener, so declining changes nothing; confirming deletes
                    // every listed code through DeleteAllConfirmListener.
                    dialog = DialogFactory.createConfirmationDialog(
                            this,
                            103,
                            "dialog_delete_all_confirmation", "",
                            getResources().getString(R.string.code_delete_all_confirmation),
                            confirmListener, true, null, true,
                            null);
                    break;

                }

                case 104: {
                    // Shown when create is pressed while the list already holds 30 or more codes.
                    dialog = DialogFactory
                            .createMessageDialog(
                                    this,
                                    104,
                                    "dialog_max_my_codes_created",
                                    null,
                                    getResources().getString(R.string.message_codes_overflow),
                                    null, true, null);
                    break;
                }

                case 105: {
                    // Built for selectedItem at creation time; ShareDialogListener removes dialog
                    // 105 on dismiss, so the next share builds it again for the new item.
                    dialog = ShareUtils.createShareDialog(this,
                            105,
                            "dialog_share", selectedItem,
                            new ShareDialogListener(this));
                    break;

                }
                default:
                    break;
            }
        }
        if (null != dialog) {
            // Applies to every dialog built here; unhandled ids return null.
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
     * Receives drop after the user drop processed on the given target.
     */
    @Override
    public void onDropDone(View dropTarget, Object dragSource, DragData dragData) {
        // Only a HistoryItem dropped on a menu item is handled, and only in DEFAULT mode; in other
        // modes a drop does nothing.
        if (dragSource instanceof MenuItem) {
            if (dragData.type
                    .equals("HistoryItem")) {
                final int menuItemId = ((MenuItem) dragSource).getId();
                HistoryItem menuItem = null;

                menuItem = (HistoryItem) dragData.item;
                // Delete marks the dropped code as selected so dialog 102 counts 1; if declined,
                // DeleteCancelListener clears it again because the mode is still DEFAULT.
                if (203 == menuItemId &&
                        ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
                    itemsAdapter.setItemSelected(menuItem, true);
                    removeDialog(102);
                    showDialog(102);
                } else if (201 == menuItemId &&
                        ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
                    // Share builds dialog 105 for the dropped code.
                    selectedItem = menuItem;
                    showDialog(105);

                } else if (202 == menuItemId &&
                        ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
                    // Edit opens ScreenCreateCode filled with the code's content, type name, title
                    // and database id.
                    selectedItem = menuItem;
                    Intent intent = new Intent(this, ScreenCreateCode.class);
                    intent.putExtra("EXTRA_KEY_CODE_CONTENT", selectedItem.rawData);
                    intent.putExtra("EXTRA_KEY_CODE_CONTENT_TYPE",
                            selectedItem.contentType.name());
                    intent.putExtra("EXTRA_KEY_CODE_TITLE", selectedItem.title);
                    intent.putExtra("EXTRA_KEY_CODE_DATABASE_ID", selectedItem.databaseId);
                    this.startActivity(intent);
                    // Every startActivity in this class is followed by this call with the same
                    // intent.
                    ActivityLauncher.onActivityStarted(this,intent);
                }
            }
        }
    }

    /**
     * Checks if the drop is suitable for the given view and drop payload carried by the drag
     * data.
     */
    @Override
    public boolean onDropRequested(View dropTarget, Object dragSource, DragData dragData) {
        boolean result = false;
        // Disabled buttons refuse drops, and inside a mode that is every button but the mode's
        // own. Ids 1000 and above, 203 and 202 are accepted, and 201 only when the code's content
        // type is supported; 106 or 204 return false.
        if (dragSource instanceof MenuItem &&
                ((MenuItem) dragSource).isEnabled()) {
            if (dragData.type
                    .equals("HistoryItem")) {
                final HistoryItem item = (HistoryItem) dragData.item;
                final MenuItem menuItem = (MenuItem) dragSource;
                final int itemId = menuItem.getId();
                if (itemId >= 1000) {
                    result = true;
                } else if (203 == itemId) {
                    result = true;
                } else if (201 == itemId) {

                    result = ApplicationDefaults.isSupported(item.contentType);
                } else if (202 == itemId) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void onItemClicked(Object item) {
        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "my_codes_item_clicked");
        // Marks the code as last used before opening it.
        itemsAdapter.setLastUsedItem((HistoryItem) item);

        // Opens ScreenGenerateCode; the database id goes under EXTRA_KEY_MY_CODE_DATABASE_ID, a
        // different key from the one the edit launches use.
        final Intent intent = new Intent(this, ScreenGenerateCode.class);
        intent.putExtra("EXTRA_KEY_CODE_CONTENT", ((HistoryItem) item).rawData);
        intent.putExtra("EXTRA_KEY_CODE_TITLE", ((HistoryItem) item).title);
        intent.putExtra("EXTRA_KEY_CODE_CONTENT_TYPE", ((HistoryItem) item).contentType
                .name());
        intent.putExtra("EXTRA_KEY_MY_CODE_DATABASE_ID",
                ((HistoryItem) item).databaseId);
        startActivity(intent);
        ActivityLauncher.onActivityStarted(this, intent);
    }

    @Override
    public void onItemDoubleClicked(Object item) {
        // In DEFAULT this is the same as pressing delete, which enters delete mode if the list has
        // codes. In DELETE it is the same as long-pressing delete, which leaves the mode. Other
        // modes ignore double taps.
        if (ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
            onMenuItemClicked(menuView.getMenuController().getItem(203));
        } else if (ApplicationDefaults.ItemsMode.DELETE == itemsMode) {
            onMenuItemLongClick(menuView.getMenuController().getItem(203));
        }
    }

    @Override
    public void onItemLongClick(Object item) {
        HistoryItem baseItem = (HistoryItem) item;
        // A drag starts only in DEFAULT mode with at least one code, and only if the adapter
        // returns a view for the code.
        if (ApplicationDefaults.ItemsMode.DEFAULT == itemsMode && itemsAdapter.getCount() >= 1) {
            final HistoryItem menuItem = baseItem;

            View relativeView = itemsAdapter.getViewForItem(menuItem);
            if (null != relativeView) {
                // Copy drag carrying the code under the "HistoryItem" type that onDropRequested
                // and onDropDone check for.
                dragController.startDrag(relativeView, itemsAdapter, new DragData(menuView
                        .getItemView(), "HistoryItem",
                        menuItem), IDragController.DRAG_ACTION_COPY);
            }
        }
    }

    @Override
    public void onItemSynchronizationFinished(int messageId, SynchronizationEngine.SynchronizationError error) {
        switch (messageId) {

            case 4: {
                // Message 4 reloads without a completion listener, so no selection is restored.
                itemsAdapter.reload((IAsyncOperationListener) null, (Object) null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemSynchronizationStarted(int messageId) {
        switch (messageId) {
            default:
                break;
        }
    }

    @Override
    public void updateProgress(int strategyId) {
    }

    /**
     * Handles menu item click
     */
    @Override
    public void onMenuItemClicked(MenuItem item) {
        int itemId = item.getId();
        switch (itemId) {
            // In DEFAULT with fewer than 30 codes (29, say) the code types panel slides in; at 30
            // or more, dialog 104 is shown instead. In any other mode, pressing create returns to
            // DEFAULT and to the list.
            case 106: {
                if (ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
                    if (itemsAdapter.getCount() < 30) {
                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepareCreateCodeMode");
                        itemsMode = ApplicationDefaults.ItemsMode.CREATE_A_CODE;
                        showCodeTypesPanel(true);
                    } else {
                        showDialog(104);
                    }
                } else {
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancelCreateCodeMode");
                    itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
                    showItemsPanel(true);
                }
                break;
            }
            // Share and edit follow one pattern. From DEFAULT with a non-empty list the mode
            // switches and the other buttons are disabled; an empty list does nothing. Pressed
            // again, the button returns to DEFAULT.
            case 201: {
                if (ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
                    List items = itemsAdapter.getItems();
                    if (0 != items.size()) {
                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepareShareMode");
                        itemsMode = ApplicationDefaults.ItemsMode.SHARE;
                        enterShareMode();
                    }
                } else {
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancelShareMode");
                    itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
                    exitShareMode();
                }
                break;
            }
            case 202: {
                if (ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
                    List items = itemsAdapter.getItems();
                    if (0 != items.size()) {
                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepareEditMode");
                        itemsMode = ApplicationDefaults.ItemsMode.EDIT;
                        enterEditMode();
                    }
                } else {
                    itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancelEditMode");
                    exitEditMode();
                }
                break;
            }
            case 203: {
                if (ApplicationDefaults.ItemsMode.DEFAULT == itemsMode) {
                    List items = itemsAdapter.getItems();
                    if (0 != items.size()) {
                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepareDeleteMode");
                        itemsMode = ApplicationDefaults.ItemsMode.DELETE;
                        enterDeleteMode();
                    }
                } else {
                    // In DELETE mode a press with codes selected asks for confirmation; with none
                    // selected it leaves the mode.
                    List items = itemsAdapter.getSelectedItems();
                    if (0 != items.size()) {
                        removeDialog(102);
                        showDialog(102);
                    } else {
                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancelDeleteMode");
                        itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
                        exitDeleteMode();
                    }
                }
                break;
            }
            case 204: {
                // Asks for confirmation in any mode, but only when the list is not empty.
                List items = itemsAdapter.getItems();
                if (0 != items.size()) {
                    Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "menu_delete_all");
                    showDialog(103);
                }
                break;
            }
            case 300:
            case 301:
            case 302:
            case 303:
            case 304: {
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "menu_create_code");
                // Creates a new code of the chosen type with empty content; 303 reaches the final
                // fallback, TEXT.
                Intent intent = new Intent(getApplicationContext(), ScreenCreateCode.class);
                intent.putExtra("EXTRA_KEY_CODE_CONTENT_TYPE",
                        302 == itemId ? ContentType.CALL.name()
                        : 301 == itemId ? ContentType.CONTACT.name()
                        : 300 == itemId ? ContentType.WEB.name()
                        : 304 == itemId ? ContentType.SMS.name() : ContentType.TEXT.name());
                intent.putExtra("EXTRA_KEY_CODE_CONTENT", "");
                startActivity(intent);
                ActivityLauncher.onActivityStarted(this, intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles menu long item click
     */
    @Override
    public boolean onMenuItemLongClick(MenuItem item) {
        boolean result = false;
        final int itemId = item.getId();
        // Long clicks on delete are consumed in every mode but only act in DELETE; other buttons
        // return false.
        if (203 == itemId) {
            result = true;
            if (ApplicationDefaults.ItemsMode.DELETE == itemsMode) {
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancelDeleteMode");
                itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
                exitDeleteMode();
            }
        }
        return result;
    }

    @Override
    public void onOrderChangeDone(View dropTarget, Object dragSource, int dropPosition) {
        // Here the drag source is the list item, not a MenuItem. Its current index and the drop
        // position are passed on, and OrderChangeListener reloads once the new order is saved.
        HistoryItem item = (HistoryItem) dragSource;
        int fromIndex = itemsAdapter.indexOfItem(item);
        parserCallback.clearItemsAsync(fromIndex, dropPosition, new OrderChangeListener(this));
    }

    /**
     * Allows the order change only when the item moves to another position
     */
    @Override
    public boolean onOrderChangeRequested(View dropTarget, Object dragSource, int dropPosition) {
        int sourcePosition = itemsAdapter.indexOfItem((HistoryItem) dragSource);
        // Dragging the code at index 2 and dropping it at 2 returns false; dropping it at 4
        // returns true.
        return sourcePosition != dropPosition;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume in create mode goes back to DEFAULT and animates the list in again.
        if (ApplicationDefaults.ItemsMode.CREATE_A_CODE == itemsMode) {
            itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
            showItemsPanel(true);
            codeTypesPanel.refresh();
        } else if (ApplicationDefaults.ItemsMode.EDIT == itemsMode) {
            // EDIT mode stays on across the edit launch; only the items are updated.
            itemsAdapter.updateItems();
        }
        // The selection is saved as rawData before the reload and applied again by
        // SelectionRestoreListener. Create mode was reset above, so only SHARE, EDIT and DELETE
        // can get a selection back.
        itemsAdapter.reload(new SelectionRestoreListener(this), getSelectedItems());
    }

    @Override
    public void onSynchronizationFinished(int messageId, SynchronizationEngine.SynchronizationError error) {
    }

    @Override
    public void onSynchronizationStarted(int messageId) {
    }

    /**
     * Returns the rawData of each selected code in selection order, or an empty list if none is
     * selected. The selection survives a reload through these values, not through the item
     * objects.
     */
    public List getSelectedItems() {
        final List result = new ArrayList();
        final List selectedItems = itemsAdapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            for (int i = 0; i != selectedItems.size(); i++) {
                result.add(((HistoryItem) selectedItems.get(i)).rawData);
            }
        }
        return result;
    }

    /**
     * Selects every code whose rawData equals one of the saved values: saved "A" and "C" over
     * codes A, B and C selects A and C. Codes that share a rawData are all selected. Nothing
     * happens in DEFAULT mode or for an empty list. Costs codes times saved values comparisons.
     */
    public void restoreSelectedItems(List items,
                                     ApplicationDefaults.IItemsModeGetter itemsListener) {
        final int selectedItemsNumber = items.size();
        if (ApplicationDefaults.ItemsMode.DEFAULT != itemsListener.getItemsMode()
                && 0 != selectedItemsNumber) {
            final ItemsAdapter adapter = itemsAdapter;
            final List allItems = adapter.getItems();
            for (int i = 0; i != allItems.size(); i++) {
                final HistoryItem item = (HistoryItem) allItems.get(i);
                for (int k = 0; k != selectedItemsNumber; k++) {
                    Object content = items.get(k);
                    if (item.rawData.equals(content)) {
                        adapter.setItemSelected(item, true);
                        // One match is enough for this code, so the loop moves to the next one.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public ApplicationDefaults.ItemsMode getItemsMode() {
        return itemsMode;
    }

    /**
     * Only edit (202) stays enabled so it can end the mode; refreshViews redraws the rows in
     * selection mode.
     */
    private void enterEditMode() {
        itemsAdapter.setSelectionMode(true);
        itemsAdapter.refreshViews();
        MenuItemFactory.disableAllExcept(menuView, Arrays
                .asList(new Integer[]{202}));

    }

    /**
     * Leaving share, edit or delete mode turns selection mode off and enables the whole menu
     * again.
     */
    private void exitEditMode() {
        itemsAdapter.setSelectionMode(false);
        itemsAdapter.refreshViews();
        MenuItemFactory.enableAllExcept(menuView, null);
    }

    private void enterShareMode() {
        itemsAdapter.setSelectionMode(true);
        itemsAdapter.refreshViews();
        MenuItemFactory.disableAllExcept(menuView, Arrays
                .asList(new Integer[]{201}));

    }

    private void exitShareMode() {
        itemsAdapter.setSelectionMode(false);
        itemsAdapter.refreshViews();
        MenuItemFactory.enableAllExcept(menuView, null);
    }

    /**
     * Only delete (203) stays enabled; taps now toggle selection, and SelectionChangedHandler adds
     * the count to the button's title.
     */
    private void enterDeleteMode() {
        itemsAdapter.setSelectionMode(true);
        itemsAdapter.refreshViews();
        MenuItemFactory.disableAllExcept(menuView, Arrays
                .asList(new Integer[]{203}));

    }

    private void exitDeleteMode() {
        itemsAdapter.setSelectionMode(false);
        itemsAdapter.refreshViews();
        MenuItemFactory.enableAllExcept(menuView, null);
        // Strip the selection counter "(n)" from the delete item title
        MenuItem item = menuView.getMenuController().getItem(203);
        // "Delete (3)" splits to "Delete " and trims to "Delete"; a title without "(" comes back
        // unchanged.
        item.setTitle(item.getTitle().split(Pattern.quote("("))[0].trim());
    }

    private void showCodeTypesPanel(boolean animate) {
        // Only create stays enabled, so it can cancel. Both animations run for 400 ms, and UI
        // events are locked with 1L until HidePanelAnimationListener unlocks the same value when
        // the panel's slide-in ends.
        MenuItemFactory.disableAllExcept(menuView, Arrays
                .asList(new Integer[]{106}));
        if (animate) {
            // The list slides out and turns INVISIBLE at the end; the panel, INVISIBLE until now,
            // turns VISIBLE as its slide-in starts.
            Animation hide = AnimationFactory.createItemsExitAnimation(400);
            hide.setAnimationListener(new ShowPanelAnimationListener(this));
            Animation show = AnimationFactory.slideInPanel(400);
            show.setAnimationListener(new HidePanelAnimationListener(this));
            lockUiEvents(1L);
            itemsView.startAnimation(hide);
            codeTypesPanel.startAnimation(show);
        } else {
            // Without animation the swap happens at once and no events are locked.
            itemsView.setVisibility(View.INVISIBLE);
            codeTypesPanel.setVisibility(View.VISIBLE);
        }
    }

    private void showItemsPanel(boolean animate) {
        // The reverse swap: the list turns VISIBLE as it starts entering and its end unlocks
        // events; the panel is hidden once its slide-out ends.
        MenuItemFactory.enableAllExcept(menuView, null);
        if (animate) {
            Animation hide = AnimationFactory.createItemsEnterAnimation(400);
            hide.setAnimationListener(new ShowItemsAnimationListener(this));
            Animation show = AnimationFactory.slideOutPanel(400);
            show.setAnimationListener(new HideItemsAnimationListener(this));
            lockUiEvents(1L);
            itemsView.startAnimation(hide);
            codeTypesPanel.startAnimation(show);
        } else {
            itemsView.setVisibility(View.VISIBLE);
            codeTypesPanel.setVisibility(View.INVISIBLE);
        }
    }


    /** In delete mode the delete button tells how many codes are selected: "Delete (2)". */
    static final class SelectionChangedHandler implements OnSelectionChangedListener {
        private final ScreenMyCodes screen;

        SelectionChangedHandler(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onSelectionChanged(List selected) {
            // Acts only in DELETE mode; in other modes the title is left alone.
            if (ApplicationDefaults.ItemsMode.DELETE == screen.itemsMode) {
                MenuItem item = screen.menuView.getMenuController().getItem(203);
                // Any old counter is stripped before the new one is added, so counts don't stack:
                // "Delete (2)" with 3 selected becomes "Delete (3)", and with none it becomes
                // "Delete".
                String title = item.getTitle().split(Pattern.quote("("))[0].trim();
                item.setTitle(selected.isEmpty() ? title : title + " (" + selected.size() + ")");
            }
        }
    }

    /** A tap on a code's icon opens it, as a tap on the code does. */
    static final class ClickHandler implements View.OnClickListener {
        private final ScreenMyCodes screen;

        ClickHandler(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onClick(View view) {
            // The view's tag must be the HistoryItem. The tap then goes through the same mode
            // switch, so in delete mode it toggles selection instead of opening the code.
            screen.itemClickListener.onItemClicked(view.getTag());
        }
    }

    /** A tap on a code: shown; edited in edit mode; shared in share mode; selected in delete mode. */
    static final class ItemClickHandler implements OnItemClickListener {
        private final ScreenMyCodes screen;

        ItemClickHandler(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onItemClicked(Object item) {
            final HistoryItem code = (HistoryItem) item;
            // DEFAULT and CREATE_A_CODE reach the default branch and open the code.
            switch (screen.itemsMode) {
                case EDIT: {
                    // Fills ScreenCreateCode with the same extras as a drop on edit; edit mode
                    // stays on afterwards.
                    screen.itemsAdapter.setLastUsedItem(code);
                    final Intent intent = new Intent(screen, ScreenCreateCode.class);
                    intent.putExtra("EXTRA_KEY_CODE_CONTENT", code.rawData);
                    intent.putExtra("EXTRA_KEY_CODE_CONTENT_TYPE", code.contentType.name());
                    intent.putExtra("EXTRA_KEY_CODE_TITLE", code.title);
                    intent.putExtra("EXTRA_KEY_CODE_DATABASE_ID", code.databaseId);
                    screen.startActivity(intent);
                    ActivityLauncher.onActivityStarted(screen, intent);
                    break;
                }
                case SHARE:
                    // Codes with unsupported types are ignored, so share mode lasts until a
                    // supported code is tapped or share is pressed again.
                    if (ApplicationDefaults.isSupported(code.contentType)) {
                        screen.selectedItem = code;
                        screen.showDialog(105);
                    }
                    break;
                case DELETE:
                    // After toggling, the delete button either confirms or leaves the mode,
                    // depending on whether anything is selected.
                    screen.itemsAdapter.toggleSelection(code);
                    break;
                default:
                    screen.onItemClicked(code);
                    break;
            }
        }
    }

    /** The selected codes leave my codes; delete mode ends. */
    static final class DeleteConfirmListener implements DialogInterface.OnClickListener {
        private final ScreenMyCodes screen;

        DeleteConfirmListener(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Copies the selection before exitDeleteMode runs, so the background loop works on its
            // own snapshot.
            delete(screen, new ArrayList(screen.itemsAdapter.getSelectedItems()));
            // A delete that started from a drop runs in DEFAULT mode, where there is no mode to
            // leave.
            if (ApplicationDefaults.ItemsMode.DELETE == screen.itemsMode) {
                screen.itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
                screen.exitDeleteMode();
            }
        }

        /**
         * Removes each code by its rawData on a background thread, then reloads on the UI thread,
         * because views may only be changed there. With an empty list nothing is removed, but the
         * list still reloads.
         */
        static void delete(final ScreenMyCodes screen, final List codes) {
            new BackgroundExecutor().execute(new Runnable() {
                public void run() {
                    for (Object code : codes) {
                        screen.parserCallback.removeTagByValue(((HistoryItem) code).rawData);
                    }
                    screen.runOnUiThread(new Runnable() {
                        public void run() {
                            screen.itemsAdapter.reload(null, null);
                        }
                    });
                }
            });
        }
    }

    /** No deletion: the code dropped on delete is no longer selected. */
    static final class DeleteCancelListener implements DialogInterface.OnClickListener {
        private final ScreenMyCodes screen;

        DeleteCancelListener(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onClick(DialogInterface dialog, int which) {
            // In DELETE mode the selection is kept and delete mode goes on.
            if (ApplicationDefaults.ItemsMode.DEFAULT == screen.itemsMode) {
                screen.itemsAdapter.clearSelection();
            }
        }
    }

    /**
     * Deletes every listed code by the same path as the selection delete, and leaves the mode as
     * it is.
     */
    static final class DeleteAllConfirmListener implements DialogInterface.OnClickListener {
        private final ScreenMyCodes screen;

        DeleteAllConfirmListener(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onClick(DialogInterface dialog, int which) {
            DeleteConfirmListener.delete(screen, new ArrayList(screen.itemsAdapter.getItems()));
        }
    }

    /** The share dialog closed: share mode ends. */
    static final class ShareDialogListener implements DialogInterface.OnDismissListener {
        private final ScreenMyCodes screen;

        ShareDialogListener(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onDismiss(DialogInterface dialog) {
            // Dropping the cached dialog makes the next showDialog(105) build one for the new
            // selectedItem.
            screen.removeDialog(105);
            // A share that started from a drop happens in DEFAULT mode, with no mode to leave.
            if (ApplicationDefaults.ItemsMode.SHARE == screen.itemsMode) {
                screen.itemsMode = ApplicationDefaults.ItemsMode.DEFAULT;
                screen.exitShareMode();
            }
        }
    }

    /** The new order is stored: the codes are shown in it. */
    static final class OrderChangeListener implements ApplicationParserCallback.IDataBaseSaveMyListItemsCallback {
        private final ScreenMyCodes screen;

        OrderChangeListener(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onSaveToDataBaseComplete() {
            // Posted with runOnUiThread so the adapter reloads on the main thread, whichever
            // thread reports completion.
            screen.runOnUiThread(new Runnable() {
                public void run() {
                    screen.itemsAdapter.reload(null, null);
                }
            });
        }
    }

    /**
     * Completes the reload started in onResume: treats the returned Object as the saved rawData
     * list and reselects codes, with this screen as the source of the mode.
     */
    static final class SelectionRestoreListener implements IAsyncOperationListener {
        private final ScreenMyCodes screen;

        SelectionRestoreListener(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onOperationComplete(boolean success, Object selected) {
            screen.restoreSelectedItems((List) selected, screen);
        }
    }

    /** The swap between the codes and the code types panel: each view shows or hides as its animation runs. */
    static class ShowPanelAnimationListener implements Animation.AnimationListener {
        final ScreenMyCodes screen;

        ShowPanelAnimationListener(ScreenMyCodes screen) {
            this.screen = screen;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * The base class is used as is for the list's slide-out and hides the list when it ends.
         */
        public void onAnimationEnd(Animation animation) {
            screen.itemsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attached to the panel's slide-in: shows the panel as it starts and releases the UI lock
     * taken in showCodeTypesPanel when it ends.
     */
    static final class HidePanelAnimationListener extends ShowPanelAnimationListener {
        HidePanelAnimationListener(ScreenMyCodes screen) {
            super(screen);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            screen.codeTypesPanel.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            screen.unlockUiEvents(1L);
        }
    }

    /**
     * Attached to the list's enter animation in showItemsPanel: shows the list as it starts and
     * unlocks UI events when it ends.
     */
    static final class ShowItemsAnimationListener extends ShowPanelAnimationListener {
        ShowItemsAnimationListener(ScreenMyCodes screen) {
            super(screen);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            screen.itemsView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            screen.unlockUiEvents(1L);
        }
    }

    /**
     * Attached to the panel's slide-out: keeps the inherited empty start and hides the panel when
     * it ends.
     */
    static final class HideItemsAnimationListener extends ShowPanelAnimationListener {
        HideItemsAnimationListener(ScreenMyCodes screen) {
            super(screen);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            screen.codeTypesPanel.setVisibility(View.INVISIBLE);
        }
    }
}
