/*
 * Opens the device camera on a surface, picks preview and picture sizes from the sizes the camera
 * lists, sets its parameters, and feeds preview frames one at a time to a Decoder.
 * initializeCamera must come first. startPreview, requestOneShotPreview and stopPreview then drive
 * the preview, and shutdownCamera releases the camera and resets the state so initializeCamera can
 * run again. Each requested frame goes to PreviewCallbackHandler, which asks for another frame
 * when the decoder does not take it, so the loop runs until a frame is accepted or the preview
 * stops. Autofocus is rate-limited by autoFocusDeadline, which triggerAutoFocus, the focus
 * callback and pauseAutoFocus all move, and the zoom and flash managers lock on this same
 * instance.
 */
package com.ralvenia.sdk.activity;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.camera.ICamera;
import com.ralvenia.sdk.camera.IFlashManager;
import com.ralvenia.sdk.camera.IZoomManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements ICamera over android.hardware.Camera. Several Camera.Parameters, Camera and
 * PackageManager calls are reached through reflection, and their failures are caught and logged or
 * ignored.
 */
final class CameraManager implements ICamera
{
    public interface CameraPictureCallback
    {
        void onPictureTaken(byte[] rawBytes);
    }

    private Context context;
    private int apiLevel = 1;                                               ///< Android API level of the device
    private Camera camera = null;                                           ///< The Android camera object.
    /**
     * Set by initializeCamera and null before it and after shutdownCamera. It is package-visible
     * because PreviewCallbackHandler reads it without the lock to tell the decoder the frame size.
     */
    Rect previewSize = null;
    private Rect pictureSize = null;
    /**
     * Receives the orientation at initialization and every preview frame. PreviewCallbackHandler
     * reads it without the lock, so shutdownCamera setting it to null makes later frames drop.
     */
    Decoder decoder = null;
    boolean previewing = false;                                             ///< Whether the camera is currently previewing or not.
    /**
     * Clock time in milliseconds before which no new autofocus starts; a deadline already passed
     * (deadline - now < 0) lets the next one fire. It is set to now - 1 on initialization and
     * preview start, and reset to 0 on shutdown.
     */
    long autoFocusDeadline = 0;
    /**
     * User switch set by enableAutoFocus; initializeCamera and shutdownCamera both reset it to
     * true.
     */
    private boolean autoFocusEnabled = true;
    private boolean autoFocusSupported = false;
    private boolean zoomSupported = false;
    private boolean flashSupported = false;
    /**
     * Created only when the matching feature is found, and bound to the camera opened at that
     * time; null otherwise and after shutdown.
     */
    private IZoomManager zoomManager = null;
    private IFlashManager flashManager = null;

    /**
     * Created once per instance and reused for every request, each holding a reference back to
     * this manager.
     */
    private final Camera.PreviewCallback previewCallback = new PreviewCallbackHandler(this);
    private final Camera.AutoFocusCallback autoFocusCallback = new AutoFocusCallbackHandler(this);
    private final Camera.ShutterCallback shutterCallback = new ShutterCallbackHandler(this);
    private final Camera.PictureCallback pictureCallback = new PictureCallbackHandler(this);

    public CameraManager()
    {
        apiLevel = Sdk.getAndroidApiVersion();
    }
    
