package com.garvofen.common.ralvenia.data.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ralvenia.sdk.ISDK;
import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.resolver.IResolver;
import com.ralvenia.sdk.resolver.IResolverCallback;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for updating the local History or a Remote History given by name
 */
public class HistoryUpdate
{
	/* BEGIN PUBLIC KEYWORDS */
	/**
	 * Use this key as Remote History name to select the list of Favorites
	 */
	public static String UPDATE_LIST_FAVORITE_TAG = "---UPDATE_LIST_FAVORITE---";
	/**
	 * Use this key as Remote History name to select the local Scans History
	 */
	public static String UPDATE_HISTORY_TAG = "---UPDATE_HISTORY---";
	
	/* BEGIN PRIVATE DATA */
	static int TIMEOUT_MS = 10000;


	/**
	 * Creates the asynchronous Task updating the given History
	 * @param context Android context
	 * @param historyName the History instance to be updated or public keyword UPDATE_HISTORY_TAG or UPDATE_LIST_FAVORITE_TAG 
	 * @param owner the listener that will receive the different states 
	 * @return the Asynchronous Task to be executed
	 */
	public static AsyncTask createUpdateTask(
		Context context, 
		String historyName, 
        IHistoryUpdateListener owner
	)
	{
		// The task is only created here; the caller executes it, and the listener receives the
		// start and finish callbacks.
		return new UpdateTask(context, historyName, owner);
	}

	/**
	 * Records a scanned code in the given History
	 * @param context the Context of the package
	 * @param historyName existing Remote History or public constants: UPDATE_HISTORY_TAG / UPDATE_LIST_FAVORITE_TAG 
	 * @param rawText the raw content of scanned code
	 * @param contentType the representation type of the content
	 * @param resolverToken the value stored together with the entry
	 */
    public static void recordHistory(Context context, String historyName, String rawText, ContentType contentType, String resolverToken)
    {

    	HistoryEntry entry = new HistoryEntry();
    	HistoryStore db;
    	
    	if(UPDATE_HISTORY_TAG.equalsIgnoreCase(historyName))
    	{
    		db = new LocalHistoryStore(context);
    	}
    	else
    	{
    		// The favorites key selects the remote store with a null name. A null historyName also
    		// reaches it with null, because equalsIgnoreCase(null) is false.
    		db = new RemoteHistoryStore(context, UPDATE_LIST_FAVORITE_TAG.equalsIgnoreCase(historyName) ? null : historyName);
    	}
    	
    	entry.tag = rawText;
    	entry.title = "";
    	entry.image = "";
    	entry.manual = true;
    	entry.contentType = contentType;

    	// The last argument is false only for PRODUCT content; a null contentType counts as
    	// non-product.
    	db.saveEntry(
			entry, 
			resolverToken, 
			false,
			!(ContentType.PRODUCT == contentType)
		);
    }

