package com.quasavex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.SoundPool;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavex.cortexdecoderlibrary.R;
import com.quasavex.internal.Debug;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is private, so callers obtain the instance through sharedObject. Most public
 * camera methods first call checkNotClosed, which throws once closeSharedObject has cleared the
 * shared instance.
 */
@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue", "SpellCheckingInspection", "UnusedReturnValue"})
public class CortexDecoderLibrary {
    // Requested decoder frame sizes. sizeForResolution turns each value into a width and height,
    // and the camera controllers then pick the nearest size the hardware offers, so the frames
    // actually decoded can differ from the request (see decoderVideoSize and getSizeForROI).
    public enum Resolution {

        Resolution_1920x1080,
        Resolution_1280x720,
        Resolution_640x480,
        Resolution_352x288,

    }

    // Selects which lens to open. Both controllers skip any camera whose reported facing does not
    // match the current cameraType when they open a device.
    public enum CameraType {

        BackFacing,
        FrontFacing,

    }

    // Focus choices offered to callers. Camera1 can report support only for Focus_Normal and
    // Focus_Fix_Far. Camera2 fixes Focus_Fix_Normal near 4 inches and both far modes near 12
    // inches when the session is configured.
    public enum Focus {

        Focus_Normal,
        Focus_Fix_Normal,
        Focus_Far,
        Focus_Fix_Far,

    }

    // Result of SetLicenseKeyString: the native results 0 and 1 map to License_Activated, 2 maps
    // to License_Expired and any other value maps to License_Invalid.
    public enum EDKLicenseStatusCode {
        License_Activated,
        License_Expired,
        License_Invalid
    }

