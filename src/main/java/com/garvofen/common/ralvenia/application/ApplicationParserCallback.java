/*
 * Reads and writes the history, generated-code and list tables held by AppContext's DataBaseUtil,
 * either directly or through Runnable tasks run by one BackgroundExecutor. Each synchronous method
 * does its work inside synchronized (DataBaseUtil.LOCK), and most async methods just wrap their
 * synchronous twin in a task, so database access from any thread is serialized on that one
 * monitor. Async results reach the callback on the thread that runs the task. The sync methods
 * call it while still holding the lock, and several tasks call it after releasing it. Booleans are
 * stored as the text "true" or "false", which historyItemOf reads back.
 */
package com.garvofen.common.ralvenia.application;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;
import com.garvofen.common.ralvenia.adapters.AdTagItem;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Database operations for the history and my lists, synchronous and
 * asynchronous.
 */
public class ApplicationParserCallback {

    /** The async executor. */
    private BackgroundExecutor asyncExecutor = new BackgroundExecutor();

    /**
     * The Interface IDataBaseSaveCallback.
     */
    public interface IDataBaseSaveCallback {
        
        /**
         * On save to data base complete.
         * 
         * @param result
         *            the result
         * @param tag
         *            the tag
         * @param token
         *            the token
         */
        public void onSaveToDataBaseComplete(long result, Tag tag, Object token);
    }

    /**
     * The Interface IDataBaseSaveImageCallback.
     */
    public interface IDataBaseSaveImageCallback {
        
        /**
         * On save to data base complete.
         */
        public void onSaveToDataBaseComplete();
    }

    /**
     * The Interface IDataBaseSaveMyListItemsCallback.
     */
    public interface IDataBaseSaveMyListItemsCallback {
        
        /**
         * On save to data base complete.
         */
        public void onSaveToDataBaseComplete();
    }

    /**
     * The Interface IDefaultActionReadyCallback.
     */
    public interface IDefaultActionReadyCallback {
        
        /**
         * On default action ready.
         * 
         * @param when
         *            the intent
         * @param error
         *            the error
         * @param tag
         *            the tag
         * @param privateData
         *            the private data
         */
        public void onDefaultActionReady(Intent when, SdkError error, Tag tag,
                Object privateData);
    }

    /**
     * The Interface IMyListsLoadedCallback.
     */
    public interface IMyListsLoadedCallback {
        
        /**
         * On my lists loaded.
         * 
         * @param p
         *            the loaded lists
         */
        public void onMyListsLoaded(List<ListItem> p);
    }

    /**
     * The Interface IDataBaseSaveMyListCallback.
     */
    public interface IDataBaseSaveMyListCallback {
        
        /**
         * On save to data base complete.
         * 
         * @param result
         *            the result
         * @param listName
         *            the list name
         */
        public void onSaveToDataBaseComplete(long result, String listName);
    }

    /**
     * The Enum UserEditedModifications.
     */
    public enum UserEditedModifications {
        /** Leave the user edited flag unchanged. */
        DONT_TOUCH,
        /** Edited by user. */
        EDITED_BY_USER,
        /** Not edited by user. */
        NOT_EDITED_BY_USER,
    };

    /**
     * Add default MyList.
     */
    public void addFavoritesList() {
        // Inserts a favourites row unconditionally. LoadListItemsTask is the caller that first
        // checks whether a row with is_favourites 1 already exists.
        synchronized (DataBaseUtil.LOCK) {
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            final ContentValues values = new ContentValues();
            // The stored name is the resource string in the locale of the moment, but
            // loadMyListsSync shows is_favourites rows under a freshly read resource string
            // anyway.
            values.put("name", RalveniaApplication
                    .getInstance().getString(R.string.lists_favorite_list_name));
            values.put("is_favourites", 1);

            mDataBaseUtil.getListsTable().insertList(values);
        }
    }

    /**
     * Adds the favorites list async.
     * 
     * @param timeStampChange
     *            the time stamp change
     * @param timeStampCreate
     *            the time stamp create
     * @param callback
     *            the callback
     */

    synchronized public void addFavoritesListAsync(final long timeStampChange,
            final long timeStampCreate,
            final IDataBaseSaveMyListItemsCallback callback) {
        // Runs addFavoritesList on the executor, then reports once through callback, outside the
        // lock.
        asyncExecutor.execute(new AddFavoritesListTask(this, timeStampChange,
                timeStampCreate, callback));
    }

    /**
     * Adds the generated tag.
     * 
     * @param tag
     *            the tag
     * @param Timestamp
     *            the timestamp
     * @param createTimestamp
     *            the create time stamp
     */
    public void addGeneratedTag(final Tag tag, final long Timestamp,
            final long createTimestamp) {
        // Same shape as addTag, but for the generated-codes table and without starred, viewed or
        // user_edited values.
        synchronized (DataBaseUtil.LOCK) {
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            final ContentValues values = new ContentValues();

            // thumb_url stores the content type in HistoryUtils' form, and historyItemOf turns it
            // back with fromThumbValue.
            values.put("thumb_url",
                    HistoryUtils.getThumbValue(tag.getContentType()));

            // A null or empty title is left out of the values, so no product_title is written from
            // it.
            if (tag.getTitle() != null && !tag.getTitle().equals(""))
                values.put("product_title", tag.getTitle());

            values.put("selected", tag.getRawData());
            values.put("type",
                    Integer.valueOf(tag.getBarcodeType().valueInt));
            // Every generated code gets the same icon string, whatever its barcode type.
            values.put("icon", "type_generated_qr");

            // The generated row is matched on its raw data in the selected column, and the two
            // timestamps go to insertOrUpdate as given.
            mDataBaseUtil.getGeneratedTable().insertOrUpdate("selected",
                    tag.getRawData(), values, Timestamp,
                    createTimestamp);
        }
    }