    /**
     * Applies the chosen sizes and a fixed set of modes and returns the rotation in degrees for
     * the decoder: 0 below API 8 or when CameraHelper reports -1. Both sizes must be non-null,
     * which the find methods guarantee. Each optional mode is saved in its own try, so a mode the
     * device rejects fails alone.
     */
    private int configureParameters(final Camera camera, final Rect previewSize, final Rect pictureSize)
    {
        int orientation = 0;
        if (camera != null)
        {
            final Camera.Parameters params = camera.getParameters();

            logWithClass(this.getClass(), "", "preview size: " + previewSize.width() + "x" + previewSize.height());
            logWithClass(this.getClass(), "", "picture size: " + pictureSize.width() + "x" + pictureSize.height());

            params.setPreviewSize(previewSize.width(), previewSize.height());
            params.setPictureSize(pictureSize.width(), pictureSize.height());

            // Flash
            params.set("flash-value", 2);
            params.set("flash-mode", "off");
            // This first save is outside any try, so a rejection here reaches initializeCamera's
            // catch, which shuts the camera down and returns false.
            camera.setParameters(params);

            if (Build.MODEL.equals("Xoom"))
            {
                try
                {
                    params.getClass().getMethod("setExposureCompensation", int.class).invoke(params, 0);
                    camera.setParameters(params);
                }
                catch (Throwable throwable)
                {
                    logWithClass(this.getClass(), "", throwable.getMessage());
                }
            }
        
            // Each of the three modes is found by constant name, then by setter. params keeps
            // every earlier change, so each setParameters call resends all of them.
            if (apiLevel >= 5)
            {
                try
                {
                    Field field = Camera.Parameters.class.getField("WHITE_BALANCE_AUTO");
                    field.setAccessible(true);
                    // The constants are static fields, so the object passed to get is ignored.
                    String value = String.valueOf(field.get(Camera.Parameters.class));
                    params.getClass().getMethod("setWhiteBalance", String.class).invoke(params, value);
                    camera.setParameters(params);
                }
                catch (Throwable throwable)
                {
                    logWithClass(this.getClass(), "", throwable.getMessage());
                }
                
                try
                {
                    Field field = Camera.Parameters.class.getField("SCENE_MODE_AUTO");
                    field.setAccessible(true);
                    String value = String.valueOf(field.get(Camera.Parameters.class));
                    params.getClass().getMethod("setSceneMode", String.class).invoke(params, value);
                    camera.setParameters(params);                    
                }
                catch (Throwable throwable)
                {
                    logWithClass(this.getClass(), "", throwable.getMessage());
                }
                
                try
                {
                    Field field = Camera.Parameters.class.getField("ANTIBANDING_AUTO");
                    field.setAccessible(true);
                    String value = String.valueOf(field.get(Camera.Parameters.class));
                    params.getClass().getMethod("setAntibanding", String.class).invoke(params, value);
                    camera.setParameters(params);
                }
                catch (Throwable throwable)
                {
                    logWithClass(this.getClass(), "", throwable.getMessage());
                }
            }
    
            if (apiLevel >= 8)
            {
                // Uses the fields context and camera, which initializeCamera sets before it calls
                // this method.
                orientation = CameraHelper.getCameraOrientation(this.context, this.camera);
                if (orientation == -1)
                {
                    orientation = 0;
                }
            }
        }
        
        return orientation;
    }
    
    /**
     * Takes the camera's list of preview sizes, or the single value under the fallback key, and
     * matches it against the frame through parseSize. The result is never null.
     */
    private static Rect findPreviewSize(final Camera theCamera, final int frameWidth, final int frameHeight)
    {
        String newSetting = null;
        theCamera.getParameters().getPreviewSize();
        newSetting = theCamera.getParameters().get("preview-size-values");
        if (newSetting == null)
        {
            newSetting = theCamera.getParameters().get("preview-size-value");
        }

        Rect previewSize = null;
        if (newSetting != null)
        {
            previewSize = parseSize(newSetting, frameWidth, frameHeight);
        }

        if (previewSize == null)
        {
            // With no usable entry, the frame size is rounded down to a multiple of 8: a 1280x721
            // frame gives 1280x720.
            previewSize = new Rect(0, 0, (frameWidth >> 3) << 3, (frameHeight >> 3) << 3);
        }

        return previewSize;
    }
    
