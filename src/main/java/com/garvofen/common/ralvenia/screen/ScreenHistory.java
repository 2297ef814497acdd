/*
 * Shows the scan history as a filterable list of codes and handles what can be done with them:
 * reopening a code through the SDK parser, deleting, retitling, sharing and adding codes to user
 * lists. The itemsMode field acts as a state machine. Menu buttons 201 to 205 move it from DEFAULT
 * into one mode and back; entering turns on selection in the ItemAdapter and disables every other
 * button, and leaving undoes both. Dialogs are built by integer id in onCreateDialog from fields
 * such as selectedItem, selectedList and the error texts, so callers set those fields and call
 * removeDialog before showDialog when the content must change. A tapped code is parsed
 * asynchronously, and pendingTag, guarded by the screen's own lock, lets only the latest request
 * reach the UI thread. Drag and drop between codes, the bottom menu and the lists panel leads to
 * the same dialogs, and small static nested classes holding the screen carry every callback.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.adapters.ItemAdapter;
import com.garvofen.common.ralvenia.adapters.ItemAdapterBase.IItemViewUpdateListener;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.application.ParseTask;
import com.garvofen.common.ralvenia.application.DefaultActionResolver;
import com.garvofen.common.ralvenia.application.TagExecuteManager;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit;
import com.garvofen.common.ralvenia.data.update.HistoryUpdate;
import com.garvofen.common.ralvenia.database.utils.ThumbHistoryType;
import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemDoubleClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemLongClickListener;
import com.garvofen.common.ralvenia.listeners.OnSelectionChangedListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.ISynchronizationListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.animation.AnimationFactory;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit.ButtonSet;
import com.garvofen.common.ralvenia.ui.dialogs.LoadingDialog;
import com.garvofen.common.ralvenia.ui.drag.ActivityDragController;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.drag.IDragController;
import com.garvofen.common.ralvenia.ui.menu.IMenuListener;
import com.garvofen.common.ralvenia.ui.menu.ListPresenter;
import com.garvofen.common.ralvenia.ui.menu.MenuController;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuItem.IMenuItemController;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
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

public class ScreenHistory extends ActivityBase implements
                IParserCallback, IDropFlowListener, OnItemClickListener, OnItemDoubleClickListener, OnItemLongClickListener,
                ISynchronizationListener, IMenuListener, IItemsModeGetter {

        /**
         * Pairs each history filter with an index and a query fragment over the thumb_url column.
         * FilterChangedListener passes only the query to the adapter.
         */
        public static enum HistoryIndexer {
                ALL(INDEX_ALL, ThumbHistoryType.ALL.text),
                PRODUCT(INDEX_PRODUCT, HistoryUtils.getThumbValue(ContentType.PRODUCT)),
                /**
                 * A filter covering several content types joins their thumb values with "' OR
                 * thumb_url='". The fragment therefore leaves the first value's opening quote and
                 * the last value's closing quote to the text it is inserted into.
                 */
                WEB(INDEX_WEB, HistoryUtils.getThumbValue(ContentType.WEB) + "' OR " +
                                "thumb_url" + "='" + HistoryUtils.getThumbValue(ContentType.INDIRECT_WEB) + "' OR " +
                                "thumb_url" + "='" + HistoryUtils.getThumbValue(ContentType.ANDROID_MARKET)),
                CONTACT(INDEX_CONTACT, HistoryUtils.getThumbValue(ContentType.CONTACT) + "' OR " +
                                "thumb_url" + "='" + HistoryUtils.getThumbValue(ContentType.INDIRECT_CONTACT)),
                PHONE(INDEX_PHONE, HistoryUtils.getThumbValue(ContentType.CALL)),
                SMS(INDEX_SMS, HistoryUtils.getThumbValue(ContentType.SMS) + "' OR " +
                                "thumb_url" + "='" + HistoryUtils.getThumbValue(ContentType.MMS)),
                NOTES(INDEX_NOTES, HistoryUtils.getThumbValue(ContentType.TEXT));

                public int index = 0;
                public String query = "";

                HistoryIndexer(int index, String query) {
                        this.index = index;
                        this.query = query;
                }
        };

        /**
         * These values follow the enum's declaration order, 0 for ALL up to 6 for NOTES. Because
         * they are compile-time constants, the enum constants can use them even though they are
         * declared later.
         */
        public static final int INDEX_ALL = 0;
        public static final int INDEX_PRODUCT = 1;
        public static final int INDEX_WEB = 2;
        public static final int INDEX_CONTACT = 3;
        public static final int INDEX_PHONE = 4;
        public static final int INDEX_SMS = 5;
        public static final int INDEX_NOTES = 6;

        /**
         * Every Analytics.logEvent call in this screen uses this value as its first argument, so
         * all events here are grouped under one screen name.
         */
        public static final String CAPPTAIN_SCREEN_NAME = "screen_history";

        /**
         * Built in onCreate by ApplicationDefaults from the adapter and viewClickListener, so
         * tapping a code's icon view is routed back to onItemClicked.
         */
        private IItemViewUpdateListener itemViewUpdateListener;

        ItemAdapter itemAdapter;

        /**
         * getDeleteAllMessage reads these buttons to name the active filter. The group's listener,
         * not these fields, drives the actual filtering.
         */
        RadioButton allFilterRadioButton;
        private RadioButton smsFilterRadioButton;
        private RadioButton productFilterRadioButton;
        private RadioButton webFilterRadioButton;
        private RadioButton textFilterRadioButton;
        private RadioButton callFilterRadioButton;
        private RadioButton contactFilterRadioButton;
        private RadioGroup filterRadioGroup;

        /**
         * Hosts the user lists. onCreate makes it INVISIBLE, it slides in with add-to-list mode
         * and slides out again afterwards.
         */
        HorizontalListView myListsPanel;

        /**
         * Bottom menu holding buttons 201 to 205. Its controller is separate from menuController,
         * which drives the lists panel.
         */
        MenuView menuView = null;
        IMenuItemController menuItemController = new ItemsMenuController(this);

        /**
         * Controller of the lists panel. Its items with ids of 1000 or more are the user lists
         * counted by countUserLists and getListNames.
         */
        MenuController menuController = null;
        MultilineItemView itemsView = null;
        ListPresenter listPresenter = null;

        View myListsPresenterView = null;

        /**
         * The tag whose parse result may still update the UI. It is read and written only under
         * the screen's lock: in onItemClicked, cancelPendingParse, onParsingFinished and
         * ParsingFinishedRunnable.
         */
        Tag pendingTag = null;

        /**
         * Read only when dialog 100 is created, so a new text shows only after removeDialog(100)
         * is called.
         */
        String errorTitle = "";
        String errorMessage = "";

        /**
         * Feed dialog 112 in the same way, set by ParsingFinishedRunnable just before it rebuilds
         * that dialog.
         */
        String offlineTitle = "";
        String offlineMessage = "";

        /**
         * Keeps the last action resolved for a reopened code. ParsingFinishedRunnable reads its
         * action, title and message right after assigning it.
         */
        ParseTask parseTask = null;

        // application specific parsing callback
        ApplicationParserCallback mParserCallback = new ApplicationParserCallback();

        /**
         * The code the edit dialog (104) and the share dialog (114) are built for. It is set by a
         * drop, or by a tap in edit or share mode.
         */
        HistoryItem selectedItem = null;

        private IDragController dragController = null;

        /**
         * Set to true while edit dialog 104 is being built. Saving or cancelling that dialog sets
         * it back to false.
         */
        boolean editing = false;
        /**
         * Set in showAddToListMode to the presenter's current index, or to -1, before
         * hideAddToListMode reads it. The initial value is overwritten before any read.
         */
        int savedFilterIndex = INDEX_CONTACT;
        /**
         * The list that codes are added to. It is set from the data of a menu item, either on a
         * drop onto a user list or on a tap on a list in add-to-list mode.
         */
        ListItem selectedList = null;

        /**
         * Holds the two codes of a drop of one code onto another: the target first, then the
         * dragged code. They wait for the create-list dialog (106), and CreateListDismissListener
         * clears them when it closes.
         */
        List pendingMergeItems = new ArrayList<HistoryItem>();

        /**
         * Together with updateDone, this lets the history update task in onCreate start at most
         * once for each screen instance.
         */
        boolean updateStarted = false;
        private boolean updateDone = false;

        /**
         * The no-argument Handler binds to the looper of the thread that constructs the activity,
         * so the posted tips task runs on the UI thread.
         */
        private Handler handler = new Handler();
        private Runnable dismissTipsTask = new DismissTipsTask(this);

        /**
         * Picks the plural form from count, so a single selected code and several codes get
         * differently worded confirmations.
         */
        private String getDeleteItemsMessage(int count){
                return PluralsFormatter.format(this, R.plurals.history_delete_items_confirmation, count, true);

        }

        /**
         * Entering delete mode: refreshViews redraws the codes with selection shown, and only the
         * delete button stays enabled so it can confirm or cancel.
         */
        private void showDeleteModeMenu(){
                itemAdapter.setSelectionMode(true);
                itemAdapter.refreshViews();
                // 203: delete menu item
                MenuItemFactory.disableAllExcept(menuView, Arrays.asList(new Integer[]{203}));
        }

        /**
         * Any Throwable from startActivity, for example when no app handles the intent, is shown
         * as error dialog 100 with an empty title. ActivityLauncher is told only after a
         * successful start.
         */
        private void launchIntent(final Intent intent){
                try{
                        startActivity(intent);
                        ActivityLauncher.onActivityStarted(this, intent);
                }catch (Throwable th){
                        errorTitle = "";
                        errorMessage = getResources().getString(R.string.message_cannot_execute_code);
                        showDialog(100);
                }
        }

    /**
     * The key is the code's raw data. The parsing flag marks the code while its parse runs. If no
     * code matches the key, nothing changes.
     */
    final void setItemFlag(String key, boolean flag){
        HistoryItem item = itemAdapter.findItem(key);
        if(null != item){
        	item.parsing = flag;
        	itemAdapter.refreshItem(item);
        }
    }

        /**
         * Keeps the counter in the delete and lists button titles in step with the adapter's
         * selection.
         */
        private OnSelectionChangedListener selectionListener = new SelectionChangedListener(this);

        private View.OnClickListener viewClickListener = new ViewClickListener(this);

        /**
         * true starts a delay of 1000 ms before the tips dialog (113) shows, so tips appear only
         * when a parse takes longer than a second. false cancels that delay and removes the
         * dialog.
         */
        private void scheduleTipsDialog(boolean show){
                if(show){
                        handler.removeCallbacks(dismissTipsTask);
                        // Removing the callback first keeps at most one tips task pending when
                        // parses follow each other.
                        handler.postDelayed(dismissTipsTask, 1000);
                }else{
                        handler.removeCallbacks(dismissTipsTask);
                        // removeDialog dismisses the tips dialog if it is showing and drops it, so
                        // the next showDialog(113) builds it again.
                        removeDialog(113);
                }
        }

        /**
         * DEFAULT, DELETE, EDIT, ADD_TO_LIST or SHARE. Taps, drops, double taps and menu clicks
         * all branch on it, and the only place it leaves DEFAULT is onMenuItemClicked.
         */
        ItemsMode itemsMode = ItemsMode.DEFAULT;

        /**
         * Leaving delete mode: selection is turned off, all buttons are enabled again, and the
         * counter that SelectionChangedListener added to the delete button's title is removed.
         */
        private void hideDeleteModeMenu(){
                itemAdapter.setSelectionMode(false);
                itemAdapter.refreshViews();

                MenuItemFactory.enableAllExcept(menuView, null);

                // fix the string -> 'result (num_selected)' => 'result'
                MenuItem item = menuView.getMenuController().getItem(203);
                // Everything before the first "(" is kept and trimmed, so "Delete (2)" becomes
                // "Delete". A title without a counter stays as it is.
                item.setTitle(item.getTitle().split(Pattern.quote("("))[0].trim());
        }

        /**
         * Entering add-to-list mode: only the lists button stays enabled, the filters fade in and
         * the lists panel slides in while the presenter's height grows, all over 400 ms.
         */
        private void showAddToListMode(){
                // 205: lists menu item
                MenuItemFactory.disableAllExcept(menuView, Arrays.asList(new Integer[]{205}));
                listPresenter.getCurrentIndex();
                final int fadeDuration = 400;
                final View filters = findViewById(R.id.history_filters);
                // FiltersShowListener makes the filters VISIBLE as soon as the fade starts, so the
                // fade-in can be seen.
                Animation fadeIn = AnimationFactory.fadeIn(fadeDuration);
                fadeIn.setAnimationListener(new FiltersShowListener(this, filters));
                Animation slideIn = AnimationFactory.slideInPanel(fadeDuration);
                slideIn.setAnimationListener(new ListShowListener(this));
                // Grows the lists presenter from a height of 0 to one menu button height during
                // the same 400 ms.
                Animation listSlideIn = AnimationFactory.animateHeight(myListsPresenterView, 0, (int)getResources().getDimension(R.dimen.menu_button_height), fadeDuration);
                // A saved index records that the presenter was on its last index, and -1 records
                // any other index. hideAddToListMode turns selection off in either case.
                if(listPresenter.getCurrentIndex() == listPresenter.getLastIndex()){
                        savedFilterIndex = listPresenter.getCurrentIndex();
                }else
                        savedFilterIndex = -1;

                // When the presenter is on its last index, UI events are locked with flag 1, and
                // selection and the animations wait for itemsView's animation through
                // ShowModeRunnable. ListShowListener unlocks flag 1 when the slide-in ends.
                // Otherwise selection and the animations start at once.
                if(-1 != savedFilterIndex){
                        lockUiEvents(1L);
                        AnimationFactory.runAfterAnimation(itemsView, new ShowModeRunnable(this, slideIn, listSlideIn, filters, fadeIn), null);
                }else{
                        itemAdapter.setSelectionMode(true);
                        itemAdapter.refreshViews();
                        myListsPanel.startAnimation(slideIn);
                        myListsPresenterView.startAnimation(listSlideIn);
                        filters.startAnimation(fadeIn);
                }
        }

        /**
         * Undoes showAddToListMode: all buttons are enabled again, the counter is removed from the
         * lists button title, the filters fade out and the panel slides away while the presenter's
         * height returns to 0.
         */
        private void hideAddToListMode(){
                MenuItemFactory.enableAllExcept(menuView, null);

                // fix the string -> 'result (num_selected)' => 'result'
                MenuItem item = menuView.getMenuController().getItem(205);
                item.setTitle(item.getTitle().split(Pattern.quote("("))[0].trim());

                final View filters = findViewById(R.id.history_filters);
                // FiltersHideListener sets the filters to GONE when the fade ends, so they take no
                // space after add-to-list mode.
                Animation fadeOut = AnimationFactory.fadeOut(400);
                fadeOut.setAnimationListener(new FiltersHideListener(this, filters));

                Animation listSlideOut = AnimationFactory.animateHeight(myListsPresenterView, (int)getResources().getDimension(R.dimen.menu_button_height), 0, 400);
                // ListHideListener leaves the panel INVISIBLE when the slide ends, matching the
                // state onCreate sets.
                Animation slideOut = AnimationFactory.slideOutPanel(400);
                slideOut.setAnimationListener(new ListHideListener(this));
                // Selection is turned off before the panels animate out, so the codes lose their
                // check boxes while the lists panel leaves.
                if(-1 == savedFilterIndex){
                        itemAdapter.setSelectionMode(false);
                        itemAdapter.refreshViews();
                        myListsPanel.startAnimation(slideOut);
                        myListsPresenterView.startAnimation(listSlideOut);
                        filters.startAnimation(fadeOut);
                }else{
                        itemAdapter.setSelectionMode(false);
                        itemAdapter.refreshViews();
                        myListsPanel.startAnimation(slideOut);
                        myListsPresenterView.startAnimation(listSlideOut);
                        filters.startAnimation(fadeOut);
                }
        }

        /**
         * Entering share mode: selection is shown and only the share button stays enabled, so that
         * button now cancels the mode. ItemSelectionClickListener opens the share dialog for a
         * tapped code.
         */
        private void showShareMode(){
                itemAdapter.setSelectionMode(true);
                itemAdapter.refreshViews();
                // 201: share menu item
                MenuItemFactory.disableAllExcept(menuView, Arrays.asList(new Integer[]{201}));
        }

        /**
         * No title is fixed here because SelectionChangedListener never adds a counter to the
         * share button.
         */
        private void hideShareMode(){
                itemAdapter.setSelectionMode(false);
                itemAdapter.refreshViews();
                MenuItemFactory.enableAllExcept(menuView, null);
        }

        /**
         * Titles of the lists panel's items with ids of 1000 or more, in panel order. If the panel
         * holds no user lists, the result is empty.
         */
        final List getListNames(){
                List s = new ArrayList();
                for (MenuItem menuItem : (List<MenuItem>) menuController.getItems()) {
                        // ids from 1000 on are user lists
                        if(menuItem.getId() >= 1000){
                                s.add(menuItem.getTitle());
                        }
                }
                return s;
        }

        /**
         * Counts the same items as getListNames. onDropDone compares the count against its limit
         * of 30 user lists.
         */
        private int countUserLists(){
                int count = 0;
                for (MenuItem menuItem : (List<MenuItem>) menuController.getItems()) {
                        if(menuItem.getId() >= 1000){
                                count++;
                        }
                }
                return count;
        }

        @Override
        public ItemsMode getItemsMode() {
                return itemsMode;
        }

        /**
         * With the "all" filter the confirmation covers the whole history. Otherwise the first
         * checked filter's name is put into a format string. If no filter button is checked, the
         * name is empty.
         */
        private String getDeleteAllMessage(){
                String message;
                if(allFilterRadioButton.isChecked()){
                        message = getResources().getString(R.string.history_delete_all_history_confirmation);
                }else{
                        String filter = "";
                        if(productFilterRadioButton.isChecked()){
                                filter = getResources().getString(R.string.history_filter_product);
                        }else

                                if(webFilterRadioButton.isChecked()){
                                        filter = getResources().getString(R.string.history_filter_web);
                                }else

                                        if(contactFilterRadioButton.isChecked()){
                                                filter = getResources().getString(R.string.history_filter_contact);
                                        }else

                                                if(callFilterRadioButton.isChecked()){
                                                        filter = getResources().getString(R.string.history_filter_call);
                                                }else

                                                        if(smsFilterRadioButton.isChecked()){
                                                                filter = getResources().getString(R.string.history_filter_sms);
                                                        }else

                                                                if(textFilterRadioButton.isChecked()){
                                                                        filter = getResources().getString(R.string.history_filter_text);
                                                                }

                        message = String.format(getResources().getString(R.string.history_delete_all_filter_items_confirmation), filter);
                }
                // A question mark is appended only when the text doesn't already end in one. For
                // example, a message ending in "items" gains "?", and one ending in "?" stays as
                // it is.
                if('?' != message.charAt(message.length()-1))
                        message += "?";

                return message;
        }

        /**
         * The content view is set before any findViewById. The drag controller is built first
         * because the menu, the adapter and the lists controller all share it.
         */
        @Override
        public void onCreate(android.os.Bundle savedInstanceState){

                super.onCreate(savedInstanceState);
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "on_create");
                setContentView(R.layout.screen_history);

                // The drag layer is optional in the layout. Without it the controller is still
                // created, but no layer is attached.
                DragLayer dragLayer = (DragLayer) findViewById(R.id.drag_layer);
                dragController = new ActivityDragController(this);
                if (dragLayer != null) {
                        dragLayer.setDragController(dragController);
                }

                menuView = (MenuView) findViewById(R.id.menu);
                // Buttons are added in the order lists (205), share (201), edit (202), delete
                // (203) and delete all (204). Their clicks reach onMenuItemClicked through the
                // menu listener.
                menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 205, menuItemController), -1, false);
                menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 201, menuItemController), -1, false);
                menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 202, menuItemController), -1, false);
                menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 203, menuItemController), -1, false);
                menuView.getMenuController().addItem(MenuItemFactory.createMenuItem(this, 204, menuItemController), -1, false);

                // Drops onto the bottom menu go to onDropRequested and onDropDone with a MenuItem
                // as the target.
                menuView.getMenuController().setMenuListener(this);
                menuView.getMenuController().setDragController(dragController);
                menuView.getMenuController().setDropTargetEnabled(true);
                menuView.getMenuController().setDropFlowListener(this);

                itemsView = (MultilineItemView) findViewById(R.id.items);
                itemsView.setVisibility(View.VISIBLE);

                // Tap, double tap and long press go to this screen. Drops on codes go to the drop
                // flow methods with a HistoryItem as the target, and several codes can be selected
                // at once.
                itemAdapter = new ItemAdapter(this, itemsView, null);
                itemAdapter.setItemClickListener(this);
                itemAdapter.setItemDoubleClickListener(this);
                itemAdapter.setItemLongClickListener(this);
                // The secondary click listener, ItemSelectionClickListener, decides what a tap
                // does in each mode.
                itemAdapter.setSecondaryItemClickListener(itemClickListener);
                itemAdapter.setDragController(dragController);
                itemAdapter.setDragAllowed(true);
                itemAdapter.setDropTargetEnabled(true);
                itemAdapter.setMultiSelect(true);
                itemAdapter.setDropFlowListener(this);
                itemAdapter.setSelectionChangedListener(selectionListener);
                itemViewUpdateListener = ApplicationDefaults.getDefaultItemViewUpdateListener(this, itemAdapter, viewClickListener);
                itemAdapter.setItemViewUpdateListener(itemViewUpdateListener);

                // The presenter pages the adapter's codes across at most as many lines as
                // itemsView has. showAddToListMode reads its current and last indexes.
                listPresenter = new ListPresenter(this, itemsView);
                listPresenter.setAdapter(itemAdapter);
                listPresenter.setMaxLines(itemsView.getMaxLines());

                listPresenter.setAdapter(itemAdapter);

                allFilterRadioButton = (RadioButton)findViewById(R.id.screen_history_filter_all_radiobutton);
                smsFilterRadioButton = (RadioButton)findViewById(R.id.screen_history_filter_sms_radiobutton);
                webFilterRadioButton = (RadioButton)findViewById(R.id.screen_history_filter_web_radiobutton);
                textFilterRadioButton = (RadioButton)findViewById(R.id.screen_history_filter_text_radiobutton);
                callFilterRadioButton = (RadioButton)findViewById(R.id.screen_history_filter_call_radiobutton);
                contactFilterRadioButton = (RadioButton)findViewById(R.id.screen_history_filter_vcard_radiobutton);
                productFilterRadioButton = (RadioButton)findViewById(R.id.screen_history_filter_product_radiobutton);

                filterRadioGroup = (RadioGroup)findViewById(R.id.screen_history_filter_radiogroup);
                // The listener is attached only after itemAdapter exists, because
                // FilterChangedListener calls setFilter on the adapter.
                filterRadioGroup.setOnCheckedChangeListener(mFilterChangedListener);

                // the "all" filter is selected by default
                allFilterRadioButton.setChecked(true);

                myListsPanel = (HorizontalListView)findViewById(R.id.history_my_lists_panel);
                // A second MenuController, this one over the lists panel. Its items are the user
                // lists that codes can be dropped on or chosen in add-to-list mode.
                menuController = new MenuController(this, myListsPanel);
                menuController.setLayoutResId(R.layout.menu_item);

                menuController.setMenuListener(this);
                menuController.setDragController(dragController);
                menuController.setDropTargetEnabled(true);
                menuController.setDropFlowListener(this);

                // The panel starts INVISIBLE, and ListShowListener makes it VISIBLE when its
                // slide-in starts.
                myListsPanel.setVisibility(View.INVISIBLE);
                myListsPresenterView = (View)findViewById(R.id.history_my_lists_panel_presenter);

                // Both flags are set before the task is built, so a second pass cannot start
                // another update. HistoryUpdateListener shows the wait dialog and reloads the
                // codes when the task finishes.
                try{
                        if(!updateDone && !updateStarted){
                                updateStarted = true;
                                updateDone = true;
                                HistoryUpdate.createUpdateTask(this,
                                                HistoryUpdate.UPDATE_HISTORY_TAG, new HistoryUpdateListener(this)).execute(new Void[0]);
                        }
                }catch (Throwable throwable){
                        updateStarted = false;
                        updateDone = true;
                }
        }

        /**
         * Called by Android's managed dialogs the first time each id is shown. The result is
         * cached until removeDialog(id), which is why callers remove a dialog whose text depends
         * on fields that have changed.
         */
        @Override
        public Dialog onCreateDialog(int id){
                Dialog dialog = null;
                if(null == dialog){
                        switch (id){

                                // Offline notice, with its title and message taken from the fields
                                // that ParsingFinishedRunnable filled.
                                case 112:
                                        dialog = DialogFactory.createTextDialog(this, 112,
                                                        "dialog_offline_text",
                                                        offlineTitle, offlineMessage, null);
                                        break;

                                case 113:
                                        dialog = AppContext.getInstance().getTipsManager().createDialog(this, 113, "dialog_tips");
                                        break;

                                case 100: {

                                        dialog = DialogFactory.createMessageDialog(this, 100,
                                                        "dialog_error", errorTitle, errorMessage, null, true, null);
                                }

                                break;

                                // Delete confirmation. The count of selected codes is read when
                                // the dialog is built, so callers call removeDialog(102) first.
                                // For example, one code dropped on delete gives the single-item
                                // message.
                                case 102: {

                                        final DeleteItemsListener yesListener = new DeleteItemsListener(this);

                                        final DeleteCancelListener cancelListener = new DeleteCancelListener(this);

                                        dialog = DialogFactory.createConfirmationDialog(this, 102, "dialog_delete_confirmation",
                                                        "", getDeleteItemsMessage(itemAdapter.getSelectedItems().size()), yesListener, true, cancelListener, true, null);
                                }

                                break;

                                // Delete-all confirmation, worded by getDeleteAllMessage from the
                                // filter checked at build time. onMenuItemClicked removes the
                                // dialog first so a changed filter is reflected.
                                case 103: {

                                        final DeleteAllListener yesListener = new DeleteAllListener(this);

                                        dialog = DialogFactory.createConfirmationDialog(this, 103, "dialog_delete_all_confirmation",
                                                        "", getDeleteAllMessage(), yesListener, true, null, true, null);
                                }

                                break;

                                // Title editor, pre-filled with selectedItem's title. Saving runs
                                // EditItemListener and cancelling runs EditDismissListener, and
                                // both set editing back to false.
                                case 104: {

                                        String title = getResources().getString(R.string.history_edit_title_message);

                                        dialog = DialogFactory.createEditDialog(this, title, selectedItem.title, getResources().getString(R.string.history_edit_title_hint),
                                                        100, ButtonSet.SAVE_CANCEL);

                                        final EditItemListener saveListener = new EditItemListener(this, dialog);

                                        final EditDismissListener cancelListener = new EditDismissListener(this);

                                        editing = true;
                                        final String dialogName = "dialog_edit_item";

                                        DialogFactory.setupEditDialog(this, 104, dialog, dialogName, saveListener, false, null,
                                                        true, cancelListener, DialogFactory.getInputView(dialog));
                                }

                                break;

                                // add items to list
                                case 105: {

                                        // Confirming adds every selected code to selectedList
                                        // through AddToListListener.
                                        final AddToListListener yesListener = new AddToListListener(this);

                                        dialog = DialogFactory.createConfirmationDialog(this, 105, "dialog_add_to_list",
                                                        "", PluralsFormatter.format(this, R.plurals.lists_add_items_to_list_confirmation, itemAdapter.getSelectedItems().size(), true),
                                                        yesListener, false, null, true, null);
                                }

                                break;

                                // create a list from the dropped items
                                case 106: {

                                        // New list name editor, opened after a code is dropped on
                                        // another code. Its save and cancel listeners and the
                                        // dismiss listener are wired up by setupEditDialog.
                                        String title1 = getResources().getString(R.string.lists_create_new_list_message);
                                        dialog = DialogFactory.createEditDialog(this, title1, "",
                                                        getResources().getString(R.string.lists_edit_list_name_hint),
                                                        20,
                                                        ButtonSet.CREATE_CANCEL);

                                        final CreateListListener saveListener = new CreateListListener(this, dialog);

                                        final CreateListCancelListener cancelListener = new CreateListCancelListener(this);

                                        DialogFactory.setupEditDialog(this, 106, dialog, "dialog_create_list", saveListener, true, cancelListener,
                                                        true, null, new CreateListDismissListener(this));
                                }

                                break;

                                // a list with the same name already exists
                                case 111: {

                                        dialog = DialogFactory.createMessageDialog(this, 111, "dialog_list_already_exists",
                                                        null, getResources().getString(R.string.list_already_exist_message),
                                                        null, true, null);

                                }

                                break;

                                case 107: {
                                        dialog = DialogFactory.createMessageDialog(this, 107, "dialog_max_lists_created",
                                                        null, getResources().getString(R.string.message_lists_overflow),
                                                        null, true, null);

                                }

                                break;

                                case 110: {
                                        dialog = DialogFactory.createMessageDialog(this, 110, "dialog_max_items_in_list",
                                                        null, getResources().getString(R.string.message_list_items_overflow),
                                                        null, true, null);
                                }

                                break;

                                // Neither loading dialog can be cancelled, so it stays until its
                                // owner calls removeDialog: 109 by HistoryUpdateListener, 108 by
                                // AddToListListener.
                                case 109: {
                                        // history updating dialog
                                        dialog = new LoadingDialog(this);
                                        ((LoadingDialog)dialog).setMessage(getResources().getString(R.string.history_update_message));
                                        ((LoadingDialog)dialog).setCancelable(false);
                                }

                                break;

                                case 108: {
                                        // add progress dialog
                                        dialog = new LoadingDialog(this);
                                        ((LoadingDialog)dialog).setMessage(getResources().getString(R.string.list_add_progress_message));
                                        ((LoadingDialog)dialog).setCancelable(false);
                                }

                                break;

                                case 114:{

                                        // Share dialog for selectedItem. ShareDialogListener
                                        // removes it on dismiss, so the next share builds it again
                                        // for the newly chosen code.
                                        dialog = ShareUtils.createShareDialog(this, 114, "dialog_share", selectedItem, new ShareDialogListener(this));
                                }

                        }
                }

                if(null != dialog){
                        // Applies to every dialog built above. Only buttons or the back key close
                        // them, not a tap outside.
                        dialog.setCanceledOnTouchOutside(false);
                }

                return dialog;

        }

        @Override
        protected void onDestroy(){
                super.onDestroy();
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "on_destroy");
        }

        @Override
        public void onDropDone(final View target, final Object dropTarget, final DragData data){
                // A code dropped on another code starts a new list holding both, unless there are
                // already 30 user lists, in which case dialog 107 is shown.
                if(dropTarget instanceof HistoryItem && data.type.equals("HistoryItem")
                                && data.item instanceof HistoryItem){

                        // at most 30 user lists
                        if(countUserLists() < 30){
                                pendingMergeItems.clear();
                                pendingMergeItems.add((HistoryItem)dropTarget);
                                pendingMergeItems.add((HistoryItem)data.item);
                                showDialog(106);
                        }else{
                                showDialog(107);
                        }

                }else if(dropTarget instanceof MenuItem && data.type.equals("HistoryItem")){

                        // The drop target is a menu button or a user list. The list's ListItem is
                        // stored in selectedList even when the target is one of the buttons.
                        MenuItem dropMenuItem = (MenuItem)dropTarget;
                        int dropMenuItemId = dropMenuItem.getId();
                        final HistoryItem draggedItem = (HistoryItem)data.item;
                        selectedList = (ListItem) dropMenuItem.getData();

                        // Lists, which have ids of 1000 or more, hold at most 30 codes. A full
                        // list shows dialog 110, and otherwise only the dragged code is saved
                        // under the list's title.
                        if(dropMenuItemId >= 1000){
                                // at most 30 items in a list
                                if(30 == selectedList.getItemCount()){
                                        showDialog(110);
                                }else{
                                        mParserCallback.saveAdapterItemsAsync(dropMenuItem.getTitle(), ((ListItem)dropMenuItem.getData()).isFavourite(),
                                                        Arrays.asList(new HistoryItem[]{draggedItem}), new SaveItemsCallback(this, dropMenuItem));
                                }

                        }else if(203 == dropMenuItemId && ItemsMode.DEFAULT == itemsMode){
                                // In DEFAULT mode, dropping a code on delete selects just that
                                // code and asks for confirmation. If the user cancels,
                                // DeleteCancelListener clears the selection again.
                                itemAdapter.setItemSelected(draggedItem, true);
                                removeDialog(102);
                                showDialog(102);
                        }else

                                if(201 == dropMenuItemId && ItemsMode.DEFAULT == itemsMode){
                                        // Dropping on share opens the share dialog for the dragged
                                        // code directly, without entering share mode.
                                        selectedItem = draggedItem;
                                        showDialog(114);
                                }else

                                        if(202 == dropMenuItemId && ItemsMode.DEFAULT == itemsMode){
                                                // Dropping on edit rebuilds edit dialog 104 so that
                                                // it shows the dragged code's title.
                                                selectedItem = draggedItem;
                                                removeDialog(104);
                                                showDialog(104);
                                        }
                }
        }

        @Override
        public boolean onDropRequested(final View target, final Object touchTarget, final DragData data){
                if(touchTarget instanceof HistoryItem && data.type.equals("HistoryItem")){

                        if(ItemsMode.DEFAULT == itemsMode){
                                HistoryItem draggedItem = (HistoryItem)data.item;
                                return draggedItem.type != ((HistoryItem)touchTarget).type;

                        }else
                                return false;
                }else

                        if(touchTarget instanceof MenuItem && ((MenuItem)touchTarget).isEnabled() && data.type.equals("HistoryItem")){

                                // Only enabled menu items accept a drop. Each mode disables all
                                // buttons but its own, so during a mode only that button can take
                                // a drop.
                                HistoryItem draggedItem = (HistoryItem)data.item;
                                int menuItemId = ((MenuItem)touchTarget).getId();

                                // allow all user defined lists
                                if(menuItemId >= 1000){
                                        return true;
                                }

                                if(203 == menuItemId){
                                        return true;
                                }

                                if(201 == menuItemId){
                                        // Share accepts only content types that
                                        // ApplicationDefaults supports. The same check guards taps
                                        // in share mode.
                                        return ApplicationDefaults.isSupported(draggedItem.contentType);
                                }

                                if(202 == menuItemId){
                                        return true;
                                }

                        }

                // Any other target is refused, including the delete-all (204) and lists (205)
                // buttons.
                return false;
        }

        @Override
        public void onOrderChangeDone(View target, Object dropTarget, int orientation){

        }

        @Override
        public boolean onOrderChangeRequested(View target, Object dropTarget, int orientation){

                return false;
        }

        @Override
        public synchronized void onItemClicked(final Object item){
                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "history_item_clicked");
                final HistoryItem cItem = (HistoryItem)item;
                cancelPendingParse();

                pendingTag = HistoryItem.toTag(cItem);
                setItemFlag(cItem.rawData, true);
                // The screen is passed both as the parser callback and as its sender.
                // onParsingStarted and onParsingFinished follow, possibly off the UI thread.
                Sdk.Instance().getParser().parse(pendingTag, this, 1, this, null);
        }

        @Override
        public void onItemDoubleClicked(final Object item){
                cancelPendingParse();

                if(ItemsMode.DEFAULT == itemsMode){
                        onMenuItemClicked(menuView.getMenuController().getItem(203));
                }else

                        if(ItemsMode.DELETE == itemsMode){
                                onMenuItemLongClick(menuView.getMenuController().getItem(203));
                        }
        }

        @Override
        public void onItemLongClick(final Object item){
                cancelPendingParse();

                final HistoryItem draggedItem = (HistoryItem)item;

                if((ItemsMode.DEFAULT == itemsMode || ItemsMode.ADD_TO_LIST == itemsMode) && itemAdapter.getCount() >= 1){
                        View v = itemAdapter.getViewForItem(draggedItem);
                        if(v != null){
                                dragController.startDrag(v, itemAdapter, new DragData(itemsView, "HistoryItem", draggedItem), IDragController.DRAG_ACTION_COPY);
                        }
                }
        }

        @Override
        public void onItemSynchronizationFinished(int code, final SynchronizationError error){
                switch (code){

                        case 1: {
                                itemAdapter.reload((IAsyncOperationListener)null, null);
                        }
                        break;
                        case 2: {
                                reloadMyLists();
                        }
                        break;

                        default: {
                        }

                }
        }

        @Override
        public void onItemSynchronizationStarted(int code){
        }

        @Override
        public void onMenuItemClicked(final MenuItem item){
                cancelPendingParse();

                if(204 == item.getId()){

                        // delete all
                        if(itemAdapter.getItems().size() != 0){
                                // The dialog is removed before being shown, so its message follows
                                // the filter that is checked now.
                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "menu_delete_all");
                                // show dialog
                                removeDialog(103);
                                showDialog(103);
                        }
                }else

                        // delete single
                        if(203 == item.getId()){

                                // In delete mode a second press confirms deletion of the selected
                                // codes, or ends the mode when nothing is selected.
                                if(ItemsMode.DEFAULT == itemsMode){

                                        if(itemAdapter.getItems().size() != 0){
                                                // show check boxes
                                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepare_delete_mode");
                                                itemsMode = ItemsMode.DELETE;
                                                showDeleteModeMenu();
                                        }
                                }else{

                                        // check if we have scheduled some items for deletion
                                        if(0 != itemAdapter.getSelectedItems().size()){

                                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "dialog_delete_confirmation");
                                                removeDialog(102);
                                                showDialog(102);

                                        }else{

                                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_delete_mode");
                                                itemsMode = ItemsMode.DEFAULT;
                                                hideDeleteModeMenu();
                                        }
                                }
                        }else

                                // edit single
                                if(202 == item.getId()){

                                        // Edit mode shows selection and leaves only the edit
                                        // button enabled, and a tapped code then opens dialog 104.
                                        // Pressing edit again restores DEFAULT and every button.
                                        if(ItemsMode.DEFAULT == itemsMode){

                                                if(itemAdapter.getItems().size() != 0){

                                                        itemsMode = ItemsMode.EDIT;
                                                        // show check boxes
                                                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepare_edit_mode");
                                                        itemAdapter.setSelectionMode(true);
                                                        itemAdapter.refreshViews();
                                                        MenuItemFactory.disableAllExcept(menuView, Arrays.asList(new Integer[]{202}));
                                                }

                                        }else{

                                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_edit_mode");
                                                itemsMode = ItemsMode.DEFAULT;
                                                itemAdapter.setSelectionMode(false);
                                                itemAdapter.refreshViews();
                                                MenuItemFactory.enableAllExcept(menuView, null);
                                        }
                                }else

                                        // lists
                                        if(205 == item.getId()){

                                                // The lists button toggles add-to-list mode. Leaving
                                                // it adds nothing; only a user list tapped while
                                                // codes are selected adds them, through dialog 105.
                                                if(ItemsMode.DEFAULT == itemsMode){

                                                        if(itemAdapter.getItems().size() != 0){

                                                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepare_add_to_list_mode");
                                                                itemsMode = ItemsMode.ADD_TO_LIST;
                                                                showAddToListMode();

                                                        }

                                                }else{

                                                        // just cancel
                                                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_add_to_list_mode");
                                                        itemsMode = ItemsMode.DEFAULT;
                                                        hideAddToListMode();
                                                }

                                        }else

                                                // share
                                                if(201 == item.getId()){

                                                        // The share button toggles share mode in the same
                                                        // way. ShareDialogListener also ends the mode once a
                                                        // share dialog closes.
                                                        if(ItemsMode.DEFAULT == itemsMode){

                                                                if(itemAdapter.getItems().size() != 0){

                                                                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "prepare_share_mode");
                                                                        itemsMode = ItemsMode.SHARE;
                                                                        showShareMode();
                                                                }
                                                        }else{

                                                                itemsMode = ItemsMode.DEFAULT;
                                                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_share_mode");
                                                                hideShareMode();
                                                        }

                                                }else

                                                        if(item.getId() >= 1000 && ItemsMode.ADD_TO_LIST == itemsMode
                                                                        && itemAdapter.getSelectedItems().size() != 0){
                                                                // A user list tapped in add-to-list mode with at
                                                                // least one code selected becomes the target of the
                                                                // confirmation in dialog 105.
                                                                selectedList = (ListItem) item.getData();
                                                                Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "show_dialog_add_to_list");
                                                                removeDialog(105);
                                                                showDialog(105);
                                                        }
        }

        @Override
        public boolean onMenuItemLongClick(final MenuItem menuItem){
                cancelPendingParse();

                if(203 == menuItem.getId() && ItemsMode.DELETE == itemsMode){
                        Analytics.logEvent(CAPPTAIN_SCREEN_NAME, "cancel_delete_mode");
                        itemsMode = ItemsMode.DEFAULT;
                        hideDeleteModeMenu();
                }

                return true;
        }

        /**
         * Stops the tips, clears the code's parsing flag and cancels the parse, then clears
         * pendingTag so that a late result is ignored. It does nothing when no parse is pending.
         */
        final synchronized void cancelPendingParse(){
                if(null != pendingTag){
                        scheduleTipsDialog(false);
        setItemFlag(pendingTag.getRawData(), false);
                        Sdk.Instance().getParser().cancelParse(pendingTag);
                        pendingTag = null;
                }
        }

        @Override
        public void onParsingFinished(final Tag tag, final SdkError sdkError, Object sender){
                boolean refresh = false;
                if(SdkError.CONNECTION_CANCELLED != sdkError){
                        final HistoryItem storedItem = itemAdapter.findItem(tag.getRawData());
                        refresh = HistoryUpdate.applyResolvedData(this,
                                        HistoryUpdate.UPDATE_HISTORY_TAG, sdkError, storedItem, tag.getFields());
                }
                synchronized (this) {
                        // For example, if code A is tapped and then code B, pendingTag is B. A's
                        // late result is still stored but does not match, so only B's result is
                        // shown or run.
                        if(null != pendingTag && pendingTag.getRawData().equals(tag.getRawData())){
                                runOnUiThread(new ParsingFinishedRunnable(this, tag, refresh, sdkError));
                        }
                }
        }

        @Override
        public void onParsingStarted(final Tag tag, Object sender){
                // Only parses that need progress schedule the tips dialog. Fast results and
                // cancellations remove it before its delay of one second ends.
                if (HistoryUtils.needsProgress(tag)){
                        runOnUiThread(new ParsingStartedRunnable(this));
                }
        }

        @Override
        protected void onPause(){
                super.onPause();

                AppContext.getInstance().getSynchronizationEngine().removeListener((ISynchronizationListener) this);

                cancelPendingParse();
        }

        @Override
        protected void onResume(){
                super.onResume();

                AppContext.getInstance().getSynchronizationEngine().addListener((ISynchronizationListener) this);

                reloadMyLists();
        }

        @Override
        public void onSynchronizationFinished(int code, final SynchronizationError error){
                // ignore
        }

        @Override
        public void onSynchronizationStarted(int code){
                // ignore
        }

        /**
         * UI events are locked with flag 128 before the asynchronous load of the user lists.
         * MyListsLoadedCallback handles the loaded lists.
         */
        public void reloadMyLists(){
                // lock list interface
                lockUiEvents(128L);
                mParserCallback.loadMyListsAsync(new MyListsLoadedCallback(this), null, this);
        }

        /**
         * After the list entry is updated asynchronously, ListEntryUpdateCallback shows the list's
         * new count in the lists panel.
         */
        public void updateListCounter(final ListItem listItem){
                mParserCallback.updateListEntryAsync(listItem, new ListEntryUpdateCallback(this, listItem));
        }

        @Override
        public void updateProgress(final int progress){
        }

        /**
         * Defined as a field so that onCreate can attach it to the filter group.
         */
        RadioGroup.OnCheckedChangeListener mFilterChangedListener = new FilterChangedListener(this);

        /**
         * The adapter's secondary click listener, which acts on taps while a mode is active.
         */
        private OnItemClickListener itemClickListener = new ItemSelectionClickListener(this);


        /** Shows the tips while a code is parsed online. */
        static final class DismissTipsTask implements Runnable {
                private final ScreenHistory screen;

                DismissTipsTask(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * Posted by scheduleTipsDialog with a delay of 1000 ms, and removed again when the
                 * parse ends or is cancelled.
                 */
                public void run() {
                        screen.showDialog(113);
                }
        }

        /** A tap on a code's icon opens it, as a tap on the code does. */
        static final class ViewClickListener implements View.OnClickListener {
                private final ScreenHistory screen;

                ViewClickListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * The view's tag holds the code. Taps on the icon are ignored in every mode except
                 * DEFAULT.
                 */
                public void onClick(View view) {
                        if (ItemsMode.DEFAULT == screen.itemsMode) {
                                screen.onItemClicked(view.getTag());
                        }
                }
        }

        /**
         * A tap on a code in a mode: edit opens its title, share its share dialog; delete and add
         * to a list select it or not.
         */
        static final class ItemSelectionClickListener implements OnItemClickListener {
                private final ScreenHistory screen;

                ItemSelectionClickListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * In edit mode the dialog is removed first, so it is rebuilt with the tapped
                 * code's title. In share mode, taps on unsupported types do nothing. Any other
                 * mode, DEFAULT included, toggles the code's selection.
                 */
                public void onItemClicked(Object item) {
                        if (ItemsMode.EDIT == screen.itemsMode) {
                                screen.selectedItem = (HistoryItem) item;
                                screen.removeDialog(104);
                                screen.showDialog(104);
                        } else if (ItemsMode.SHARE == screen.itemsMode) {
                                if (ApplicationDefaults.isSupported(((HistoryItem) item).contentType)) {
                                        screen.selectedItem = (HistoryItem) item;
                                        screen.showDialog(114);
                                }
                        } else {
                                screen.itemAdapter.toggleSelection(item);
                        }
                }
        }

        /** The mode's button tells how many codes are selected: "Delete (2)". */
        static final class SelectionChangedListener implements OnSelectionChangedListener {
                private final ScreenHistory screen;

                SelectionChangedListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                public void onSelectionChanged(List selected) {
                        // The counter goes on delete (203) in delete mode and on lists (205) in
                        // add-to-list mode. Any other mode asks for id 0, and the null check skips
                        // the update if no item is found.
                        int id = ItemsMode.DELETE == screen.itemsMode ? 203 : ItemsMode.ADD_TO_LIST == screen.itemsMode ? 205 : 0;
                        MenuItem item = screen.menuView.getMenuController().getItem(id);
                        if (null != item) {
                                // The old counter is stripped before the new one is added. For
                                // example, "Delete (3)" with two codes selected becomes "Delete
                                // (2)", and with none selected it becomes "Delete".
                                String title = item.getTitle().split(Pattern.quote("("))[0].trim();
                                item.setTitle(selected.isEmpty() ? title : title + " (" + selected.size() + ")");
                        }
                }
        }

        /** A filter chosen: the history shows its codes. */
        static final class FilterChangedListener implements RadioGroup.OnCheckedChangeListener {
                private final ScreenHistory screen;

                FilterChangedListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * Each checked button maps to one HistoryIndexer, and an unknown id falls back to
                 * ALL.
                 */
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                        HistoryIndexer filter = HistoryIndexer.ALL;
                        if (R.id.screen_history_filter_product_radiobutton == checkedId) {
                                filter = HistoryIndexer.PRODUCT;
                        } else if (R.id.screen_history_filter_web_radiobutton == checkedId) {
                                filter = HistoryIndexer.WEB;
                        } else if (R.id.screen_history_filter_vcard_radiobutton == checkedId) {
                                filter = HistoryIndexer.CONTACT;
                        } else if (R.id.screen_history_filter_call_radiobutton == checkedId) {
                                filter = HistoryIndexer.PHONE;
                        } else if (R.id.screen_history_filter_sms_radiobutton == checkedId) {
                                filter = HistoryIndexer.SMS;
                        } else if (R.id.screen_history_filter_text_radiobutton == checkedId) {
                                filter = HistoryIndexer.NOTES;
                        }
                        // The adapter filters by the query fragment. HistoryIndexer's index is not
                        // passed.
                        screen.itemAdapter.setFilter(filter.query);
                }
        }

        /** Shows or hides a view as its animation starts or ends. */
        static class FiltersShowListener implements Animation.AnimationListener {
                final ScreenHistory screen;
                final View view;

                FiltersShowListener(ScreenHistory screen, View view) {
                        this.screen = screen;
                        this.view = view;
                }

                public void onAnimationStart(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }
        }

        /**
         * Used for fading out: nothing happens at the start, and the view is set to GONE when the
         * animation ends.
         */
        static final class FiltersHideListener extends FiltersShowListener {
                FiltersHideListener(ScreenHistory screen, View view) {
                        super(screen, view);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                }
        }

        /** The lists panel slid in: input comes back. */
        static final class ListShowListener extends FiltersShowListener {
                ListShowListener(ScreenHistory screen) {
                        super(screen, screen.myListsPanel);
                }

                /**
                 * Releases the UI lock with flag 1 that showAddToListMode takes before deferring
                 * the mode. The inherited start handler shows the panel.
                 */
                @Override
                public void onAnimationEnd(Animation animation) {
                        screen.unlockUiEvents(1L);
                }
        }

        /**
         * The lists panel is kept visible until its slide-out ends and then set to INVISIBLE, so
         * it keeps its layout space.
         */
        static final class ListHideListener extends FiltersShowListener {
                ListHideListener(ScreenHistory screen) {
                        super(screen, screen.myListsPanel);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                }
        }

        /** Once the codes are in place, add-to-list mode begins: selection, the lists panel, the filters. */
        static final class ShowModeRunnable implements Runnable {
                private final ScreenHistory screen;
                private final Animation slideIn;
                private final Animation listSlideIn;
                private final View filters;
                private final Animation fadeIn;

                ShowModeRunnable(ScreenHistory screen, Animation slideIn, Animation listSlideIn, View filters, Animation fadeIn) {
                        this.screen = screen;
                        this.slideIn = slideIn;
                        this.listSlideIn = listSlideIn;
                        this.filters = filters;
                        this.fadeIn = fadeIn;
                }

                /**
                 * Steps match the immediate branch of showAddToListMode: selection first, then the
                 * panel, the presenter's height and the filters.
                 */
                public void run() {
                        screen.itemAdapter.setSelectionMode(true);
                        screen.itemAdapter.refreshViews();
                        screen.myListsPanel.startAnimation(slideIn);
                        screen.myListsPresenterView.startAnimation(listSlideIn);
                        filters.startAnimation(fadeIn);
                }
        }

        /** The selected codes leave the history. */
        static final class DeleteItemsListener implements DialogInterface.OnClickListener {
                private final ScreenHistory screen;

                DeleteItemsListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * Each selected code is deleted asynchronously. Then delete mode ends and the
                 * adapter reloads.
                 */
                public void onClick(DialogInterface dialog, int which) {
                        // The loop runs over a copy, so changes to the adapter's selection during
                        // the loop cannot disturb it.
                        for (Object item : new ArrayList(screen.itemAdapter.getSelectedItems())) {
                                screen.mParserCallback.deleteAdapterItemAsync((HistoryItem) item, null);
                        }
                        screen.itemsMode = ItemsMode.DEFAULT;
                        screen.hideDeleteModeMenu();
                        screen.itemAdapter.reload(null, null);
                }
        }

        /** No deletion: the code dropped on delete is no longer selected. */
        static final class DeleteCancelListener implements DialogInterface.OnClickListener {
                private final ScreenHistory screen;

                DeleteCancelListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * Only a drop on delete selects a code while in DEFAULT mode. Cancelling that drop
                 * clears the selection, while a cancel in delete mode keeps the user's choices.
                 */
                public void onClick(DialogInterface dialog, int which) {
                        if (ItemsMode.DEFAULT == screen.itemsMode) {
                                screen.itemAdapter.clearSelection();
                        }
                }
        }

        /** Every code the history shows (those of the filter) leaves it. */
        static final class DeleteAllListener implements DialogInterface.OnClickListener {
                private final ScreenHistory screen;

                DeleteAllListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * Only the codes the adapter holds under the current filter are deleted, and the
                 * reload then shows what remains. The mode is not changed.
                 */
                public void onClick(DialogInterface dialog, int which) {
                        for (Object item : new ArrayList(screen.itemAdapter.getItems())) {
                                screen.mParserCallback.deleteAdapterItemAsync((HistoryItem) item, null);
                        }
                        screen.itemAdapter.reload(null, null);
                }
        }

        /** The title typed becomes the code's own title. */
        static final class EditItemListener implements View.OnClickListener {
                private final ScreenHistory screen;
                private final Dialog dialog;

                EditItemListener(ScreenHistory screen, Dialog dialog) {
                        this.screen = screen;
                        this.dialog = dialog;
                }

                /**
                 * The trimmed text replaces the title, and the code is marked as edited by the
                 * user. The dialog is removed so the next edit starts fresh, and the code is saved
                 * asynchronously.
                 */
                public void onClick(View view) {
                        final HistoryItem item = screen.selectedItem;
                        item.title = DialogSimpleEdit.getEditorText(dialog).trim();
                        item.userEdited = true;
                        screen.editing = false;
                        screen.removeDialog(104);
                        // The save may complete on another thread, so the code's view is refreshed
                        // through runOnUiThread.
                        screen.mParserCallback.addHistoryItemAsync(item, new IAsyncOperationListener() {
                                public void onOperationComplete(boolean success, Object result) {
                                        screen.runOnUiThread(new Runnable() {
                                                public void run() {
                                                        screen.itemAdapter.refreshItem(item);
                                                }
                                        });
                                }
                        });
                }
        }

        /**
         * Clears the editing flag when dialog 104 is cancelled instead of saved.
         */
        static final class EditDismissListener implements DialogInterface.OnCancelListener {
                private final ScreenHistory screen;

                EditDismissListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                public void onCancel(DialogInterface dialog) {
                        screen.editing = false;
                }
        }

        /** The selected codes join the list chosen; add-to-list mode ends. */
        static final class AddToListListener implements DialogInterface.OnClickListener {
                private final ScreenHistory screen;

                AddToListListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * Progress dialog 108 is shown while the selected codes are saved under the list's
                 * name. When the save completes, the UI thread removes it and refreshes the list's
                 * counter.
                 */
                public void onClick(DialogInterface dialog, int which) {
                        final ListItem list = screen.selectedList;
                        screen.showDialog(108);
                        // The selection is copied now because hideAddToListMode, below, turns
                        // selection off before the save runs.
                        screen.mParserCallback.saveAdapterItemsAsync(list.getName(), list.isFavourite(),
                                        new ArrayList(screen.itemAdapter.getSelectedItems()), new ApplicationParserCallback.IDataBaseSaveMyListItemsCallback() {
                                                public void onSaveToDataBaseComplete() {
                                                        screen.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                        screen.removeDialog(108);
                                                                        screen.updateListCounter(list);
                                                                }
                                                        });
                                                }
                                        });
                        // The mode ends immediately and does not wait for the save to finish.
                        screen.itemsMode = ItemsMode.DEFAULT;
                        screen.hideAddToListMode();
                }
        }

        /** A code dropped on a list joined it: the list's counter follows. */
        static final class SaveItemsCallback implements ApplicationParserCallback.IDataBaseSaveMyListItemsCallback {
                private final ScreenHistory screen;
                private final MenuItem menuItem;

                SaveItemsCallback(ScreenHistory screen, MenuItem menuItem) {
                        this.screen = screen;
                        this.menuItem = menuItem;
                }

                /**
                 * Refreshes the counter of the list the code was dropped on, found through the
                 * menu item's data.
                 */
                public void onSaveToDataBaseComplete() {
                        screen.updateListCounter((ListItem) menuItem.getData());
                }
        }

        /**
         * Save handler of dialog 106. All of its behaviour comes from CreateListClickListener,
         * which receives the screen and the dialog.
         */
        static final class CreateListListener extends CreateListClickListener {
                CreateListListener(ScreenHistory screen, Dialog dialog) {
                        super(screen, dialog);
                }
        }


        /**
         * Whether dialog 106 is saved or cancelled, its dismissal drops the two codes waiting to
         * form a list.
         */
        static final class CreateListDismissListener implements DialogInterface.OnDismissListener {
                private final ScreenHistory screen;

                CreateListDismissListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                public void onDismiss(DialogInterface dialog) {
                        screen.pendingMergeItems.clear();
                }
        }

        /** The share dialog closed: share mode ends. */
        static final class ShareDialogListener implements DialogInterface.OnDismissListener {
                private final ScreenHistory screen;

                ShareDialogListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * The dialog is removed so the next share builds a new one. Share mode ends only
                 * if it was active, because a drop on share opens the dialog from DEFAULT mode.
                 */
                public void onDismiss(DialogInterface dialog) {
                        screen.removeDialog(114);
                        if (ItemsMode.SHARE == screen.itemsMode) {
                                screen.itemsMode = ItemsMode.DEFAULT;
                                screen.hideShareMode();
                        }
                }
        }

        /** The history's update from the tag service: a wait dialog meanwhile, the codes again after. */
        static final class HistoryUpdateListener implements HistoryUpdate.IHistoryUpdateListener {
                private final ScreenHistory screen;

                HistoryUpdateListener(ScreenHistory screen) {
                        this.screen = screen;
                }

                /**
                 * Wait dialog 109 stays up until the update finishes, because it cannot be
                 * cancelled.
                 */
                public void onHistoryUpdateStarted() {
                        screen.showDialog(109);
                }

                /**
                 * The codes are reloaded even when historyUpdated is false.
                 */
                public void onHistoryUpdateFinished(boolean historyUpdated) {
                        screen.removeDialog(109);
                        screen.updateDone = true;
                        screen.itemAdapter.reload(null, null);
                }
        }


        /**
         * Called when an asynchronous list update completes. It shows the list's count in the
         * lists panel whether or not the update succeeded.
         */
        static final class ListEntryUpdateCallback implements IAsyncOperationListener {
                private final ScreenHistory screen;
                private final ListItem list;

                ListEntryUpdateCallback(ScreenHistory screen, ListItem list) {
                        this.screen = screen;
                        this.list = list;
                }

                public void onOperationComplete(boolean success, Object result) {
                        MyListsLoadedCallback.showCount(screen, screen.menuController, list);
                }
        }

        /**
         * Posted to the UI thread by onParsingStarted, because the handler and dialogs belong to
         * that thread.
         */
        static final class ParsingStartedRunnable implements Runnable {
                private final ScreenHistory screen;

                ParsingStartedRunnable(ScreenHistory screen) {
                        this.screen = screen;
                }

                public void run() {
                        screen.scheduleTipsDialog(true);
                }
        }

        /** The reopened code's result: it is run, or its text, error or the offline message shown. */
        static final class ParsingFinishedRunnable implements Runnable {
                private final ScreenHistory screen;
                private final Tag tag;
                private final boolean refresh;
                private final SdkError error;

                ParsingFinishedRunnable(ScreenHistory screen, Tag tag, boolean refresh, SdkError error) {
                        this.screen = screen;
                        this.tag = tag;
                        this.refresh = refresh;
                        this.error = error;
                }

                /**
                 * Runs on the UI thread for the still-pending tag. It stops the tips and clears
                 * the flag and pendingTag, so a new tap starts clean, and then acts on the
                 * resolved action.
                 */
                public void run() {
                        screen.scheduleTipsDialog(false);
                        screen.setItemFlag(tag.getRawData(), false);
                        // Synchronized on the screen, the same lock onParsingFinished holds while
                        // comparing pendingTag.
                        synchronized (screen) {
                                screen.pendingTag = null;
                        }
                        // The dialogs are removed before showing, because their title and message
                        // fields are read only when the dialog is built.
                        screen.parseTask = TagExecuteManager.resolveTagAction(screen, tag, error, false, null, null);
                        if (TagExecuteManager.Action.SHOW_OFFLINE_DIALOG == screen.parseTask.action) {
                                screen.offlineTitle = screen.parseTask.title;
                                screen.offlineMessage = screen.parseTask.message;
                                screen.removeDialog(112);
                                screen.showDialog(112);
                        } else if (TagExecuteManager.Action.SHOW_INFO_DIALOG == screen.parseTask.action) {
                                screen.errorTitle = screen.parseTask.title;
                                screen.errorMessage = screen.parseTask.message;
                                screen.removeDialog(100);
                                screen.showDialog(100);
                        } else {
                                // Any other action runs the code's default intent, and
                                // launchIntent turns a failed start into error dialog 100.
                                screen.launchIntent(DefaultActionResolver.prepareDefaultAction(screen, tag, error).intent);
                        }
                }
        }
}