    /**
     * Adds the tag.
     * 
     * @param tag
     *            the tag
     * @param customizedRepresentation
     *            the customized representation
     * @param Timestamp
     *            the timestamp
     * @param createTimestamp
     *            the create time stamp
     */
    public void addTag(final Tag tag,
            final String customizedRepresentation, final long Timestamp,
            final long createTimestamp) {
        // Writes a scanned tag into the history with caller-supplied change and create times,
        // unlike saveTagSync, which stamps the change time itself.
        synchronized (DataBaseUtil.LOCK) {
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            final ContentValues values = new ContentValues();

            values.put("thumb_url",
                    HistoryUtils.getThumbValue(tag.getContentType()));

            if (tag.getTitle() != null && !tag.getTitle().equals(""))
                values.put("product_title", tag.getTitle());

            values.put("selected", tag.getRawData());
            // A fresh write resets starred, viewed and user_edited to the text "false";
            // historyItemOf treats anything but "true" as false.
            values.put("starred", "false");
            values.put("type",
                    Integer.valueOf(tag.getBarcodeType().valueInt));
            values.put("user_edited", "false");
            values.put("viewed", "false");
            // Without a customized representation, the icon column is not part of the values.
            if (customizedRepresentation != null)
                values.put("icon", customizedRepresentation);

            // History rows are keyed on raw data, so writing the same code twice targets the same
            // selected value.
            mDataBaseUtil.getHistoryTable().insertOrUpdate("selected",
                    tag.getRawData(), values, Timestamp,
                    createTimestamp);
        }
    }

    /**
     * Save tag async.
     * 
     * @param tag
     *            the tag
     * @param customizedRepresentation
     *            the customized representation
     * @param userEditedModifications
     *            the user edited modifications
     * @param newTagTypeDetectionAllowed
     *            the new tag type detection allowed
     * @param callback
     *            the callback
     * @param token
     *            the token
     */
    public void saveTagAsync(final Tag tag,
            final String customizedRepresentation,
            final UserEditedModifications userEditedModifications,
            final boolean newTagTypeDetectionAllowed,
            final IDataBaseSaveCallback callback, final Object token) {
        // The save runs later on the executor, where saveTagSync calls callback with the token
        // while holding the lock.
        asyncExecutor.execute(new SaveTagTask(this, tag,
                customizedRepresentation, userEditedModifications,
                newTagTypeDetectionAllowed, callback, token));
    }

    /**
     * Adds the history item async.
     * 
     * @param historyItem
     *            the history item
     * @param callback
     *            the callback
     */
    public void addHistoryItemAsync(final HistoryItem historyItem,
            final IAsyncOperationListener callback) {
        // AddHistoryItemTask writes the item's own title, image, icon and user_edited flag rather
        // than defaults.
        asyncExecutor.execute(new AddHistoryItemTask(this,
                historyItem, callback));
    }

    /**
     * Update list entry async.
     * 
     * @param listItem
     *            the list item
     * @param callback
     *            the callback
     */
    public void updateListEntryAsync(final ListItem listItem,
            final IAsyncOperationListener callback) {
        asyncExecutor.execute(new UpdateListEntryTask(this,
                listItem, callback));
    }

    /**
     * Load my lists async.
     * 
     * @param callback
     *            the callback
     * @param token
     *            the token
     * @param applicationContext
     *            the application context
     */
    public void loadMyListsAsync(final IMyListsLoadedCallback callback,
            final Object token, final Context applicationContext) {
        // The list is built by loadMyListsSync on the executor's thread, and the token travels
        // with the task.
        asyncExecutor.execute(new LoadMyListsTask(this,
                callback, token, applicationContext));
    }

    /**
     * Queue list operation.
     * 
     * @param callback
     *            the callback
     * @param token
     *            the token
     */
    public void queueListOperation(final IAsyncOperationListener callback,
            final Object token) {
        // token must be a Runnable; QueueListOperationTask casts it and runs it under the lock.
        asyncExecutor.execute(new QueueListOperationTask(this,
                callback, token));
    }

    /**
     * Delete tag by value.
     * 
     * @param barcode
     *            the barcode
     */
    public void deleteTagByValue(final String barcode) {
        // Removes history rows whose selected value is barcode; generated codes are removed by
        // removeTagByValue instead.
        synchronized (DataBaseUtil.LOCK) {
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            mDataBaseUtil.getHistoryTable().deleteByValue(barcode);
        }
    }

    /**
     * Adds the my list async.
     * 
     * @param listName
     *            the list name
     * @param callback
     *            the callback
     */
    public void createMyListAsync(final String listName,
            final IDataBaseSaveMyListCallback callback) {
        asyncExecutor.execute(new CreateMyListTask(this,
                listName, callback));
    }

    /**
     * Rename list async.
     * 
     * @param selectedItem
     *            the selected item
     * @param listName
     *            the list name
     * @param callback
     *            the callback
     */
    public void renameMyListAsync(final String selectedItem,
            final String listName,
            final IAsyncOperationListener callback) {
        asyncExecutor.execute(new RenameMyListTask(this,
                selectedItem, listName, callback));
    }

