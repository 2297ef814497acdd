package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.app.Dialog;

import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.ui.DragAndMenuTest;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.switcher.ApplicationDefaults.ItemsMode;
import com.ralvenia.sdk.barcode.ContentType;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.DataLayerTest;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.ralvenia.R;
import com.ralvenia.sdk.LicensedSdk;
import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.activity.ScannerActivityTest;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.camera.IFlashManager;
import com.ralvenia.sdk.activity.ScannerCapptainActivity;
import com.ralvenia.tagservice.TagService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scanner screen, as the splash opens it (licensed SDK set up by the test). */
@RunWith(RobolectricTestRunner.class)
public class ScannerScreenTest {

    private ScreenScanner scanner;
    private org.robolectric.android.controller.ActivityController<ScreenScanner> controller;
    private TagService service;
    private final HashMap<String, TagService.Code> codes = new HashMap<String, TagService.Code>();

    /** The app's shared parts and the licensed SDK, resolving against a tag service stand-in. */
    static TagService licensedSdk(java.util.Map<String, TagService.Code> codes) throws Exception {
        com.garvofen.switcher.AnalyticsLogger.init(RuntimeEnvironment.getApplication());
        AppContext.getInstance().initialize(RuntimeEnvironment.getApplication());
        AppContext.getInstance().completeInitialization();
        DataLayerTest.drain();
        TagService service = new TagService(codes);
        RuntimeEnvironment.getApplication().getSharedPreferences(com.garvofen.switcher.AnalyticsLogger.SETTINGS, 0).edit()
                .putString("tag_service_url", service.getRedirectUrl()).commit();
        LicensedSdk.start(RuntimeEnvironment.getApplication(), AppContext.getInstance().getSdkConfiguration());
        return service;
    }