	/**
	 * Apply changes of the resolved data to the stored entry and to the History item
	 * @param context the Context of the package
	 * @param historyName existing Remote History or public constants: UPDATE_HISTORY_TAG / UPDATE_LIST_FAVORITE_TAG 
	 * @param ecode the Resolver Code returned. It can be equal to null
	 * @param historyItem the HistoryItem instance
	 * @param resolvedData the 'updated' values of the Resolver. Otherwise it can be equal to null
	 * @return true for changes applied otherwise false
	 */
	public static boolean applyResolvedData(Context context, String historyName, SdkError ecode, HistoryItem historyItem, Map<String, String> resolvedData)
	{
		boolean result = false;
		ContentType contentType = null != historyItem ? historyItem.contentType : null;
		
		// Every early branch leaves result false. A null contentType fails the type check, so only
		// INDIRECT_WEB, INDIRECT_CONTACT and PRODUCT items reach the update.
		if(null == context)
		{
			// Nothing can be done
		}
		else if(null == historyItem)
		{
			// Nothing can be done
		}
		else if(null == resolvedData)
		{
			// Nothing can be done
		}
		else if(
			(ContentType.INDIRECT_WEB != contentType)
			&&(ContentType.INDIRECT_CONTACT != contentType)
			&&(ContentType.PRODUCT != contentType)
		)
		{
			// Only indirect and product items are updated
		}
		else
        {
        	HistoryStore db;
        	String	resolvedTitle	= "";
        	String	resolvedImage	= "";
        	String	resolvedBrand	= "";
        	HistoryEntry entry;
			
        	if(UPDATE_HISTORY_TAG.equalsIgnoreCase(historyName))
        	{
        		db = new LocalHistoryStore(context);
        	}
        	else
        	{
        		db = new RemoteHistoryStore(context, UPDATE_LIST_FAVORITE_TAG.equalsIgnoreCase(historyName) ? null : historyName);
        	}

			// KEYS MAPPING
			// RESOLVED_TITLE
			// RESOLVED_BRAND
			// RESOLVED_IMAGE
        	if(resolvedData.containsKey("RESOLVED_TITLE")) 
        	{
        		// A key that is present must map to a non-null value, since it is trimmed without
        		// a check.
        		resolvedTitle = resolvedData.get("RESOLVED_TITLE");
        		resolvedTitle = resolvedTitle.trim();
        	}
        	else
        	{
        		// Without an explicit title, one is derived from the tag and type. The brand is
        		// read only for PRODUCT items.
        		resolvedTitle = HistoryUtils.resolveTitle(historyItem.rawData, historyItem.contentType, resolvedData);
        	}				
			
        	if(ContentType.PRODUCT == contentType && resolvedData.containsKey("RESOLVED_BRAND"))
        	{
        		resolvedBrand = resolvedData.get("RESOLVED_BRAND");
        		resolvedBrand = resolvedBrand.trim();
        	}
				
        	if(resolvedData.containsKey("RESOLVED_IMAGE"))
        	{
        		resolvedImage = resolvedData.get("RESOLVED_IMAGE");
        		resolvedImage = resolvedImage.trim();
        	} 
				
        	// Do not make any changes to storage
        	// if none of the text values received is set
        	if(0 == resolvedTitle.length() && 0 == resolvedBrand.length() && 0 ==resolvedImage.length())
        	{
        		// Do Nothing
        	}
        	else
        	{		
        		entry = db.getEntry(historyItem.rawData);
        		
        		if(null != entry)
				{
					// Clearing the title here means the details update below can only be triggered
					// by a brand.
					if(entry.manual)
    				{            					
						// The title of a manually saved entry is never updated
    					resolvedTitle = "";
    				}	

					// For products the stored image is cleared on resolver errors,
					// otherwise it is replaced by the resolved one
					if(ContentType.PRODUCT == contentType)
					{						
						// A product with one of these resolver codes has its image stored as
						// empty, and result stays false for this step. The title and brand step
						// below still runs.
						if(
							SdkError.RESOLVER_CODE_DELETED == ecode
							|| SdkError.RESOLVER_CODE_EXPIRED == ecode
							|| SdkError.RESOLVER_CODE_INACTIVE == ecode
							|| SdkError.RESOLVER_CODE_NOT_FOUND == ecode
							|| SdkError.RESOLVER_CODE_RESERVED == ecode
							|| SdkError.RESOLVER_CODE_SUSPENDED == ecode
							|| SdkError.RESOLVER_CODE_UNKNOWN == ecode
						)
						{
							boolean changed = false;
        						
							db.saveEntry(entry, "", changed, true);
						}
						else if(
							null != resolvedImage
	            			&& resolvedImage.length() > 0
	            			&& !entry.image.equals(resolvedImage)
						)
        				{
            				boolean changed = false;

            				// This branch is reached only when equals fails, so the two strings
            				// are never the same reference and changed is always true.
            				changed = !(entry.image == resolvedImage);
							// The codes listed here were already taken by the first branch, so
							// shouldMessage is always false in this branch.
							boolean shouldMessage = false|| SdkError.RESOLVER_CODE_DELETED == ecode
								|| SdkError.RESOLVER_CODE_EXPIRED == ecode
								|| SdkError.RESOLVER_CODE_INACTIVE == ecode
								|| SdkError.RESOLVER_CODE_NOT_FOUND == ecode
								|| SdkError.RESOLVER_CODE_RESERVED == ecode
								|| SdkError.RESOLVER_CODE_SUSPENDED == ecode
								|| SdkError.RESOLVER_CODE_UNKNOWN == ecode;

            				// The returned value is the stored image. A null leaves the History
            				// item unchanged and result false.
            				resolvedImage = db.saveEntry(entry, resolvedImage, changed, shouldMessage);
            				
							if(null != resolvedImage)
        					{
								// Keep the stored image in the History item
        						historyItem.image = resolvedImage;
        						result = true;
        					} 
						}
						else
        				{
            				// Nothing else to do
        				}
					}
					
					// The update counts as applied when a title or brand is written, even if the
					// image step changed nothing.
					if(0 != resolvedTitle.length() || 0 != resolvedBrand.length())
					{
						db.updateDetails(entry, resolvedTitle, resolvedBrand);						

						// Update the title in the History item
						// unless it's a manually saved entry
						if(0 != resolvedTitle.length() && !entry.manual)
						{
							historyItem.title = resolvedTitle;
						}
						result = true;
					}										
				}
				else
				{
        			// Do Nothing
				}
        	}
        }
		// This is false for null inputs, unhandled types, no non-empty resolved values, or an
		// entry not found in the store.
		return result;
	}