    /**
     * Delete the item with the given title from my list.
     * 
     * @param shopName
     *            the shop name
     * @param barCode
     *            the bar code
     * @param isFavorites
     *            the is favorites
     */
    public void removeItemByTitle(final String shopName,
            final String barCode, final boolean isFavorites) {
        // Deletes the first entry whose product_title equals barCode. With isFavorites the
        // favourites items are searched, and shopName is not used.
        synchronized (DataBaseUtil.LOCK) {
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            Cursor listCursor;
            if (isFavorites) {
                listCursor = AppContext.getInstance().getDataBaseUtil()
                        .getListsTable().getFavoriteItems();
            } else {
                listCursor = AppContext.getInstance().getDataBaseUtil()
                        .getListsTable().getItemsByListName(shopName);

            }
            listCursor.moveToFirst();
            // With no rows, the loop and the deletion are skipped.
            if (listCursor != null && listCursor.getCount() != 0) {
                final int titleIndex = listCursor
                        .getColumnIndex("product_title");
                final int rowIdIndex = listCursor
                        .getColumnIndex("_id");
                int i = 0;
                String title;

                // Each pass reads the current row, then either deletes it and stops, or moves on.
                // For titles A, B, B and barCode B, only the second row is removed.
                for (i = 0; i < listCursor.getCount(); i++) {
                    title = listCursor.getString(titleIndex);
                    long row_id;
                    row_id = listCursor.getLong(rowIdIndex);
                    // barCode must not be null; a null title never matches.
                    if (barCode.equals(title)) {
                        mDataBaseUtil.getListsTable().deleteItem(row_id);
                        break;
                    } else {
                        listCursor.moveToNext();
                    }
                }
                listCursor.close();
            }
        }
    }

    /**
     * Load list items async.
     * 
     * @param listName
     *            the list name
     * @param isFavorites
     *            the is favorites
     * @param timeStampChange
     *            the time stamp change
     * @param Timestamp
     *            the timestamp
     * @param callback
     *            the callback
     */
    synchronized public void loadListItemsAsync(final String listName,
            final boolean isFavorites,
            final long timeStampChange, final long Timestamp,
            final IDataBaseSaveMyListItemsCallback callback) {
        // LoadListItemsTask only makes sure the list exists, creating it when missing; it loads no
        // items.
        asyncExecutor.execute(new LoadListItemsTask(this, listName,
                isFavorites, timeStampChange, Timestamp, callback));
    }

    /**
     * Adds the tag to list.
     * 
     * @param listName
     *            the list name
     * @param isFavorites
     *            the is favorites
     * @param tag
     *            the tag
     * @param timeStampChange
     *            the time stamp change
     * @param timeStampCreate
     *            the time stamp create
     */
    public void insertTagIntoList(final String listName,
            final boolean isFavorites, final Tag tag,
            final long timeStampChange, final long timeStampCreate) {
        // Builds the entry and inserts it in one hold of the lock.
        synchronized (DataBaseUtil.LOCK) {

            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            final ContentValues values = new ContentValues();
            values.put("thumb_url",
                    HistoryUtils.getThumbValue(tag.getContentType()));
            values.put("product_title", tag.getTitle());
            // Unlike addTag, both timestamps are written as columns here and the icon comes from
            // the content type via HistoryUtils.getIcon. product_title is put even when null or
            // empty.
            values.put("create_time_milliseconds",
                    Long.valueOf(timeStampCreate));
            values.put("last_change_time_milliseconds",
                    Long.valueOf(timeStampChange));
            values.put("selected", tag.getRawData());
            values.put("icon",
                    HistoryUtils.getIcon(tag.getContentType()));
            values.put("type", Integer
                    .valueOf(tag.getBarcodeType().valueInt));
            mDataBaseUtil.getListsTable().insertItem(listName, isFavorites, values);
        }
    }

    /**
     * Save items.
     * 
     * @param listName
     *            the list name
     * @param isFavorites
     *            the is favorites
     * @param callback
     *            the callback
     */
    public void saveItemsAsync(final String listName,
            final boolean isFavorites,
            final IDataBaseSaveMyListItemsCallback callback) {
        // SaveItemsTask copies every history row into the named list, or into the favourites when
        // isFavorites.
        asyncExecutor.execute(new SaveItemsTask(this, isFavorites,
                listName, callback));
    }

    /**
     * Update items by async.
     * 
     * @param listName
     *            the list name
     * @param isFavorites
     *            the is favorites
     * @param title
     *            the title
     * @param userEdited
     *            the user edited
     * @param oldItem
     *            the old item
     * @param callback
     *            the callback
     */
    public void updateItemAsync(final String listName,
            final boolean isFavorites, final String title,
            final boolean userEdited, final AdTagItem oldItem,
            final IDataBaseSaveMyListItemsCallback callback) {
        // UpdateItemTask writes title and user_edited by oldItem.databaseId, then mirrors them
        // into oldItem.
        asyncExecutor.execute(new UpdateItemTask(this, title,
                userEdited, oldItem, listName, isFavorites, callback));
    }

    /**
     * Save adapter items async.
     * 
     * @param listName
     *            the list name
     * @param isFavorites
     *            the is favorites
     * @param items
     *            the items
     * @param callback
     *            the callback
     */
    public void saveAdapterItemsAsync(final String listName,
            final boolean isFavorites, final List items,
            final IDataBaseSaveMyListItemsCallback callback) {
        asyncExecutor.execute(new SaveAdapterItemsTask(this, listName,
                isFavorites, items, callback));
    }

    /**
     * Remove items async.
     * 
     * @param items
     *            the items
     * @param callback
     *            the callback
     */
    public void removeItemsAsync(final ArrayList items,
            final IDataBaseSaveMyListItemsCallback callback) {
        // Each element must be an AdTagItem, because RemoveItemsTask casts it.
        asyncExecutor.execute(new RemoveItemsTask(this, items,
                callback));
    }