    // Picks the listed "WxH" size closest to the frame, long side first
    private static Rect parseSize(final String size, final int frameWidth, final int frameHeight)
    {
        int previewWidth = 0;
        int previewHeight = 0;
        int optimalDelta = Integer.MAX_VALUE;

        Point ideal = new Point(frameWidth, frameHeight);
        // The ideal is always long side first. For a 480x800 frame with the list "640x480,
        // 800x600, 1280x720", the deltas against 800x480 are 160, 120 and 720, so 800x600 wins.
        if (frameHeight > frameWidth)
        {
            ideal = new Point(frameHeight, frameWidth);
        }
        
        // Entries are split on commas and trimmed. An entry without 'x' is skipped, and an exact
        // match (delta 0) ends the search at once.
        String[] supportedPreviewSizes = Pattern.compile(",").split(size);
        
        for (String item : supportedPreviewSizes)
        {
            item = item.trim();
            int indexOfX = item.indexOf('x');
            if (indexOfX >= 0)
            {
                try
                {
                    // A non-numeric side throws NumberFormatException, and the empty catch skips
                    // that entry. Because the comparison is strict, the first entry among equal
                    // deltas is kept.
                    int dimension1 = Integer.parseInt(item.substring(0, indexOfX));
                    int dimension2 = Integer.parseInt(item.substring(indexOfX + 1));

                    int delta = Math.abs(dimension1 - ideal.x) + Math.abs(dimension2 - ideal.y);
                    if (delta == 0)
                    {
                        previewWidth = dimension1;
                        previewHeight = dimension2;
                        break;
                    }
                    if (delta < optimalDelta)
                    {
                        optimalDelta = delta;
                        previewWidth = dimension1;
                        previewHeight = dimension2;
                    }
                }
                catch (Throwable e)
                {
                }
            }
        }

        Rect calculatedRect = null;
        // A best match with a zero side counts as no match, so the caller falls back to the
        // rounded frame size.
        if (previewWidth > 0 && previewHeight > 0)
        {
            calculatedRect = new Rect(0, 0, previewWidth, previewHeight);
        }

        return calculatedRect;
    }
    
    /**
     * Same matching as findPreviewSize. It reads "picture-size-values" and falls back to "picture-size".
     */
    private static Rect findPictureSize(final Camera theCamera, final int frameWidth, final int frameHeight)
    {
        String newSetting = null;
        newSetting = theCamera.getParameters().get("picture-size-values");
        if (newSetting == null)
        {
            newSetting = theCamera.getParameters().get("picture-size");
        }

        Rect previewSize = null;
        if (newSetting != null)
        {
            previewSize = parseSize(newSetting, frameWidth, frameHeight);
        }

        if (previewSize == null)
        {
            // Same multiple-of-8 fallback as for the preview size.
            previewSize = new Rect(0, 0, (frameWidth >> 3) << 3, (frameHeight >> 3) << 3);
        }

        return previewSize;
    }
    
    /**
     * Cancels any running autofocus and moves the deadline safeForMs ahead, so triggerAutoFocus
     * waits at least that long. stopPreview passes 500 and enableAutoFocus passes 0. Nothing
     * happens unless a camera is previewing with autofocus support.
     */
    private synchronized void pauseAutoFocus(long safeForMs)
    {
        if (camera != null && previewing && autoFocusSupported == true)
        {
            try
            {
                Method method;
                method = camera.getClass().getMethod("cancelAutoFocus");
                method.invoke(camera);
            }
            catch (Throwable throwable)
            {

            }
            // The deadline moves even when the cancel call throws.
            autoFocusDeadline = System.currentTimeMillis() + safeForMs;
        }
    }

    /**
     * Looks up the SDK class's static log(String, String, String) by name on each call and invokes
     * it. Any failure, including a missing class, drops the message.
     */
    private final static void logToSdk(final String tag, final String method, final String text)
    {
        try
        {
            Class ralveniaSdk = Class.forName("com.ralvenia.sdk.RalveniaSdk");
            Method methodToPatch = ralveniaSdk.getDeclaredMethod("log", String.class, String.class, String.class);
            methodToPatch.setAccessible(true);
            methodToPatch.invoke(null, tag, method, text);
        }
        catch (Throwable throwable)
        {
            
        }
    }
    
    private final static void logWithClass(final Class clazz, final String method, final String text)
    {
        logToSdk(clazz.getSimpleName(), method, text);
    }

    
    private boolean hasFlashFeature(Context pContext)
    {
        return hasSystemFeature(pContext, "android.hardware.camera.flash", 5);
    }