    @Before
    public void scanner() throws Exception {
        service = licensedSdk(codes);
        ScannerActivityTest.camera();
        controller = Robolectric.buildActivity(ScreenScanner.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenScanner.class).putExtra(ScreenScanner.EXTRA_KEY_START_ANIMATION, 2))
                .setup();
        scanner = controller.get();
        ScannerActivityTest.surface(scanner, ScannerCapptainActivity.class);
        StartTest.wait(1500);
    }

    @After
    public void stop() {
        service.stop();
    }

    private List<String> history() {
        List<String> raws = new ArrayList<String>();
        Cursor rows = AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null);
        while (rows.moveToNext()) {
            raws.add(rows.getString(rows.getColumnIndex("selected")));
        }
        rows.close();
        return raws;
    }

    /** Waits for the scan's parse and the strip. */
    static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            DataLayerTest.drain();
            StartTest.wait(100);
        }
    }

    @Test
    public void aScannedAddressIsStoredParsedAndOpenedAfterTheQuestion() throws Exception {
        scanner.onBarcodeDecoded(new Tag("http://shop.example/offer", BarcodeType.BARCODE_TYPE_QR));
        settle();
        assertEquals("http://shop.example/offer", history().get(0));
        assertNotNull(scanner.historyAdapter.findItem("http://shop.example/offer"));
        AlertDialog runCode = (AlertDialog) shadowOf(scanner).getDialogById(1005);
        assertTrue(runCode.isShowing());
        StartTest.click(runCode, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://shop.example/offer", opened.getDataString());
        settle();
        assertTrue(scanner.isDecodingEnabled());
    }

    @Test
    public void scannedCodesAreFiledUnderTheirParsedTypeAndAProductUnderItsResolvedTitle() throws Exception {
        AppContext.getInstance().getSettings().setLotteryAllowed(false);
        codes.put("4006381333931", new TagService.Code(200, "Pencil", "Faber", "http://faber.example/pencil", "", ""));
        scanner.onBarcodeDecoded(new Tag("http://one.example/", BarcodeType.BARCODE_TYPE_QR));
        settle();
        StartTest.click((AlertDialog) shadowOf(scanner).getDialogById(1005), DialogInterface.BUTTON_NEGATIVE);
        settle();
        scanner.onBarcodeDecoded(new Tag("4006381333931", BarcodeType.BARCODE_TYPE_1D));
        settle();
        service.stop();
        ScreenHistory history = Robolectric.buildActivity(ScreenHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenHistory.class)).setup().get();
        int[] filters = { R.id.screen_history_filter_web_radiobutton, R.id.screen_history_filter_product_radiobutton };
        String[] shown = { "http://one.example/", "4006381333931" };
        for (int i = 0; i < filters.length; i++) {
            history.findViewById(filters[i]).performClick();
            settle();
            assertEquals(1, history.itemAdapter.getItems().size());
            assertEquals(shown[i], ((HistoryItem) history.itemAdapter.getItems().get(0)).rawData);
        }
        assertEquals("Pencil", ((HistoryItem) history.itemAdapter.getItems().get(0)).title);
    }

    @Test
    public void aTextIsShownAndAPrefixedCodeIsRewrittenToItsNumber() throws Exception {
        scanner.onBarcodeDecoded(new Tag("just some words", BarcodeType.BARCODE_TYPE_QR));
        settle();
        AlertDialog text = (AlertDialog) shadowOf(scanner).getDialogById(1000);
        assertTrue(text.isShowing());
        assertEquals("just some words", shadowOf(text).getMessage().toString());
        StartTest.click(text, DialogInterface.BUTTON_POSITIVE);
        settle();

        String path = Long.toString(5212345678901234L, 36);
        scanner.onBarcodeDecoded(new Tag("HTTP://rv.example/" + path, BarcodeType.BARCODE_TYPE_QR));
        settle();
        assertEquals("5212345678901234", history().get(0));
    }

    @Test
    public void theFlashTogglesAndAPinchZooms() throws Exception {
        View flash = scanner.findViewById(R.id.stream_icon_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals(IFlashManager.FlashMode.ON, scanner.getCamera().getFlashManager().getFlashMode());
        flash.performClick();
        assertEquals(IFlashManager.FlashMode.OFF, scanner.getCamera().getFlashManager().getFlashMode());

        View surface = scanner.findViewById(R.id.screen_scanner);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pointers[1].id = 1;
        surface.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers, 100));
        surface.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, pointers, 250));
        assertEquals(150, scanner.getCamera().getZoomManager().getCurrentZoom());
    }

    private static MotionEvent pinch(long time, int action, MotionEvent.PointerProperties[] pointers, float spread) {
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 100;
        coords[0].y = 100;
        coords[1].x = 100 + spread;
        coords[1].y = 100;
        return MotionEvent.obtain(time, time, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theMenuOpensScreensAndListsAndHidesAfterFiveSeconds() throws Exception {
        AppContext.getInstance().getDataBaseUtil();
        scanner.menuOpenButton.performClick();
        StartTest.wait(500);
        assertEquals(MenuView.VisibleContent.Menu, scanner.menuView.getVisibleContent());
        MenuItem history = scanner.menuView.getMenuController().getItem(101);
        scanner.onMenuItemClicked(history);
        assertEquals(ScreenHistory.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        StartTest.wait(5500);
        assertEquals(MenuView.VisibleContent.Items, scanner.menuView.getVisibleContent());
    }

    /** Codes in the history, shown in the strip (newest first). */
    private void inHistory(String... codes) throws Exception {
        for (String code : codes) {
            new ApplicationParserCallback().saveTagSync(DataLayerTest.tag(code, ContentType.UNKNOWN, ""), null,
                    ApplicationParserCallback.UserEditedModifications.DONT_TOUCH, true, null, null);
        }
        scanner.historyAdapter.reload(null, null);
        settle();
    }

    private View stripView(String code) {
        return scanner.historyAdapter.getViewForItem(scanner.historyAdapter.findItem(code));
    }

    @Test
    public void theStripReopensACodeDeletesOnDoubleTapAndMakesListsOfDroppedCodes() throws Exception {
        inHistory("http://a.example/", "http://b.example/");
        stripView("http://a.example/").performClick();
        settle();
        assertTrue(((AlertDialog) shadowOf(scanner).getDialogById(1005)).isShowing());
        StartTest.click((AlertDialog) shadowOf(scanner).getDialogById(1005), DialogInterface.BUTTON_NEGATIVE);
        settle();

        stripView("http://b.example/").performClick();
        stripView("http://b.example/").performClick();
        StartTest.wait(100);
        assertEquals(ItemsMode.DELETE, scanner.itemsMode);
        stripView("http://b.example/").findViewById(R.id.item_icon).performClick();
        StartTest.click((AlertDialog) shadowOf(scanner).getDialogById(1003), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(Arrays.asList("http://a.example/"), history());
        assertEquals(ItemsMode.DEFAULT, scanner.itemsMode);

        inHistory("http://c.example/");
        View dragged = stripView("http://c.example/");
        View target = stripView("http://a.example/");
        DragLayer layer = scanner.findViewById(R.id.drag_layer);
        DragAndMenuTest.touch(layer, dragged, MotionEvent.ACTION_DOWN, 10, 10);
        scanner.onItemLongClick(scanner.historyAdapter.findItem("http://c.example/"));
        DragAndMenuTest.touch(layer, target, MotionEvent.ACTION_MOVE, target.getWidth() / 2, 10);
        DragAndMenuTest.touch(layer, target, MotionEvent.ACTION_UP, target.getWidth() / 2, 10);
        Dialog name = shadowOf(scanner).getDialogById(1002);
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.dialog_simple_edit_editor)).setText("Shop");
        name.findViewById(R.id.dialog_simple_edit_button_leftmost).performClick();
        settle();
        MenuItem shop = scanner.menuView.getMenuController().getItem(1001);
        assertEquals("Shop", shop.getTitle());
        assertEquals(2, shop.getCounter());
    }

    private static DragData dragged(HistoryItem item) {
        return new DragData(null, "HistoryItem", item);
    }

    @Test
    public void listNamesAndSizesHaveTheirLimits() throws Exception {
        inHistory("http://a.example/", "http://b.example/");
        HistoryItem a = scanner.historyAdapter.findItem("http://a.example/");
        HistoryItem b = scanner.historyAdapter.findItem("http://b.example/");
        ApplicationParserCallback data = new ApplicationParserCallback();
        data.addMyListSync("Shop", null);
        scanner.reloadMyLists();
        settle();

        for (String typed : new String[] { "", "Shop" }) {
            scanner.removeDialog(1002);
            scanner.onDropDone(null, a, dragged(b));
            Dialog name = shadowOf(scanner).getDialogById(1002);
            ((EditText) name.findViewById(R.id.dialog_simple_edit_editor)).setText(typed);
            name.findViewById(R.id.dialog_simple_edit_button_leftmost).performClick();
            settle();
        }
        assertTrue(shadowOf(scanner).getDialogById(1008).isShowing());
        assertEquals(2, scanner.menuView.getMenuController().getItems().size() - 6);

        MenuItem shop = scanner.menuView.getMenuController().getItem(1001);
        assertTrue(scanner.onDropRequested(null, shop, dragged(a)));
        scanner.onDropDone(null, shop, dragged(a));
        settle();
        assertEquals(1, shop.getCounter());
        ((ListItem) shop.getData()).setCount(30);
        scanner.onDropDone(null, shop, dragged(b));
        assertTrue(shadowOf(scanner).getDialogById(1009).isShowing());

        for (int i = 0; i < 28; i++) {
            data.addMyListSync("List " + i, null);
        }
        scanner.reloadMyLists();
        settle();
        scanner.onDropDone(null, a, dragged(b));
        assertTrue(shadowOf(scanner).getDialogById(1006).isShowing());
    }

    @Test
    public void theMenuOpensEveryScreenAListAndTheGalleryAndSearchOpensTheHistory() throws Exception {
        new ApplicationParserCallback().addMyListSync("Shop", null);
        scanner.reloadMyLists();
        settle();
        int[] ids = { 101, 103, 105, 102, 100, 1000 };
        Class<?>[] screens = { ScreenHistory.class, ScreenMyLists.class, ScreenMyCodes.class, ScreenProfile.class, ScreenSettings.class,
                ScreenMyListsItems.class };
        for (int i = 0; i < ids.length; i++) {
            scanner.onMenuItemClicked(scanner.menuView.getMenuController().getItem(ids[i]));
            Intent opened = shadowOf(scanner).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            controller.pause().resume();
        }

        scanner.onMenuItemClicked(scanner.menuView.getMenuController().getItem(104));
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(scanner).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://pictures/1")));
        org.robolectric.shadows.ShadowActivity.IntentForResult library = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(ScreenScanFromLibrary.class.getName(), library.intent.getComponent().getClassName());
        assertEquals("content://pictures/1", library.intent.getDataString());
        shadowOf(scanner).receiveResult(library.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_COMPLETE_SUCCESSFUL, true)
                .putExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_BARCODE_TYPE, "BARCODE_TYPE_QR")
                .putExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_RAW_BARCODE, "from a picture"));
        settle();
        assertEquals("from a picture", history().get(0));

        scanner.findViewById(R.id.header_button_search).performClick();
        assertEquals(ScreenHistory.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeReadOnlineShowsTipsWhileWaitingThenTheOfflineMessage() throws Exception {
        service.stop();
        Tag indirect = new Tag("http://www.tagservice.example/t/abc", BarcodeType.BARCODE_TYPE_QR);
        scanner.currentTag = indirect;
        indirect.setContentType(ContentType.INDIRECT_WEB);
        scanner.onParsingStarted(indirect, null);
        StartTest.wait(1200);
        assertTrue(shadowOf(scanner).getDialogById(1004).isShowing());
        scanner.currentTag = null;

        AppContext.getInstance().getSettings().setLotteryAllowed(false);
        scanner.onBarcodeDecoded(new Tag("4006381333931", BarcodeType.BARCODE_TYPE_1D));
        settle();
        AlertDialog offline = (AlertDialog) shadowOf(scanner).getDialogById(1010);
        assertTrue(offline.isShowing());
        assertEquals(scanner.getString(R.string.message_offline), shadowOf(offline).getMessage().toString());
    }

    /** The web-app stand-in, with the app's settings pointing at it. */
    static com.ralvenia.webapp.WebAppService webApp() throws Exception {
        com.ralvenia.webapp.WebAppService web = new com.ralvenia.webapp.WebAppService();
        RuntimeEnvironment.getApplication().getSharedPreferences(com.garvofen.switcher.AnalyticsLogger.SETTINGS, 0).edit()
                .putString("webapp_url", web.url("/")).putString("lottery_result_url", web.url("/lottery/result"))
                .putString("lottery_terms_url", web.url("/lottery/terms")).commit();
        return web;
    }

    @Test
    public void aProductInvitesToTheLotteryWithItsTermsItsResultPageAndTheWebApp() throws Exception {
        com.ralvenia.webapp.WebAppService web = webApp();
        scanner.onBarcodeDecoded(new Tag("4006381333931", BarcodeType.BARCODE_TYPE_1D));
        settle();
        Dialog lottery = shadowOf(scanner).getDialogById(1011);
        android.widget.CheckBox terms = lottery.findViewById(R.id.dialog_lottery_terms);
        assertEquals(View.VISIBLE, terms.getVisibility());
        terms.setChecked(true);
        assertTrue(AppContext.getInstance().getSettings().isRemoteLookupEnabled());
        AlertDialog termsPage = (AlertDialog) shadowOf(scanner).getDialogById(1012);
        assertTrue(termsPage.isShowing());
        termsPage.dismiss();
        lottery.findViewById(R.id.dialog_lottery_participate).performClick();
        Intent result = shadowOf(scanner).getNextStartedActivity();
        assertEquals(web.url("/lottery/result"), result.getStringExtra(ScreenWebApp.EXTRA_PARAM_URL));
        assertEquals("4006381333931", result.getStringExtra(ScreenWebApp.EXTRA_PARAM_URL_LOTTERY_SCAN_RESULT));
        assertEquals("source=app", result.getStringExtra(ScreenWebApp.EXTRA_PARAM_POST_DATA));
        ScreenWebApp page = Robolectric.buildActivity(ScreenWebApp.class, result).setup().get();
        ((ScreenWebApp.LotteryApiInterface) shadowOf(page.webView).getJavascriptInterface("LotteryFunctions")).toScanResult();
        DragAndMenuTest.layout();
        assertTrue(page.isFinishing());
        settle();

        scanner.onBarcodeDecoded(new Tag("4006381333932", BarcodeType.BARCODE_TYPE_1D));
        settle();
        lottery = shadowOf(scanner).getDialogById(1011);
        assertEquals(View.GONE, lottery.findViewById(R.id.dialog_lottery_terms).getVisibility());
        lottery.findViewById(R.id.dialog_lottery_to_result).performClick();
        assertEquals(web.url("/"), shadowOf(scanner).getNextStartedActivity().getStringExtra(ScreenWebApp.EXTRA_PARAM_URL));
        web.stop();
    }
}