    /**
     * Delete lists async.
     * 
     * @param lists
     *            the lists
     * @param callback
     *            the callback
     */
    public void deleteListsAsync(final List lists,
            final IAsyncOperationListener callback) {
        // Each element must be a ListItem. DeleteListsTask hands the lists themselves back as the
        // token.
        asyncExecutor.execute(new DeleteListsTask(this, lists, callback));
    }

    /**
     * Delete lists async.
     * 
     * @param lists
     *            the lists
     * @param callback
     *            the callback
     * @param token
     *            the token
     */
    public void deleteListsWithTokenAsync(final List lists,
            final IAsyncOperationListener callback,
            final Object token) {
        asyncExecutor.execute(new DeleteListsWithTokenAsyncTask(this, lists,
                callback, token));
    }

    /**
     * Queue items async.
     * 
     * @param timeStampChange
     *            the time stamp change
     * @param timeStampCreate
     *            the time stamp create
     * @param callback
     *            the callback
     */
    synchronized public void queueItemsAsync(final long timeStampChange,
            final long timeStampCreate,
            final IDataBaseSaveMyListItemsCallback callback) {
        // The two long arguments reach QueueItemsTask, which narrows them to int and uses them as
        // the from and to positions of ListsTable.moveList.
        asyncExecutor.execute(new QueueItemsTask(this, timeStampChange,
                timeStampCreate, callback));
    }

    /**
     * Save tag to database.
     * 
     * @param tag
     *            the tag
     * @param customizedRepresentation
     *            the customized representation
     * @param userEditedModifications
     *            the user edited modifications
     * @param newTagAllowed
     *            the new tag allowed
     * @param callback
     *            the callback
     * @param token
     *            the token
     */
    public void saveTagSync(final Tag tag,
            final String customizedRepresentation,
            final UserEditedModifications userEditedModifications,
            final boolean newTagAllowed,
            final IDataBaseSaveCallback callback, final Object token) {

        // Builds the full history row for a tag and lets insertOrUpdateFields match it on the raw
        // data in selected. The whole build, write and report happen under one hold of the lock.
        synchronized (DataBaseUtil.LOCK) {

            // fields names the columns that insertOrUpdateFields receives next to the full values.
            // It always holds last_change_time_milliseconds, and gains type and thumb_url only
            // under the checks below.
            final List<String> fields = new ArrayList<String>();
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            fields.add("last_change_time_milliseconds");
            final long Timestamp = System.currentTimeMillis();
            final ContentValues values = new ContentValues();

            values.put("thumb_url",
                    HistoryUtils.getThumbValue(tag.getContentType()));

            if (tag.getTitle() != null && !tag.getTitle().equals(""))
                values.put("product_title", tag.getTitle());

            values.put("last_change_time_milliseconds", Long.valueOf(Timestamp));
            values.put("selected", tag.getRawData());
            values.put("starred", "false");
            values.put("type",
                    Integer.valueOf(tag.getBarcodeType().valueInt));
            values.put("viewed", "false");

            // DONT_TOUCH and NOT_EDITED_BY_USER both leave "false", and EDITED_BY_USER writes
            // "true"; user_edited is never added to fields.
            values.put("user_edited", "false");
            if (UserEditedModifications.DONT_TOUCH != userEditedModifications)
                values.put(
                        "user_edited",
                        String.valueOf(UserEditedModifications.EDITED_BY_USER == userEditedModifications));

            if (customizedRepresentation != null)
                values.put("icon", customizedRepresentation);

            // Both checks need newTagAllowed. With newTagAllowed true, a known barcode type and
            // ContentType.UNKNOWN, fields becomes [last_change_time_milliseconds, type]; with
            // newTagAllowed false only the timestamp stays.
            if (newTagAllowed
                    && BarcodeType.BARCODE_TYPE_UNKNOWN != tag
                    .getBarcodeType()) {
                fields.add("type");
            }
            // A content type that a parse has found replaces the stored one.
            if (newTagAllowed && ContentType.UNKNOWN != tag.getContentType()) {
                fields.add("thumb_url");
            }

            // The return value of insertOrUpdateFields reaches the callback unchanged, together
            // with the tag and token.
            final long result = mDataBaseUtil.getHistoryTable().insertOrUpdateFields("selected",
                    tag.getRawData(), values, fields);

            // The callback runs with DataBaseUtil.LOCK held. The monitor is reentrant, so it may
            // call this class's synchronous methods on the same thread.
            if (callback != null)
                callback.onSaveToDataBaseComplete(result, tag, token);
        }
    }

    /**
     * Delete adapter item async.
     * 
     * @param history
     *            the history item
     * @param callback
     *            the callback
     */
    public void deleteAdapterItemAsync(final HistoryItem history,
            final IAsyncOperationListener callback) {
        // DeleteAdapterItemTask removes history rows by the item's raw data.
        asyncExecutor.execute(new DeleteAdapterItemTask(this, history,
                callback));
    }

    /**
     * Update list entry with barcodes.
     * 
     * @param listItem
     *            the list item
     * @param callback
     *            the callback
     */
    public void updateListEntry(final ListItem listItem,
            final IAsyncOperationListener callback) {

        synchronized (DataBaseUtil.LOCK) {
            // Sets the given listItem's count from a fresh query on its id. The callback gets that
            // same object, with success always true, while the lock is held.
            listItem.setCount(AppContext.getInstance()
                    .getDataBaseUtil().getListsTable()
                    .getItemCount(listItem.getId()));
            if (callback != null) {
                callback.onOperationComplete(true, listItem);
            }
        }
    }

