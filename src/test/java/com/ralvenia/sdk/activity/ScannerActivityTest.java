package com.ralvenia.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.ralvenia.sdk.LicensedSdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.camera.ICamera;
import com.ralvenia.sdk.camera.IFlashManager;
import com.ralvenia.sdk.camera.IZoomManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    public static class Scanner extends ScannerActivity {
        final List<Tag> decoded = new ArrayList<Tag>();
        boolean cameraReady;

        @Override
        public void onBarcodeDecoded(Tag tag) {
            decoded.add(tag);
        }

        @Override
        public void onCameraInitialized() {
            cameraReady = true;
        }

        @Override
        public void onDecodingChanged(boolean idle) {
        }
    }

    /** Robolectric's surface has no frame: this one has the size of a portrait screen. */
    static class FramedHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 480, 640);
        }
    }

    private Scanner scanner;

    /** A back camera with flash, zoom (100, 150, 200) and autofocus. */
    public static void camera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "2");
        parameters.set("zoom-ratios", "100,150,200");
        parameters.set("zoom", "0");
        shadowOf(parameters).setSupportedFlashModes("off", "on", "auto", "torch");
        camera.release();
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature("android.hardware.camera.flash", true);
        shadowOf(packages).setSystemFeature("android.hardware.camera.autofocus", true);
    }

    /** Gives the scanner's preview surface (the field of the declaring class) a frame, as a device does. */
    public static void surface(SurfaceHolder.Callback scanner, Class<?> declaring) throws Exception {
        Field surfaceField = declaring.getDeclaredField("surfaceView");
        surfaceField.setAccessible(true);
        SurfaceView surface = (SurfaceView) surfaceField.get(scanner);
        Field holderField = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
        holderField.setAccessible(true);
        FramedHolder holder = new FramedHolder();
        holderField.set(shadowOf(surface), holder);
        scanner.surfaceCreated(holder);
        scanner.surfaceChanged(holder, 0, 480, 640);
    }

    @Before
    public void scannerWithCamera() throws Exception {
        LicensedSdk.start(RuntimeEnvironment.getApplication(), new com.garvofen.switcher.AppProfile(RuntimeEnvironment.getApplication()));
        camera();
        scanner = Robolectric.buildActivity(Scanner.class).setup().get();
        surface(scanner, ScannerActivity.class);
        for (int i = 0; i < 100 && !scanner.cameraReady; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void previewFramesAreDecodedReportedAndLogged() throws Exception {
        assertTrue(scanner.cameraReady);
        Camera camera = (Camera) field(scanner.camera, "camera");
        shadowOf(camera).invokePreviewCallback(DecodeTest.frameWith(DecodeTest.code(BarcodeFormat.QR_CODE, "scanned by the SDK", 200, 200)));
        for (int i = 0; i < 300 && scanner.decoded.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, scanner.decoded.size());
        assertEquals("scanned by the SDK", scanner.decoded.get(0).getRawData());
        assertEquals(BarcodeType.BARCODE_TYPE_QR, scanner.decoded.get(0).getBarcodeType());
        // After a result, decoding waits for the app to process the tag.
        assertFalse(scanner.isDecodingEnabled());
        scanner.onTagProcessed(null);
        assertTrue(scanner.isDecodingEnabled());

        List<String> log = Files.readAllLines(new File(scanner.getFilesDir(), "mtag_sdk_tags.log").toPath());
        assertEquals(1, log.size());
        assertTrue(log.get(0).endsWith("\tqr\tscanned by the SDK"));
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void flashZoomAndAutofocusAreDrivenThroughTheCamera() throws Exception {
        ICamera camera = scanner.getCamera();
        assertTrue(camera.isPreviewing());
        assertTrue(camera.hasFlash());
        assertTrue(camera.getFlashManager().setFlashMode(IFlashManager.FlashMode.ON));
        assertEquals(IFlashManager.FlashMode.ON, camera.getFlashManager().getFlashMode());
        assertEquals("torch", ((Camera) field(scanner.camera, "camera")).getParameters().getFlashMode());

        assertTrue(camera.hasZoom());
        IZoomManager zoom = camera.getZoomManager();
        assertEquals(100, zoom.getMinZoom());
        assertEquals(200, zoom.getMaxZoom());
        zoom.setZoom(IZoomManager.ZOOM_IN);
        assertEquals(150, zoom.getCurrentZoom());
        zoom.setZoom(IZoomManager.ZOOM_IN);
        zoom.setZoom(IZoomManager.ZOOM_IN);
        assertEquals(200, zoom.getCurrentZoom());
        zoom.setZoom(IZoomManager.ZOOM_OUT);
        assertEquals(150, zoom.getCurrentZoom());
        zoom.setZoom(110);
        assertEquals(100, zoom.getCurrentZoom());

        assertTrue(camera.hasAutoFocus());
        assertTrue(camera.isAutoFocusEnabled());
        assertTrue(camera.enableAutoFocus(false));
        assertFalse(camera.isAutoFocusEnabled());
    }
}
