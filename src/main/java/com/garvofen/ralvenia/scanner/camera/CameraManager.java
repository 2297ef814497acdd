package com.garvofen.ralvenia.scanner.camera;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This object wraps the Camera service object and expects to be the only one talking to it. The
 * implementation encapsulates the steps needed to take preview-sized images, which are used for
 * both preview and decoding.
 */
public final class CameraManager {

    private static final String TAG = "MT_CAMERA_MANAGER";

    private int cameraId;

    private Camera camera;

    private boolean previewing;

    private AutoFocusManager autoFocusManager;

    private PreviewCallback previewCallback;

    private Camera.Parameters cameraParameters;

    private int cameraMaxZoom;

    private int cameraRotation;

    List<Camera.Size> cameraSupportedPreviewSizes;

    private Camera.Size bestSize;

    private Camera.Size cameraResolution;

    private boolean isFlashOn = false;

    private int deviceRotation;

    public CameraManager(int deviceRotation) {
        this.camera = null;
        this.deviceRotation = deviceRotation;
        previewCallback = new PreviewCallback(this);
    }

    /**
     * Opens the camera if it isn't open yet
     */
    public void setCamera() {
        if(camera == null) {
            openCamera();
        }
    }

    public boolean setTorch(boolean on) {
        boolean changed = false;
        if(camera != null) {
            // Autofocus is paused while parameters are written. It is restarted afterwards even if
            // the write threw.
            if (autoFocusManager != null) {
                autoFocusManager.stop();
            }
            try {
                String flashMode = null;
                if (on) {
                    // Torch is preferred over flash-on, which is the fallback when torch mode is
                    // missing.
                    flashMode = findSettableValue(cameraParameters.getSupportedFlashModes(),
                            Camera.Parameters.FLASH_MODE_TORCH,
                            Camera.Parameters.FLASH_MODE_ON);
                } else {
                    flashMode = findSettableValue(cameraParameters.getSupportedFlashModes(),
                            Camera.Parameters.FLASH_MODE_OFF);
                }
                cameraParameters.setFlashMode(flashMode);
                camera.setParameters(cameraParameters);
                changed = true;
            } catch(Exception ignored) {
                ignored.printStackTrace();
            }
            if (autoFocusManager != null){
                autoFocusManager.start();
            }
            // The stored state changes only when setParameters returned without throwing. The
            // return value is the last known torch state.
            if(changed) {
                isFlashOn = on;
            }
        }
        return isFlashOn;
    }

    /**
     * Change the zoom given the percent value
     * @param newZoomPorcent The absolute value of the percent from 0 to 100
     */
    public synchronized void setZoom(int newZoomPorcent) {
        if(camera != null && cameraParameters.isZoomSupported()) {
            if(newZoomPorcent > 100) {
                newZoomPorcent = 100;
            } else if(newZoomPorcent < 0) {
                newZoomPorcent=0;
            }

            // Multiplying before dividing keeps integer precision. Example: max zoom 30 at 33%
            // gives 990/100 = 9.
            int cameraNewZoom = ((cameraMaxZoom * newZoomPorcent) / 100);

            cameraParameters.setZoom(cameraNewZoom);

            camera.setParameters(cameraParameters);
        }
    }

    /**
     * Stops the AutoFocus if exists
     */
    public void stopAutoFocus() {
        if (autoFocusManager != null) {
            autoFocusManager.stop();
        }
    }

    /**
     * Starts the AutoFocus if exists
     */
    public void startAutoFocus() {
        if (autoFocusManager != null) {
            autoFocusManager.start();
        }
    }

    /**
     * Validates if there is a camera open
     * @return boolean with the verification
     */
    public boolean hasCamera() {
        return camera != null;
    }