    /**
     * Load my list.
     * 
     * @param callback
     *            the callback
     * @param token
     *            the token
     * @param applicationContext
     *            the application context
     */
    public void loadMyListsSync(final IMyListsLoadedCallback callback,
            final Object token, final Context applicationContext) {
        synchronized (DataBaseUtil.LOCK) {
            // Lists come out in the cursor's order. An empty table gives an empty list, which is
            // still passed to the callback.
            List<ListItem> p = new ArrayList<ListItem>();
            final Cursor listCursor = AppContext.getInstance().getDataBaseUtil()
                    .getListsTable().getLists();
            // The loop is driven by getCount, reading the current row and then advancing, so
            // moveToFirst must come first.
            listCursor.moveToFirst();
            if (listCursor != null) {
                final int size = listCursor.getCount();
                for (int i = 0; i < size; i++) {

                    String Name = listCursor
                            .getString(listCursor
                                    .getColumnIndex("name"));
                    // Only an is_favourites value of exactly 1 marks the default list. Its stored
                    // name is replaced by the resource string read from applicationContext.
                    final boolean isDefault = listCursor
                            .getLong(listCursor
                                    .getColumnIndex("is_favourites")) == 1;
                    final long listId = listCursor.getLong(listCursor
                            .getColumnIndex("_id"));
                    if (isDefault) {
                        Name = applicationContext
                                .getString(R.string.lists_favorite_list_name);
                    }
                    // One count query runs per list, by the same _id read above.
                    int count = AppContext.getInstance().getDataBaseUtil()
                            .getListsTable()
                            .getItemCount(listCursor.getLong(listCursor
                                    .getColumnIndex("_id")));
                    p.add(new ListItem(Name, count, isDefault, listId));
                    listCursor.moveToNext();
                }
                listCursor.close();

            }
            // Called with the lock still held, on the caller's thread or the executor's.
            if (callback != null)
                callback.onMyListsLoaded(p);
        }
    }

    /**
     * Run list operation async.
     * 
     * @param callback
     *            the callback
     * @param token
     *            the token
     */
    public void runListOperation(final IAsyncOperationListener callback,
            final Object token) {
        // RunListOperationTask adds nothing to QueueListOperationTask, so this behaves like
        // queueListOperation: token must be a Runnable.
        asyncExecutor.execute(new RunListOperationTask(this, callback,
                token));
    }

    /**
     * Delete generated tag by value.
     * 
     * @param barcode
     *            the barcode
     */
    public void removeTagByValue(final String barcode) {
        // Acts on the generated-codes table, where deleteTagByValue acts on history.
        synchronized (DataBaseUtil.LOCK) {
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            mDataBaseUtil.getGeneratedTable().deleteByValue(barcode);
        }
    }

    /**
     * Add my list.
     * 
     * @param ListName
     *            the list name
     * @param callback
     *            the callback
     */
    public void addMyListSync(final String ListName,
            final IDataBaseSaveMyListCallback callback) {
        synchronized (DataBaseUtil.LOCK) {

            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            final ContentValues values = new ContentValues();

            values.put("name", ListName);

            // The id from insertList goes to the callback unchanged, together with the name.
            final long result = mDataBaseUtil.getListsTable().insertList(values);

            if (callback != null)
                callback.onSaveToDataBaseComplete(result, ListName);
        }
    }

    /**
     * Rename list.
     * 
     * @param selectedItem
     *            the selected item
     * @param listName
     *            the list name
     * @param callback
     *            the callback
     */
    public void renameMyList(String selectedItem, String listName,
            IAsyncOperationListener callback) {
        synchronized (DataBaseUtil.LOCK) {
            AppContext.getInstance().getDataBaseUtil()
                    .getListsTable()
                    .renameList(selectedItem, listName);
            // Success is reported as true with a null value, whatever renameList did.
            if (callback != null)
                callback.onOperationComplete(true, null);
        }
    }

    /**
     * Save items.
     * 
     * @param listName
     *            the list name
     * @param isFavorites
     *            the is favorites
     * @param items
     *            the items
     * @param callback
     *            the callback
     */
    public void saveAdapterItems(String listName, boolean isFavorites,
            List items, IDataBaseSaveMyListItemsCallback callback) {
        synchronized (DataBaseUtil.LOCK) {

            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();

            // Every element must be a HistoryItem; the cast throws ClassCastException otherwise.
            for (int i = 0; i < items.size(); i++) {
                HistoryItem item = (HistoryItem) items.get(i);
      
                final ContentValues values = new ContentValues();
                values.put("thumb_url",
                        HistoryUtils.getThumbValue(item.contentType));
                values.put("product_title", item.title);

                // The item's own timestamp becomes last_change_time_milliseconds. No creation time
                // and no image are written.
                values.put("last_change_time_milliseconds",
                        Long.valueOf(item.timestamp));
                values.put("selected", item.rawData);
                values.put("type", Integer
                        .valueOf(item.barcodeType.valueInt));
                // Written as "true" or "false" text, the form historyItemOf reads back.
                values.put("user_edited",
                        Boolean.toString(item.userEdited));

                if (item.icon != null)
                    values.put("icon", item.icon);
                mDataBaseUtil.getListsTable().insertItem(listName, isFavorites, values);
            }

            // One report follows all inserts, also for an empty list.
            if (callback != null)
                callback.onSaveToDataBaseComplete();
        }
    }

