package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
            listDescr.count = newList.getItemCount();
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
                : HistoryUtils.createDefaultTitle(tag)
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


    /** One of my lists as the page knows it. */
    static final class ListDescriptor {
        String name;
        int count;
        boolean favorite;
        long position;
    }

    /** Calls a function of the page with its argument (JSON). */
    static final class JavascriptExecutor implements Runnable {
        private final ScreenWebApp$WebappApiInterface api;
        private final String function;
        private final String param;

        JavascriptExecutor(ScreenWebApp$WebappApiInterface api, String function, String param) {
            this.api = api;
            this.function = function;
            this.param = param;
        }

        public void run() {
            api.mWebView.loadUrl("javascript:" + function + "(" + (null == param ? "" : param) + ")");
        }
    }

    /** My lists, as descriptors: name, number of entries, favourites or not, place. */
    static final class ListsLoadCallback implements ApplicationParserCallback.IMyListsLoadedCallback {
        private final List lists;

        ListsLoadCallback(ScreenWebApp$WebappApiInterface api, List lists) {
            this.lists = lists;
        }

        public void onMyListsLoaded(List<ListItem> loaded) {
            for (int i = 0; i < loaded.size(); i++) {
                ListDescriptor list = new ListDescriptor();
                list.name = loaded.get(i).getName();
                list.count = loaded.get(i).getItemCount();
                list.favorite = loaded.get(i).isFavourite();
                list.position = loaded.get(i).getId();
                lists.add(list);
            }
        }
    }

    static final class LoadUrlRunnable implements Runnable {
        private final ScreenWebApp$WebappApiInterface api;
        private final String url;

        LoadUrlRunnable(ScreenWebApp$WebappApiInterface api, String url) {
            this.api = api;
            this.url = url;
        }

        public void run() {
            api.mWebView.loadUrl(url);
        }
    }

    /** getLists: the page gets my lists (onListsLoaded). */
    static class LoadListsTask implements Runnable {
        final ScreenWebApp$WebappApiInterface api;

        LoadListsTask(ScreenWebApp$WebappApiInterface api) {
            this.api = api;
        }

        public void run() {
            api.mLists = api.loadLists();
            api.executeJavascripFunction("onListsLoaded", api.listsToJson(api.mLists));
        }
    }

    /** The lists changed: the page gets them again (onListsUpdated). */
    static final class ListsRefreshTask extends LoadListsTask {
        ListsRefreshTask(ScreenWebApp$WebappApiInterface api) {
            super(api);
        }

        @Override
        public void run() {
            api.mLists = api.loadLists();
            api.executeJavascripFunction("onListsUpdated", api.listsToJson(api.mLists));
        }
    }

    /** One list changed: the page gets it (onListUpdated). */
    static final class ListUpdateTask implements Runnable {
        private final ScreenWebApp$WebappApiInterface api;
        private final ListDescriptor list;

        ListUpdateTask(ScreenWebApp$WebappApiInterface api, ListDescriptor list) {
            this.api = api;
            this.list = list;
        }

        public void run() {
            api.executeJavascripFunction("onListUpdated", api.listToJson(list));
        }
    }

    /** addToList: the page shown joins the list as a web code (a full list, 30 entries, refuses it). */
    static final class AddToListTask implements Runnable {
        private final ScreenWebApp$WebappApiInterface api;
        private final String listName;

        AddToListTask(ScreenWebApp$WebappApiInterface api, String listName) {
            this.api = api;
            this.listName = listName;
        }

        public void run() {
            if (null == api.mLists) {
                api.mLists = api.loadLists();
            }
            final ListDescriptor list = api.getListDescriptorByName(listName);
            if (null == list) {
                return;
            }
            if (list.count >= 30) {
                api.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        api.mActivity.showDialog(102);
                    }
                });
                return;
            }
            final String[] page = new String[2];
            final CountDownLatch read = new CountDownLatch(1);
            api.mWebView.post(new Runnable() {
                public void run() {
                    page[0] = api.mWebView.getUrl();
                    page[1] = api.mWebView.getTitle();
                    read.countDown();
                }
            });
            try {
                if (!read.await(5, TimeUnit.SECONDS) || null == page[0]) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
            Tag tag = new Tag(page[0], BarcodeType.BARCODE_TYPE_QR);
            tag.setContentType(ContentType.WEB);
            tag.setTitle(null == page[1] ? "" : page[1]);
            long now = System.currentTimeMillis();
            api.mParserCallback.insertTagIntoList(list.favorite ? null : list.name, list.favorite, tag, now, now);
            api.onListUpdated(list);
        }
    }

    static final class CloseWebappRunnable implements Runnable {
        private final ScreenWebApp$WebappApiInterface api;

        CloseWebappRunnable(ScreenWebApp$WebappApiInterface api) {
            this.api = api;
        }

        public void run() {
            api.mActivity.finish();
        }
    }

    /** createList: the new-list dialog. */
    static final class CreateListRunnable implements Runnable {
        private final ScreenWebApp$WebappApiInterface api;

        CreateListRunnable(ScreenWebApp$WebappApiInterface api) {
            this.api = api;
        }

        public void run() {
            api.mActivity.removeDialog(100);
            api.mActivity.showDialog(100);
        }
    }

    /** scan: the page's code is parsed (a wait dialog meanwhile), then run in the web app. */
    static final class ScanTask implements Runnable {
        private final ScreenWebApp$WebappApiInterface api;
        private final String code;

        ScanTask(ScreenWebApp$WebappApiInterface api, String code) {
            this.api = api;
            this.code = code;
        }

        public void run() {
            if (null == code || 0 == code.trim().length()) {
                return;
            }
            ((ScreenWebApp) api.mActivity).showProgressOverlay(true);
            Sdk.Instance().getParser().parse(new Tag(code.trim(), BarcodeType.BARCODE_TYPE_QR), api, 1, api.mActivity, null);
        }
    }
}
