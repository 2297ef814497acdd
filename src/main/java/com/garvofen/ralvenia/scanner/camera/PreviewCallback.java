package com.garvofen.ralvenia.scanner.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame to the handler set by requestPreviewFrame, as a message carrying the
 * preview width (arg1), height (arg2) and the frame (obj).
 */
final class PreviewCallback implements Camera.PreviewCallback {

    private final CameraManager cameraManager;
    private Handler previewHandler;
    private int previewMessage;

    PreviewCallback(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size resolution = cameraManager.getCameraResolution();
        Handler handler = previewHandler;
        if (resolution != null && handler != null) {
            handler.obtainMessage(previewMessage, resolution.width, resolution.height, data).sendToTarget();
            // One frame per request.
            previewHandler = null;
        }
    }
}