    private boolean hasAutoFocusFeature(Context pContext)
    {
        return hasSystemFeature(pContext, "android.hardware.camera.autofocus", 5);
    }

    /**
     * Below the given API level the answer is false without asking. Otherwise
     * PackageManager.hasSystemFeature is called through reflection, and any failure also gives
     * false.
     */
    private static boolean hasSystemFeature(Context pContext, String featureName, int apiLevel)
    {
        boolean featureEnabled = false;
        if (Sdk.getAndroidApiVersion() < apiLevel)
        {
            featureEnabled = false;
        }
        else
        {
            try
            {
                Method method = pContext.getPackageManager().getClass().getMethod("hasSystemFeature", String.class);
                featureEnabled = ((Boolean) method.invoke(pContext.getPackageManager(), featureName)).booleanValue();
            }
            catch (Throwable throwable)
            {
            }
        }

        return featureEnabled;
    }
    
    /**
     * No camera or an API level below 8 means no zoom. When the reflected isZoomSupported call
     * throws, zoom counts as supported only if CameraHelper lists more than one ratio.
     */
    private boolean supportsZoom(Camera theCamera)
    {
        boolean support = false;

        if (camera == null)
        {
            support = false;
        }
        else if (apiLevel < 8)
        {
            support = false;
        }
        else
        {
            try
            {
                Method method = camera.getParameters().getClass().getMethod("isZoomSupported");
                support = ((Boolean) method.invoke(camera.getParameters()))
                        .booleanValue();
            }
            catch (Throwable throwable)
            {
                List<Integer> zoomRatios = CameraHelper.getZoomRatios(camera.getParameters());
                support = zoomRatios == null ? false : zoomRatios.size() > 1;
            }
        }

        return support;
    }
    
    /**
     * Starts autofocus only when a camera is previewing, autofocus is supported and switched on,
     * and the deadline has passed. requestOneShotPreview calls it while holding the instance lock.
     * Returns true when autoFocus was called without throwing.
     */
    final boolean triggerAutoFocus()
    {
        boolean result = false;
        long now = System.currentTimeMillis();

        if (camera != null && previewing && autoFocusSupported && autoFocusEnabled && autoFocusDeadline - now < 0)
        {
            // Pushed 5 s ahead first, so without a callback the next try waits 5 s. A trigger at
            // t=10000 sets 15000, and a success reported at 10300 moves it to 12300.
            autoFocusDeadline = now + 5000;
            try
            {
                camera.autoFocus(autoFocusCallback);
                result = true;
            }
            catch (Throwable throwable)
            {
            }
        }

        return result;
    }

    /**
     * Stops the preview before release, so the frame callback and focus are cleared first, then
     * resets the fields initializeCamera sets. The supported flags stay, but hasAutoFocus,
     * hasFlash and hasZoom gate them on camera != null. With no camera open, a call only resets
     * fields.
     */
    public synchronized void shutdownCamera()
    {
        if (camera != null)
        {
            stopPreview();

            camera.release();
            camera = null;
        }
        
        decoder = null;
        context = null;
        previewing = false;
        autoFocusDeadline = 0;
        previewSize = null;
        pictureSize = null;
        autoFocusEnabled = true;
        zoomManager = null;
        flashManager = null;
        
        logWithClass(this.getClass(), "", "shutdownCamera()");
    }
    
