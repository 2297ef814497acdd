package com.garvofen.ralvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garvofen.ralvenia.adapter.MainFragmentAdapter;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;
import com.garvofen.ralvenia.history.HistoryFragment;
import com.garvofen.ralvenia.qrCreation.QrCreationFragment;
import com.garvofen.ralvenia.scanner.ScannerFragment;
import com.garvofen.ralvenia.utils.RalveniaConfigs;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.garvofen.ralvenia.db.FreshDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ViewPager pager;
    /** The sounds the scanner played. */
    private final List<DataSource> sounds = new ArrayList<DataSource>();

    @Before
    public void startWithBackCamera() throws Exception {
        FreshDatabase.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(150, 0);
        });
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pager = (ViewPager) activity.findViewById(R.id.main_pager);
    }

    private MainFragmentAdapter adapter() {
        return (MainFragmentAdapter) pager.getAdapter();
    }

    private ScannerFragment scanner() {
        return (ScannerFragment) adapter().getItem(MainFragmentAdapter.SCANNER_FRAGMENT_POS);
    }

    /** Tells the scanner its preview surface exists, as the platform does once it is shown. */
    private void createScannerSurface() {
        final SurfaceView preview = (SurfaceView) scanner().getView().findViewById(R.id.cameraPreview);
        final ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's holder has no frame: give it the view's size.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> "getSurfaceFrame".equals(method.getName())
                        ? new Rect(0, 0, preview.getWidth(), preview.getHeight()) : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void pagerOpensOnScannerWrapsRoundAndDropsSplashWhenScannerIsReady() throws Exception {
        assertEquals(MainFragmentAdapter.SCANNER_FRAGMENT_POS, pager.getCurrentItem());
        assertTrue(adapter().getItem(MainFragmentAdapter.HISTORY_FRAGMENT_POS) instanceof HistoryFragment);
        assertTrue(adapter().getItem(MainFragmentAdapter.QRCREATION_FRAGMENT_POS) instanceof QrCreationFragment);
        assertEquals(7, adapter().getCount());

        Field listener = TitlePageIndicator.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ViewPager.OnPageChangeListener pages = (ViewPager.OnPageChangeListener) listener.get(activity.findViewById(R.id.mainPageIndicator));
        pager.setCurrentItem(MainFragmentAdapter.FAKE_HISTORY_FRAGMENT_POS, false);
        pages.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(MainFragmentAdapter.HISTORY_FRAGMENT_POS, pager.getCurrentItem());
        pager.setCurrentItem(MainFragmentAdapter.FAKE_QRCREATION_FRAGMENT_POS, false);
        pages.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(MainFragmentAdapter.QRCREATION_FRAGMENT_POS, pager.getCurrentItem());

        pager.setCurrentItem(MainFragmentAdapter.SCANNER_FRAGMENT_POS, false);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        createScannerSurface();
        assertFalse(splash.isShowing());
    }

    /** A landscape NV21 preview frame whose luminance holds a QR code of the text, centred. */
    static byte[] previewFrameWithQrCode(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) 0xF0);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0x10;
                }
            }
        }
        return frame;
    }

    /** Shows the scanner a frame holding a QR code of the text and waits for what follows. */
    private Intent scan(String text) throws Exception {
        createScannerSurface();
        Camera camera = cameraOf(scanner());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(previewFrameWithQrCode(text, size.width, size.height));
        Intent next = null;
        for (int i = 0; i < 300 && next == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void withNoCodeInSightTheTimerOpensTheExampleAndOfflineScansStayInHistory() throws Exception {
        createScannerSurface();
        ShadowLooper.idleMainLooper(activity.getResources().getInteger(R.integer.not_found_timer), TimeUnit.MILLISECONDS);
        Intent example = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), example.getComponent().getClassName());
        assertEquals(-1, example.getExtras().getInt("codeID"));

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        assertNull(scan("offline"));
        assertEquals(activity.getString(R.string.no_internet_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("offline", DatabaseManager.getInstance().getAllCodes().get(0).getContent());
    }

    @Test
    public void scannedQrCodeIsSavedAndOpensTheResultPageWithBeepAndVibration() throws Exception {
        Intent next = scan("http://example.com/scan");
        assertNotNull(next);
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
        List<CodeItem> codes = DatabaseManager.getInstance().getAllCodes();
        assertEquals(1, codes.size());
        assertEquals("http://example.com/scan", codes.get(0).getContent());
        assertEquals("QR", codes.get(0).getFormat());
        assertEquals(CodeItem.TYPE.WEBSITES, codes.get(0).getType());
        assertEquals(codes.get(0).getCodeId(), next.getExtras().getInt("codeID"));
        assertEquals(1, sounds.size());
        assertEquals(500L, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void scanIsSilentWhenSoundAndVibrationAreOff() throws Exception {
        RalveniaConfigs configs = new RalveniaConfigs(activity);
        configs.setConfig(RalveniaConfigs.SOUND, 0);
        configs.setConfig(RalveniaConfigs.VIBRATION, 0);
        assertNotNull(scan("silent"));
        assertTrue(sounds.isEmpty());
        assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    static Camera cameraOf(ScannerFragment scanner) throws Exception {
        Field managerField = ScannerFragment.class.getDeclaredField("cameraManager");
        managerField.setAccessible(true);
        Object manager = managerField.get(scanner);
        Field cameraField = manager.getClass().getDeclaredField("camera");
        cameraField.setAccessible(true);
        return (Camera) cameraField.get(manager);
    }
}
