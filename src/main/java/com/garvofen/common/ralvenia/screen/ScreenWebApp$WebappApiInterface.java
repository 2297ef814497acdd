package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.webkit.WebView;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ParseTask;
import com.garvofen.common.ralvenia.application.TagExecuteManager;
import com.garvofen.common.ralvenia.application.TagExecuteManager.Action;
import com.garvofen.common.ralvenia.data.update.HistoryUpdate;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description JavaScript interface for web application callback mechanism.
 */
public class ScreenWebApp$WebappApiInterface implements IParserCallback {

    List mLists = null;
   

    private BackgroundExecutor mBackgroundExecutor = null;
    Activity mActivity;
    ApplicationParserCallback mParserCallback = null;
    WebView mWebView = null;


    ScreenWebApp$WebappApiInterface(Activity activity, WebView webView) {
        this.mActivity = activity;
        this.mBackgroundExecutor = new BackgroundExecutor();
        this.mParserCallback = new ApplicationParserCallback();
        this.mWebView = webView;
    }

    final void executeJavascripFunction(String func, String param) {
        mWebView.post(new JavascriptExecutor(this, func, param));
    }

    final ListDescriptor getListDescriptorByName(String listName) {
        List lists = mLists;

        if (lists != null) {
            for (Iterator iterator = lists.iterator(); iterator.hasNext();) {
                ListDescriptor descriptor = (ListDescriptor) iterator.next();

                if (descriptor.name.equals(listName)) {
                    return descriptor;
                }
            }
        }

        return null;
    }

    final String listToJson(ListDescriptor list) {
        JSONObject list_item = new JSONObject();
        try {
            list_item.put("name", list.name);
            list_item.put("isFavorite", list.favorite ? 1 : 0);
            list_item.put("img", "");
            list_item.put("pos", "");
            list_item.put("count", list.count);
        } catch (Throwable t) {}
        return list_item.toString();
    }

    final String listsToJson(List lists) {
        JSONArray jsonArr = new JSONArray();
        if (lists != null) {
            for (Iterator iterator = lists.iterator(); iterator.hasNext();) {
                ListDescriptor list = (ListDescriptor) iterator.next();
                JSONObject list_item = new JSONObject();
                try {
                    list_item.put("name", list.name);
                    list_item.put("isFavorite", list.favorite ? 1 : 0);
                    list_item.put("img", "");
                    list_item.put("pos", "");
                    list_item.put("count", list.count);
                    jsonArr.put(list_item);
                } catch (Throwable t) {
                    continue;
                }
            }
        }
        return jsonArr.toString();
    }

    final List loadLists() {
        final ArrayList lst = new ArrayList();

        mParserCallback.loadMyListsSync(new ListsLoadCallback(this, lst), null, mActivity.getApplicationContext());
        return lst;
    }

    private void loadUrlInWebapp(String url) {
        mWebView.post(new LoadUrlRunnable(this, url));
    }

    public synchronized void addToList(String listName) {
        mBackgroundExecutor.execute(new AddToListTask(this, listName));
    }

    public synchronized void closeWebapp() {
        mActivity.runOnUiThread(new CloseWebappRunnable(this));
    }

    public synchronized void createList() {
        mActivity.runOnUiThread(new CreateListRunnable(this));
    }

    public synchronized void getLists() {
        mBackgroundExecutor.execute(new LoadListsTask(this));
    }

    public synchronized List getListsNames() {
        List l = mLists;
        ArrayList lst = new ArrayList();
        if (l != null) {
            for (Iterator iterator = l.iterator(); iterator.hasNext();) {
                ListDescriptor descriptor = (ListDescriptor) iterator.next();
                lst.add(descriptor.name);
            }
            return lst;
        }
        return lst;
    }

    public void onListUpdated(ListDescriptor listDescr) {
        if (listDescr != null) {
            ListItem newList = new ListItem(listDescr.name, listDescr.count, listDescr.favorite, listDescr.position);
            mParserCallback.updateListEntry(newList, null);
            listDescr.count = newList.getCount();
            mBackgroundExecutor.execute(new ListUpdateTask(this, listDescr));
        }
    }

    public synchronized void onListsUpdated() {
        mBackgroundExecutor.execute(new ListsRefreshTask(this));
    }

    @Override
    public void onParsingFinished(Tag tag, SdkError error, Object obj) {
        tag.setTitle(tag.getFields().containsKey("RESOLVED_TITLE")
                ? (String) tag.getFields().get("RESOLVED_TITLE")
                : HistoryUtils.buildTitle(tag)
        );

        ParseTask parseTask = TagExecuteManager.resolveTagAction(mActivity, tag, error, false, null, null);
        ((ScreenWebApp) mActivity).showProgressOverlay(false);

        if (Action.EXECUTE_INTENT == parseTask.action) {
            if (parseTask.callback != null) {
                parseTask.callback.run();
            }

            HistoryItem histItem = new HistoryItem(
                    System.currentTimeMillis(),
                    HistoryUtils.getContentTypeName(tag.getContentType()),
                    tag.getRawData(),
                    tag.getContentType(),
                    tag.getBarcodeType(),
                    tag.getTitle(),
                    "",
                    -1L,
                    false
            );

            String loadUrl = "";
            if (tag.getFields().containsKey("URI")) {
                loadUrl = (String) tag.getFields().get("URI");
            } else if (tag.getFields().containsKey("RESOLVED_LINK")) {
                loadUrl = (String) tag.getFields().get("RESOLVED_LINK");
            }
            loadUrlInWebapp(loadUrl);

            // after link is opened, update history entry
            HistoryUpdate.applyResolvedData(mActivity, HistoryUpdate.UPDATE_HISTORY_TAG, SdkError.NONE, histItem, tag.getFields());

        } else if (Action.SHOW_INFO_DIALOG == parseTask.action) {
            ((ScreenWebApp) mActivity).showErrorDialog(parseTask.title, parseTask.message);
        }
    }

    @Override // IParserCallback
    public void onParsingStarted(Tag tag, Object obj) {
    }

    public synchronized void scan(String listName) {
        mBackgroundExecutor.execute(new ScanTask(this, listName));
    }

}