    /**
     * Returns false, changing nothing, when any argument is null or a camera is already open.
     * Otherwise it opens the camera, sizes preview and picture from the surface frame, configures
     * parameters, gives the decoder the orientation, binds the surface and probes autofocus, zoom
     * and flash. It does not start the preview. Any throw runs shutdownCamera and returns false.
     */
    public synchronized boolean initializeCamera(Context pContext, SurfaceHolder pSurfaceHolder, Decoder pDecoder)
    {
        boolean initializationSuccess = true;
        
        if (pContext == null || pSurfaceHolder == null || pDecoder == null)
        {
            initializationSuccess = false;
        }
        else if (camera == null)
        {
            logWithClass(this.getClass(), "", "initializeCamera() called");
            // The application context is kept because CameraHelper later uses it for the window
            // service.
            context = pContext.getApplicationContext();
            decoder = pDecoder;
            previewing = false;
            autoFocusDeadline = 0;
            previewSize = null;
            pictureSize = null;
            autoFocusEnabled = true;
            zoomManager = null;
            flashManager = null;

            try
            {
                camera = Camera.open();
                Rect frame = pSurfaceHolder.getSurfaceFrame();
                
                // parseSize orients its ideal the same way on every level, so the branches differ
                // only in the fallback size used when no entry matches.
                if (4 == apiLevel)
                {
                    // Query the sizes with the long side first
                    int width = Math.max(frame.width(), frame.height());
                    int height = Math.min(frame.width(), frame.height());
                    previewSize = findPreviewSize(camera, width, height);
                    pictureSize = findPictureSize(camera, width, height);
                }
                else
                {
                    previewSize = findPreviewSize(camera, frame.width(), frame.height());
                    pictureSize = findPictureSize(camera, frame.width(), frame.height());
                }

                // Must follow the size search, since configureParameters reads both sizes.
                int cameraOrientation = configureParameters(camera, previewSize, pictureSize);
                decoder.setOrientation(cameraOrientation);
                
                camera.setPreviewDisplay(pSurfaceHolder);
                autoFocusSupported = hasAutoFocusFeature(context);
                zoomSupported = supportsZoom(camera);
                flashSupported = hasFlashFeature(context);
                // A deadline just past lets the first triggerAutoFocus fire at once.
                autoFocusDeadline = System.currentTimeMillis() - 1;

                if (zoomSupported)
                {
                    zoomManager = new ZoomManager(this, camera);
                }
                
                if (flashSupported)
                {
                    flashManager = new FlashManager(this, camera);
                }

                logWithClass(this.getClass(), "", "initializeCamera() succeeded");
            }
            catch (Throwable throwable)
            {
                shutdownCamera();
                logWithClass(this.getClass(), "", String.format("initializeCamera() failed: %s", throwable.toString()));
                initializationSuccess = false;
            }
        }
        else
        {
            initializationSuccess = false;
        }

        return initializationSuccess;
    }
    
    /**
     * The one-shot callback covers a single frame, so each wanted frame needs a new call;
     * PreviewCallbackHandler makes that call after each refused frame. Returns false, registering
     * nothing, when not previewing or without a decoder.
     */
    public synchronized boolean requestOneShotPreview()
    {
        boolean isPreviewRequested = false;
        
        if (previewing && decoder != null)
        {
            camera.setOneShotPreviewCallback(previewCallback);
           
            if (autoFocusSupported)
            {
                triggerAutoFocus();
            }
           
            isPreviewRequested = true;
        }
       
        return isPreviewRequested;
    }
    
    public synchronized Rect getPreviewRect()
    {
        Rect previewRect = null;
        
        try
        {
            // A fresh Rect, so callers cannot change previewSize. Before initialization
            // previewSize is null, the exception is caught and null is returned.
            previewRect = new Rect(0, 0, previewSize.width(), previewSize.height());
        }
        catch (Throwable t)
        {

        }

        return previewRect;
    }
    
    @Override
    public synchronized boolean enableAutoFocus(boolean pEnabled)
    {
        // Returns the switch as it was before the call. Without a camera the switch does not
        // change.
        boolean lastFlag = autoFocusEnabled;

        if (camera != null)
        {
            autoFocusEnabled = pEnabled;

            // A cancel is sent only when the deadline has passed. During a focus or its cool-down
            // nothing is cancelled, and the cleared switch then blocks later triggers.
            if (!autoFocusEnabled && previewing && autoFocusSupported)
            {
                long now = System.currentTimeMillis();
                if (autoFocusDeadline - now < 0)
                {
                    pauseAutoFocus(0);
                }
            }
        }

        return lastFlag;
    }
    
    @Override
    public synchronized IFlashManager getFlashManager()
    {
        return flashManager;
    }