	/**
	 * Listener interface for History update events
	 */
	public interface IHistoryUpdateListener 
	{
		/**
		 * Callback triggered on starting asynchronous History update
		 */
		public void onHistoryUpdateStarted();
		/**
		 * Callback triggered after finishing asynchronous History update
		 * @param historyUpdated true if History changed
		 */
		public void onHistoryUpdateFinished(boolean historyUpdated);	
	}

	/** A stored code as the stores hand it: its raw content (tag), title, image and type. */
	static final class HistoryEntry
	{
		String tag;
		String title;
		String image;
		/** Saved by the user (a title of their own): its title is never replaced. */
		boolean manual;
		ContentType contentType;
		BarcodeType barcodeType = BarcodeType.BARCODE_TYPE_QR;
	}

	/** Where entries are kept: the scans history, or one of my lists. */
	interface HistoryStore
	{
		/**
		 * Stores the entry with the image, adding it when it is not there; a changed entry counts
		 * as changed now, and one that should be noticed is marked as not yet viewed. Returns the
		 * stored image, null when it could not be stored.
		 */
		String saveEntry(HistoryEntry entry, String image, boolean changed, boolean shouldMessage);

		/** The entry of that raw content, null when there is none. */
		HistoryEntry getEntry(String tag);

		/** Writes the title and the brand that are not empty. */
		void updateDetails(HistoryEntry entry, String title, String brand);

		List<HistoryEntry> getEntries();
	}

	/** Entries as rows of the codes tables (history) or of a list's entries. */
	abstract static class RowStore implements HistoryStore
	{
		final DataBaseUtil db = AppContext.getInstance().getDataBaseUtil();

		abstract Cursor rows();

		abstract void update(HistoryEntry entry, ContentValues values);

		abstract long insert(HistoryEntry entry, ContentValues values);

		@Override
		public List<HistoryEntry> getEntries()
		{
			List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
			synchronized (DataBaseUtil.LOCK)
			{
				Cursor rows = rows();
				while (rows.moveToNext())
				{
					HistoryEntry entry = new HistoryEntry();
					entry.tag = rows.getString(rows.getColumnIndex("selected"));
					entry.title = rows.getString(rows.getColumnIndex("product_title"));
					entry.image = rows.isNull(rows.getColumnIndex("image")) ? "" : rows.getString(rows.getColumnIndex("image"));
					entry.manual = "true".equals(rows.getString(rows.getColumnIndex("user_edited")));
					entry.contentType = HistoryUtils.fromThumbValue(rows.getString(rows.getColumnIndex("thumb_url")));
					entry.barcodeType = BarcodeType.getBarcodeTypeFromInt(rows.getInt(rows.getColumnIndex("type")));
					entries.add(entry);
				}
				rows.close();
			}
			return entries;
		}

		@Override
		public HistoryEntry getEntry(String tag)
		{
			for (HistoryEntry entry : getEntries())
			{
				if (entry.tag.equals(tag))
				{
					return entry;
				}
			}
			return null;
		}

		@Override
		public String saveEntry(HistoryEntry entry, String image, boolean changed, boolean shouldMessage)
		{
			ContentValues values = new ContentValues();
			values.put("image", image);
			if (changed)
			{
				values.put("last_change_time_milliseconds", System.currentTimeMillis());
			}
			if (shouldMessage)
			{
				values.put("viewed", "false");
			}
			synchronized (DataBaseUtil.LOCK)
			{
				if (getEntry(entry.tag) != null)
				{
					update(entry, values);
				}
				else
				{
					values.put("selected", entry.tag);
					values.put("product_title", entry.title);
					values.put("user_edited", String.valueOf(entry.manual));
					values.put("thumb_url", HistoryUtils.getThumbValue(entry.contentType));
					values.put("icon", HistoryUtils.getIcon(entry.contentType));
					values.put("type", entry.barcodeType.valueInt);
					values.put("last_change_time_milliseconds", System.currentTimeMillis());
					if (insert(entry, values) == -1)
					{
						return null;
					}
				}
			}
			entry.image = image;
			return image;
		}

