package com.ralvenia.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.ralvenia.sdk.barcode.Tag;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's stream scanner, a fragment an app subclasses and hosts, scanning the camera's frames. */
@RunWith(RobolectricTestRunner.class)
public class StreamLightTest {

    public static class Stream extends StreamLight {
        final List<String> decoded = new ArrayList<String>();
        final List<StreamInterface.Decoding_Status> changes = new ArrayList<StreamInterface.Decoding_Status>();
        boolean cameraReady;

        @Override
        public void onCameraInitialized() {
            cameraReady = true;
        }

        @Override
        protected void onDecodingChanged(StreamInterface.Decoding_Status status) {
            changes.add(status);
        }

        @Override
        public void onDecodeComplete(Decoder.DecodeResult result, Tag tag) {
            if (Decoder.DecodeResult.SUCCESSFUL == result) {
                decoded.add(tag.getRawData());
            }
        }
    }

    private static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void aHostedStreamStartsTheCameraEnablesDecodingAndDecodesAFrame() throws Exception {
        com.ralvenia.sdk.LicensedSdk.start(org.robolectric.RuntimeEnvironment.getApplication(), new com.garvofen.switcher.AppProfile(org.robolectric.RuntimeEnvironment.getApplication()));
        ScannerActivityTest.camera();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Stream stream = new Stream();
        stream.setSDKSecurity("YOUR_SDK_KEY", "YOUR_SDK_SECRET");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, stream).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        ScannerActivityTest.surface(stream, StreamLight.class);
        assertTrue(stream.cameraReady);
        idle(1200);
        assertEquals(StreamInterface.Decoding_Status.ENABLED, stream.getDecodingStatus());

        Field managerField = StreamLight.class.getDeclaredField("cameraManager");
        managerField.setAccessible(true);
        Field cameraField = CameraManager.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(managerField.get(stream));
        shadowOf(camera).invokePreviewCallback(DecodeTest.frameWith(DecodeTest.code(BarcodeFormat.QR_CODE, "streamed", 200, 200)));
        for (int i = 0; i < 60 && stream.decoded.isEmpty(); i++) {
            idle(100);
        }
        assertEquals("[streamed]", stream.decoded.toString());

        stream.setDecodingStatus(StreamInterface.Decoding_Status.LOCKED);
        stream.setDecodingStatus(StreamInterface.Decoding_Status.DISABLED);
        assertEquals(StreamInterface.Decoding_Status.ENABLED, stream.getDecodingStatus());
        stream.setDecodingStatus(StreamInterface.Decoding_Status.UNLOCKED);
        stream.setDecodingStatus(StreamInterface.Decoding_Status.DISABLED);
        assertEquals(StreamInterface.Decoding_Status.DISABLED, stream.getDecodingStatus());
    }
}