    @Override
    public synchronized IZoomManager getZoomManager()
    {
        return zoomManager;
    }
    
     @Override
     public synchronized boolean hasAutoFocus()
     {
         boolean hasAutoFocus = false;

         // Gated on camera so a flag left from an earlier session reads false after shutdown;
         // hasFlash and hasZoom do the same.
         if (camera != null)
         {
             hasAutoFocus = autoFocusSupported;
         }

         return hasAutoFocus;
     }

     @Override
     public synchronized boolean isAutoFocusEnabled()
     {
         return autoFocusEnabled;
     }

     @Override
     public synchronized boolean hasFlash()
     {
        boolean hasFlash = false;
 
        if (camera != null)
        {
            hasFlash = flashSupported;
        }
        return hasFlash;
     }

     @Override
     public synchronized boolean hasZoom()
     {
         boolean hasZoom = false;
 
         if (camera != null)
         {
             hasZoom = zoomSupported;
         }
         return hasZoom;
     }

     @Override
     public synchronized boolean isPreviewing()
     {
         return previewing;
     }
     
     @Override
     public synchronized boolean startPreview()
     {
         // A second call while previewing returns true without restarting. Frames still need
         // requestOneShotPreview.
         if (camera != null && !previewing)
         {
             try
             {
                 camera.startPreview();
                 previewing = true;
                 autoFocusDeadline = System.currentTimeMillis() - 1;
             }
             catch (Throwable throwable)
             {
                 // previewing stays false on failure, so the return value reports it.
                 previewing = false;
                 logWithClass(CameraManager.class, "", "Camera.startPreview() throwed exception : "
                         + throwable.getCause());
             }
         }
 
         return previewing;
     }
     
     @Override
     public synchronized void stopPreview()
     {
         // The frame callback is cleared first, then focus is cancelled and held off for 500 ms,
         // then the preview stops. previewing becomes false even when a step throws.
         if (camera != null && previewing)
         {
             try
             {
                 camera.setOneShotPreviewCallback(null);
             }
             catch (Throwable throwable)
             {
             }

             pauseAutoFocus(500);

             try
             {
                 camera.stopPreview();
             }
             catch (Throwable throwable)
             {

             }
             previewing = false;
         }
     }

    /** Hands each preview frame to the decoder; a frame it cannot take yet asks for another. */
    static final class PreviewCallbackHandler implements Camera.PreviewCallback
    {
        private final CameraManager manager;

        PreviewCallbackHandler(CameraManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            // Both fields are read once into locals, so a shutdown in between leaves consistent
            // values and the null checks drop the frame.
            Decoder decoder = manager.decoder;
            Rect size = manager.previewSize;
            if (decoder != null && size != null && !decoder.decodeFrame(data, size.width(), size.height()))
            {
                // Returns false once the preview has stopped, which ends the frame loop.
                manager.requestOneShotPreview();
            }
        }
    }

    /** After a focus, the next autofocus waits two seconds (half a second after a miss). */
    static final class AutoFocusCallbackHandler implements Camera.AutoFocusCallback
    {
        private final CameraManager manager;

        AutoFocusCallbackHandler(CameraManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            // Written without the lock. A success at t=20000 allows the next focus after 22000,
            // and a miss allows it after 20500.
            manager.autoFocusDeadline = System.currentTimeMillis() + (success ? 2000 : 500);
        }
    }

    /** The shutter of a picture: nothing to show or play beyond the platform's own sound. */
    static final class ShutterCallbackHandler implements Camera.ShutterCallback
    {
        ShutterCallbackHandler(CameraManager manager)
        {
        }

        @Override
        public void onShutter()
        {
        }
    }

    /** A picture stops the preview: it starts again for the scan to go on. */
    static final class PictureCallbackHandler implements Camera.PictureCallback
    {
        private final CameraManager manager;

        PictureCallbackHandler(CameraManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // Clearing the flag under the lock lets startPreview pass its !previewing check and
            // call camera.startPreview again.
            synchronized (manager)
            {
                manager.previewing = false;
            }
            manager.startPreview();
        }
    }