    /**
     * Delete lists with token async.
     * 
     * @param lists
     *            the lists
     * @param callback
     *            the callback
     * @param token
     *            the token
     */
    public void deleteListsWithToken(List lists,
            IAsyncOperationListener callback, Object token) {
        // Same work as deleteListsWithTokenAsync: DeleteListsWithTokenTask only extends
        // DeleteListsWithTokenAsyncTask, so this also runs on the executor despite its name.
        asyncExecutor.execute(new DeleteListsWithTokenTask(this, lists,
                callback, token));
    }

    /**
     * Delete list by name.
     * 
     * @param listName
     *            the list name
     */
    public void deleteListByName(String listName) {
        synchronized (DataBaseUtil.LOCK) {
            final DataBaseUtil mDataBaseUtil = AppContext.getInstance().getDataBaseUtil();
            // The id lookup and the delete happen under one hold of the lock, so no other locked
            // writer can rename or remove the list in between.
            long row = mDataBaseUtil.getListsTable().getListId(listName);
            mDataBaseUtil.getListsTable().deleteList(row);
        }
    }

    /**
     * Moves the generated code at position from to position to (my codes), then reports.
     */
    public void clearItemsAsync(final int from, final int to,
            final IDataBaseSaveMyListItemsCallback callback) {
        asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DataBaseUtil.LOCK) {
                    // The positions go to the generated table's moveItem as given. The callback
                    // runs after the lock is released.
                    AppContext.getInstance().getDataBaseUtil().getGeneratedTable().moveItem(from, to);
                }
                if (callback != null) {
                    callback.onSaveToDataBaseComplete();
                }
            }
        });
    }

    /**
     * Moves the list's entry at position from to position to, then reports.
     */
    public void changeItemOrder(final String listName, final boolean isFavorites,
            final int from, final int to,
            final IDataBaseSaveMyListItemsCallback callback) {
        asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DataBaseUtil.LOCK) {
                    // Only the move holds the lock; the report comes after release.
                    AppContext.getInstance().getDataBaseUtil().getListsTable()
                            .moveItem(listName, isFavorites, from, to);
                }
                if (callback != null) {
                    callback.onSaveToDataBaseComplete();
                }
            }
        });
    }

    static final class AddFavoritesListTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final IDataBaseSaveMyListItemsCallback callback;

        AddFavoritesListTask(ApplicationParserCallback owner, long timeStampChange, long timeStampCreate,
                IDataBaseSaveMyListItemsCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void run() {
            // addFavoritesList takes the lock itself, and the report follows outside it.
            owner.addFavoritesList();
            if (callback != null) {
                callback.onSaveToDataBaseComplete();
            }
        }
    }

    static final class SaveTagTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final Tag tag;
        private final String representation;
        private final UserEditedModifications modifications;
        private final boolean newTypeAllowed;
        private final IDataBaseSaveCallback callback;
        private final Object token;

        SaveTagTask(ApplicationParserCallback owner, Tag tag, String representation, UserEditedModifications modifications,
                boolean newTypeAllowed, IDataBaseSaveCallback callback, Object token) {
            this.owner = owner;
            this.tag = tag;
            this.representation = representation;
            this.modifications = modifications;
            this.newTypeAllowed = newTypeAllowed;
            this.callback = callback;
            this.token = token;
        }

        @Override
        public void run() {
            // saveTagSync reports from inside the lock, unlike most tasks here.
            owner.saveTagSync(tag, representation, modifications, newTypeAllowed, callback, token);
        }
    }

    /** Writes the item into the history, as it is (title and user edit included). */
    static final class AddHistoryItemTask implements Runnable {
        private final HistoryItem item;
        private final IAsyncOperationListener callback;

        AddHistoryItemTask(ApplicationParserCallback owner, HistoryItem item, IAsyncOperationListener callback) {
            this.item = item;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The callback treats a row of -1 as failure and anything else as success.
            long row;
            synchronized (DataBaseUtil.LOCK) {
                final ContentValues values = new ContentValues();
                values.put("selected", item.rawData);
                values.put("thumb_url", HistoryUtils.getThumbValue(item.contentType));
                values.put("product_title", item.title);
                // Unlike addTag, image and the item's own title and user_edited flag are written,
                // and icon is put even when null.
                values.put("type", item.barcodeType.valueInt);
                values.put("icon", item.icon);
                values.put("image", item.image);
                values.put("user_edited", String.valueOf(item.userEdited));
                // The change and create times come from two separate currentTimeMillis calls, so
                // they can differ by a millisecond.
                row = AppContext.getInstance().getDataBaseUtil().getHistoryTable()
                        .insertOrUpdate("selected", item.rawData, values, System.currentTimeMillis(), System.currentTimeMillis());
            }
            if (callback != null) {
                // Reported after the lock is released, with the same item.
                callback.onOperationComplete(row != -1, item);
            }
        }
    }

    static final class UpdateListEntryTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final ListItem listItem;
        private final IAsyncOperationListener callback;

        UpdateListEntryTask(ApplicationParserCallback owner, ListItem listItem, IAsyncOperationListener callback) {
            this.owner = owner;
            this.listItem = listItem;
            this.callback = callback;
        }

        @Override
        public void run() {
            owner.updateListEntry(listItem, callback);
        }
    }

    static final class LoadMyListsTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final IMyListsLoadedCallback callback;
        private final Object token;
        private final Context context;

        LoadMyListsTask(ApplicationParserCallback owner, IMyListsLoadedCallback callback, Object token, Context context) {
            this.owner = owner;
            this.callback = callback;
            this.token = token;
            this.context = context;
        }

        @Override
        public void run() {
            owner.loadMyListsSync(callback, token, context);
        }
    }

    /** Runs the operation (the token, a Runnable) with the database to itself, then reports. */
    static class QueueListOperationTask implements Runnable {
        private final IAsyncOperationListener callback;
        private final Object token;

        QueueListOperationTask(ApplicationParserCallback owner, IAsyncOperationListener callback, Object token) {
            this.callback = callback;
            this.token = token;
        }

        @Override
        public void run() {
            // The token is cast to Runnable and run inside the lock. Java monitors are reentrant,
            // so the operation may call this class's synchronous methods on the same thread. The
            // callback gets the token back with success true, after release.
            synchronized (DataBaseUtil.LOCK) {
                ((Runnable) token).run();
            }
            if (callback != null) {
                callback.onOperationComplete(true, token);
            }
        }
    }

    static final class RunListOperationTask extends QueueListOperationTask {
        RunListOperationTask(ApplicationParserCallback owner, IAsyncOperationListener callback, Object token) {
            super(owner, callback, token);
        }
    }

    static final class CreateMyListTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final String listName;
        private final IDataBaseSaveMyListCallback callback;

        CreateMyListTask(ApplicationParserCallback owner, String listName, IDataBaseSaveMyListCallback callback) {
            this.owner = owner;
            this.listName = listName;
            this.callback = callback;
        }

        @Override
        public void run() {
            owner.addMyListSync(listName, callback);
        }
    }

    static final class RenameMyListTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final String oldName;
        private final String newName;
        private final IAsyncOperationListener callback;

        RenameMyListTask(ApplicationParserCallback owner, String oldName, String newName, IAsyncOperationListener callback) {
            this.owner = owner;
            this.oldName = oldName;
            this.newName = newName;
            this.callback = callback;
        }

        @Override
        public void run() {
            owner.renameMyList(oldName, newName, callback);
        }
    }

    /** Makes sure the list (the favourites when isFavorites) exists, then reports. */
    static final class LoadListItemsTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final String listName;
        private final boolean isFavorites;
        private final IDataBaseSaveMyListItemsCallback callback;

        LoadListItemsTask(ApplicationParserCallback owner, String listName, boolean isFavorites, long timeStampChange,
                long timeStamp, IDataBaseSaveMyListItemsCallback callback) {
            this.owner = owner;
            this.listName = listName;
            this.isFavorites = isFavorites;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (DataBaseUtil.LOCK) {
                final DataBaseUtil db = AppContext.getInstance().getDataBaseUtil();
                Cursor lists = db.getListsTable().getLists();
                boolean found = false;
                // The match test runs after moveToNext, so the cursor advances once more past a
                // match; only found is used afterwards.
                while (lists.moveToNext() && !found) {
                    // Favourites are matched by is_favourites 1, and other lists by exact name, so
                    // listName must not be null when isFavorites is false.
                    found = isFavorites ? lists.getInt(lists.getColumnIndex("is_favourites")) == 1
                            : listName.equals(lists.getString(lists.getColumnIndex("name")));
                }
                lists.close();
                // The check and the create happen under one hold of LOCK, re-entered by
                // addFavoritesList and addMyListSync, so no other locked writer can add the same
                // list in between.
                if (!found && isFavorites) {
                    owner.addFavoritesList();
                } else if (!found) {
                    // The null callback means the single report comes at the end of run.
                    owner.addMyListSync(listName, null);
                }
            }
            if (callback != null) {
                callback.onSaveToDataBaseComplete();
            }
        }
    }

    /** Adds the history's entries to the list (the favourites when isFavorites). */
    static final class SaveItemsTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final boolean isFavorites;
        private final String listName;
        private final IDataBaseSaveMyListItemsCallback callback;

        SaveItemsTask(ApplicationParserCallback owner, boolean isFavorites, String listName, IDataBaseSaveMyListItemsCallback callback) {
            this.owner = owner;
            this.isFavorites = isFavorites;
            this.listName = listName;
            this.callback = callback;
        }

        @Override
        public void run() {
            List<HistoryItem> items = new ArrayList<HistoryItem>();
            synchronized (DataBaseUtil.LOCK) {
                // History rows are read into memory under one lock hold. saveAdapterItems then
                // takes the lock again, so other writers can run between the read and the copy.
                Cursor history = AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null);
                while (history.moveToNext()) {
                    items.add(historyItemOf(history));
                }
                history.close();
            }
            owner.saveAdapterItems(listName, isFavorites, items, callback);
        }
    }

    /** The history item of the cursor's row (history, generated codes or list entries). */
    public static HistoryItem historyItemOf(Cursor row) {
        // thumb_url is turned back into a ContentType, which gives both the item's type and its
        // type name.
        final ContentType type = HistoryUtils.fromThumbValue(row.getString(row.getColumnIndex("thumb_url")));
        // _id fills both id arguments. A null product_title becomes "", and user_edited is true
        // only for the exact text "true", so null or "false" both read as false. The cursor must
        // carry every column read here, including image and icon.
        final HistoryItem item = new HistoryItem(row.getLong(row.getColumnIndex("_id")), HistoryUtils.getContentTypeName(type),
                row.getString(row.getColumnIndex("selected")), type,
                BarcodeType.getBarcodeTypeFromInt(row.getInt(row.getColumnIndex("type"))),
                row.isNull(row.getColumnIndex("product_title")) ? "" : row.getString(row.getColumnIndex("product_title")),
                row.getString(row.getColumnIndex("image")),
                row.getLong(row.getColumnIndex("_id")), "true".equals(row.getString(row.getColumnIndex("user_edited"))));
        // A null icon leaves the HistoryItem's own icon value in place.
        if (row.getString(row.getColumnIndex("icon")) != null) {
            item.icon = row.getString(row.getColumnIndex("icon"));
        }
        // The item's timestamp is the last change time, which saveAdapterItems writes back into
        // the same column.
        item.timestamp = row.getLong(row.getColumnIndex("last_change_time_milliseconds"));
        return item;
    }

    /** Gives the list entry its new title, which the user wrote or not. */
    static final class UpdateItemTask implements Runnable {
        private final String title;
        private final boolean userEdited;
        private final AdTagItem item;
        private final IDataBaseSaveMyListItemsCallback callback;

        UpdateItemTask(ApplicationParserCallback owner, String title, boolean userEdited, AdTagItem item, String listName,
                boolean isFavorites, IDataBaseSaveMyListItemsCallback callback) {
            this.title = title;
            this.userEdited = userEdited;
            this.item = item;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (DataBaseUtil.LOCK) {
                final ContentValues values = new ContentValues();
                values.put("product_title", title);
                values.put("user_edited", String.valueOf(userEdited));
                // The row's change time becomes now. The AdTagItem is updated in memory only after
                // the database write, and both happen under the lock.
                values.put("last_change_time_milliseconds", System.currentTimeMillis());
                AppContext.getInstance().getDataBaseUtil().getListsTable().updateItem(item.databaseId, values);
                item.title = title;
                item.userEdited = userEdited;
            }
            if (callback != null) {
                callback.onSaveToDataBaseComplete();
            }
        }
    }

    static final class SaveAdapterItemsTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final String listName;
        private final boolean isFavorites;
        private final List items;
        private final IDataBaseSaveMyListItemsCallback callback;

        SaveAdapterItemsTask(ApplicationParserCallback owner, String listName, boolean isFavorites, List items,
                IDataBaseSaveMyListItemsCallback callback) {
            this.owner = owner;
            this.listName = listName;
            this.isFavorites = isFavorites;
            this.items = items;
            this.callback = callback;
        }

        @Override
        public void run() {
            owner.saveAdapterItems(listName, isFavorites, items, callback);
        }
    }

    /** Deletes the list entries (AdTagItems). */
    static final class RemoveItemsTask implements Runnable {
        private final ArrayList items;
        private final IDataBaseSaveMyListItemsCallback callback;

        RemoveItemsTask(ApplicationParserCallback owner, ArrayList items, IDataBaseSaveMyListItemsCallback callback) {
            this.items = items;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (DataBaseUtil.LOCK) {
                for (Object item : items) {
                    // Entries are deleted by databaseId one by one, and one report follows for all
                    // of them.
                    AppContext.getInstance().getDataBaseUtil().getListsTable().deleteItem(((AdTagItem) item).databaseId);
                }
            }
            if (callback != null) {
                callback.onSaveToDataBaseComplete();
            }
        }
    }

    /** Deletes the lists (ListItems) with their entries, then hands the token back. */
    static class DeleteListsWithTokenAsyncTask implements Runnable {
        private final List lists;
        private final IAsyncOperationListener callback;
        private final Object token;

        DeleteListsWithTokenAsyncTask(ApplicationParserCallback owner, List lists, IAsyncOperationListener callback, Object token) {
            this.lists = lists;
            this.callback = callback;
            this.token = token;
        }

        @Override
        public void run() {
            synchronized (DataBaseUtil.LOCK) {
                for (Object list : lists) {
                    // Each ListItem is deleted by getId, and success is always reported as true.
                    AppContext.getInstance().getDataBaseUtil().getListsTable().deleteList(((ListItem) list).getId());
                }
            }
            if (callback != null) {
                callback.onOperationComplete(true, token);
            }
        }
    }

    static final class DeleteListsWithTokenTask extends DeleteListsWithTokenAsyncTask {
        DeleteListsWithTokenTask(ApplicationParserCallback owner, List lists, IAsyncOperationListener callback, Object token) {
            super(owner, lists, callback, token);
        }
    }

    static final class DeleteListsTask extends DeleteListsWithTokenAsyncTask {
        DeleteListsTask(ApplicationParserCallback owner, List lists, IAsyncOperationListener callback) {
            // The lists themselves are the token handed back.
            super(owner, lists, callback, lists);
        }
    }

    /** Moves my list at position from to position to (ScreenMyLists' reorder), then reports. */
    static final class QueueItemsTask implements Runnable {
        private final int from;
        private final int to;
        private final IDataBaseSaveMyListItemsCallback callback;

        QueueItemsTask(ApplicationParserCallback owner, long from, long to, IDataBaseSaveMyListItemsCallback callback) {
            // The positions are narrowed to int for moveList, so 3L becomes 3.
            this.from = (int) from;
            this.to = (int) to;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (DataBaseUtil.LOCK) {
                // moveList receives list positions, not ids.
                AppContext.getInstance().getDataBaseUtil().getListsTable().moveList(from, to);
            }
            if (callback != null) {
                callback.onSaveToDataBaseComplete();
            }
        }
    }

    static final class DeleteAdapterItemTask implements Runnable {
        private final ApplicationParserCallback owner;
        private final HistoryItem item;
        private final IAsyncOperationListener callback;

        DeleteAdapterItemTask(ApplicationParserCallback owner, HistoryItem item, IAsyncOperationListener callback) {
            this.owner = owner;
            this.item = item;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Deletes from history by the item's raw data and always reports success with the
            // item.
            owner.deleteTagByValue(item.rawData);
            if (callback != null) {
                callback.onOperationComplete(true, item);
            }
        }
    }
}