		@Override
		public void updateDetails(HistoryEntry entry, String title, String brand)
		{
			ContentValues values = new ContentValues();
			if (title.length() > 0)
			{
				values.put("product_title", title);
				entry.title = title;
			}
			if (brand.length() > 0)
			{
				values.put("brand", brand);
			}
			if (values.size() > 0)
			{
				synchronized (DataBaseUtil.LOCK)
				{
					update(entry, values);
				}
			}
		}
	}

	/** The scans history. */
	static final class LocalHistoryStore extends RowStore
	{
		LocalHistoryStore(Context context)
		{
		}

		@Override
		Cursor rows()
		{
			return db.getHistoryTable().getItems(null);
		}

		@Override
		void update(HistoryEntry entry, ContentValues values)
		{
			db.getHistoryTable().insertOrUpdateFields("selected", entry.tag, values, new ArrayList<String>(values.keySet()));
		}

		@Override
		long insert(HistoryEntry entry, ContentValues values)
		{
			return db.getHistoryTable().insertOrUpdateFields("selected", entry.tag, values, new ArrayList<String>());
		}
	}

	/** One of my lists: the one named, or the favourites when the name is null. */
	static final class RemoteHistoryStore extends RowStore
	{
		private final String listName;

		RemoteHistoryStore(Context context, String listName)
		{
			this.listName = listName;
		}

		@Override
		Cursor rows()
		{
			return listName == null ? db.getListsTable().getFavoriteItems() : db.getListsTable().getItemsByListName(listName);
		}

		@Override
		void update(HistoryEntry entry, ContentValues values)
		{
			Cursor rows = rows();
			while (rows.moveToNext())
			{
				if (entry.tag.equals(rows.getString(rows.getColumnIndex("selected"))))
				{
					db.getListsTable().updateItem(rows.getLong(rows.getColumnIndex("_id")), values);
				}
			}
			rows.close();
		}

		@Override
		long insert(HistoryEntry entry, ContentValues values)
		{
			return db.getListsTable().insertItem(listName, listName == null, values);
		}
	}

	/**
	 * Asks the tag service again about the history's (or the list's) indirect codes and products,
	 * and applies what it answers; finishes telling whether anything changed.
	 */
	static final class UpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		private final Context context;
		private final String historyName;
		private final IHistoryUpdateListener owner;

		UpdateTask(Context context, String historyName, IHistoryUpdateListener owner)
		{
			this.context = context;
			this.historyName = historyName;
			this.owner = owner;
		}

		@Override
		protected void onPreExecute()
		{
			if (owner != null)
			{
				owner.onHistoryUpdateStarted();
			}
		}

		@Override
		protected Boolean doInBackground(Void... nothing)
		{
			ISDK sdk = Sdk.Instance();
			IResolver resolver = sdk == null ? null : sdk.getResolver();
			if (resolver == null)
			{
				return false;
			}
			HistoryStore store = UPDATE_HISTORY_TAG.equalsIgnoreCase(historyName) ? new LocalHistoryStore(context)
					: new RemoteHistoryStore(context, UPDATE_LIST_FAVORITE_TAG.equalsIgnoreCase(historyName) ? null : historyName);
			boolean changed = false;
			for (HistoryEntry entry : store.getEntries())
			{
				if (ContentType.INDIRECT_WEB != entry.contentType && ContentType.INDIRECT_CONTACT != entry.contentType
						&& ContentType.PRODUCT != entry.contentType)
				{
					continue;
				}
				final Tag tag = new Tag(entry.tag, entry.barcodeType);
				tag.setContentType(entry.contentType);
				final SdkError[] error = new SdkError[1];
				final CountDownLatch done = new CountDownLatch(1);
				resolver.resolve(tag, new IResolverCallback()
				{
					@Override
					public void onResolverFinished(Tag resolved, SdkError result, Object invoke)
					{
						error[0] = result;
						done.countDown();
					}

					@Override
					public void onResolverStarted(Tag resolved, Object invoke)
					{
					}
				}, null);
				try
				{
					if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS))
					{
						resolver.cancelResolve(tag);
						continue;
					}
				}
				catch (InterruptedException e)
				{
					break;
				}
				HistoryItem item = new HistoryItem(-1, HistoryUtils.getContentTypeName(entry.contentType), entry.tag,
						entry.contentType, entry.barcodeType, entry.title, entry.image, -1, entry.manual);
				changed |= applyResolvedData(context, historyName, error[0], item, tag.getFields());
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (owner != null)
			{
				owner.onHistoryUpdateFinished(changed);
			}
		}
	}
}