    /**
     * Start the camera preview
     * @param surfaceHolder surface where the preview will be displayed
     */
    public void startCameraPreview(SurfaceHolder surfaceHolder) {
        // If the camera is open and is not previewing
        if (hasCamera() && !previewing) {

            // Parameters are computed once per opened camera. cleanValues clears cameraResolution,
            // so a reopened camera recomputes them.
            if (cameraResolution == null) {
                setCameraOptimizedParameters(surfaceHolder.getSurfaceFrame().width(),
                        surfaceHolder.getSurfaceFrame().height());
            }

            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                // A new AutoFocusManager is made for each preview start. stopCameraPreview drops
                // it.
                this.autoFocusManager = new AutoFocusManager(camera);
                // Reached only if setPreviewDisplay and startPreview did not throw, so previewing
                // stays false after a failure.
                previewing = !previewing;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stops the camera preview
     */
    public void stopCameraPreview() {
        //se a câmera já está aberta e está em preview
        if (hasCamera() && previewing) {
            if(autoFocusManager != null) {
                autoFocusManager.stop();
            }
            autoFocusManager = null;
            camera.stopPreview();
            // Clears the handler given by requestPreviewFrame.
            previewCallback.setHandler(null, 0);
            previewing = !previewing;
        }
    }

    /**
     * Release the camera, stopping preview
     */
    public void releaseCamera() {
        if(hasCamera()) {
            // stop the preview if it is running
            this.stopCameraPreview();
            camera.release();
            cleanValues();
        }
    }

    /**
     * Sets the preview size that best fits the surface, the display rotation and the max zoom
     * @param surfaceWidth surface width
     * @param surfaceHeight surface height
     */
    private void setCameraOptimizedParameters(int surfaceWidth, int surfaceHeight) {
        // Size and rotation must be computed before they are written. This needs getCameraData to
        // have filled cameraParameters when the camera was opened.
        getOptimalPreviewSize(surfaceWidth, surfaceHeight);
        getCameraDisplayRotation();
        cameraParameters.setPreviewSize(cameraResolution.width, cameraResolution.height);
        camera.setDisplayOrientation(cameraRotation);
        camera.setParameters(cameraParameters);

        if(cameraParameters.isZoomSupported()) {
            // If zoom is unsupported, cameraMaxZoom keeps its earlier value. setZoom checks
            // isZoomSupported before using it.
            cameraMaxZoom = cameraParameters.getMaxZoom();
        }
    }

    /**
     * Open the camera device
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
            openCameraPriorGingerbread();
        } else {
            openCameraGingerbread();
        }
        if(hasCamera()) {
            getCameraData();
        }
    }

    private void getCameraData() {
        cameraParameters = camera.getParameters();
        cameraSupportedPreviewSizes = (List<Camera.Size>) cameraParameters.getSupportedPreviewSizes();
    }

    /**
     * Open the camera as a default way without take in consideration the camera id
     */
    @SuppressWarnings("deprecation")
    private void openCameraPriorGingerbread () {
        try {
            camera = Camera.open();
            // The camera that Camera.open() returns is recorded as id 0. Any exception is
            // swallowed and leaves camera null, which openCamera checks.
            cameraId = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Open the camera using the back camera as the default camera
     */
    private void openCameraGingerbread () {
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();

        if (numberOfCameras > 0) {
            // Picks the first back-facing camera. If there is none, id 0 is used.
            int cameraId = 0;
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId < numberOfCameras){
                camera = camera.open(cameraId);
                this.cameraId = cameraId;
            } else {
                camera = Camera.open(0);
                this.cameraId = 0;
            }
        }
    }

    /**
     * Validates the device rotation to set correctly the oriention to the camera
     */
    private void getCameraDisplayRotation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
            // Below Gingerbread there is no CameraInfo to read, so a fixed 90 degrees is used.
            cameraRotation = 90;
        } else {
            int deviceOrientationDegree = 0;
            switch (deviceRotation) {
                case Surface.ROTATION_0: deviceOrientationDegree = 0; break;
                case Surface.ROTATION_90: deviceOrientationDegree = 90; break;
                case Surface.ROTATION_180: deviceOrientationDegree = 180; break;
                case Surface.ROTATION_270: deviceOrientationDegree = 270; break;
            }
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            int rotation;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera's preview is mirrored, so the summed angle is negated. Example:
                // orientation 270 at ROTATION_0 gives 270, then (360-270)%360 = 90.
                rotation = (cameraInfo.orientation + deviceOrientationDegree) % 360;
                rotation = (360 - rotation) % 360;
            } else {
                // Adding 360 before the modulo keeps the result non-negative. Example: back camera
                // at orientation 90 with ROTATION_90 gives (90-90+360)%360 = 0.
                rotation = (cameraInfo.orientation - deviceOrientationDegree + 360) % 360;
            }
            cameraRotation = rotation;
        }
    }