    static final class CameraHelper
    {
        /**
         * The degrees the back camera's image turns to stand upright on the display as it is
         * held now, or -1 when the camera cannot tell.
         */
        static int getCameraOrientation(Context context, Camera camera)
        {
            try
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(0, info);
                // Camera 0's info is read, and the display rotation index (0 to 3) becomes
                // degrees. A back camera mounted at 90 on a display turned 90 gives (90 - 90 +
                // 360) % 360 = 0. A front camera at 270 with no turn gives (360 - 270) % 360 = 90.
                // Any Throwable gives -1.
                int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                int degrees = rotation * 90;
                return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
            }
            catch (Throwable t)
            {
                return -1;
            }
        }

        /** The zoom levels in hundredths (100 is no zoom), or null without zoom. */
        static List<Integer> getZoomRatios(Camera.Parameters parameters)
        {
            return parameters.isZoomSupported() ? parameters.getZoomRatios() : null;
        }
    }

    /** Zoom in percent of the camera's zoom ratios: 100 is no zoom. */
    static final class ZoomManager implements IZoomManager
    {
        private final CameraManager manager;
        private final Camera camera;

        ZoomManager(CameraManager manager, Camera camera)
        {
            this.manager = manager;
            this.camera = camera;
        }

        @Override
        public void setZoom(int newZoom)
        {
            synchronized (manager)
            {
                Camera.Parameters parameters = camera.getParameters();
                List<Integer> ratios = CameraHelper.getZoomRatios(parameters);
                if (ratios == null)
                {
                    return;
                }
                int index = parameters.getZoom();
                if (newZoom == ZOOM_IN)
                {
                    index = Math.min(index + 1, ratios.size() - 1);
                }
                else if (newZoom == ZOOM_OUT)
                {
                    index = Math.max(index - 1, 0);
                }
                else
                {
                    for (int i = 0; i < ratios.size(); i++)
                    {
                        if (Math.abs(ratios.get(i) - newZoom) < Math.abs(ratios.get(index) - newZoom))
                        {
                            index = i;
                        }
                    }
                }
                parameters.setZoom(index);
                camera.setParameters(parameters);
            }
        }

        @Override
        public int getCurrentZoom()
        {
            // Returns the ratio at the current index, such as 150 for index 1 above.
            synchronized (manager)
            {
                Camera.Parameters parameters = camera.getParameters();
                return CameraHelper.getZoomRatios(parameters).get(parameters.getZoom());
            }
        }

        @Override
        public int getMaxZoom()
        {
            // The last entry, which is the largest since the platform lists ratios in ascending
            // order.
            synchronized (manager)
            {
                List<Integer> ratios = CameraHelper.getZoomRatios(camera.getParameters());
                return ratios.get(ratios.size() - 1);
            }
        }

        @Override
        public int getMinZoom()
        {
            synchronized (manager)
            {
                return CameraHelper.getZoomRatios(camera.getParameters()).get(0);
            }
        }
    }

    /** The flash modes the camera lists: a mode it does not list is refused. */
    static final class FlashManager implements IFlashManager
    {
        private final CameraManager manager;
        private final Camera camera;

        FlashManager(CameraManager manager, Camera camera)
        {
            this.manager = manager;
            this.camera = camera;
        }

        @Override
        public boolean setFlashMode(FlashMode mode)
        {
            // Refuses a null mode, a camera that lists no modes, and a mode whose value is not
            // listed, all without touching the camera. Returns true after saving.
            synchronized (manager)
            {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supported = parameters.getSupportedFlashModes();
                if (mode == null || supported == null || !supported.contains(mode.value))
                {
                    return false;
                }
                parameters.setFlashMode(mode.value);
                camera.setParameters(parameters);
                return true;
            }
        }

        @Override
        public FlashMode getFlashMode()
        {
            synchronized (manager)
            {
                // Maps the camera's current mode string back through FlashMode.fromValue.
                return FlashMode.fromValue(camera.getParameters().getFlashMode());
            }
        }
    }
}