    // Immutable width and height pair, used for requested, preview, surface and decoder frame
    // sizes throughout the class.
    public static class Size {
        public final int width;
        public final int height;
        
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Size)) {
                return false;
            }

            Size other = (Size) o;
            // Two sizes are equal only when both dimensions match, so 1280x720 and 720x1280 count
            // as different sizes even though they have the same pixel count.
            return width == other.width && height == other.height;
        }

        @Override
        public String toString() {
            // Formats the size as width, an x and height, for example 1280x720, which the debug
            // log lines print.
            return width + "x" + height;
        }
    }

    // Common interface of Camera1 and Camera2. The outer class forwards its public camera calls
    // here, so nothing else touches a camera API directly. Implementations read and write the
    // outer fields previewStarted, decodingEnabled, cameraType, focusMode and torchOn instead of
    // keeping copies, so both sides always see the same values.
    private interface CameraController {

        void setDecoderResolution(Resolution resolution);
        void stopCameraPreview(boolean synchronous);
        boolean openCamera();
        boolean hasCamera(CameraType cameraType);
        boolean setFocusMode(Focus focus);
        void startCameraPreview();
        void setTorch(boolean enabled);
        boolean setCameraType(CameraType cameraType);
        boolean isFocusModeSupported(Focus focus);
        void releaseCamera(boolean synchronous);
        boolean hasTorch();
        void startDecoding();
        boolean isDecoding();
        void stopDecoding();
        CortexDecoderLibrary.Size getPreviewSize();
        View getCameraPreview();
        int getDisplayOrientation();
    }

    // Controller for the legacy android.hardware.Camera API. Parameter changes, opening, stopping
    // and frame handling all run under cameraLock. Opening runs on the background thread while the
    // caller waits on a latch. Frames reach onPreviewFrame, which copies the luminance plane into
    // grayscaleBuffer and posts decodeFrame to the decode thread.
    @SuppressWarnings("deprecation")
    private class Camera1 implements Camera.PreviewCallback, CameraController {

        /**
         * Index of the opened camera, as passed to Camera.open. getDisplayOrientation and
         * surfaceChanged pass it to Camera.getCameraInfo, so until a camera is opened they read
         * camera 0.
         */
        private int cameraId;
        private Camera camera;
        private CameraPreview cameraPreview;
        /**
         * Serialises work that arrives on different threads: caller calls, runnables on the
         * background handler and frame callbacks from the camera.
         */
        private final Object cameraLock = new Object();
        /**
         * Direct buffer handed to the native decoder. It holds one luminance plane of width times
         * height bytes and is rewritten only while frameRequested is 1.
         */
        private ByteBuffer grayscaleBuffer;
        private Runnable autoFocusRunnable;
        /**
         * Heap array kept the same size as grayscaleBuffer; allocateBuffers compares against its
         * length to decide when both buffers must be reallocated.
         */
        private byte[] grayBuffer;
        /**
         * Cached from the camera parameters when the camera opens. Null means the list is not
         * known yet, so hasTorch and hasFocusMode open the camera first; setCameraType clears both
         * lists so they are read again for the new lens.
         */
        private List supportedFlashModes;
        private List supportedFocusModes = null;
        /**
         * Set when autoFocus is started and cleared by the focus callback or by stopping the
         * preview. stopCameraPreview calls cancelAutoFocus only while this is true.
         */
        private boolean autoFocusInProgress = false;
        Camera.AutoFocusCallback autoFocusCallback;

        /**
         * Reallocates only when the plane size changes. For example, going from 1280x720 (921600
         * bytes) to 640x480 (307200 bytes) replaces both buffers, while further frames of the same
         * size reuse them.
         */
        private void allocateBuffers(int currentImageWidth, int currentImageHeight) {
            int currentImageYSize = currentImageWidth * currentImageHeight;
            long startTime = System.currentTimeMillis();
            if(grayBuffer == null || grayBuffer.length != currentImageYSize) {
                grayBuffer = new byte[currentImageYSize];
                grayscaleBuffer = ByteBuffer.allocateDirect(currentImageYSize);
            }
            long allocationTime = System.currentTimeMillis() - startTime;
            Debug.verbose("CDL.Camera1", "Allocation time " + allocationTime + " ms");
        }

        /**
         * Opens the camera on first use so the supported list can be read. Returns false when
         * opening fails or when reading the list throws, because the exception is caught and
         * logged.
         */
        private boolean hasFocusMode(String focusMode) {
            try {
                if (supportedFocusModes == null) {
                    if (!openCamera()) {
                        return false;
                    }
                }

                for (String mode : (List<String>) supportedFocusModes) {
                    if (mode.equals(focusMode)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("CDL.Camera1", "Error in hasFocusMode(" + focusMode + "): " + e);
            }

            return false;
        }

        /**
         * Writes the focus mode under cameraLock and then calls startAutoFocus, which runs a focus
         * cycle only when the new mode is FOCUS_MODE_AUTO and the preview has started. Any
         * exception, including one from a camera that is not open, makes the result false.
         */
        private boolean applyFocusMode(String mode) {
            try {
                synchronized (cameraLock) {
                    Camera.Parameters p = camera.getParameters();
                    p.setFocusMode(mode);
                    camera.setParameters(p);
                    startAutoFocus();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Runs with cameraLock held so that frame callbacks and parameter calls never see a camera
         * that is only partly set up. It walks the camera indices and opens the first one whose
         * facing matches cameraType. The loop stops as soon as camera is non-null, so a camera
         * that is already open is kept and the method returns true.
         */
        private boolean openCameraSynchronous() {
            Debug.debug("CDL.Camera1", "openCameraSynchronous()");
            synchronized(cameraLock) {
                int numCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numCameras && camera == null; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);

                    // Cameras facing the other way are skipped, in both directions, so only a lens
                    // matching the requested cameraType can be opened.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraType != CameraType.BackFacing) {
                        continue;
                    }

                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraType != CameraType.FrontFacing) {
                        continue;
                    }

                    Debug.debug("CDL.Camera1", "mCamera = Camera.open(" + i + ")");
                    try {
                        camera = Camera.open(i);
                        if (camera == null) {
                            Log.e("CDL.Camera1", "Could not open camera!");
                            return false;
                        }

                        // cameraId is recorded right after a successful open, so later orientation
                        // lookups refer to this camera.
                        cameraId = i;
                        Camera.Parameters parameters = camera.getParameters();
                        supportedFlashModes = parameters.getSupportedFlashModes();
                        supportedFocusModes = parameters.getSupportedFocusModes();

                        // On models where isPreviewCallbackDisabled returns true, the frame
                        // callback is attached here when the camera opens. On every other model,
                        // startCameraPreview attaches it once the preview is running.
                        if (isPreviewCallbackDisabled()) {
                            Debug.debug("CDL.Camera1", "mCamera.setPreviewCallback(this)");
                            camera.setPreviewCallback(this);
                        }

                        // Applies the stored decoderResolution now that a camera exists.
                        // setDecoderResolution only stores the value while no camera is open, so a
                        // resolution chosen earlier takes effect here.
                        setDecoderResolution(decoderResolution);

                        // Layout has to be requested on the main thread. The preview view's
                        // onMeasure then reads the new preview size to size and centre itself.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Debug.debug("CDL.Camera1", "getCameraPreview().requestLayout();");
                                getCameraPreview().requestLayout();
                            }
                        });

                        // Focus areas are set after the preview size has been applied, on the same
                        // freshly opened camera.
                        setFocusAreas();
                    } catch (Exception e) {
                        Log.e("CDL.Camera1", "Camera.open(): " + e);
                    }
                }
                // An exception from Camera.open is logged and the loop tries the next matching
                // index, so the result only says whether some matching camera ended up open.
                return camera != null;
            }
        }

        /**
         * Under cameraLock, removes the frame callback on models where isPreviewCallbackDisabled
         * is false, then stops the hardware preview and clears autoFocusInProgress. A camera that
         * is not open is only logged.
         */
        private void stopCameraPreviewSynchronous() {
            Debug.debug("CDL.Camera1", "stopCameraPreviewSynchronous()");
            try {
                synchronized (cameraLock) {
                    if (this.camera == null) {
                        Log.e("CDL.Camera1", "stopCameraPreviewSynchronous(): mCamera is null!");
                        return;
                    }

                    if (!isPreviewCallbackDisabled()) {
                        Debug.debug("CDL.Camera1", "mCamera.setPreviewCallback(null)");
                        this.camera.setPreviewCallback(null);
                    }
                    Debug.debug("CDL.Camera1", "mCamera.stopPreview()");
                    this.camera.stopPreview();
                    autoFocusInProgress = false;
                }
            } catch (Exception e) {
                Log.e("CDL.Camera1","Error in stopCameraPreviewSynchronous():", e);
            }
        }

        /**
         * Per-model choice of whether stopping the preview also releases the camera. Three model
         * checks, one limited to SDK 21 and below, return false; every other device, including any
         * model not listed, returns true.
         */
        private boolean shouldReleaseOnStop() {
            String model = Build.MODEL;
            if (model.equals("Nexus 5") && Build.VERSION.SDK_INT >= 22) {
                return true;
            } else if (model.equals("Nexus 5") && Build.VERSION.SDK_INT <= 21) {
                return false;
            } else if (model.equals("SAMSUNG-SM-G900A")) {
                return false;
            } else if (model.equals("SAMSUNG-SM-G920A")) {
                return false;
            } else if (model.equals("HP Pro Slate 8")) {
                return true;
            }
            return true;
        }

        /**
         * True only for one model running SDK 21 or 22. openCameraSynchronous, startCameraPreview,
         * stopCameraPreviewSynchronous and releaseCameraSynchronous branch on it to decide when
         * the frame callback is attached or removed.
         */
        private boolean isPreviewCallbackDisabled() {
            String model = Build.MODEL;
            if (model.equals("SAMSUNG-SM-G920A")) {
                return false;
            }
            if (model.equals("SAMSUNG-SM-G900A")) {
                return false;
            }
            if (model.equals("Nexus 5") && Build.VERSION.SDK_INT == 21) {
                return true;
            }
            if (model.equals("Nexus 5") && Build.VERSION.SDK_INT == 22) {
                return true;
            }

            return false;
        }

        /**
         * Camera.Area coordinates run from -1000 to 1000 across the sensor, so this square covers
         * the middle quarter of the width and of the height, with the maximum weight of 1000. A
         * device that rejects focus areas only produces a log line.
         */
        private void setFocusAreas() {
            ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
            Rect areaRect = new Rect(-250, -250, 250, 250);
            areas.add(new Camera.Area(areaRect, 1000));

            try {
                Camera.Parameters params = this.camera.getParameters();
                params.setFocusAreas(areas);
                this.camera.setParameters(params);
            } catch (Exception exception) {
                Log.e("CDL.Camera1", "setFocusAreas: " + exception);
            }
        }

        /**
         * Returns null when the camera is missing or its parameters cannot be read, and
         * startAutoFocus treats null as not being in auto mode.
         */
        private String getCurrentFocusMode() {
            try {
                Camera.Parameters params = this.camera.getParameters();
                return params.getFocusMode();
            } catch (Exception exception) {

            }
            return null;
        }

        /**
         * Starts one autoFocus cycle only when a camera is open, the current mode is
         * FOCUS_MODE_AUTO and previewStarted is set, because autoFocus is only valid while the
         * preview is active. The callback built in the constructor clears autoFocusInProgress and
         * can schedule the next cycle.
         */
        private void startAutoFocus() {
            Debug.debug("CDL.Camera1", "startAutoFocus() mCamera=" + this.camera + " mFocusMode=" + focusMode + " mPreviewStarted="+ previewStarted);
            if (this.camera != null && Camera.Parameters.FOCUS_MODE_AUTO.equals(getCurrentFocusMode()) && previewStarted) {
                try {
                    Debug.debug("CDL.Camera1", "mCamera.autoFocus(autoFocusCallback)");
                    this.camera.autoFocus(this.autoFocusCallback);
                    autoFocusInProgress = true;
                } catch (Exception e) {
                    Log.e("CDL.Camera1", "mCamera.autoFocus(autoFocusCallback): " + e);
                }
            } else {
                Debug.debug("CDL.Camera1", "Skipping mCamera.autoFocus(autoFocusCallback)");
            }
        }

        /**
         * Builds the two focus helpers once. autoFocusRunnable starts a cycle, and
         * autoFocusCallback posts that runnable again on the background thread after
         * autoFocusInterval ms (500 by default) whenever autoFocusEnabled is set. Focus therefore
         * keeps repeating while the mode stays auto and the preview runs.
         */
        public Camera1() {
            autoFocusRunnable = new Runnable() {
                @Override
                public void run() {
                    Debug.debug("CDL.Camera1","doAutoFocus.run()");
                    startAutoFocus();
                }
            };
            autoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b, Camera camera) {
                    autoFocusInProgress = false;
                    Debug.debug("CDL.Camera1","onAutoFocus(success "+ b +")");
                    if (autoFocusEnabled) {
                       postBackgroundDelayed(autoFocusRunnable, autoFocusInterval);
                    }
                }
            };
        }

        @Override
        public void setDecoderResolution(Resolution resolution) {
            Debug.debug("CDL.Camera1", "setDecoderResolution(" + resolution + ")");
            decoderResolution = resolution;
            if (camera == null) {
                return;
            }

            try {
                CortexDecoderLibrary.Size size = sizeForResolution(resolution);
                CortexDecoderLibrary.Size supportedSize = DecoderUtils.getSupportedPreviewSize(camera, size.width, size.height);
                Camera.Parameters params = camera.getParameters();
                Debug.debug("CDL.Camera1","p.setPreviewSize(" + supportedSize.width + ", " + supportedSize.height + ")");
                params.setPreviewSize(supportedSize.width, supportedSize.height);
                decoderVideoSize = supportedSize;
                camera.setParameters(params);

                try {
                    params.setPictureSize(supportedSize.width, supportedSize.height);
                    camera.setParameters(params);
                } catch (Exception e) {
                    Log.e("CDL.Camera1", "Could not set picture size to match preview size: " + e);
                }
            } catch(Exception e){
                Log.e("CDL.Camera1", "setDecoderResolution(" + resolution + "):" + e);
            }
        }

        /**
         * SurfaceView that shows the legacy preview. Its surface callbacks drive the preview:
         * creation marks surfaceCreated and restarts a requested preview, and destruction stops
         * the preview.
         */
        public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

            /**
             * Registers this view on its holder and publishes the holder in the outer
             * surfaceHolder field, which startCameraPreview passes to setPreviewDisplay.
             */
            private CameraPreview(Context context) {
                super(context);
                Debug.debug("CDL.CameraPreview","CameraPreview(Context)");

                surfaceHolder = getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            @SuppressWarnings("SuspiciousNameCombination")
            @SuppressLint("DrawAllocation")
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                Debug.debug("CDL.CameraPreview","onMeasure()");

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int measuredWidth = this.getMeasuredWidth();
                int measuredHeight = this.getMeasuredHeight();

                Debug.debug("CDL.CameraPreview","onMeasure(): super-measured size: "+ measuredWidth + " x " + measuredHeight);

                Size previewSize = cameraController.getPreviewSize();
                if (previewSize == null) {
                    return;
                }

                int imageWidth = previewSize.width;
                int imageHeight = previewSize.height;

                int camOrientation = getDisplayOrientation();
                if (camOrientation == 90 || camOrientation == 270) {
                    // Need to use swapped width and height for camera
                    imageWidth = previewSize.height;
                    imageHeight = previewSize.width;
                }

                Debug.debug("CDL.CameraPreview","onMeasure(): camera image size: " + imageWidth + " x " + imageHeight);

                // Compares aspect ratios by cross-multiplying instead of dividing. Example: a
                // 1200x1920 view and a 720x1280 image (after the swap) give 1200*1280 = 1536000,
                // which is not less than 1920*720 = 1382400. The view therefore keeps width 1200
                // and gets height 1200*1280/720 = 2133.
                int finalX = measuredWidth * imageHeight < measuredHeight * imageWidth ?
                        measuredHeight * imageWidth / imageHeight :
                        measuredWidth;

                int finalY = measuredWidth * imageHeight < measuredHeight * imageWidth ?
                        measuredHeight :
                        measuredWidth * imageHeight / imageWidth;

                this.setMeasuredDimension(finalX, finalY);

                Debug.debug("CDL.CameraPreview","onMeasure: window final size: "  + finalX + " x " + finalY);

                // The offsets are zero or negative and centre the enlarged view. In the 1200x1920
                // example the vertical offset is (1920 - 2133) / 2 = -106.5.
                float positionX = (measuredWidth - finalX) / 2f;
                float positionY = (measuredHeight - finalY) / 2f;

                Debug.debug("CDL.CameraPreview",String.format("onMeasure: offset %f %f", positionX, positionY));

                this.setTranslationX(positionX);
                this.setTranslationY(positionY);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Debug.debug("CDL.CameraPreview","surfaceChanged(" + width + ", " + height + ")");

                Camera.CameraInfo info =
                        new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);

                WindowManager windowManager =
                        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                int rotation = windowManager.getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }

                int camRotation;

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camRotation = (info.orientation + degrees) % 360;
                    camRotation = (360 - camRotation) % 360;  // compensate the mirror
                } else {  // back-facing
                    camRotation = (info.orientation - degrees + 360) % 360;
                }

                // The orientation is worked out before this check, but it is applied only when a
                // camera is open; the surface can change before openCamera finishes.
                if(camera == null){
                    return;
                }

                //noinspection all
                try {
                    camera.setDisplayOrientation(camRotation);
                } catch(Exception e){

                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Debug.debug("CDL.CameraPreview","surfaceCreated()");
                surfaceCreated = true;
                restartPreviewIfNeeded();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Debug.debug("CDL.CameraPreview","surfaceDestroyed");
                surfaceCreated = false;
                stopCameraPreview(synchronousStop);
            }
        }

        @Override
        public void stopCameraPreview(boolean synchronous) {

            Debug.debug("CDL.Camera1", "stopCameraPreview(synchronous " + synchronous + ")");
            cameraPreviewRequested = false;

            if(camera == null || !previewStarted){
                Debug.debug("CDL.Camera1", "stopCameraPreview(): Preview is already stopped");
                return;
            }

            setTorch(false);

            previewStarted = false;

            if(autoFocusInProgress) {
                camera.cancelAutoFocus();
                Debug.debug("CDL.Camera1", "cancelled auto focus");
            }

            //noinspection all
            try {
                if (synchronous) {
                    stopCameraPreviewSynchronous();
                } else {
                    CortexDecoderLibrary.this.postBackground(new Runnable() {
                        @Override
                        public void run() {
                            stopCameraPreviewSynchronous();
                        }
                    });
                }
            } catch(Exception e){
                Log.e("CDL.Camera1", "Error in stopCameraPreview(): " + e);
            }

            if (shouldReleaseOnStop()) {
                releaseCamera(synchronous);
            }
        }

        /**
         * Called from onPreviewFrame with cameraLock held. The first width times height bytes of
         * an NV21 frame are the luminance plane, and only these reach the decoder; the colour
         * bytes after them are ignored. The copy happens only while frameRequested is 1, so a
         * frame that arrives while a decode is pending leaves the decoder's buffer untouched.
         */
        public void processPreviewFrame(byte[] data) {

            Debug.verbose("CDL.Camera1", "onPreviewFrame2()");

            if (!decodingEnabled) {
                Debug.verbose("CDL.Camera1", "onPreviewFrame2 dropping frame while decoding is disabled");
                return;
            }

            long convertStart = System.currentTimeMillis();

            // The size is taken from the current parameters, not from the array length. A 1280x720
            // frame therefore uses the first 921600 bytes of its 1382400-byte NV21 array.
            Camera.Size size = camera.getParameters().getPreviewSize();
            final int currentImageWidth = size.width;
            final int currentImageHeight = size.height;

            allocateBuffers(currentImageWidth, currentImageHeight);

            if (frameRequested == 1) {
                ((Buffer) grayscaleBuffer).rewind();
                grayscaleBuffer.put(data, 0, currentImageWidth * currentImageHeight);
                ((Buffer) grayscaleBuffer).rewind();
            }
            long convertTime = System.currentTimeMillis() - convertStart;
            Debug.verbose("CDL.Camera1", "NV21 to grayscale conversion time " + convertTime + " ms");

            // decodingEnabled is checked again because another thread may stop decoding while the
            // copy runs.
            if (!decodingEnabled) {
                Debug.verbose("CDL.Camera1", "onPreviewFrame2 dropping frame while decoding is disabled");
                return;
            }

            // Clearing frameRequested before posting blocks further copies until decodeFrame sets
            // it back to 1 once the decode has finished.
            if (frameRequested == 1) {
                frameRequested = 0;

                // On the sixteenth requested frame in a row without a hit (the counter has reached
                // 15), a Focus_Normal camera switches to auto focus and runs one focus cycle.
                // decodeFrame resets frameCounter to 0 after every successful decode.
                if (frameCounter >= 15) {
                    frameCounter = 0;
                    if (focusMode == Focus.Focus_Normal) {
                        applyFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        autoFocusRunnable.run();
                    }
                } else {
                    frameCounter++;
                }

                // The runnable captures this frame's width and height but reads the shared
                // grayscaleBuffer field. The buffer cannot change before the decode runs, because
                // frameRequested stays 0 until decodeFrame finishes. The row length equals the
                // width because the rows are packed.
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decodeFrame(grayscaleBuffer, currentImageWidth, currentImageHeight, currentImageWidth);
                    }
                });
            }
        }

        @Override
        public synchronized boolean openCamera() {
            Debug.debug("CDL.Camera1", "openCamera()");

            if (!cameraReleased.block(5000)) {
                Log.e("CDL.Camera1", "openCamera(): Timeout waiting for camera to close!");
            }

            if (camera != null) {
                return true;
            }

            // openCameraSynchronous runs on the background thread. Posting to that thread and
            // waiting from it would never complete, so the work is done inline instead.
            if (Thread.currentThread() == backgroundThread) {
                Log.w("CDL.Camera1", "openCamera() called on background thread!");
                return openCameraSynchronous();
            }

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // A one-element array lets the posted runnable hand its result back to the waiting
            // thread.
            final boolean[] result = new boolean[1];

            postBackground(new Runnable() {
                @Override
                public void run() {
                    result[0] = openCameraSynchronous();
                    countDownLatch.countDown();
                }
            });

            Debug.debug("CDL.Camera1", "Waiting for camera to open...");

            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
                if (result[0] && camera != null) {
                    return true;
                }
            } catch (InterruptedException e) {
                Log.e("CDL.Camera1", "Timeout waiting for camera to open");
            }

            return false;
        }

        @Override
        public boolean hasCamera(CameraType cameraType) {
            int numCameras = Camera.getNumberOfCameras();

            for (int i = 0; i < numCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraType == CameraType.BackFacing) {
                    return true;
                }
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraType == CameraType.FrontFacing) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean setFocusMode(Focus focusMode) {
            Debug.debug("CDL.Camera1", "setFocus(" + focusMode + ")");
            if (!cameraController.openCamera()) {
                return false;
            }

            try {
                if(autoFocusEnabled) {
                    Debug.debug("CDL.Camera1","setFocusMode(FOCUS_MODE_AUTO)");
                    applyFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    CortexDecoderLibrary.this.focusMode = focusMode;
                    return true;
                }

                switch (focusMode) {
                    case Focus_Normal:
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            Debug.debug("CDL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                CortexDecoderLibrary.this.focusMode = focusMode;
                                return true;
                            }
                        }
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            Debug.debug("CDL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                CortexDecoderLibrary.this.focusMode = focusMode;
                                return true;
                            }
                        }
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            Debug.debug("CDL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                CortexDecoderLibrary.this.focusMode = focusMode;
                                return true;
                            }
                        }
                }
            } catch (Exception e) {
                Log.e("CDL.Camera1", "setFocus: " + e);
            }

            return false;
        }

        @Override
        public void startCameraPreview() {
            Debug.debug("CDL.Camera1", "startCameraPreview()");

            cameraPreviewRequested = true;

            if (previewStarted) {
                Debug.debug("CDL.Camera1", "startCameraPreview() preview already started");
                return;
            }

            try {
                if (!openCamera()) {
                    return;
                }
                synchronized (cameraLock) {
                    Debug.debug("CDL.Camera1", "mHolder " + surfaceHolder);
                    Debug.debug("CDL.Camera1", "mSurfaceCreated " + surfaceCreated);

                    if(surfaceHolder != null && surfaceCreated) {
                        Debug.debug("CDL.Camera1","mCamera.setPreviewDisplay(mHolder)");
                        camera.setPreviewDisplay(surfaceHolder);
                    }

                    int camOrientation = getDisplayOrientation();
                    Debug.debug("CDL.Camera1", "mCamera.setDisplayOrientation(" + camOrientation + ")");
                    camera.setDisplayOrientation(camOrientation);

                    if (surfaceCreated) {
                        Debug.debug("CDL.Camera1", "mCamera.startPreview()" );
                        camera.startPreview();
                        previewStarted = true;

                        // The torch and focus are applied after previewStarted is set, because
                        // startAutoFocus, which setFocusMode reaches through applyFocusMode, acts
                        // only while previewStarted is true.
                        setTorch(torchOn);
                        setFocusMode(focusMode);
                    }

                    if (!isPreviewCallbackDisabled()) {
                        Debug.debug("CDL.Camera1", "mCamera.setPreviewCallback(this)");
                        camera.setPreviewCallback(this);
                    }
                }
            } catch(Exception e){
                Log.e("CDL.Camera1", "startCameraPreview: " + e);
            }
        }

        @Override
        public void setTorch(boolean torchOn) {
            Debug.debug("CDL.Camera1", "setTorch(" + torchOn + ")");
            if (camera == null) {
                return;
            }

            try {
                Camera.Parameters p = camera.getParameters();
                if (torchOn) {
                    Debug.verbose("CDL.Camera1", "parameters.setFlashMode(FLASH_MODE_TORCH)");
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    Debug.verbose("CDL.Camera1", "parameters.setFlashMode(FLASH_MODE_OFF)");
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(p);
            } catch (RuntimeException e) {
                Log.e("CDL.Camera1", "Could not set flash mode to " + torchOn + ":" + e);
            }
        }

        @Override
        public boolean setCameraType(CameraType cameraType) {
            if (!hasCamera(cameraType)) {
                return false;
            }

            if (CortexDecoderLibrary.this.cameraType != cameraType) {
                boolean wasDecoding = decodingEnabled;
                // These flags are captured before the teardown, because stopCameraPreview clears
                // cameraPreviewRequested and stopDecoding clears decodingEnabled.
                boolean wasPreviewing = cameraPreviewRequested || previewStarted;
                boolean wasOpen = camera != null;

                if (wasOpen) {
                    stopDecoding();
                    stopCameraPreview(true);
                    releaseCamera(true);
                }

                CortexDecoderLibrary.this.cameraType = cameraType;
                supportedFlashModes = null;
                supportedFocusModes = null;

                if (wasOpen) {
                    if (!openCamera()) {
                        return false;
                    }

                    if (wasPreviewing) {
                        startCameraPreview();
                    }

                    if (wasDecoding) {
                        startDecoding();
                    }
                }

                return true;
            } else {
                CortexDecoderLibrary.this.cameraType = cameraType;
                return true;
            }
        }

        @Override
        public boolean isFocusModeSupported(Focus focusMode) {
            switch (focusMode) {
                case Focus_Normal:
                    if (hasFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        return true;
                    }
                    if (hasFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        return true;
                    }
                    if (hasFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        return true;
                    }
                    break;
                case Focus_Fix_Far:
                    if (hasFocusMode(Camera.Parameters.FOCUS_MODE_FIXED)) {
                        return true;
                    }
                    break;
            }
            return false;
        }

        /**
         * Stops the preview, then releases and clears the camera under cameraLock. cameraReleased
         * is also opened when the camera was already null, so openCamera does not wait on a
         * release that has nothing left to do.
         */
        public void releaseCameraSynchronous() {
            Debug.debug("CDL.Camera1", "releaseCameraSynchronous()");

            try {
                stopCameraPreviewSynchronous();
                synchronized (cameraLock) {
                    // cameraReleased is closed for the duration of the release and reopened
                    // afterwards. openCamera blocks on it.
                    if (this.camera == null) {
                        Debug.debug("CDL.Camera1", "releaseCamera(): camera already closed");
                        cameraReleased.open();
                        return;
                    } else {
                        cameraReleased.close();
                    }

                    if (isPreviewCallbackDisabled()) {
                        Debug.debug("CDL.Camera1", "mCamera.setPreviewCallback(null)");
                        this.camera.setPreviewCallback(null);
                    }
                    Debug.debug("CDL.Camera1", "mCamera.release()");
                    this.camera.release();
                    this.camera = null;

                    cameraReleased.open();
                }
            } catch(Exception e){
                Log.e("CDL.Camera1","Error in releaseCameraSynchronous(): " + e);
            }
        }

        @Override
        public void releaseCamera(boolean synchronous) {
            Debug.debug("CDL.Camera1", "releaseCamera(synchronous " + synchronous + ")");

            if (this.camera == null) {

                Debug.debug("CDL.Camera1", "releaseCamera(): camera already closed");
                cameraReleased.open();
                return;

            } else if (!cameraReleased.block(1)) {

                Debug.debug("CDL.Camera1", "releaseCamera(): releaseCamera() already pending");
                return;

            } else {

                cameraReleased.close();

            }

            if (synchronous) {
                releaseCameraSynchronous();
            } else {
                CortexDecoderLibrary.this.postBackground(new Runnable() {
                    @Override
                    public void run() {
                        releaseCameraSynchronous();
                    }
                });
            }
        }

        @Override
        public boolean hasTorch() {
            Debug.debug("CDL.Camera1", "hasTorch()");
            if (supportedFlashModes == null) {
                if (!openCamera()) {
                    return false;
                }

                if (supportedFlashModes == null) {
                    return false;
                }
            }

            try {
                for (String mode : (List<String>) supportedFlashModes) {
                    if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        return true;
                    }
                }
            } catch (RuntimeException e) {}

            return false;
        }

        @Override
        public void startDecoding() {
            decodingEnabled = true;
            frameRequested = 1;
            if (decodeHandler == null) {
                startDecodeThread();
            }
        }

        @Override
        public boolean isDecoding() {
            return decodingEnabled;
        }

        @Override
        public void stopDecoding() {
            frameRequested = 0;
            decodingEnabled = false;
            if (decodeHandler != null) {
                decodeHandler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public CortexDecoderLibrary.Size getPreviewSize() {
            if (camera == null) {
                return null;
            }

            //noinspection all
            try {
                Camera.Parameters p = camera.getParameters();
                Camera.Size size = p.getPreviewSize();
                return new CortexDecoderLibrary.Size(size.width, size.height);
            } catch (Exception e) {}

            return null;
        }

        @Override
        public View getCameraPreview() {
            if (cameraPreview == null) {
                cameraPreview = new CameraPreview(context);
            }
            return cameraPreview;
        }

        @Override
        public int getDisplayOrientation() {
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            int rotation = windowManager.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            Debug.debug("CDL.Camera1","Camera rotation " + info.orientation);
            Debug.debug("CDL.Camera1","Display rotation " + degrees);

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

            return result;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            Debug.verbose("CDL.Camera1", "onPreviewFrame()");

            if (camera != this.camera) {
                Log.e("CDL.Camera1", "Got preview frame for wrong camera!");
                return;
            }

            if (!decodingEnabled){
                Debug.verbose("CDL.Camera1","onPreviewFrame(): Dropping frame while decoding is disabled");
                return;
            }

            //noinspection all
            try {
                synchronized (cameraLock) {
                    processPreviewFrame(data);
                }
            } catch(Exception e){
                Log.e("CDL.Camera1","Error in onPreviewFrame:", e);
            }
        }
    }

    // Controller for the camera2 API, used from SDK 21. openCamera asks CameraManager for the
    // device with callbacks on the background handler and waits on cameraOpenLatch.
    // startCameraPreview builds a capture session with two outputs: the TextureView surface for
    // display and a YUV ImageReader whose luminance plane goes to the decoder. onConfigured then
    // sets flash, focus region and AF mode on the builder and starts the repeating request.
    @TargetApi(21)
    private class Camera2 implements CameraController {
        private TextureView cameraPreview;
        private CameraDevice cameraDevice;
        private CaptureRequest.Builder previewRequestBuilder;
        private CameraCaptureSession captureSession;
        private ImageReader imageReader;
        private CameraManager cameraManager;
        // Size of the preview surface
        private Size surfaceSize;
        private StreamConfigurationMap cameraConfigs;
        /**
         * Output size chosen for the TextureView. It is null until both the surface size and the
         * stream configuration are known. It is reset to null when the resolution changes or the
         * surface is destroyed, so tryConfigPreviewSize chooses it again.
         */
        private Size previewSize;
        private CameraCharacteristics characteristics;
        /**
         * Heap copy of the luminance plane buffer, sized to that buffer's capacity and reused
         * while the capacity stays the same.
         */
        private byte[] frameBytes;
        private ByteBuffer frameBuffer;
        /**
         * Replaced by a fresh latch before each open request. onOpened, onError and onDisconnected
         * each count it down to wake openCamera.
         */
        private CountDownLatch cameraOpenLatch = new CountDownLatch(1);
        /**
         * Makes processImage and the closing of the ImageReader in stopCameraPreviewSynchronous
         * take turns, so an image is never read from a reader that is being closed.
         */
        private Object imageLock = new Object();
        private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onClosed(CameraDevice device) {
                Debug.debug("CDL.Camera2", "onClosed(" + device + ")");
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                Debug.debug("CDL.Camera2", "onDisconnected(" + device + ")");
                // The device is closed and cleared on disconnect, so the next openCamera opens it
                // again. The latch is released too, for a disconnect that comes before onOpened.
                device.close();
                cameraDevice = null;
                cameraOpenLatch.countDown();
            }

            @Override
            public void onError(CameraDevice device, int error) {
                Debug.debug("CDL.Camera2", "onError(" + device + ", error " + error + ")");
                // The latch is released on error as well, so openCamera returns false at once
                // instead of waiting out its timeout.
                cameraOpenLatch.countDown();
                cameraDevice = null;
                Debug.debug("CDL.Camera2",
                        "onError(" + (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ? "ERROR_CAMERA_IN_USE"
                        : error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ? "ERROR_MAX_CAMERAS_IN_USE"
                        : error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED ? "ERROR_CAMERA_DISABLED"
                        : error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE ? "ERROR_CAMERA_DEVICE"
                        : error == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE ? "ERROR_CAMERA_SERVICE"
                        : "ERROR_UNKNOWN") + ")");
                device.close();
            }

            @Override
            public void onOpened(CameraDevice device) {
                Debug.debug("CDL.Camera2", "onOpened(" + device + ")");
                cameraDevice = device;
                cameraOpenLatch.countDown();
                restartPreviewIfNeeded();
            }
        };
        /**
         * Runs on the background handler. Errors are caught along with exceptions, so a frame that
         * fails to process is only logged.
         */
        private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Debug.verbose("CDL.Camera2", "onImageAvailable(ImageReader)");
                try {
                    synchronized (imageLock) {
                        processImage(reader);
                    }
                } catch (Exception | Error e) {
                    Log.e("CDL.Camera2", "Error in onPreviewFrame: ", e);
                }
            }
        };
        /**
         * Attached to the single capture issued after session setup and, once processImage
         * switches to auto focus, to the repeating request too. Each progressed or completed
         * result is passed to processAfState.
         */
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                Debug.debug("CDL.Camera2", "onCaptureCompleted");
                super.onCaptureCompleted(session, request, result);
                processAfState(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                Debug.debug("CDL.Camera2", "onCaptureFailed");
                super.onCaptureFailed(session, request, failure);
            }

            @Override
            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
                Debug.debug("CDL.Camera2", "onCaptureProgressed");
                super.onCaptureProgressed(session, request, result);
                processAfState(result);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                Debug.debug("CDL.Camera2", "onCaptureSequenceAborted");
                super.onCaptureSequenceAborted(session, sequenceId);
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                Debug.debug("CDL.Camera2", "onCaptureSequenceCompleted");
                super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }

            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                Debug.debug("CDL.Camera2", "onCaptureStarted");
                super.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        };
        /**
         * Last AF state handled by processAfState; -1 means none has been seen yet.
         */
        int lastAfState = -1;
        /**
         * Sends one AF trigger start followed by one idle request, but only while no trigger is
         * outstanding. processAfState clears autoFocusTriggered when focus locks, fails to lock,
         * becomes passive-focused or goes inactive.
         */
        private Runnable autoFocusRunnable = new Runnable() {
            @Override
            public void run() {
                Debug.debug("CDL.Camera2", "doAutoFocus.run()");
                if (previewRequestBuilder != null && previewStarted) {
                    try {
                        CaptureRequest.Builder builder = previewRequestBuilder;
                        if (!autoFocusTriggered) {
                            autoFocusTriggered = true;
                            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                            Debug.debug("CDL.Camera2", "CONTROL_AF_TRIGGER = CONTROL_AF_TRIGGER_START");
                            captureSession.capture(builder.build(), null, backgroundHandler);
                            // The builder is reset to IDLE right after the start request, so later
                            // builds of the shared previewRequestBuilder do not send the trigger
                            // again.
                            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            captureSession.capture(builder.build(), null, backgroundHandler);
                        }
                        // While autoFocusEnabled is set, the runnable reschedules itself every
                        // autoFocusInterval ms on the background handler, in place of any run
                        // still pending, so a direct run starts no second chain.
                        if (autoFocusEnabled) {
                            scheduleAutoFocus();
                        }
                    } catch (Exception e) {
                        Log.e("CDL.Camera2", "mCameraDevice.autoFocus(autoFocusCallback): " + e);
                    }
                }
            }
        };

        /**
         * With createPreview false, the object is a probe for supportsCamera2 that creates no view
         * and opens nothing. With true, it builds the TextureView, attaches its listener and opens
         * the camera.
         */
        public Camera2(boolean createPreview) {
            if (createPreview) {
                initPreview();
            }
        }

        /**
         * Diopters are reciprocal metres and an inch is 0.0254 m, so 10 diopters gives 1 / 10 /
         * 0.0254 = 3.94 inches.
         */
        private double dioptersToInches(float diopters) {
            return 1.0 / diopters / 0.0254;
        }

        /**
         * Inverse of dioptersToInches: 4 inches is 0.1016 m, about 9.84 diopters, and 12 inches is
         * 0.3048 m, about 3.28 diopters.
         */
        private float inchesToDiopters(double inches) {
            return (float) (1.0 / (inches * 0.0254));
        }

        /**
         * Picks the size with the smallest sum of absolute width and height differences, and on a
         * tie keeps the first candidate. Example: for 1280x720 among 1920x1080 (difference 1000),
         * 1280x960 (240) and 1024x768 (304) it returns 1280x960. A null or empty list gives null.
         */
        private Size getClosestPreviewSize(android.util.Size[] sizes, int width, int height) {
            Debug.debug("CDL.Camera2", "getClosestPreviewSize(" + width + ", " + height + ")");
            android.util.Size best = null;
            if (sizes != null && sizes.length != 0) {
                double minDifference = Double.MAX_VALUE;
                for (android.util.Size candidate : sizes) {
                    double difference = Math.abs(candidate.getHeight() - height) + Math.abs(candidate.getWidth() - width);
                    if (difference < minDifference) {
                        best = candidate;
                        minDifference = difference;
                    }
                }
                Debug.verbose("CDL.Camera2",
                        "getClosestPreviewSize returns size " + best.getWidth() + " x " + best.getHeight());
                return new Size(best.getWidth(), best.getHeight());
            }
            return null;
        }

        /**
         * aspectRatio is height over width and is inverted if it is above 1. The target keeps the
         * requested pixel count at that ratio. For 1280x720 (921600 pixels) at 0.5625 the height
         * is sqrt(921600 * 0.5625) = 720 and the width 720 / 0.5625 = 1280. At a ratio of 0.75 the
         * target becomes 1108x831.
         */
        private Size getClosestPreviewSizeWithAspect(android.util.Size[] sizes, Size size, double aspectRatio) {
            Debug.debug("CDL.Camera2", "getClosestPreviewSize(" + size + ", " + aspectRatio + ")");
            if (sizes != null && sizes.length != 0 && size != null) {
                if (aspectRatio > 1.0) {
                    Log.e("CDL.Camera2", "getClosestPreviewSize: aspect ratio > 1!");
                    aspectRatio = 1.0 / aspectRatio;
                }
                // Keep the pixel count of the requested size at the given aspect ratio
                double area = size.width * size.height;
                int height = (int) Math.sqrt(area * aspectRatio);
                return getClosestPreviewSize(sizes, (int) (height / aspectRatio), height);
            }
            return null;
        }

        /**
         * The matrix is filled only at ROTATION_90 and ROTATION_270, which are compared against
         * Surface constants; at 0 and 180 an identity matrix is applied. The buffer rectangle uses
         * previewSize with width and height swapped, is centred on the view, mapped with FILL,
         * scaled to cover the view and rotated by (rotation - 2) * 90 degrees. That is -90 for
         * ROTATION_90 (value 1) and 90 for ROTATION_270 (value 3).
         */
        private void configureTransform(int viewWidth, int viewHeight) {
            Debug.debug("CDL.Camera2", "configureTransform(" + viewWidth + ", " + viewHeight + ")");
            if (cameraPreview != null && previewSize != null) {
                int rotation = DecoderUtils.getDisplayRotation(context);
                Matrix matrix = new Matrix();
                float width = viewWidth;
                float height = viewHeight;
                RectF viewRect = new RectF(0.0F, 0.0F, width, height);
                RectF bufferRect = new RectF(0.0F, 0.0F, previewSize.height, previewSize.width);
                float centerX = viewRect.centerX();
                float centerY = viewRect.centerY();
                if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                    // Example: a 1920x1080 view at ROTATION_90 with a 1280x720 previewSize gives
                    // max(1080 / 720, 1920 / 1280) = 1.5.
                    float scale = Math.max(height / previewSize.height, width / previewSize.width);
                    matrix.postScale(scale, scale, centerX, centerY);
                    matrix.postRotate((rotation - 2) * 90, centerX, centerY);
                }
                cameraPreview.setTransform(matrix);
            }
        }

        /**
         * Logs AF state changes and clears autoFocusTriggered when a focus cycle ends, so the next
         * autoFocusRunnable run may trigger again. A repeat of the last state is skipped, except
         * INACTIVE, which is handled every time it is seen. While the request is in
         * CONTROL_AF_MODE_AUTO, an INACTIVE state starts a new trigger at once.
         */
        private void processAfState(CaptureResult result) {
            if (result.get(CaptureResult.CONTROL_AF_STATE) == null) {
                return;
            }
            int afState = result.get(CaptureResult.CONTROL_AF_STATE).intValue();
            if (afState == lastAfState && afState != CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                return;
            }
            lastAfState = afState;
            String description;
            if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                description = " active scan";
            } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                autoFocusTriggered = false;
                description = " focused locked";
            } else if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                autoFocusTriggered = false;
                // processAfState is reached only from captureCallback, which is attached only
                // after previewRequestBuilder has been created, so the builder can be read here.
                if (previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE).intValue() == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    autoFocusRunnable.run();
                }
                description = " inactive";
            } else if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                autoFocusTriggered = false;
                description = " not focused locked";
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                autoFocusTriggered = false;
                description = " passive focused";
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                description = " passive scan";
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                description = " passive unfocused";
            } else {
                description = " ?";
            }
            Debug.debug("CDL.Camera2", "afState " + afState + description);
        }

        /**
         * FULL hardware is taken to support a manual focus distance and LEGACY is taken not to.
         * For LIMITED and other levels, a positive minimum focus distance decides, since 0 marks a
         * fixed-focus lens. Any missing key gives false.
         */
        private boolean isFocusDistanceSupported(CameraCharacteristics cameraCharacteristics) {
            try {
                int level = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue();
                if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                    return true;
                }
                if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
                return getMinimumFocusDistance(cameraCharacteristics) > 0.0F;
            } catch (Exception e) {
                Log.e("CDL.Camera2", "Error in isFocusDistanceSupported:", e);
                Debug.debug("CDL.Camera2", "Focus distance not supported");
                return false;
            }
        }

        /**
         * The value is in diopters and marks the nearest focus. A missing key is reported as 0,
         * which isFocusDistanceSupported treats as no focus control.
         */
        private float getMinimumFocusDistance(CameraCharacteristics cameraCharacteristics) {
            try {
                return cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE).floatValue();
            } catch (Exception e) {
                Log.w("CDL.Camera2", "LENS_INFO_MINIMUM_FOCUS_DISTANCE not supported");
                return 0.0F;
            }
        }

        /**
         * Reads the AF modes from the characteristics field that openCamera sets. A missing list
         * is logged and counts as unsupported.
         */
        private boolean isAfModeSupported(int mode) {
            try {
                for (int availableMode : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
                    if (mode == availableMode) {
                        Debug.debug("CDL.Camera2", "AF mode " + afModeName(availableMode) + " is supported");
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.w("CDL.Camera2", "CONTROL_AF_AVAILABLE_MODES not supported");
            }
            Debug.debug("CDL.Camera2", "AF mode " + afModeName(mode) + " is not supported");
            return false;
        }

        /**
         * Closes and clears the device, then opens cameraReleased in every case; releaseCamera
         * closed it before handing this work off. The method is synchronized like the other
         * controller methods that change the device.
         */
        private synchronized void releaseCameraSynchronous() {
            Debug.debug("CDL.Camera2", "releaseCameraSynchronous()");
            if (cameraDevice != null) {
                Debug.debug("CDL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() starting");
                cameraDevice.close();
                Debug.debug("CDL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() finished");
                cameraDevice = null;
            }
            Debug.debug("CDL.Camera2", "releaseCameraSynchronous: mCameraIsStopping.open()");
            cameraReleased.open();
        }

        /**
         * Needs backgroundHandler, which is set from construction until stopBackgroundThread
         * clears it during closeSharedObject.
         */
        private void scheduleAutoFocus() {
            backgroundHandler.removeCallbacks(autoFocusRunnable);
            backgroundHandler.postDelayed(autoFocusRunnable, autoFocusInterval);
        }

        /**
         * Builds a square AF region centred on the active array, with a side of 30% of the shorter
         * array side and weight 1000, and stores the same square scaled to 0..1 in
         * normalizedFocusRegion. Example: a 4000x3000 array gives halfSize 450 and the rectangle
         * 1550,1050 to 2450,1950, which scales to 0.3875,0.35 to 0.6125,0.65.
         */
        private void setAfRegions() {
            Rect activeArray;
            Rect focusRect;
            int minSide;
            try {
                activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                focusRect = new Rect(activeArray);
                // The value read here is not used, but a missing key throws at this point and ends
                // the method before any region is set.
                characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF).intValue();
                minSide = Math.min(focusRect.width(), focusRect.height());
            } catch (Exception e) {
                Log.w("CDL.Camera2", "SENSOR_INFO_ACTIVE_ARRAY_SIZE not supported");
                return;
            }
            int halfSize = (int) (minSide * 0.15);
            try {
                focusRect.left = activeArray.centerX() - halfSize;
                focusRect.right = activeArray.centerX() + halfSize;
                focusRect.top = activeArray.centerY() - halfSize;
                focusRect.bottom = activeArray.centerY() + halfSize;
                MeteringRectangle rectangle = new MeteringRectangle(focusRect, 1000);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{rectangle});
                normalizedFocusRegion = new RectF(focusRect);
                normalizedFocusRegion.left /= activeArray.width();
                normalizedFocusRegion.right /= activeArray.width();
                normalizedFocusRegion.top /= activeArray.height();
                normalizedFocusRegion.bottom /= activeArray.height();
                return;
            } catch (Exception e) {
            }
            Log.w("CDL.Camera2", "SENSOR_INFO_ACTIVE_ARRAY_SIZE not supported");
        }

        private boolean supportsFocusDistance() {
            return isFocusDistanceSupported(characteristics);
        }

        private void logAfModes() {
            try {
                int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                for (int i = 0; i < modes.length; i++) {
                    Debug.debug("CDL.Camera2", "AF available mode: " + afModeName(modes[i]));
                }
            } catch (Exception e) {
                Log.w("CDL.Camera2", "CONTROL_AF_AVAILABLE_MODES not supported");
            }
        }

        private float minimumFocusDistance() {
            return getMinimumFocusDistance(characteristics);
        }

        /**
         * Only logs. An uncalibrated lens does not give focus distances in real diopters, which
         * affects what the fixed 4 and 12 inch settings actually reach.
         */
        private void logFocusCalibration() {
            try {
                int calibration = characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION).intValue();
                Debug.debug("CDL.Camera2", "LENS_INFO_FOCUS_DISTANCE_CALIBRATION " + calibration);
                if (calibration == CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED) {
                    Log.w("CDL.Camera2", "Lens focus distance is uncalibrated!");
                }
            } catch (Exception e) {
                Log.w("CDL.Camera2", "LENS_INFO_FOCUS_DISTANCE_CALIBRATION not supported");
            }
        }

        /**
         * Clears previewStarted, stops the repeating request and closes the session; on certain
         * models it aborts in-flight captures first. The ImageReader is then closed under
         * imageLock, so processImage cannot be partway through a frame. A CameraAccessException
         * while stopping is logged, and the session is still closed.
         */
        private void stopCameraPreviewSynchronous() {
            Debug.debug("CDL.Camera2", "stopCameraPreviewSynchronous()");
            previewStarted = false;
            if (captureSession != null) {
                try {
                    if (isNexusDevice()) {
                        Debug.debug("CDL.Camera2", "mCaptureSession.abortCaptures()");
                        captureSession.abortCaptures();
                    }
                    captureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    Log.e("CDL.Camera2", "Error in stopCameraPreviewSynchronous():", e);
                }
                captureSession.close();
                captureSession = null;
            }
            synchronized (imageLock) {
                if (imageReader != null) {
                    imageReader.close();
                    Debug.debug("CDL.Camera2", "mImageReader.close() finished");
                    imageReader = null;
                }
            }
        }

        /**
         * True for a single model name; on that model stopCameraPreview also releases the camera
         * after posting an asynchronous stop.
         */
        private boolean isNexus7() {
            String model = Build.MODEL;
            if (model.equals("Nexus 7")) {
                return true;
            }
            if (model.equals("Nexus 5")) {
                return false;
            }
            return false;
        }

        /**
         * Re-issues the repeating request so changes on the builder, such as the flash mode, reach
         * the camera. On failure the session is closed and the preview marked stopped, so a later
         * startCameraPreview builds a new session.
         */
        private void modifyCaptureSession() {
            try {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                Log.e("CDL.Camera2", "Error in modifyCaptureSession:", e);
                captureSession.close();
                captureSession = null;
                previewStarted = false;
            }
        }

        /**
         * Name of an AF mode constant for log lines; any other value gives UNKNOWN.
         */
        String afModeName(int mode) {
            if (mode == CaptureRequest.CONTROL_AF_MODE_OFF) {
                return "CONTROL_AF_MODE_OFF";
            }
            if (mode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                return "CONTROL_AF_MODE_AUTO";
            }
            if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                return "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
            }
            if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                return "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
            }
            if (mode == CaptureRequest.CONTROL_AF_MODE_EDOF) {
                return "CONTROL_AF_MODE_EDOF";
            }
            if (mode == CaptureRequest.CONTROL_AF_MODE_MACRO) {
                return "CONTROL_AF_MODE_MACRO";
            }
            return "UNKNOWN";
        }

        /**
         * Acquires the next image and copies its luminance plane, closing the image before the
         * decode is posted so the reader can deliver the next frame. The whole plane buffer is
         * copied and rowStride is passed as the row length. For example, a 1280-wide image with a
         * stride of 1344 is read with rows 1344 bytes apart.
         */
        public void processImage(ImageReader reader) {
            Debug.verbose("CDL.Camera2", "onPreviewFrame()");
            Image image;
            try {
                image = reader.acquireNextImage();
            } catch (Exception e) {
                Log.e("CDL.Camera2", "Could not acquire image: " + e);
                return;
            }
            // The image is closed even when decoding is off, because the reader keeps only one
            // image and an open one would block later frames.
            if (!decodingEnabled) {
                image.close();
                Debug.verbose("CDL.Camera2", "onPreviewFrame dropping frame while decoding is disabled");
                return;
            }
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            Debug.verbose("CDL.Camera2", "onPreviewFrame(" + imageWidth + " x " + imageHeight + ")");
            Image.Plane[] planes = image.getPlanes();
            final int rowStride = planes[0].getRowStride();
            // Copies the whole luminance plane buffer, including any row padding. The decoder is
            // given the plane's row stride as the row length.
            int capacity = planes[0].getBuffer().capacity();
            if (frameBytes == null || frameBytes.length != capacity) {
                frameBytes = new byte[capacity];
            }
            planes[0].getBuffer().get(frameBytes, 0, capacity);
            if (frameBuffer == null || frameBuffer.capacity() != capacity) {
                frameBuffer = ByteBuffer.allocateDirect(capacity);
            }
            // As in Camera1, the decoder buffer is overwritten only while a frame is requested, so
            // a decode in progress keeps its data.
            if (frameRequested == 1) {
                ((Buffer) frameBuffer).rewind();
                frameBuffer.put(frameBytes);
                ((Buffer) frameBuffer).rewind();
            }
            image.close();
            if (!decodingEnabled) {
                Debug.verbose("CDL.Camera2", "onPreviewFrame dropping frame while decoding is disabled");
                return;
            }
            if (frameRequested == 1) {
                frameRequested = 0;
                // On the sixteenth requested frame without a hit, a Focus_Normal session switches
                // to CONTROL_AF_MODE_AUTO and fires a trigger. It then reinstalls the repeating
                // request with captureCallback, so processAfState follows the focus states.
                if (frameCounter >= 15) {
                    frameCounter = 0;
                    if (focusMode == Focus.Focus_Normal) {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        autoFocusRunnable.run();
                        try {
                            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                        } catch (Exception e) {}
                    }
                } else {
                    frameCounter++;
                }
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decodeFrame(frameBuffer, imageWidth, imageHeight, rowStride);
                    }
                });
            }
        }

        @Override
        public void setDecoderResolution(Resolution resolution) {
            Debug.debug("CDL.Camera2", "setDecoderResolution(" + resolution + ")");
            if (decoderResolution != resolution) {
                previewSize = null;
            }
            decoderResolution = resolution;
        }

        @Override
        public synchronized void stopCameraPreview(boolean synchronous) {
            Debug.debug("CDL.Camera2", "stopCameraPreview(synchronous " + synchronous + ")");
            cameraPreviewRequested = false;
            if (!previewStarted) {
                Debug.debug("CDL.Camera2", "stopCameraPreview: mPreviewStarted is false, returning");
                return;
            }
            previewStarted = false;
            stopDecoding();
            if (synchronous) {
                stopCameraPreviewSynchronous();
                return;
            }
            Debug.debug("CDL.Camera2", "stopCameraPreview: runInBackground stopCameraPreviewSynchronous");
            CortexDecoderLibrary.this.postBackground(new Runnable() {
                @Override
                public void run() {
                    stopCameraPreviewSynchronous();
                }
            });
            if (isNexus7()) {
                releaseCamera(synchronous);
            }
        }

        @Override
        public boolean openCamera() {
            Debug.debug("CDL.Camera2", "openCamera()");
            if (!cameraReleased.block(5000L)) {
                Log.e("CDL.Camera2", "openCamera(): Timeout waiting for camera to close!");
            }
            if (cameraDevice != null) {
                return true;
            }
            if (Thread.currentThread() == backgroundThread) {
                // The open callbacks are delivered on backgroundHandler, and openCamera then
                // blocks on the latch. Called from that thread, the latch could not be released
                // until the 5 s wait ran out, so the call is refused outright.
                throw new RuntimeException("openCamera() called on background thread!");
            }
            // cameraManager is assigned here; hasCamera reuses it, and isCamera2Supported sets it
            // if it is still missing.
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing == null
                            || cameraType == CameraType.FrontFacing && facing.intValue() != CameraCharacteristics.LENS_FACING_FRONT
                            || cameraType == CameraType.BackFacing && facing.intValue() != CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }
                    int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue();
                    if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                        Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is FULL");
                    } else if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LEGACY");
                    } else if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                        Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LIMITED");
                    }
                    // A new latch for each attempt, because the previous one may already be at
                    // zero from an earlier open or error.
                    cameraOpenLatch = new CountDownLatch(1);
                    cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
                    cameraConfigs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    tryConfigPreviewSize();
                    Debug.debug("CDL.Camera2", "Waiting for camera to open...");
                    cameraOpenLatch.await(5000L, TimeUnit.MILLISECONDS);
                    return cameraDevice != null;
                }
            } catch (Exception e) {
                Log.e("CDL.Camera2", "Error in openCamera: " + e);
            }
            return false;
        }

        @Override
        public boolean hasCamera(CameraType cameraType) {
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    Integer facing = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                    if (facing != null) {
                        if (cameraType == CameraType.FrontFacing && facing.intValue() == CameraCharacteristics.LENS_FACING_FRONT) {
                            return true;
                        }
                        if (cameraType == CameraType.BackFacing && facing.intValue() == CameraCharacteristics.LENS_FACING_BACK) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {}
            return false;
        }

        @Override
        public boolean setFocusMode(Focus focus) {
            if (isFocusModeSupported(focus)) {
                focusMode = focus;
                return true;
            }
            return false;
        }

        @Override
        public synchronized void startCameraPreview() {
            Debug.debug("CDL.Camera2", "startCameraPreview()");
            cameraPreviewRequested = true;
            // Opening is retried once before giving up.
            if (!openCamera()) {
                Log.e("CDL.Camera2", "startCameraPreview(): could not open camera!");
                if (!openCamera()) {
                    return;
                }
            }
            if (cameraPreview == null) {
                Log.e("CDL.Camera2", "startCameraPreview(): mCameraPreview is null!");
                return;
            }
            if (previewSize == null) {
                Debug.debug("CDL.Camera2", "startCameraPreview(): camera preview size not yet known");
                tryConfigPreviewSize();
                return;
            }
            if (cameraPreview.getSurfaceTexture() == null) {
                Debug.debug("CDL.Camera2", "startCameraPreview(): surface texture not yet created");
                return;
            }
            if (previewStarted) {
                Debug.debug("CDL.Camera2", "startCameraPreview(): preview already started!");
                return;
            }
            previewStarted = true;
            try {
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                SurfaceTexture surfaceTexture = cameraPreview.getSurfaceTexture();
                Debug.debug("CDL.Camera2",
                        "texture.setDefaultBufferSize(" + previewSize.width + ", " + previewSize.height + ");");
                surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
                Surface surface = new Surface(surfaceTexture);
                previewRequestBuilder.addTarget(surface);
                // The ratio is previewSize height over width, for example 720 / 1280 = 0.5625, so
                // the reader gets the same shape as the displayed image at the pixel count of
                // previewSize.
                double aspectRatio = previewSize.height * 1.0 / previewSize.width;
                currentSizeOfDecoderVideo();
                Size imageSize = getClosestPreviewSizeWithAspect(cameraConfigs.getOutputSizes(ImageFormat.YUV_420_888), previewSize, aspectRatio);
                decoderVideoSize = imageSize;
                // With a maximum of one image, processImage has to close each image before the
                // next can be acquired.
                imageReader = ImageReader.newInstance(imageSize.width, imageSize.height, ImageFormat.YUV_420_888, 1);
                imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
                previewRequestBuilder.addTarget(imageReader.getSurface());
                Debug.debug("CDL.Camera2",
                        "surfacePreviewSize(" + previewSize.width + ", " + previewSize.height + ");");
                Debug.debug("CDL.Camera2",
                        "imageReaderSize(" + imageSize.width + ", " + imageSize.height + ");");
                Debug.debug("CDL.Camera2", "startCameraPreview(): Creating capture session");
                // Both the display surface and the reader surface are outputs of the session and
                // targets of previewRequestBuilder, so every repeating capture feeds the screen
                // and the decoder.
                cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                        new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onActive(CameraCaptureSession session) {
                        Debug.debug("CDL.Camera2", "onActive(" + session + ")");
                        super.onActive(session);
                    }

                    @Override
                    public void onClosed(CameraCaptureSession session) {
                        Debug.debug("CDL.Camera2", "onClosed(" + session + ")");
                        super.onClosed(session);
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Log.e("CDL.Camera2", "onConfigureFailed(" + session + ")");
                        previewStarted = false;
                    }

                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        Debug.debug("CDL.Camera2", "onConfigured(CameraCaptureSession)");
                        if (cameraDevice == null) {
                            Debug.debug("CDL.Camera2", "onConfigured(): exiting because mCameraDevice is null");
                            return;
                        }
                        if (!previewStarted) {
                            Debug.debug("CDL.Camera2", "onConfigured(): exiting because preview is stopped");
                            return;
                        }
                        captureSession = session;
                        try {
                            float minFocusDistance = minimumFocusDistance();
                            Debug.debug("CDL.Camera2", "LENS_INFO_MINIMUM_FOCUS_DISTANCE " + minFocusDistance);
                            logFocusCalibration();
                            logAfModes();
                            setAfRegions();
                            Focus focus = focusMode;
                            if (torchOn) {
                                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            } else {
                                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            }
                            // Focus_Fix_Normal fixes focus near 4 inches when a manual distance is
                            // supported, and otherwise falls back to Focus_Normal. Math.min
                            // against the minimum focus distance keeps the value reachable: with a
                            // minimum of 8 diopters (about 4.9 inches), the lens is set to 8.
                            if (focus == Focus.Focus_Fix_Normal) {
                                if (supportsFocusDistance()) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                                    Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_OFF");
                                    float distance = Math.min(inchesToDiopters(4.0), minFocusDistance);
                                    double inches = dioptersToInches(distance);
                                    previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
                                    Debug.debug("CDL.Camera2",
                                            "LENS_FOCUS_DISTANCE = " + distance + " diopters (" + inches + " inches)");
                                } else {
                                    focus = Focus.Focus_Normal;
                                }
                            }
                            // Focus_Normal prefers continuous picture, then continuous video. If
                            // neither is offered, the preview template's default AF mode stays in
                            // place.
                            if (focus == Focus.Focus_Normal) {
                                if (isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_PICTURE");
                                } else if (isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                                    Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_VIDEO");
                                }
                            } else if (focus == Focus.Focus_Fix_Far || focus == Focus.Focus_Far) {
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                                Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_OFF");
                                float distance = Math.min(inchesToDiopters(12.0), minFocusDistance);
                                double inches = dioptersToInches(distance);
                                previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
                                Debug.debug("CDL.Camera2",
                                        "LENS_FOCUS_DISTANCE = " + distance + " diopters (" + inches + " inches)");
                            }
                            // The repeating request carries no callback, so the single capture
                            // with captureCallback is what lets processAfState see the AF state
                            // after setup.
                            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                        } catch (CameraAccessException e) {
                            Log.e("CDL.Camera2", "Error in startCameraPreview:", e);
                            captureSession.close();
                            captureSession = null;
                            previewStarted = false;
                        }
                    }

                    @Override
                    public void onReady(CameraCaptureSession session) {
                        Debug.debug("CDL.Camera2", "onReady(" + session + ")");
                        super.onReady(session);
                    }
                }, backgroundHandler);
            } catch (Exception e) {
                Log.e("CDL.Camera2", "Error in startCameraPreview:", e);
                previewStarted = false;
            }
        }

        @Override
        public void setTorch(boolean enabled) {
            Debug.debug("CDL.Camera2", "setTorch(" + enabled + ")");
            torchOn = enabled;
            if (captureSession != null) {
                if (torchOn) {
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
                modifyCaptureSession();
            }
        }

        @Override
        public boolean setCameraType(CameraType cameraType) {
            if (!hasCamera(cameraType)) {
                return false;
            }
            if (CortexDecoderLibrary.this.cameraType != cameraType) {
                boolean wasDecoding = decodingEnabled;
                boolean wasPreviewing = cameraPreviewRequested || previewStarted;
                stopDecoding();
                stopCameraPreview(true);
                // The release is done inline, not through releaseCamera, so the device is closed
                // before the new facing is opened.
                releaseCameraSynchronous();
                CortexDecoderLibrary.this.cameraType = cameraType;
                if (!openCamera()) {
                    return false;
                }
                if (wasPreviewing) {
                    startCameraPreview();
                }
                if (wasDecoding) {
                    startDecoding();
                }
                return true;
            }
            CortexDecoderLibrary.this.cameraType = cameraType;
            return true;
        }

        @Override
        public boolean isFocusModeSupported(Focus focus) {
            if (focus == Focus.Focus_Fix_Normal) {
                return supportsFocusDistance();
            }
            if (focus == Focus.Focus_Fix_Far) {
                return isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_OFF);
            }
            if (focus == Focus.Focus_Normal) {
                if (isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                    return true;
                }
                if (isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                    return true;
                }
                if (isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Creates the TextureView, ties its surface lifecycle to preview sizing and restarts, and
         * then opens the camera. Whichever of onOpened and onSurfaceTextureAvailable arrives last
         * finds both ready and starts a preview that was requested.
         */
        public void initPreview() {
            getCameraPreview();
            cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // Preview size and transform are computed before the restart, so
                    // startCameraPreview finds previewSize set.
                    Log.e("CDL.Camera2", "onSurfaceTextureAvailable " + width + " x " + height);
                    surfaceSize = new Size(width, height);
                    tryConfigPreviewSize();
                    configureTransform(width, height);
                    restartPreviewIfNeeded();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    Log.e("CDL.Camera2", "onSurfaceTextureDestroyed");
                    // Clearing both sizes makes the next surface get a fresh size choice.
                    // Returning true lets the TextureView release its SurfaceTexture.
                    surfaceSize = previewSize = null;
                    stopCameraPreview(synchronousStop);
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    Log.e("CDL.Camera2", "onSurfaceTextureSizeChanged " + width + " x " + height);
                    configureTransform(width, height);
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
            });
            openCamera();
        }

        @Override
        public synchronized void releaseCamera(boolean synchronous) {
            Debug.debug("CDL.Camera2", "releaseCamera(synchronous " + synchronous + ")");
            stopCameraPreview(synchronousStop);
            Debug.debug("CDL.Camera2", "releaseCamera(): mCameraIsStopping.block(1)");
            if (!cameraReleased.block(1L)) {
                Log.i("CDL.Camera2", "releaseCamera(): releaseCamera() already pending");
                return;
            }
            cameraReleased.close();
            if (synchronousStop) {
                releaseCameraSynchronous();
                return;
            }
            Debug.debug("CDL.Camera2", "releaseCamera(): runInBackground releaseCameraSynchronous()");
            CortexDecoderLibrary.this.postBackground(new Runnable() {
                @Override
                public void run() {
                    releaseCameraSynchronous();
                }
            });
        }

        @Override
        public boolean hasTorch() {
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue()) {
                return true;
            }
            return false;
        }

        @Override
        public void startDecoding() {
            Debug.debug("CDL.Camera2", "startDecoding()");
            decodingEnabled = true;
            frameRequested = 1;
            if (decodeHandler == null) {
                startDecodeThread();
            }
        }

        @Override
        public boolean isDecoding() {
            return decodingEnabled;
        }

        @Override
        public void stopDecoding() {
            Debug.debug("CDL.Camera2", "stopDecoding()");
            frameRequested = 0;
            decodingEnabled = false;
            if (decodeHandler != null) {
                decodeHandler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public Size getPreviewSize() {
            return previewSize;
        }

        @Override
        public View getCameraPreview() {
            if (cameraPreview == null) {
                cameraPreview = new CameraPreview(context);
            }
            return cameraPreview;
        }

        @Override
        public int getDisplayOrientation() {
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            int rotation = windowManager.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();
            Debug.debug("CDL.Camera2", "Camera rotation " + sensorOrientation);
            Debug.debug("CDL.Camera2", "Display rotation " + degrees);
            return (characteristics.get(CameraCharacteristics.LENS_FACING).intValue() == CameraCharacteristics.LENS_FACING_FRONT
                    ? 360 - (sensorOrientation + degrees) % 360
                    : sensorOrientation - degrees + 360) % 360;
        }

        /**
         * Acts only once the stream configuration (from openCamera) and the surface size (from
         * onSurfaceTextureAvailable) both exist and no size has been chosen yet. The target is the
         * decoder resolution's pixel count at the displayed aspect ratio. A 1080x1920 surface
         * shown at 90 degrees becomes 1920x1080 (ratio 0.5625), so 1280x720 is sought among the
         * SurfaceTexture sizes. A layout pass is then posted so onMeasure uses the new size.
         */
        void tryConfigPreviewSize() {
            if (cameraConfigs == null) {
                Log.e("CDL.Camera2", "tryConfigPreviewSize(): mCameraConfigs is null!");
                return;
            }
            if (surfaceSize != null && previewSize == null) {
                Size decoderSize = currentSizeOfDecoderVideo();
                Size displaySize = toDisplaySize(surfaceSize);
                previewSize = getClosestPreviewSizeWithAspect(cameraConfigs.getOutputSizes(SurfaceTexture.class),
                        decoderSize, displaySize.height * 1.0 / displaySize.width);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraPreview.requestLayout();
                    }
                });
            }
        }

        /**
         * True as soon as any camera passes isFocusDistanceSupported; otherwise the constructor
         * falls back to Camera1.
         */
        public boolean isCamera2Supported() {
            if (cameraManager == null) {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            }
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    if (isFocusDistanceSupported(cameraManager.getCameraCharacteristics(cameraId))) {
                        return true;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * TextureView preview for Camera2. Its measuring uses the same cover-and-centre approach
         * as the Camera1 view and also records the default region of interest.
         */
        public class CameraPreview extends TextureView {
            private CameraPreview(Context context) {
                super(context);
                Debug.debug("CDL.CameraPreview", "CameraPreview(Context)");
            }

            @Override
            @SuppressLint("DrawAllocation")
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                Debug.debug("CDL.CameraPreview", "onMeasure()");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int measuredWidth = getMeasuredWidth();
                int measuredHeight = getMeasuredHeight();
                Debug.debug("CDL.CameraPreview",
                        "onMeasure(): super-measured size: " + measuredWidth + " x " + measuredHeight);
                Size size = toDisplaySize(previewSize);
                if (size != null) {
                    int imageWidth = size.width;
                    int imageHeight = size.height;
                    Debug.debug("CDL.CameraPreview", "onMeasure(): camera image size: " + imageWidth + " x " + imageHeight);

                    int finalX = measuredWidth * imageHeight < measuredHeight * imageWidth ?
                            measuredHeight * imageWidth / imageHeight :
                            measuredWidth;

                    int finalY = measuredWidth * imageHeight < measuredHeight * imageWidth ?
                            measuredHeight :
                            measuredWidth * imageHeight / imageWidth;

                    setMeasuredDimension(finalX, finalY);
                    Debug.debug("CDL.CameraPreview", "onMeasure: window final size: " + finalX + " x " + finalY);
                    float positionX = (measuredWidth - finalX) / 2.0F;
                    float positionY = (measuredHeight - finalY) / 2.0F;
                    Debug.debug("CDL.CameraPreview",
                            String.format("onMeasure: offset %f %f", positionX, positionY));
                    setTranslationX(positionX);
                    setTranslationY(positionY);

                    // Also set the default ROI, which spans from the measured size to the camera preview size
                    double scale = imageHeight * 1.0 / finalY;
                    // scale converts view pixels to image pixels. For a 1200x1920 view showing a
                    // 720x1280 image, finalY is 2133 and scale about 0.6, so the -106.5 offset
                    // becomes about 63 image rows and the view spans 720x1152 image pixels.
                    Rect guiRegionOfInterest = new Rect(
                            (int) (-positionX * scale),
                            (int) (-positionY * scale),
                            (int) (measuredWidth * scale),
                            (int) (measuredHeight * scale));
                    // toDisplayRect swaps the axes at 90 or 270 degrees, so the rectangle is
                    // stored in the camera image's orientation.
                    Rect displayRegion = toDisplayRect(guiRegionOfInterest);
                    setDefaultRegionOfInterest(displayRegion.left, displayRegion.top, displayRegion.right, displayRegion.bottom);
                }
            }
        }
    }

    // Static copy of mainHandler, so the static imageSavedNotifcation can post to the main thread.
    private static Handler mainLooperHandler;
    private Rect regionOfInterest = null;
    private Rect defaultRegionOfInterest = null;
    private CameraController cameraController;
    // Written by setAfRegions with the AF square scaled to 0..1 of the active array.
    private RectF normalizedFocusRegion = null;
    private boolean beepOnScan = true;
    private Context context;
    // Rebuilt from native masks by refreshLicensedSymbologies after a license key is accepted. It
    // is null until then, and getLicensedSymbologies reports null as an empty set.
    private HashSet licensedSymbologies;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceCreated;
    // Default requested size is 1280x720; the camera may pick a different nearby size.
    private Resolution decoderResolution = Resolution.Resolution_1280x720;
    // May not be the same as the requested captureVideoSize
    private Size decoderVideoSize;
    // Set when a caller asks for a preview and cleared when it is stopped. restartPreviewIfNeeded
    // uses it with previewStarted to resume the preview once the surface or device becomes ready.
    private boolean cameraPreviewRequested = false;
    // True while a Camera1 preview runs, or from the moment Camera2 starts building a session
    // until it is stopped or fails.
    private boolean previewStarted = false;
    // Open when no release is pending. releaseCamera closes it and the release work opens it
    // again, and openCamera waits on it for up to 5 s.
    private ConditionVariable cameraReleased = new ConditionVariable(true);
    // Closed while the native decode call runs; closeSharedObject waits on it for up to 2 s before
    // destroying the native handle.
    private ConditionVariable decodeIdle = new ConditionVariable(true);
    private boolean synchronousStop = false;
    // When set, decodeFrame sends the fixed tolerance value 10 instead of decoderToleranceLevel
    // times 100.
    private boolean picklistMode = false;
    private String encodingCharsetName = "ISO-8859-1";
    // Number of barcodes to look for in each frame. It also multiplies the native time limit; 0
    // uses the base limit, doubled at 1920x1080.
    private int numberOfBarcodes = 1;
    // Result capacity passed to CRD_InitMulti when exactlyNBarcodes is true; setBarcodeBufferSize
    // keeps it at 1 or more.
    private int barcodeBufferSize = 20;
    // 1 when the next camera frame should be copied and decoded, 0 while a decode is pending.
    // Frame processing sets it to 0, and decodeFrame and startDecoding set it back to 1.
    private int frameRequested = 1;
    private boolean autoFocusEnabled = false;
    // Delay in ms between repeated focus cycles while autoFocusEnabled is set.
    private int autoFocusInterval = 500;
    // Chooses between the two CRD_InitMulti and CRD_DecodeMulti argument patterns in decodeFrame.
    private boolean exactlyNBarcodes = true;
    private boolean pendingDecodeRequest = false;
    // Used by Camera2 only; true from an AF trigger start until processAfState sees the cycle end.
    private boolean autoFocusTriggered = false;
    // Kept between 0 and 10 and sent to the native decoder multiplied by 100, so 0 to 1000.
    private int decoderToleranceLevel = 10;
    // Base per-frame time limit in ms; decodeFrame scales it before sending it.
    private int decodeTimeLimitMs = 50;
    // Requested frames since the last successful decode; reaching 15 triggers an auto-focus
    // attempt in Focus_Normal.
    private int frameCounter = 0;

    // 100-byte direct buffer that getDecodeVal decodes as a 10x10 frame.
    private ByteBuffer scanBuffer = ByteBuffer.allocateDirect(100);
    private boolean decodingEnabled = false;
    // Set by captureCurrentImageInBuffer when there is no decoded bitmap yet. The next decodeFrame
    // without a hit saves its frame and clears the flag.
    private boolean captureNextImage = false;
    private Handler mainHandler;
    private boolean torchOn;
    private CameraType cameraType;
    private Focus focusMode;
    private boolean vibrateOnScan;
    private boolean scannedImageCapture;
    private Bitmap decodedBitmap;
    private long lastDecodeTime;
    private BeepPlayer beepPlayer;
    private CortexDecoderLibraryCallback callback;

    // Value returned by createNativeHandle. The constructor logs an error unless it is 1, and the
    // native wrappers always pass 1 directly.
    private int nativeHandle;

    // The order matters. The main handler and context come first, then the native handle is
    // recreated and configured. The background thread starts before the controller is chosen,
    // because Camera2(true) opens the camera and needs that thread for its callbacks. A null
    // context is logged but not rejected.
    private CortexDecoderLibrary(Context context) {

        if(context == null){
            Log.e("CDL","Context must not be null:", new Throwable());
        }

        mainHandler = new Handler(Looper.getMainLooper());
        mainLooperHandler = mainHandler;
        this.context = context;
        appContext = context;

        torchOn = false;
        cameraType = CameraType.BackFacing;
        focusMode = Focus.Focus_Normal;
        vibrateOnScan = false;
        scannedImageCapture = false;
        decodedBitmap = null;
        lastDecodeTime = 0;
        beepPlayer = new BeepPlayer();

        destroyNativeHandle();
        nativeHandle = createNativeHandle();
        if (nativeHandle != 1) {
            Log.e("CDL", "Error creating CRD handle");
        }

        setNativeInt(146, 0);
        setNativeInt(165, 0);
        setNativeInt(31, 0);

        // Sets up result storage for barcodeBufferSize results (20 by default); decodeFrame
        // initialises it again for every frame.
        CRD_InitMulti(barcodeBufferSize);

        Log.i("CDL", "Decoder Version: " + decoderVersion());
        Log.i("CDL", "Library Version: " + libraryVersion());

        startBackgroundThread();

        // Camera2 is chosen only on SDK 21 or later, when some camera passes isCamera2Supported
        // and the model is not one of several matched through Build.MODEL. Every other case uses
        // Camera1.
        if (supportsCamera2() && !isSamsungG900A() && !isLegacyCameraDevice() && !isLgV495Device()) {
            // Use the new Camera2 API
            cameraController = new Camera2(true);
        } else {
            // Use the legacy camera APIs
            cameraController = new Camera1();
        }

        // Separate thread for writing bitmaps, so saving files does not hold up the camera or
        // decode threads.
        this.saveThread = new HandlerThread("SaveBitmap");
        this.saveThread.start();
        this.saveHandler = new Handler(this.saveThread.getLooper());
    }

    // Created on the first native call and shared through this static field.
    private static NativeLib nativeLib;

    private static NativeLib getNativeLib() {
        if (nativeLib == null) {
            nativeLib = new NativeLib();
        }
        return nativeLib;
    }

    // These static wrappers pass the fixed handle 1 wherever the native call takes a handle, so
    // they work the same on any instance.
    private static int destroyNativeHandle() {
        return getNativeLib().CRD_Destroy(1);
    }

    public static int CRD_DecodeMulti(int exactNBarcodes) {
        return getNativeLib().CRD_DecodeMulti(1, exactNBarcodes);
    }

    public static int CRD_GetMulti(int getParam, int barcodeIndex) {
        return getNativeLib().CRD_GetMulti(getParam, barcodeIndex);
    }

    public static byte[] CRD_GetMulti2(int getParam, int getParam2, int barcodeIndex) {
        return getNativeLib().CRD_GetMulti2(getParam, getParam2, barcodeIndex);
    }

    public static int CRD_InitMulti(int maxNumOfBarcodes) {
        return getNativeLib().CRD_InitMulti(1, maxNumOfBarcodes);
    }

    private static int createNativeHandle() {
        return getNativeLib().CRD_Create();
    }

    // Reads a native property by numeric key, passing the second argument on unchanged.
    private static int getNativeInt(int key, int intValue) {
        return getNativeLib().CRD_Get(1, key, intValue);
    }

    private static byte[] getNativeBytes(int key, int intValue) {
        return getNativeLib().CRD_Get2(1, key, intValue);
    }

    private static int setNativeInt(int key, int intValue) {
        return getNativeLib().CRD_Set(1, key, intValue);
    }

    // Sends a boolean as 1 or 0.
    private static int setNativeFlag(int key, boolean flag) {
        return getNativeLib().CRD_Set(1, key, flag ? 1 : 0);
    }

    // Passes a direct ByteBuffer; every caller in this class rewinds the buffer before the call.
    private static int setNativeBuffer(int key, ByteBuffer buffer) {
        return getNativeLib().CRD_Set(1, key, buffer);
    }

    // Bit 0 is the lowest; for example, value 6 (binary 110) has bits 1 and 2 set.
    private static boolean isBitSet(int value, int bitNumber) {
        return (value & (1 << bitNumber)) != 0;
    }

    // Holders for per-symbology settings. Each class keeps plain public fields and sends them to
    // the native decoder only when saveProperties is called, so changing a field alone has no
    // effect. Several 2 of 5 classes write the same native checksum key, so the last one saved
    // wins.
    public static class Symbologies {

        public static class AztecProperties {
            public boolean enabled = false;
            public AztecPropertiesPolarity polarity = AztecPropertiesPolarity.AztecPropertiesPolarity_Either;
            public boolean mirrorDecodingEnabled = false;

            /**
             * Polarity is sent as 0 for either, 1 for dark on light and -1 for light on dark; the
             * other polarity settings use the same encoding.
             */
            public void saveProperties() {
                setNativeInt(103, enabled?1:0);
                setNativeInt(219, mirrorDecodingEnabled?1:0);
                switch (polarity) {
                    case AztecPropertiesPolarity_Either:
                        setNativeInt(211, 0);
                        break;
                    case AztecPropertiesPolarity_DarkOnLight:
                        setNativeInt(211, 1);
                        break;
                    case AztecPropertiesPolarity_LightOnDark:
                        setNativeInt(211, -1);
                        break;
                }
            }
        };

        public enum AztecPropertiesPolarity {
            AztecPropertiesPolarity_DarkOnLight,
            AztecPropertiesPolarity_LightOnDark,
            AztecPropertiesPolarity_Either
        }

        public static class Code11Properties {
            public boolean enabled = false;
            public Code11PropertiesChecksum checksumProperties = Code11PropertiesChecksum.Code11PropertiesChecksum_Disabled;
            public boolean stripChecksumDigitsEnabled = false;

            /**
             * The checksum choice is sent as the number of check digits: 0, 1 or 2.
             */
            public void saveProperties() {
                setNativeInt(140, enabled?1:0);
                setNativeInt(249, stripChecksumDigitsEnabled?1:0);
                switch (checksumProperties) {
                    case Code11PropertiesChecksum_Disabled:
                        setNativeInt(239, 0);
                        break;
                    case Code11PropertiesChecksum_Enabled1Digit:
                        setNativeInt(239, 1);
                        break;
                    case Code11PropertiesChecksum_Enabled2Digit:
                        setNativeInt(239, 2);
                        break;
                }
            }
        };

        public enum Code11PropertiesChecksum {
            Code11PropertiesChecksum_Disabled,
            Code11PropertiesChecksum_Enabled1Digit,
            Code11PropertiesChecksum_Enabled2Digit
        }

        public static class Code128Properties {
            public boolean enabled = false;
            public int minimumLength = 0;

            public void saveProperties() {
                setNativeInt(110, enabled?1:0);
                setNativeInt(502, minimumLength);
            }
            
        };

        public static class Code32Properties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(141, enabled?1:0);
            }
        };

        public static class Code39Properties {
            public boolean enabled = false;
            public Code39PropertiesChecksum checksumProperties = Code39PropertiesChecksum.Code39PropertiesChecksum_Disabled;
            public boolean asciiModeEnabled = false;
            public boolean stripStartStopCharactersEnabled = true;
            public int minimumLength = 0;

            /**
             * stripStartStopCharactersEnabled is sent inverted, true as 0 and false as 1, whereas
             * Codabar sends its flag of the same name unchanged.
             */
            public void saveProperties() {
                setNativeInt(111, enabled?1:0);
                setNativeInt(203, asciiModeEnabled?1:0);
                setNativeInt(261, stripStartStopCharactersEnabled?0:1);
                setNativeInt(500, minimumLength);
                // The checksum choice is sent as 0 for disabled, 1 for enabled and 2 for enabled
                // with the check character removed.
                switch (checksumProperties) {
                    case Code39PropertiesChecksum_Disabled:
                        setNativeInt(200, 0);
                        break;
                    case Code39PropertiesChecksum_Enabled:
                        setNativeInt(200, 1);
                        break;
                    case Code39PropertiesChecksum_EnabledStripCheckCharacter:
                        setNativeInt(200, 2);
                        break;
                }
            }
        };

        public enum Code39PropertiesChecksum {
            Code39PropertiesChecksum_Disabled,
            Code39PropertiesChecksum_Enabled,
            Code39PropertiesChecksum_EnabledStripCheckCharacter
        }

        public static class Code49Properties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(149, enabled?1:0);
            }
        };

        public static class Code93Properties {
            public boolean enabled = false;
            public int minimumLength = 0;

            public void saveProperties() {
                setNativeInt(112, enabled?1:0);
                setNativeInt(503, minimumLength);
            }
        };

        public static class CodabarProperties {
            public boolean enabled = false;
            public CodabarPropertiesChecksum checksumProperties = CodabarPropertiesChecksum.CodabarPropertiesChecksum_Disabled;
            public boolean stripStartStopCharactersEnabled = false;
            public int minimumLength = 0;

            public void saveProperties() {
                setNativeInt(114, enabled?1:0);
                setNativeInt(260, stripStartStopCharactersEnabled?1:0);
                setNativeInt(501, minimumLength);
                switch (checksumProperties) {
                    case CodabarPropertiesChecksum_Disabled:
                        setNativeInt(202, 0);
                        break;
                    case CodabarPropertiesChecksum_Enabled:
                        setNativeInt(202, 1);
                        break;
                    case CodabarPropertiesChecksum_EnabledStripCheckCharacter:
                        setNativeInt(202, 2);
                        break;
                }
            }
        };

        public enum CodabarPropertiesChecksum {
            CodabarPropertiesChecksum_Disabled,
            CodabarPropertiesChecksum_Enabled,
            CodabarPropertiesChecksum_EnabledStripCheckCharacter
        }

        public static class DataMatrixProperties {
            public boolean enabled = false;
            public boolean extendedRectEnabled = false;
            public DataMatrixPropertiesPolarity polarity = DataMatrixPropertiesPolarity.DataMatrixPropertiesPolarity_Either;
            public boolean mirrorDecodingEnabled = false;

            public void saveProperties() {
                setNativeInt(101, enabled?1:0);
                setNativeInt(217, mirrorDecodingEnabled?1:0);
                setNativeInt(225, extendedRectEnabled?1:0);
                switch (polarity) {
                    case DataMatrixPropertiesPolarity_Either:
                        setNativeInt(209, 0);
                        break;
                    case DataMatrixPropertiesPolarity_DarkOnLight:
                        setNativeInt(209, 1);
                        break;
                    case DataMatrixPropertiesPolarity_LightOnDark:
                        setNativeInt(209, -1);
                        break;
                }
            }
        };

        public enum DataMatrixPropertiesPolarity {
            DataMatrixPropertiesPolarity_DarkOnLight,
            DataMatrixPropertiesPolarity_LightOnDark,
            DataMatrixPropertiesPolarity_Either
        }

        public static class EAN8Properties {
            public boolean enabled = false;
            public boolean convertToEAN13Enabled = false;
            public boolean stripCheckDigitEnabled = false;
            public boolean supplement2DigitEnable = false;
            public boolean supplement5DigitEnable = false;
            public boolean supplementAddSpace = false;
            public boolean supplementRequired = false;

            public void saveProperties() {
                setNativeInt(118, enabled?1:0);
                setNativeInt(259, stripCheckDigitEnabled?1:0);
                setNativeInt(251, convertToEAN13Enabled?1:0);
                setNativeInt(281, supplement2DigitEnable?1:0);
                setNativeInt(285, supplement5DigitEnable?1:0);
                setNativeInt(289, supplementAddSpace?1:0);
                setNativeInt(293, supplementRequired?1:0);
            }
        };

        public static class EAN13Properties {
            public boolean enabled = false;
            public boolean stripCheckDigitEnabled = false;
            public boolean supplement2DigitEnable = false;
            public boolean supplement5DigitEnable = false;
            public boolean supplementAddSpace = false;
            public boolean supplementRequired = false;

            public void saveProperties() {
                setNativeInt(117, enabled?1:0);
                setNativeInt(258, stripCheckDigitEnabled?1:0);
                setNativeInt(280, supplement2DigitEnable?1:0);
                setNativeInt(284, supplement5DigitEnable?1:0);
                setNativeInt(288, supplementAddSpace?1:0);
                setNativeInt(292, supplementRequired?1:0);
            }
        };

        public static class GoCodeProperties {
            public boolean enabled = false;
            public GoCodePropertiesPolarity polarity = GoCodePropertiesPolarity.GoCodePropertiesPolarity_Either;

            public void saveProperties() {
                setNativeInt(100, enabled?1:0);
                switch (polarity) {
                    case GoCodePropertiesPolarity_Either:
                        setNativeInt(212, 0);
                        break;
                    case GoCodePropertiesPolarity_DarkOnLight:
                        setNativeInt(212, 1);
                        break;
                    case GoCodePropertiesPolarity_LightOnDark:
                        setNativeInt(212, -1);
                        break;
                }
            }
        };

        public enum GoCodePropertiesPolarity {
            GoCodePropertiesPolarity_DarkOnLight,
            GoCodePropertiesPolarity_LightOnDark,
            GoCodePropertiesPolarity_Either
        }

        public static class GS1DataBar14Properties {
            public boolean enabled = false;
            public boolean omniTruncatedDecodingEnabled = false;
            public boolean limitedDecodingEnabled = false;
            public boolean stackedDecodingEnabled = false;
            public boolean expandedDecodingEnabled = false;
            public boolean expandedStackDecodingEnabled = false;
            public boolean ccaDecodingEnabled = false;
            public boolean ccbDecodingEnabled = false;
            public boolean cccDecodingEnabled = false;

            /**
             * With enabled false, every DataBar variant key is written as 0; with enabled true,
             * each variant follows its own flag. The composite flags are sent by
             * CompositeCodeProperties.
             */
            public void saveProperties() {
                if (enabled) {
                    setNativeInt(119, omniTruncatedDecodingEnabled ? 1 : 0);
                    setNativeInt(121, limitedDecodingEnabled ? 1 : 0);
                    setNativeInt(120, stackedDecodingEnabled ? 1 : 0);
                    setNativeInt(122, expandedDecodingEnabled ? 1 : 0);
                    setNativeInt(123, expandedStackDecodingEnabled ? 1 : 0);
                } else {
                    setNativeInt(119, 0);
                    setNativeInt(121, 0);
                    setNativeInt(120, 0);
                    setNativeInt(122, 0);
                    setNativeInt(123, 0);
                }
            }
        };
        
        public static class Interleaved2of5Properties {
            public boolean enabled = false;
            public Interleaved2of5PropertiesChecksum checksumProperties = Interleaved2of5PropertiesChecksum.Interleaved2of5PropertiesChecksum_Disabled;
            public int lengthPlusQuietZone = 0;

            /**
             * lengthPlusQuietZone is sent unchanged, with no range check.
             */
            public void saveProperties() {
                setNativeInt(113, enabled?1:0);
                setNativeInt(204, lengthPlusQuietZone);
                switch (checksumProperties) {
                    case Interleaved2of5PropertiesChecksum_Disabled:
                        setNativeInt(201, 0);
                        break;
                    case Interleaved2of5PropertiesChecksum_Enabled:
                        setNativeInt(201, 1);
                        break;
                    case Interleaved2of5PropertiesChecksum_EnabledStripCheckCharacter:
                        setNativeInt(201, 2);
                        break;
                }
            }
        };

        public enum Interleaved2of5PropertiesChecksum {
            Interleaved2of5PropertiesChecksum_Disabled,
            Interleaved2of5PropertiesChecksum_Enabled,
            Interleaved2of5PropertiesChecksum_EnabledStripCheckCharacter
        }

        public static class MaxiCodeProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(104, enabled?1:0);
            }
        };

        public static class MicroPDF417Properties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(106, enabled?1:0);
            }
        };

        public static class PDF417Properties {
            public boolean enabled = false;
            public DLProperties dlParsing = DLProperties.DLProperties_Disabled;

            /**
             * Turning parsing on sends the flag 1, the buffer length 59 and then the 59-byte
             * direct buffer, in that order. Turning it off sends only the flag 0.
             */
            public void saveProperties() {
                setNativeInt(105, enabled?1:0);
                byte[] value;
                switch (dlParsing) {
                    case DLProperties_Disabled:
                        setNativeInt(800, 0);
                        break;
                    case DLProperties_Enabled:
                        value = new byte[59];
                        // Placeholder for the DL parsing license key
                        char[] str = new char[59];
                        Arrays.fill(str, '0');
                        for (int i = 0; i < 59; i++) {
                            value[i] = (byte) str[i];
                        }
                        ByteBuffer DLKeyBuffer = ByteBuffer.allocateDirect(59);
                        DLKeyBuffer.put(value);
                        ((Buffer) DLKeyBuffer).rewind();

                        setNativeInt(800, 1);
                        setNativeInt(801, 59);
                        setNativeBuffer(802, DLKeyBuffer);
                        break;
                }
            }
        };

        public enum DLProperties {
            DLProperties_Enabled,
            DLProperties_Disabled
        }

        public static class BC412Properties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(165, 0);
            }
        };

        public static class CanadaPostProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(164, enabled?1:0);
            }
        };

        public static class CodablockFProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(151, enabled?1:0);
            }
        };

        public static class GridMatrixProperties {
            public boolean enabled = false;
            public GridMatrixPropertiesPolarity polarity = GridMatrixPropertiesPolarity.GridMatrixPropertiesPolarity_Either;
            public boolean mirrorDecodingEnabled = false;

            public void saveProperties() {
                setNativeInt(130, enabled?1:0);
                setNativeInt(222, mirrorDecodingEnabled?1:0);
                switch (polarity) {
                    case GridMatrixPropertiesPolarity_Either:
                        setNativeInt(214, 0);
                        break;
                    case GridMatrixPropertiesPolarity_DarkOnLight:
                        setNativeInt(214, 1);
                        break;
                    case GridMatrixPropertiesPolarity_LightOnDark:
                        setNativeInt(214, -1);
                        break;
                }
            }
        };

        public enum GridMatrixPropertiesPolarity {
            GridMatrixPropertiesPolarity_DarkOnLight,
            GridMatrixPropertiesPolarity_LightOnDark,
            GridMatrixPropertiesPolarity_Either
        }

        public static class HanXinCodeProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(127, enabled?1:0);
            }
        };

        public static class AustraliaPostProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(157, enabled?1:0);
            }
        };

        public static class DutchPostProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(158, enabled?1:0);
            }
        };

        public static class IATA2of5Properties {
            public boolean enabled = false;
            /**
             * Copied from the shared static default when the object is created, so later changes
             * to checksumProperty do not reach objects that already exist.
             */
            public Symbology2of5PropertiesChecksum checksumProperties = Symbologies.checksumProperty;
            public int minimumLength = 0;

            public void saveProperties() {
                setNativeInt(163, enabled?1:0);
                setNativeInt(510, minimumLength);
                switch (checksumProperties) {
                    case Checksum_Disabled:
                        setNativeInt(240, 0);
                        break;
                    case Checksum_Enabled:
                        setNativeInt(240, 1);
                        break;
                    case Checksum_EnabledStripCheckCharacter:
                        setNativeInt(240, 2);
                        break;
                }
            }
        };

        public static class JapanPostProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(159, enabled?1:0);
            }
        };

        public static class KoreaPostProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(161, enabled?1:0);
            }
        };

        public static class MicroQRProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(128, enabled?1:0);
            }
        };

        public static class QRProperties {
            public boolean enabled = false;
            public boolean model1DecodingEnabled = false;
            public QRPropertiesPolarity polarity = QRPropertiesPolarity.QRPropertiesPolarity_Either;
            public boolean mirrorDecodingEnabled = false;

            public void saveProperties() {
                setNativeInt(102, enabled?1:0);
                setNativeInt(129, model1DecodingEnabled?1:0);
                setNativeInt(218, mirrorDecodingEnabled?1:0);
                switch (polarity) {
                    case QRPropertiesPolarity_Either:
                        setNativeInt(210, 0);
                        break;
                    case QRPropertiesPolarity_DarkOnLight:
                        setNativeInt(210, 1);
                        break;
                    case QRPropertiesPolarity_LightOnDark:
                        setNativeInt(210, -1);
                        break;
                }
            }
        };

        public enum QRPropertiesPolarity {
            QRPropertiesPolarity_DarkOnLight,
            QRPropertiesPolarity_LightOnDark,
            QRPropertiesPolarity_Either
        }

        public static class NEC2of5Properties {
            public boolean enabled = false;
            public Symbology2of5PropertiesChecksum checksumProperties = checksumProperty;

            public void saveProperties() {
                setNativeInt(162, enabled?1:0);
                switch (checksumProperties) {
                    case Checksum_Disabled:
                        setNativeInt(240, 0);
                        break;
                    case Checksum_Enabled:
                        setNativeInt(240, 1);
                        break;
                    case Checksum_EnabledStripCheckCharacter:
                        setNativeInt(240, 2);
                        break;
                }
            }
        };

        public static class Straight2of5Properties {
            public boolean enabled = false;
            public Symbology2of5PropertiesChecksum checksumProperties = checksumProperty;

            public void saveProperties() {
                setNativeInt(148, enabled?1:0);
                switch (checksumProperties) {
                    case Checksum_Disabled:
                        setNativeInt(240, 0);
                        break;
                    case Checksum_Enabled:
                        setNativeInt(240, 1);
                        break;
                    case Checksum_EnabledStripCheckCharacter:
                        setNativeInt(240, 2);
                        break;
                }
            }
        };

        public static class Matrix2of5Properties {
            public boolean enabled = false;
            public Symbology2of5PropertiesChecksum checksumProperties = checksumProperty;

            public void saveProperties() {
                setNativeInt(147, enabled?1:0);
                switch (checksumProperties) {
                    case Checksum_Disabled:
                        setNativeInt(240, 0);
                        break;
                    case Checksum_Enabled:
                        setNativeInt(240, 1);
                        break;
                    case Checksum_EnabledStripCheckCharacter:
                        setNativeInt(240, 2);
                        break;
                }
            }
        };

        public static class HongKong2of5Properties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(152, enabled?1:0);
            }
        };

        public static class MSIPlesseyProperties {
            public boolean enabled = false;
            public MSIPlesseyPropertiesChecksum checksumProperties = MSIPlesseyPropertiesChecksum.MSIPlesseyPropertiesChecksum_EnabledMod10;
            public boolean stripChecksumEnabled = false;
            public int minimumLength = 0;

            public void saveProperties() {
                setNativeInt(143, enabled?1:0);
                setNativeInt(242, stripChecksumEnabled?1:0);
                setNativeInt(511, minimumLength);
                switch (checksumProperties) {
                    case MSIPlesseyPropertiesChecksum_Disabled:
                        setNativeInt(241, 0);
                        break;
                    case MSIPlesseyPropertiesChecksum_EnabledMod10:
                        setNativeInt(241, 1);
                        break;
                    // Both two-step checksum variants send the same value 2.
                    case MSIPlesseyPropertiesChecksum_EnabledMod10_10:
                    case MSIPlesseyPropertiesChecksum_EnabledMod11_10:
                        setNativeInt(241, 2);
                        break;
                }
            }
        };

        public enum MSIPlesseyPropertiesChecksum {
            MSIPlesseyPropertiesChecksum_Disabled,
            MSIPlesseyPropertiesChecksum_EnabledMod10,
            MSIPlesseyPropertiesChecksum_EnabledMod10_10,
            MSIPlesseyPropertiesChecksum_EnabledMod11_10
        }

        public static class PlesseyProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(142, enabled?1:0);
            }
        };

        public static class TelepenProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(144, enabled?1:0);
            }
        };

        public static class TriopticProperties {
            public boolean enabled = false;
            public boolean stripStartStopCharactersEnabled = true;

            public void saveProperties() {
                setNativeInt(145, enabled?1:0);
                // Sent inverted like Code39: true is sent as 0 and false as 1.
                setNativeInt(262,  stripStartStopCharactersEnabled?0:1);
            }

        };

        /**
         * The setters clamp bars to 4..16 and values to 15..131070, but the public fields can also
         * be assigned directly without clamping. saveProperties sends whatever the fields hold.
         */
        public static class PharmacodeProperties {
            public int minimumBars = 4;
            public int maximumBars = 16;
            public int minimumValue = 15;
            public int maximumValue = 131070;
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(146,  0);
                setNativeInt(243,  minimumBars);
                setNativeInt(245,  minimumValue);
                setNativeInt(244, maximumBars);
                setNativeInt(246, maximumValue);
                setNativeInt(247, 1);
            }

            /**
             * Out-of-range input is logged and clamped, so 2 becomes 4 and 20 becomes 16. The
             * minimum is not compared with the maximum.
             */
            public void setMinimumBars(int minimumBars) {

                if (minimumBars < 4) {
                    Log.e("CDL", "Minimum bars for Pharmacode is not valid. This value must be greater then or equal to 4. The setting has been changed to 4.");
                    minimumBars = 4;
                }
                if (minimumBars > 16) {
                    Log.e("CDL", "Minimum bars for Pharmacode is not valid. This value must be less then or equal to 16. The setting has been changed to 16.");
                    minimumBars = 16;
                }
                this.minimumBars = minimumBars;
            }

            public void setMaximumBars(int maximumBars) {

                if (maximumBars < 4) {
                    Log.e("CDL", "Maximum bars for Pharmacode is not valid. This value must be greater then or equal to 4. The setting has been changed to 4.");
                    maximumBars = 4;
                }
                if (maximumBars > 16) {
                    Log.e("CDL", "Maximum bars for Pharmacode is not valid. This value must be less then or equal to 16. The setting has been changed to 16.");
                    maximumBars = 16;
                }
                this.maximumBars = maximumBars;
            }

            /**
             * Out-of-range input is logged and clamped, so 10 becomes 15 and 200000 becomes
             * 131070.
             */
            public void setMinimumValue(int minimumValue) {

                if (minimumValue < 15) {
                    Log.e("CDL", "Minimum value for Pharmacode is not valid. This value must be greater then or equal to 15. The setting has been changed to 15.");
                    minimumValue = 15;
                }
                if (minimumValue > 131070) {
                    Log.e("CDL", "Minimum value for Pharmacode is not valid. This value must be less then or equal to 131070. The setting has been changed to 131070.");
                    minimumValue = 131070;
                }
                this.minimumValue = minimumValue;
            }

            public void setMaximumValue(int maximumValue) {

                if (maximumValue < 15) {
                    Log.e("CDL", "Maximum value for Pharmacode is not valid. This value must be greater then or equal to 15. The setting has been changed to 15.");
                    maximumValue = 15;
                }
                if (maximumValue > 131070) {
                    Log.e("CDL", "Maximum value for Pharmacode is not valid. This value must be less then or equal to 131070. The setting has been changed to 131070.");
                    maximumValue = 131070;
                }
                this.maximumValue = maximumValue;
            }
        };

        public static class UPCAProperties {
            public boolean enabled = false;
            public boolean convertToEAN13Enabled = false;
            public boolean stripUPCASystemNumberDigitEnabled = false;
            public boolean stripCheckDigitEnabled = false;
            public boolean supplement2DigitEnable = false;
            public boolean supplement5DigitEnable = false;
            public boolean supplementAddSpace = false;
            public boolean supplementRequired = false;

            public void saveProperties() {
                setNativeInt(115, enabled?1:0);
                setNativeInt(250, convertToEAN13Enabled?1:0);
                setNativeInt(254, stripUPCASystemNumberDigitEnabled?1:0);
                setNativeInt(256, stripCheckDigitEnabled?1:0);
                setNativeInt(278, supplement2DigitEnable?1:0);
                setNativeInt(282, supplement5DigitEnable?1:0);
                setNativeInt(286, supplementAddSpace?1:0);
                setNativeInt(290, supplementRequired?1:0);
            }
        };

        public static class UPCEProperties {
            public boolean enabled = false;
            public boolean expansionEnabled = false;
            public boolean stripUPCESystemNumberDigitEnabled = false;
            public boolean stripCheckDigitEnabled = false;
            public boolean supplement2DigitEnable = false;
            public boolean supplement5DigitEnable = false;
            public boolean supplementAddSpace = false;
            public boolean supplementRequired = false;
            public boolean enableUPCESystem1 = true;

            /**
             * enableUPCESystem1 defaults to true, the only flag in this class that starts enabled.
             */
            public void saveProperties() {
                setNativeInt(116, enabled?1:0);
                setNativeInt(207, expansionEnabled?1:0);
                setNativeInt(255, stripUPCESystemNumberDigitEnabled?1:0);
                setNativeInt(257, stripCheckDigitEnabled?1:0);
                setNativeInt(279, supplement2DigitEnable?1:0);
                setNativeInt(283, supplement5DigitEnable?1:0);
                setNativeInt(287, supplementAddSpace?1:0);
                setNativeInt(291, supplementRequired?1:0);
                setNativeInt(294, enableUPCESystem1?1:0);
            }
        };

        public static class USPSPostnetProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(153, enabled?1:0);
            }
        };

        public static class USPSPlanetProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(154, enabled?1:0);
            }
        };

        public static class USPSIntelligentMailProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(155, enabled?1:0);
            }
        };

        public static class UPUProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(156, enabled?1:0);
            }
        };

        public static class RoyalMailProperties {
            public boolean enabled = false;

            public void saveProperties() {
                setNativeInt(160, enabled?1:0);
            }
        };

        public static class CompositeCodeProperties {
            public boolean enabled = false;
            public boolean ccaDecodingEnabled = false;
            public boolean ccbDecodingEnabled = false;
            public boolean cccDecodingEnabled = false;


            /**
             * As with GS1DataBar14, enabled false forces all three composite keys to 0 whatever
             * their own flags hold.
             */
            public void saveProperties() {
                if (enabled) {
                    setNativeInt(107, ccaDecodingEnabled?1:0);
                    setNativeInt(108, ccbDecodingEnabled?1:0);
                    setNativeInt(109, cccDecodingEnabled?1:0);
                } else {
                    setNativeInt(107, 0);
                    setNativeInt(108, 0);
                    setNativeInt(109, 0);
                }
            }
        };

        public enum Symbology2of5PropertiesChecksum {
            Checksum_Disabled,
            Checksum_Enabled,
            Checksum_EnabledStripCheckCharacter
        }

        // Default checksum setting shared by the 2 of 5 symbologies
        public static Symbology2of5PropertiesChecksum checksumProperty = Symbology2of5PropertiesChecksum.Checksum_Disabled;
    }

    // Symbology identifiers reported to callbacks. DecoderUtils turns native integers into these
    // values, and the license masks map bit positions onto a subset of them.
    public enum SymbologyType {
        SymbologyType_Undefined,
        SymbologyType_GC,
        SymbologyType_DataMatrix,
        SymbologyType_QR,
        SymbologyType_Aztec,
        SymbologyType_MC,
        SymbologyType_PDF417,
        SymbologyType_MPDF,
        SymbologyType_Code39,
        SymbologyType_Interleaved2of5,
        SymbologyType_Codabar,
        SymbologyType_Code128,
        SymbologyType_Code93,
        SymbologyType_UPCA,
        SymbologyType_UPCE,
        SymbologyType_EAN13,
        SymbologyType_EAN8,
        SymbologyType_DB14,
        SymbologyType_CCA,
        SymbologyType_CCB,
        SymbologyType_CCC,
        SymbologyType_DataBarStacked,
        SymbologyType_DataBarLimited,
        SymbologyType_DataBarExpanded,
        SymbologyType_DataBarExpandedStacked,
        SymbologyType_HanXin,
        SymbologyType_QRMicro,
        SymbologyType_QRModel1,
        SymbologyType_CustomNC,
        SymbologyType_Custom02,
        SymbologyType_Extended,
        SymbologyType_Code11,
        SymbologyType_Code32,
        SymbologyType_Plessy,
        SymbologyType_MSIPlessy,
        SymbologyType_Telepen,
        SymbologyType_Trioptic,
        SymbologyType_Pharmacode,
        SymbologyType_Matrix2of5,
        SymbologyType_Straight2of5,
        SymbologyType_Code49,
        SymbologyType_Codr16k,
        SymbologyType_CodablockF,
        SymbologyType_USPSPostnet,
        SymbologyType_USPSPlanet,
        SymbologyType_USPSIntelligentMail,
        SymbologyType_AustraliaPost,
        SymbologyType_DutchPost,
        SymbologyType_JapanMail,
        SymbologyType_RoyalMail,
        SymbologyType_UPU,
        SymbologyType_KoreaPost,
        SymbologyType_HongKong2of5,
        SymbologyType_NEC2of5,
        SymbologyType_IATA2of5,
        SymbologyType_CanadaPost,
        SymbologyType_Pro1,
        SymbologyType_BC412,
        SymbologyType_GridMatrix,
        SymbologyType_DataBarStacked_CCA,
        SymbologyType_DataBarStacked_CCB,
        SymbologyType_DataBarStacked_CCC,
        SymbologyType_DataBarLimited_CCA,
        SymbologyType_DataBarLimited_CCB,
        SymbologyType_DataBarLimited_CCC,
        SymbologyType_DataBarExpanded_CCA,
        SymbologyType_DataBarExpanded_CCB,
        SymbologyType_DataBarExpanded_CCC,
        SymbologyType_DataBarExpandedStacked_CCA,
        SymbologyType_DataBarExpandedStacked_CCB,
        SymbologyType_DataBarExpandedStacked_CCC,
        SymbologyType_DB14_CCA,
        SymbologyType_DB14_CCB,
        SymbologyType_DB14_CCC,
        SymbologyType_Code128_CCA,
        SymbologyType_Code128_CCB,
        SymbologyType_Code128_CCC,
        SymbologyType_UPCA_CCA,
        SymbologyType_UPCA_CCB,
        SymbologyType_UPCA_CCC,
        SymbologyType_UPCE_CCA,
        SymbologyType_UPCE_CCB,
        SymbologyType_UPCE_CCC,
        SymbologyType_EAN8_CCA,
        SymbologyType_EAN8_CCB,
        SymbologyType_EAN8_CCC,
        SymbologyType_EAN13_CCA,
        SymbologyType_EAN13_CCB,
        SymbologyType_EAN13_CCC,
        SymbologyType_TLC39
    }

    // Called from whichever thread runs decodeFrame, normally the decode thread and not the main
    // thread. Either the single or the multiple data method runs, depending on the result count,
    // followed by receiveBarcodeCorners.
    public interface CortexDecoderLibraryCallback {

        void receivedDecodedData(String decodedData, SymbologyType symbologyType);
        void receivedMultipleDecodedData(String[] decodedData, SymbologyType[] symbologyType);
        void receiveBarcodeCorners(int[] barcodeCornerPoints);
    }

    // Builds the int big-endian, with b0 as the most significant byte, so 0x00, 0x00, 0x01, 0x2C
    // gives 300. The masks stop negative bytes from being sign-extended over the higher bytes.
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (
            ((b0 << 24) & 0xFF000000) |
            ((b1 << 16) & 0x00FF0000) |
            ((b2 << 8) & 0x0000FF00) |
            ((b3) & 0x000000FF)
        );
    }

    public static String stringFromSymbologyType(SymbologyType symbologyType) {
        return DecoderUtils.symbologyName(symbologyType);
    }

    // Sends hexDevId under key 36 before hexLicKey under key 37; only the second result is
    // checked. The licensed symbology set is refreshed for activated and expired results and left
    // unchanged for an invalid key.
    public EDKLicenseStatusCode SetLicenseKeyString(String hexLicKey, String hexDevId) {
        setNativeBuffer(36, stringToBuffer(hexDevId));

        int result = setNativeBuffer(37, stringToBuffer(hexLicKey));

        if(result == 0 || result == 1){
            refreshLicensedSymbologies();
            return EDKLicenseStatusCode.License_Activated;
        }else if(result == 2){
            refreshLicensedSymbologies();
            return EDKLicenseStatusCode.License_Expired;
        }else{
            return EDKLicenseStatusCode.License_Invalid;
        }
    }


    // Decodes the 10x10 scanBuffer once on the calling thread, forcing decodingEnabled true for
    // the call and then restoring it, and returns the raw native result that decodeFrame stored.
    public int getDecodeVal() {
        boolean wasDecoding = decodingEnabled;
        decodingEnabled = true;
        ((Buffer) scanBuffer).rewind();
        decodeFrame(scanBuffer, 10, 10, 1);
        decodingEnabled = wasDecoding;


        return lastDecodeResult;
    }

    private int lastDecodeResult;

    // Normally runs on the decode thread. It sends the frame buffer, size, row length, tolerance,
    // half-size point and time limit to the native decoder and runs the multi-code decode with
    // decodeIdle closed. A hit is reported through processDecodeResults; otherwise frameRequested
    // goes back to 1 and the frame may be saved. It returns without doing anything if the library
    // was closed, the buffer is null or decoding is off.
    void decodeFrame(ByteBuffer data, final int width, final int height, int rowLength) {
        if(sharedInstance == null){
            return;
        }

        if(data == null){
            return;
        }

        if(!decodingEnabled){
            return;
        }

        long decodeStart = System.currentTimeMillis();

        ((Buffer) data).rewind();
        setNativeBuffer(0, data);
        setNativeInt(1, width);
        setNativeInt(2, height);
        setNativeInt(3, rowLength);
        setNativeInt(313, picklistMode ? 10 : decoderToleranceLevel*100);
        // Packs half the width into the high 16 bits and half the height into the low 16 bits; for
        // 1280x720 that is (640 << 16) | 360 = 41943400.
        setNativeInt(314, (width / 2 << 16) | height / 2);

        int multiCodeDecodeResults = 0;

        Debug.verbose("CDL","Starting decode");

        // Only the native limit is scaled; decodeTimeLimitMs keeps the base value
        if (decoderResolution == Resolution.Resolution_1920x1080) {
            // With the default 50 ms, numberOfBarcodes 0 gives 100 ms at 1920x1080 and 50 ms
            // otherwise, and 3 barcodes give 150 ms at any resolution.
            if (numberOfBarcodes == 0) {
                setNativeInt(310, decodeTimeLimitMs*2);
            } else {
                setNativeInt(310, decodeTimeLimitMs*numberOfBarcodes);
            }
        } else {
            if (numberOfBarcodes == 0) {
                setNativeInt(310, decodeTimeLimitMs);
            } else {
                setNativeInt(310, decodeTimeLimitMs*numberOfBarcodes);
            }
        }


        decodeIdle.close();

        // In non-exact mode the result storage is sized to numberOfBarcodes and 0 is passed to the
        // decode. In exact mode the storage uses barcodeBufferSize and numberOfBarcodes is passed
        // to the decode.
        if (!exactlyNBarcodes) {
            CRD_InitMulti(numberOfBarcodes);
            multiCodeDecodeResults = CRD_DecodeMulti(0);
        } else {
            CRD_InitMulti(barcodeBufferSize);
            multiCodeDecodeResults = CRD_DecodeMulti(numberOfBarcodes);
        }

        decodeIdle.open();

        Debug.debug("CDL", "CRD_DecodeMulti returns " + multiCodeDecodeResults);

        lastDecodeResult = multiCodeDecodeResults;

        // A stopDecoding call made during the native decode causes its result to be discarded
        // here.
        if(!decodingEnabled){
            return;
        }

        long decodeTime = System.currentTimeMillis() - decodeStart;
        Debug.verbose("CDL","Decode time " + decodeTime + " ms");

        Debug.verbose("CDL","Decode successful status code " + multiCodeDecodeResults);
        lastDecodeTime = decodeTime;
        boolean decodeSuccessful = false;
        // Results from 1 to 899 are treated as the number of decoded barcodes; 0 and codes from
        // 900 up are not hits.
        if (multiCodeDecodeResults > 0 && multiCodeDecodeResults < 900) {
            Debug.verbose("CDL","Decode successful");
            frameRequested = 1;
            frameCounter = 0;
            decodeSuccessful = processDecodeResults(data, width, height, multiCodeDecodeResults);

            if (decodeSuccessful){
                return;
            }
        } else {
            if (multiCodeDecodeResults == 999) {
                Debug.verbose("CDL", "DECODE_QUIT");
            } else if (multiCodeDecodeResults == 900) {
                Debug.verbose("CDL", "ERR_INVALID_HANDLE");
            } else if (multiCodeDecodeResults == 901) {
                Debug.verbose("CDL", "ERR_INSUFFICIENT_MEMORY");
            } else if (multiCodeDecodeResults == 902) {
                Debug.verbose("CDL", "ERR_INVALID_PROPERTY");
            } else if (multiCodeDecodeResults == 903) {
                Debug.verbose("CDL", "ERR_INVALID_VALUE");
            } else if (multiCodeDecodeResults == 904) {
                Debug.verbose("CDL", "ERR_RESERVED_1");
            } else if (multiCodeDecodeResults == 905) {
                Debug.verbose("CDL", "ERR_NO_SYMBOLOGY_ENABLED");
            } else if (multiCodeDecodeResults == 906) {
                Debug.verbose("CDL", "ERR_MULTICODE_UNSUPPORTED");
            } else if (multiCodeDecodeResults == 0) {
                Debug.verbose("CDL", "SEARCH_COMPLETED");
            }
        }

        // No hit, so the next frame is requested.
        frameRequested = 1;
        long now = System.currentTimeMillis();
        if(scannedImageCapture){
            if(captureNextImage){
                // The frame is copied into a heap buffer before posting, because the decoder's
                // buffer is overwritten by the next frame once frameRequested is 1.
                final ByteBuffer imageDuplicate = ByteBuffer.allocate(data.capacity());
                imageDuplicate.put(data);
                lastCaptureTime = now;
                final String bufferName = String.format("%s-%d-Captured Image",
                        DateFormat.format("yyyy-MM-dd HH-mm-ss", new Date()),
                        DecoderUtils.imageCounter++);
                captureNextImage = false;

                saveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = renderBitmap(imageDuplicate, width, height, decodeTime);
                        DecoderUtils.saveBitmap(context, bufferName, bitmap);
                    }
                });
            }
        }
        return;
    }

    private Bitmap renderBitmap(ByteBuffer data, int width, int height, long decodeTime) {
        return renderBitmapWithOverlay(data, width, height, decodeTime, null, null);
    }

    private int []pixelBuffer;

    // Expands each grayscale byte into an opaque pixel with equal red, green and blue, so byte
    // 0x80 becomes 0xFF808080. The buffer is read from position 0 for width times height bytes.
    // The native region of interest is outlined in red when it is not empty, and when data and
    // symbology are given three text lines are drawn near the bottom.
    private Bitmap renderBitmapWithOverlay(ByteBuffer data, int width, int height, long decodeTime, String barcodeData, String symbologyString) {
        Debug.debug("CDL","CAB - width=" + width + " height=" + height);
        long t1 = System.currentTimeMillis();
        ((Buffer) data).rewind();
        final int imageArea = width * height;
        if (pixelBuffer == null || pixelBuffer.length != imageArea) {
            pixelBuffer = new int[imageArea];
        }
        int pixelIndex=0;
        while(pixelIndex<imageArea){
            // & 0xff turns the signed byte into 0..255 before it is shifted into each colour
            // channel.
            int pixelData = data.get() & 0xff;
            pixelBuffer[pixelIndex++] = 0xff000000 | pixelData << 16 | pixelData << 8 | pixelData;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixelBuffer, 0, width, 0, 0, width, height);

        Rect roi = computeRegionOfInterest();

        if (!(roi == null) && !(roi.height() == 0) && !(roi.width() == 0)) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 1% of the image height, and the rectangle is inset by half a stroke so
            // the line stays inside the region.
            float strokeWidth = (float)(height * 0.01);
            paint.setStrokeWidth(strokeWidth);
            Debug.debug("CDL","CAB - ROI " + roi);
            canvas.drawRect(roi.left + strokeWidth / 2, roi.top + strokeWidth / 2, roi.right - strokeWidth / 2, roi.bottom - strokeWidth / 2, paint);
        }

        // Draw the decode result text if a barcode was decoded
        if (!(barcodeData == null) && !(symbologyString == null)) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            paint.setAlpha(128);
            paint.setStyle(Paint.Style.FILL);
            int textStartX = width / 2;
            String barcode = "Barcode: " + barcodeData;
            String symbology = "Symbology: " + symbologyString;
            String timingString = "DecodeTime: " + decodeTime + "ms";
            boolean textWillFit;
            float wordWidth;
            // Starts at 10% of the image height and shrinks one unit at a time until the wider of
            // the barcode and symbology lines fits the image width; the timing line is not
            // measured.
            int textSize = (int)(height * 0.10);
            do {
                paint.setTextSize(textSize);
                wordWidth = Math.max(paint.measureText(barcode), paint.measureText(symbology));
                textWillFit = wordWidth <= width;
                textSize--;
            } while (!textWillFit);
            paint.setColor(Color.WHITE);
            canvas.drawText(barcode, textStartX - (wordWidth / 2), height - (4 * textSize) + (1.2f * textSize), paint);
            canvas.drawText(symbology, textStartX - (wordWidth / 2), height - (4 * textSize) + (2.4f * textSize), paint);
            canvas.drawText(timingString, textStartX - (wordWidth / 2), height - (4 * textSize) + (3.6f * textSize), paint);
            long t2 = System.currentTimeMillis() - t1;
            Debug.verbose("CDL", "Bitmap paint time " + t2 + " ms");
            return bitmap;
        }
        long t2 = System.currentTimeMillis() - t1;
        Debug.verbose("CDL", "Bitmap paint time " + t2 + " ms");
        return bitmap;
    }

    // Stops decoding first so no further frames are queued. For each result it reads the length,
    // data bytes, eight corner values and symbology, and plays the beep and vibration once per
    // result. Data is turned into strings with encodingCharsetName. One result goes to
    // receivedDecodedData and several go to receivedMultipleDecodedData, each followed by the flat
    // corner array; with no callback set, the results are dropped.
    private boolean processDecodeResults(ByteBuffer originalImage, int width, int height, int numberOfResults) {

        String[] symbologyData = new String[numberOfResults];
        SymbologyType[] symbologyTypes = new SymbologyType[numberOfResults];
        stopDecoding();
        SymbologyType symbologyType = DecoderUtils.extendedSymbologyTypeFromInt(0);
        // BarcodeCorner
        int[] barcodeCornerArray = new int[numberOfResults * 8];
        String singleSymbologyData = "";
        int index = 0;
        boolean isCompositeCodeA = false;

        for (int result = 0; result < numberOfResults; result++) {
            int symDataLength = CRD_GetMulti(403, result);
            Debug.verbose("CDL", "Barcode result length " + symDataLength);

            // Extract data
            byte[] extractedSymDatabytes = CortexDecoderLibrary.CRD_GetMulti2(404, symDataLength, result);
            singleSymbologyData = DecoderUtils.decodeString(extractedSymDatabytes, encodingCharsetName);
            symbologyData[result] = singleSymbologyData;

            // Corner points are delivered as little-endian 32-bit values
            byte[] tempIntBytes = CRD_GetMulti2(400, 32, result);
            int byteIndex = 0;
            for (int i = 0; i < 8; i++) {
                // The bytes are passed to bytesToInt in reverse to read them little-endian, so
                // bytes 0x2C, 0x01, 0x00, 0x00 give 300.
                barcodeCornerArray[index] = CortexDecoderLibrary.bytesToInt(tempIntBytes[byteIndex + 3], tempIntBytes[byteIndex + 2], tempIntBytes[byteIndex + 1], tempIntBytes[byteIndex + 0]);
                byteIndex += 4;
                index++;
            }

            int symType = CRD_GetMulti(402, result);
            if (symType == 0) {
                // Extended symbology
                symType = CRD_GetMulti(412, result);
                isCompositeCodeA = true;
            }

            if (beepOnScan) {
                beepPlayer.playSelected();
            }
            if (vibrateOnScan) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
            }

            if (scannedImageCapture) {
                // Each result overwrites decodedBitmap, so with several results the image that can
                // be saved shows the last one.
                decodedBitmap = renderBitmapWithOverlay(originalImage, width, height, lastDecodeTime, singleSymbologyData, stringFromSymbologyType(DecoderUtils.symbologyTypeFromInt(symType)));
            }

            if (!isCompositeCodeA) {
                symbologyType = DecoderUtils.symbologyTypeFromInt(symType);
            } else {
                symbologyType = DecoderUtils.extendedSymbologyTypeFromInt(symType);
            }
            Debug.debug("CDL", "Calling receivedDecodedData(" + singleSymbologyData + ", " + symbologyType + ")");
            symbologyTypes[result] = symbologyType;
        }

        if (callback != null) {
            if (numberOfResults == 1) {
                // singleSymbologyData and symbologyType hold the values from the last pass of the
                // loop, which with one result is that result.
                Debug.debug("CDL", "Calling receivedDecodedData(" + singleSymbologyData + ", " + symbologyType + ")");
                callback.receivedDecodedData(singleSymbologyData, symbologyType);

            } else {
                callback.receivedMultipleDecodedData(symbologyData, symbologyTypes);

            }
            callback.receiveBarcodeCorners(barcodeCornerArray);
        }
        return numberOfResults > 0;
    }

    // Called from surface and device callbacks. It starts the preview only if a caller asked for
    // one and it is not already running.
    private void restartPreviewIfNeeded() {
        if(cameraPreviewRequested && !previewStarted){
            startCameraPreview();
        }
    }

    // Reads back the four values that the regionOfInterest setters store (left 306, top 307, width
    // 308, height 309) and builds a Rect with right = left + width and bottom = top + height.
    private Rect computeRegionOfInterest() {
        int nativeROIHeight = getNativeInt(309, 0);
        int nativeROIWidth = getNativeInt(308, 0);
        int nativeROILeft = getNativeInt(306, 0);
        int nativeROITop = getNativeInt(307, 0);

        Rect roi = new Rect(0,0,0,0);
        roi.left = nativeROILeft;
        roi.right = nativeROILeft + nativeROIWidth;
        roi.top = nativeROITop;
        roi.bottom = nativeROITop + nativeROIHeight;

        return roi;
    }

    private void setDefaultRegionOfInterest(int left, int top, int right, int bottom) {
        Debug.debug("CDL",String.format("setDefaultRegionOfInterest(%d, %d, %d, %d)", left, top, right, bottom));
        // One Rect is created on the first call and reused afterwards.
        if(defaultRegionOfInterest == null){
            defaultRegionOfInterest = new Rect(0,0,0,0);
        }
        // This is the region of the camera preview area.
        defaultRegionOfInterest.left = left;
        defaultRegionOfInterest.right = left + right;
        defaultRegionOfInterest.top = top;
        defaultRegionOfInterest.bottom = top + bottom;
    }

    // At 90 or 270 degrees x and y are exchanged, so (10, 20, 110, 220) becomes (20, 10, 220,
    // 110). Both branches return a new Rect, never the argument.
    private Rect toDisplayRect(Rect region) {
        if (region == null) {
            return null;
        }

        Rect afterRect;
        int camOrientation = cameraController.getDisplayOrientation();
        if (camOrientation==90 || camOrientation==270) {
            // Swap the axes for rotated displays
            afterRect = new Rect(
                    region.top,
                    region.left,
                    region.bottom,
                    region.right);
        } else {
            afterRect = new Rect(region);
        }
        return afterRect;
    }

    // Every current enum value has a case; an unknown value is logged and gives 0x0.
    private Size sizeForResolution(Resolution resolution) {
        switch (resolution) {
            case Resolution_1920x1080:
                return new Size(1920, 1080);
            case Resolution_640x480:
                return new Size(640, 480);
            case Resolution_352x288:
                return new Size(352, 288);
            case Resolution_1280x720:
                return new Size(1280, 720);
        }
        Log.e("CDL", "Unknown value for resolution: " + resolution);
        return new Size(0, 0);
    }

    // Swaps width and height when the display orientation is 90 or 270, so 1280x720 becomes
    // 720x1280. It returns a new Size, or null for null.
    private Size toDisplaySize(Size size) {
        if (size == null) {
            return null;
        }

        int camOrientation = cameraController.getDisplayOrientation();
        if (camOrientation == 90 || camOrientation == 270) {
            // Swap width and height for rotated displays
            return new Size(size.height, size.width);
        } else {
            return new Size(size.width, size.height);
        }
    }

    // Copies the low byte of each char and adds one extra byte left at zero, so a two-character
    // string becomes a 3-byte buffer. Characters above 0xFF lose their high bits.
    private ByteBuffer stringToBuffer(String hexDevId) {
        byte[] arr = new byte[hexDevId.length() + 1];
        char[] arryStr = hexDevId.toCharArray();

        for (int i = 0; i < hexDevId.length(); i++) {
             arr[i] = (byte) arryStr[i];
         }

         ByteBuffer DLKeyBuffer = ByteBuffer.allocateDirect(hexDevId.length() + 1);
         DLKeyBuffer.put(arr);
         ((Buffer) DLKeyBuffer).rewind();
         return DLKeyBuffer;
    }

    // Loops over as many bits as the mask's binary form has: mask 5 (binary 101) adds the types
    // for bits 0 and 2. A negative mask loops over all 32 bits, and bits above 27 map to nothing.
    private static HashSet symbologiesFromLowMask(int mask) {
        HashSet result = new HashSet<SymbologyType>();
        int size = Integer.toBinaryString(mask).length();
        for (int i = 0; i < size; i++) {
            if (CortexDecoderLibrary.isBitSet(mask, i)) {
                switch (i) {
                    case 0:
                        result.add(SymbologyType.SymbologyType_GC);
                        break;
                    case 1:
                        result.add(SymbologyType.SymbologyType_DataMatrix);
                        break;
                    case 2:
                        result.add(SymbologyType.SymbologyType_QR);
                        break;
                    case 3:
                        result.add(SymbologyType.SymbologyType_Aztec);
                        break;
                    case 4:
                        result.add(SymbologyType.SymbologyType_MC);
                        break;
                    case 5:
                        result.add(SymbologyType.SymbologyType_PDF417);
                        break;
                    case 6:
                        result.add(SymbologyType.SymbologyType_MPDF);
                        break;
                    case 7:
                        result.add(SymbologyType.SymbologyType_CCA);
                        break;
                    case 8:
                        result.add(SymbologyType.SymbologyType_CCB);
                        break;
                    case 9:
                        result.add(SymbologyType.SymbologyType_CCC);
                        break;
                    case 10:
                        result.add(SymbologyType.SymbologyType_Code39);
                        break;
                    case 11:
                        result.add(SymbologyType.SymbologyType_Interleaved2of5);
                        break;
                    case 12:
                        result.add(SymbologyType.SymbologyType_Codabar);
                        break;
                    case 13:
                        result.add(SymbologyType.SymbologyType_Code128);
                        break;
                    case 14:
                        result.add(SymbologyType.SymbologyType_Code93);
                        break;
                    case 15:
                        result.add(SymbologyType.SymbologyType_UPCA);
                        break;
                    case 16:
                        result.add(SymbologyType.SymbologyType_UPCE);
                        break;
                    case 17:
                        result.add(SymbologyType.SymbologyType_EAN13);
                        break;
                    case 18:
                        result.add(SymbologyType.SymbologyType_EAN8);
                        break;
                    case 19:
                        result.add(SymbologyType.SymbologyType_DB14);
                        break;
                    case 20:
                        result.add(SymbologyType.SymbologyType_DataBarStacked);
                        break;
                    case 21:
                        result.add(SymbologyType.SymbologyType_DataBarLimited);
                        break;
                    case 22:
                        result.add(SymbologyType.SymbologyType_DataBarExpanded);
                        break;
                    case 23:
                        result.add(SymbologyType.SymbologyType_DataBarExpandedStacked);
                        break;
                    case 24:
                        result.add(SymbologyType.SymbologyType_HanXin);
                        break;
                    case 25:
                        result.add(SymbologyType.SymbologyType_QRMicro);
                        break;
                    case 26:
                        result.add(SymbologyType.SymbologyType_QRModel1);
                        break;
                    case 27:
                        result.add(SymbologyType.SymbologyType_GridMatrix);
                        break;
                }
            }
        }
        return result;
    }

    // Same scheme for the second mask, where bits 0 to 26 each map to one type.
    private static HashSet symbologiesFromHighMask(int mask) {
        HashSet result = new HashSet<CortexDecoderLibrary.SymbologyType>();
        int size = Integer.toBinaryString(mask).length();
        for (int i = 0; i < size; i++) {
            if (CortexDecoderLibrary.isBitSet(mask, i)) {
                switch (i) {
                    case 0:
                        result.add(SymbologyType.SymbologyType_Code11);
                        break;
                    case 1:
                        result.add(SymbologyType.SymbologyType_Code32);
                        break;
                    case 2:
                        result.add(SymbologyType.SymbologyType_Plessy);
                        break;
                    case 3:
                        result.add(SymbologyType.SymbologyType_MSIPlessy);
                        break;
                    case 4:
                        result.add(SymbologyType.SymbologyType_Telepen);
                        break;
                    case 5:
                        result.add(SymbologyType.SymbologyType_Trioptic);
                        break;
                    case 6:
                        result.add(SymbologyType.SymbologyType_Pharmacode);
                        break;
                    case 7:
                        result.add(SymbologyType.SymbologyType_Matrix2of5);
                        break;
                    case 8:
                        result.add(SymbologyType.SymbologyType_Straight2of5);
                        break;
                    case 9:
                        result.add(SymbologyType.SymbologyType_Code49);
                        break;
                    case 10:
                        result.add(SymbologyType.SymbologyType_Codr16k);
                        break;
                    case 11:
                        result.add(SymbologyType.SymbologyType_CodablockF);
                        break;
                    case 12:
                        result.add(SymbologyType.SymbologyType_USPSPostnet);
                        break;
                    case 13:
                        result.add(SymbologyType.SymbologyType_USPSPlanet);
                        break;
                    case 14:
                        result.add(SymbologyType.SymbologyType_USPSIntelligentMail);
                        break;
                    case 15:
                        result.add(SymbologyType.SymbologyType_AustraliaPost);
                        break;
                    case 16:
                        result.add(SymbologyType.SymbologyType_DutchPost);
                        break;
                    case 17:
                        result.add(SymbologyType.SymbologyType_JapanMail);
                        break;
                    case 18:
                        result.add(SymbologyType.SymbologyType_RoyalMail);
                        break;
                    case 19:
                        result.add(SymbologyType.SymbologyType_UPU);
                        break;
                    case 20:
                        result.add(SymbologyType.SymbologyType_KoreaPost);
                        break;
                    case 21:
                        result.add(SymbologyType.SymbologyType_HongKong2of5);
                        break;
                    case 22:
                        result.add(SymbologyType.SymbologyType_NEC2of5);
                        break;
                    case 23:
                        result.add(SymbologyType.SymbologyType_IATA2of5);
                        break;
                    case 24:
                        result.add(SymbologyType.SymbologyType_CanadaPost);
                        break;
                    case 25:
                        result.add(SymbologyType.SymbologyType_BC412);
                        break;
                    case 26:
                        result.add(SymbologyType.SymbologyType_TLC39);
                        break;
                }
            }
        }
        return result;
    }

    // Substring checks on the model name; a match makes the constructor use Camera1.
    private boolean isLegacyCameraDevice(){
        String model = Build.MODEL;
        return model.contains("SM-G950") || model.contains("SAMSUNG-SM-G920") || model.contains("SAMSUNG-SM-G925");
    }

    // Exact matches on three model names. On these, stopCameraPreviewSynchronous aborts captures
    // before it stops the repeating request.
    private static boolean isNexusDevice() {
        String model = Build.MODEL;
        if (model.equals("Nexus 5")) {
            return true;
        }
        if (model.equals("Nexus 5X")) {
            return true;
        }
        if (model.equals("Nexus 6P")) {
            return true;
        }
        return false;
    }

    private static boolean isSamsungG900A() {
        if (Build.MODEL.equals("SAMSUNG-SM-G900A")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isLgV495Device() {
        String model = Build.MODEL;
        return model.contains("LG-V495");
    }

    // Builds a throwaway Camera2 without a preview; that object only queries CameraManager and
    // opens nothing.
    private boolean supportsCamera2() {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        if (!new Camera2(false).isCamera2Supported()) {
            return false;
        } else {
            return true;
        }
    }

    // Creates the camera work thread once; a second call is logged and keeps the first thread.
    // openCamera in both controllers compares the current thread with backgroundThread.
    private void startBackgroundThread() {
        Debug.debug("CDL","startBackgroundThread()");
        synchronized (this) {

            if(backgroundThread != null){
                Log.e("CDL", "Background thread already started!");
                return;
            }

            backgroundThread = new HandlerThread("CameraBackground", Process.THREAD_PRIORITY_BACKGROUND);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    // Posts quit to the thread's own queue, so runnables posted earlier without delay run first.
    // The fields are cleared at once, so postBackground afterwards only logs.
    private void stopBackgroundThread() {
        Debug.debug("CDL","stopBackgroundThread()");
        synchronized (this) {

            if(this.backgroundHandler == null){
                return;
            }

            if (backgroundThread != null) {
                final HandlerThread thread = backgroundThread;

                this.backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        thread.quit();
                    }
                });
            }

            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    // Reads the field once into a local, so a concurrent stopBackgroundThread cannot clear it
    // between the check and the post.
    private void postBackground(Runnable runnable) {
        Handler handler = backgroundHandler;
        if (handler != null) {
            handler.post(runnable);
        } else {
            Log.e("CDL", "mBackgroundHandler is null!");
        }
    }

    private void postBackgroundDelayed(Runnable runnable, int delayMilliseconds) {
        Handler handler = backgroundHandler;
        if (handler != null) {
            handler.postDelayed(runnable, delayMilliseconds);
        } else {
            Log.e("CDL", "mBackgroundHandler is null!");
        }
    }

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    // Drops pending decodes, quits the thread through its own queue and clears the fields, so the
    // next startDecoding creates a new thread.
    private void stopDecodeThread() {
        synchronized (this) {

            if (decodeHandler == null) {
                return;
            }

            decodeHandler.removeCallbacksAndMessages(null);

            if (decodeThread != null) {
                final HandlerThread thread = decodeThread;

                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        thread.quit();
                    }
                });
            }

            decodeThread = null;
            decodeHandler = null;
        }
    }

    // Creates the decode thread on first use; a second call is logged and keeps the first thread.
    private void startDecodeThread() {
        Debug.debug("CDL","startDoDecodeBackgroundThread()");
        synchronized (this) {

            if(decodeThread != null){
                Log.e("CDL","The DeDecode thread already started!");
                return;
            }

            decodeThread = new HandlerThread("DecodeBackground", Process.THREAD_PRIORITY_BACKGROUND);
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
    }

    private Runnable decodeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Debug.verbose("CDL","Timed out waiting for decoder to process packet");
            CortexDecoderLibrary.setNativeInt(301, 1);
        }
    };

    // Union of the types from both masks.
    private HashSet buildLicensedSymbologies(int lowMask, int highMask) {
        HashSet result = new HashSet<SymbologyType>();
        result.addAll(symbologiesFromLowMask(lowMask));
        result.addAll(symbologiesFromHighMask(highMask));
        return result;
    }

    // Reads two masks from native keys 41 and 42 and replaces the whole set with the result.
    private void refreshLicensedSymbologies() {
        int lowSymbologyLicenseMask = getNativeInt(41,0);
        int highSymbologyLicenseMask = getNativeInt(42,0);
        licensedSymbologies = null;
        licensedSymbologies = buildLicensedSymbologies(lowSymbologyLicenseMask,highSymbologyLicenseMask);
    }

    private static Context appContext;
    private Handler saveHandler;
    private HandlerThread saveThread;
    private long lastCaptureTime = 0;

    // Static, so it can be called without an instance. It posts to the main looper and uses
    // appContext and mainLooperHandler, so some instance must have been constructed first. The
    // text-view lookup copes with a toast whose getView returns null.
    public static void imageSavedNotifcation(final String message)
    {
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
                TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                if( v != null) {
                    v.setGravity(Gravity.CENTER);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    // Set by sharedObject and cleared by closeSharedObject; decodeFrame and checkNotClosed test
    // it.
    private static CortexDecoderLibrary sharedInstance;

    /**
     * Creates (if it has not been created already) and returns the
     * shared instance of the Barcode Decoder.
     */

    public static CortexDecoderLibrary sharedObject(Context context) {

        // After closeSharedObject, the next call builds a fresh instance with a new native handle
        // and new threads.
        if( CortexDecoderLibrary.sharedInstance == null ) {

            CortexDecoderLibrary.sharedInstance = new CortexDecoderLibrary(context);
        }

        return CortexDecoderLibrary.sharedInstance;
    }

    // Guards the public methods of an instance obtained before closeSharedObject was called.
    private void checkNotClosed() {
        if (sharedInstance == null) {
            Log.e("CDL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    // Turns on both the overlay bitmap built after each hit and the saving of frames on request.
    public void enableScannedImageCapture(boolean captureImage) {

        Debug.debug("CDL","enableScannedImageCapture(" + captureImage + ")");

        checkNotClosed();

        this.scannedImageCapture = captureImage;
    }

    // With capture enabled, it saves the last decoded bitmap on the save thread if there is one.
    // Otherwise, while decoding runs, it marks the next frame without a hit for saving. File names
    // combine the current time with a running counter.
    public void captureCurrentImageInBuffer() {
        Debug.verbose("CDL", "captureCurrentImageInBuffer()");

        checkNotClosed();
        if (this.scannedImageCapture == true) {
            if (decodedBitmap != null) {
                final String bufferName = String.format("%s-%d-Decoded Image",
                        DateFormat.format("yyyy-MM-dd HH-mm-ss", new Date()),
                        DecoderUtils.imageCounter++);

                final Bitmap bitmap = decodedBitmap;

                saveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DecoderUtils.saveBitmap(context, bufferName, bitmap);
                    }
                });
            }
            else if(cameraController.isDecoding()){
                captureNextImage = true;
            }
        } else {
            Log.e("CDL", "enableScannedImageCapture(true) must be called before captureCurrentImageInBuffer().");
        }
        return;
    }

    /**
     * Sets the torch on/off
     */

    public void setTorch(final boolean torchOn) {

        Debug.debug("CDL","setTorch(" + torchOn + ")");

        checkNotClosed();

        this.torchOn = torchOn;

        // Before the preview starts only the flag is stored; startCameraPreview applies it later.
        if(!previewStarted){
            return;
        }

        cameraController.setTorch(torchOn);
    }

    public void setCallback(CortexDecoderLibraryCallback callback) {

        Debug.debug("CDL","setCallback(" + callback + ")");

        checkNotClosed();

        this.callback = callback;
    }

    // Writes the base limit at once, but decodeFrame overwrites that native value with a scaled
    // one for each frame.
    public void decoderTimeLimitInMilliseconds(int timeLimitinMilliseconds) {

        decodeTimeLimitMs = timeLimitinMilliseconds;

        setNativeInt(310, decodeTimeLimitMs);
    }

    // Asks the native side for the length first and then for that many bytes; a length of zero or
    // less gives a fixed fallback string.
    public String decoderVersion() {
        int versionLength = getNativeInt(398, 0);
        if (versionLength > 0) {
            return DecoderUtils.bytesToString(getNativeBytes(399, versionLength));
        }
        return "cd(Unknown)";
    }

    public String decoderVersionLevel() {
        return "EDK";
    }

    public void setDecoderResolution(Resolution resolution) {
        Debug.debug("CDL","setDecoderResolution(" + resolution + ")");


        checkNotClosed();

        cameraController.setDecoderResolution(resolution);
    }

    public View getCameraPreview() {

        Debug.debug("CDL","getCameraPreview()");

        checkNotClosed();

        return cameraController.getCameraPreview();
    }

    public void stopCameraPreview() {

        Debug.debug("CDL","stopCameraPreview()");

        checkNotClosed();

        cameraController.stopCameraPreview(synchronousStop);
    }

    public void startCameraPreview() {

        Debug.debug("CDL","startCameraPreview()");

        checkNotClosed();

        cameraController.startCameraPreview();
    }

    // The preview is started first because frames only arrive from a running preview. With Camera2
    // the session may still be pending when decoding is switched on, and frames start once it is
    // configured.
    public synchronized void startDecoding() {

        Debug.debug("CDL","startDecoding()");

        checkNotClosed();

        startCameraPreview();

        cameraController.startDecoding();
    }

    public synchronized void stopDecoding() {

        Debug.debug("CDL","stopDecoding()");

        checkNotClosed();

        cameraController.stopDecoding();
    }

    public void changeBeepPlayerSound(String localizedString) {

        Debug.debug("CDL","changeBeepPlayerSound(" + localizedString + ")");

        checkNotClosed();

        beepPlayer.selectSound(localizedString);
    }

    public void playBeepSound() {

        Debug.debug("CDL","playBeepSound()");

        checkNotClosed();

        this.beepPlayer.playSelected();
    }

    // Returns the stored set itself, not a copy, once a license has been set; before that it
    // returns a new empty set.
    public HashSet getLicensedSymbologies() {

        Debug.debug("CDL","getLicensedSymbologies()");

        return licensedSymbologies == null ? new HashSet<SymbologyType>() : licensedSymbologies;
    }

    public boolean hasTorch() {

        Debug.debug("CDL","hasTorch()");

        checkNotClosed();

        return cameraController.hasTorch();
    }

    public boolean setCameraType(CameraType cameraType) {

        Debug.debug("CDL","setCameraType(" + cameraType + ")");

        checkNotClosed();

        if(!cameraController.setCameraType(cameraType)){
            return false;
        }

        return true;
    }

    // Asks the controller about each Focus value in declaration order. On Camera1 this may open
    // the camera to read its modes.
    public Focus[] getSupportedFocusModes() {

        Debug.debug("CDL","getSupportedFocusModes()");

        checkNotClosed();

        ArrayList<Focus> list = new ArrayList<Focus>();

        for (Focus focus:Focus.values()) {
            if(cameraController.isFocusModeSupported(focus)){
                list.add(focus);
            }
        }

        Focus[] result = new Focus[list.size()];
        return list.toArray(result);
    }

    public boolean setFocus(Focus focus) {

        Debug.debug("CDL","setFocus(" + focus + ")");

        checkNotClosed();

        return cameraController.setFocusMode(focus);
    }

    // Checks each CameraType in declaration order; neither controller opens a camera for this.
    public CameraType[] getSupportedCameraTypes() {

        Debug.debug("CDL","getSupportedCameraTypes()");

        checkNotClosed();

        ArrayList<CameraType> list = new ArrayList<CameraType>();

        for(CameraType cameraType:CameraType.values()){
            if(cameraController.hasCamera(cameraType)){
                list.add(cameraType);
            }
        }

        CameraType[] result = new CameraType[list.size()];
        return list.toArray(result);
    }

    public void enableVibrateOnScan(boolean vibrateOnScan) {

        Debug.debug("CDL","enableVibrateOnScan(" + vibrateOnScan + ")");

        checkNotClosed();

        this.vibrateOnScan = vibrateOnScan;
    }

    public void enableBeepPlayer(boolean beepOnScan) {

        Debug.debug("CDL","enableBeepOnScan(" + beepOnScan + ")");

        checkNotClosed();

        this.beepOnScan = beepOnScan;
    }

    public void ensureRegionOfInterest(boolean restrict) {

        Debug.debug("CDL","ensureRegionOfInterest(" + restrict + ")");

        checkNotClosed();

        setNativeFlag(350, restrict);
    }

    // The four region setters write straight to the native keys that computeRegionOfInterest reads
    // back.
    public void regionOfInterestHeight(int height) {

        Debug.debug("CDL","regionOfInterestHeight(" + height + ")");

        checkNotClosed();

        setNativeInt(309, height);
    }

    public void regionOfInterestLeft(int left) {

        Debug.debug("CDL","regionOfInterestLeft(" + left + ")");

        checkNotClosed();

        setNativeInt(306, left);
    }

    public void regionOfInterestTop(int top) {

        Debug.debug("CDL","regionOfInterestTop(" + top + ")");

        checkNotClosed();

        setNativeInt(307, top);
    }

    public void regionOfInterestWidth(int width) {

        Debug.debug("CDL","regionOfInterestWidth(" + width + ")");

        checkNotClosed();

        setNativeInt(308, width);
    }

    // Takes effect on the next frame and also scales the per-frame time limit in decodeFrame.
    public void setNumberOfBarcodesToDecode(int numberOfBarcodes){
        this.numberOfBarcodes = numberOfBarcodes;
    }

    // Zero or negative sizes become 1.
    public void setBarcodeBufferSize(int barcodeBufferSize){
        if(barcodeBufferSize <= 0){
            barcodeBufferSize = 1;
        }
        this.barcodeBufferSize = barcodeBufferSize;
    }

    // Clamped to 0..10, so 15 becomes 10 and -3 becomes 0, and sent to the decoder multiplied by
    // 100.
    public void setDecoderToleranceLevel(int decoderToleranceLevel){
        if(decoderToleranceLevel > 10){
            decoderToleranceLevel = 10;
        }
        else if(decoderToleranceLevel < 0){
            decoderToleranceLevel = 0;
        }
        this.decoderToleranceLevel = decoderToleranceLevel;
    }

    public void setExactlyNBarcodes(boolean setExactlyNBarcodes){
        exactlyNBarcodes = setExactlyNBarcodes;
    }

    // A charset name that the runtime does not support is ignored, and the previous charset stays
    // in use.
    public void setEncodingCharsetName(String name) {

        Debug.debug("CDL","setEncodingCharsetName(" + name + ")");

        if(Charset.isSupported(name)){
            this.encodingCharsetName = name;
        }
    }

    // Only stored. Camera1 reads it in its focus callback and setFocusMode, and Camera2 reads it
    // in autoFocusRunnable. The interval is not range-checked.
    public void setAutoFocusAndInterval(boolean enable, int intervalMs){
        this.autoFocusEnabled = enable;
        this.autoFocusInterval = intervalMs;
    }

    public void enablePicklistMode(boolean enabled){
        this.picklistMode = enabled;
    }

    // Returns the frame size actually chosen for the decoder after the camera picked the nearest
    // size it supports, or null before one has been chosen.
    public Size getSizeForROI() {

        Debug.debug("CDL", "Image Size(" + decoderVideoSize + ")");

        checkNotClosed();

        return decoderVideoSize;
    }

    public int getDisplayOrientationWrtCamera() {

        Debug.debug("CDL","getDisplayOrientationWrtCamera()");

        checkNotClosed();

        return cameraController.getDisplayOrientation();
    }

    public String libraryVersion() {
        return "1.2.0";
    }

    public void lowContrastDecodingEnabled(boolean enable) {
        setNativeFlag(355, enable);
    }

    public String getSdkVersion() {

        return "1.2.0";
    }

    // Stops decoding, then the preview, then releases the camera; the first two go through the
    // outer methods, which also run checkNotClosed.
    public void closeCamera() {
        Debug.debug("CDL", "closeCamera()");

        checkNotClosed();

        stopDecoding();
        stopCameraPreview();
        cameraController.releaseCamera(synchronousStop);
    }

    /**
     * Clears the pointer to our sharedInstance. Calls closeCamera() if
     * needed (if the camera is open).
     */

    public void closeSharedObject() {

        // Shuts down in order: the camera, then sound and saved images, the save thread, a wait of
        // up to 2 s for a running native decode, the decode thread and the native handle. The
        // background thread goes last because the camera release may still be running on it.
        Debug.debug("CDL","closeSharedObject()");

        checkNotClosed();

        closeCamera();

        this.beepPlayer.release();
        this.beepPlayer = null;
        this.decodedBitmap = null;
        this.lastDecodeTime = 0;

        if(this.saveThread != null){
            this.saveThread.quit();
            this.saveThread = null;
            this.saveHandler = null;
        }

        // Waiting on decodeIdle keeps the native handle alive until a decode already in progress
        // returns.
        decodeIdle.block(2000);

        stopDecodeThread();

        destroyNativeHandle();

        sharedInstance = null;
        stopBackgroundThread();
    }

    /**
     * Returns a Size object that describes the current capture session's size
     * (resolution).
     */

    public Size currentSizeOfDecoderVideo() {

        // Returns the requested size for the stored resolution, not the size the camera chose;
        // getSizeForROI returns the chosen one.
        Debug.debug("CDL","currentSizeOfDecoderVideo()");

        checkNotClosed();

        return sizeForResolution(decoderResolution);
    }

    // Loads four sounds into one SoundPool, which allows 10 streams at once, when the player is
    // constructed.
    private class BeepPlayer {
        private int selectedSoundId;
        boolean loaded = false;
        private SoundPool soundPool;
        /**
         * The pool is assigned inside the first initialiser, so the initialisers below can load
         * into it.
         */
        final int beepSoundId = (soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0)).load(context, R.raw.beep, 1);
        final int carbiliconBeepSoundId = soundPool.load(context, R.raw.carbiliconbeep, 1);
        final int computerBoopSoundId = soundPool.load(context, R.raw.computerboop, 1);
        final int toneBeepSoundId = soundPool.load(context, R.raw.tonebeep, 1);

        public BeepPlayer() {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    // Any finished load sets loaded; the default beep is selected only when no
                    // sound has been selected yet, so an earlier selectSound is kept.
                    loaded = true;
                    if (selectedSoundId == 0) {
                        selectedSoundId = beepSoundId;
                    }
                }
            });
        }

        /**
         * Plays nothing until at least one load has completed, then plays the selected sound once
         * at full volume.
         */
        public synchronized void playSelected() {
            if (loaded) {
                soundPool.play(selectedSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
            }
        }

        /**
         * "2", "3" and "4" select the other sounds, and "1" or any other string selects the
         * default beep. A null string throws from the switch.
         */
        public void selectSound(String sound) {
            int soundId;
            switch (sound) {
                case "2":
                    soundId = carbiliconBeepSoundId;
                    break;
                case "3":
                    soundId = computerBoopSoundId;
                    break;
                case "4":
                    soundId = toneBeepSoundId;
                    break;
                case "1":
                default:
                    soundId = beepSoundId;
                    break;
            }
            selectedSoundId = soundId;
        }

        /**
         * The pool is cleared after it is released, so a second call does nothing.
         */
        public synchronized void release() {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        }
    }

}