    /**
     * Optimize the preview size respecting the width and height of the surface
     * @param w width
     * @param h height
     */
    private void getOptimalPreviewSize(int w, int h) {
        if(cameraSupportedPreviewSizes != null) {
            final double givenAspectRatio = (double) w / (double) h;

            double lastDifference = Double.MAX_VALUE;

            List<Camera.Size> cameraSizes = new ArrayList<>();

            // Starts from the first supported size. When the supported list is null,
            // cameraResolution keeps its previous value.
            cameraResolution = cameraSupportedPreviewSizes.get(0);

            for (Camera.Size curSize : cameraSupportedPreviewSizes) {
                // Each size's height is compared with the surface width. Ties with the current
                // best are collected, and the first size ties with itself. Example with w=720 and
                // sizes 1280x720, 1920x1080, 960x720: 1280x720 and 960x720 both differ by 0 and
                // are kept, while 1920x1080 differs by 360.
                if(Math.abs(w - (int) curSize.height) < Math.abs(w - cameraResolution.height)) {
                    cameraResolution = curSize;
                    cameraSizes.clear();
                } else if (Math.abs(w - (int) curSize.height) == Math.abs(w - cameraResolution.height)) {
                    cameraSizes.add(curSize);
                }
            }

            // The aspect-ratio and pixel-area pass runs only when more than one size ties on
            // height.
            if(cameraSizes.size() > 1) {
                for (Camera.Size curSize : cameraSizes) {
                    final double aspectRatio = curSize.height / (double) curSize.width;

                    if (Math.abs(lastDifference - givenAspectRatio) > Math.abs(aspectRatio - givenAspectRatio)) {
                        lastDifference = aspectRatio;
                        cameraResolution = curSize;
                    } else if (lastDifference == aspectRatio && cameraResolution.width*cameraResolution.height < curSize.width * curSize.height) {
                        cameraResolution = curSize;
                    }
                }
            }
        }
    }

    /**
     * Returns the first desired value, in argument order, that the camera supports. Returns null
     * when none match or supportedValues is null.
     */
    private static String findSettableValue(Collection<String> supportedValues,
                                            String... desiredValues) {
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Requests a single preview frame to be delivered to the handler
     * @param handler The handler that receives the frame
     * @param message The message to be sent to the handler
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // Works on a local copy of the field, and the method holds the instance lock.
        Camera theCamera = camera;
        if (theCamera != null && previewing) {
            previewCallback.setHandler(handler, message);
            theCamera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Get the camera preview size
     * @return camera resolution
     */
    public Camera.Size getCameraResolution() {
        return cameraResolution;
    }

    /**
     * Resets all camera variables
     */
    private void cleanValues() {
        camera = null;
        // -1 marks id, zoom and rotation as unset until a camera is opened again.
        cameraId = -1;
        cameraParameters = null;
        cameraSupportedPreviewSizes = null;
        cameraResolution = null;
        cameraMaxZoom = -1;
        cameraRotation = -1;
    }

    /**
     * Get if the camera module contains a torch
     * @return boolean with verification if a torch exists
     */
    public boolean hasTorch() {
        return camera != null && camera.getParameters().getFlashMode() != null;
    }
}
