/*
 * Drives the shared decoder under Robolectric with a shadow camera, and reads its state back
 * through reflection and the native settings store. Before each test a back camera 0 is registered
 * and the decoder is obtained; after each test the decoder is closed and the camera infos are
 * cleared. Tests bring up the preview surface, start decoding and feed uniform gray NV21 frames.
 * They run the private handlers' loopers by hand, so each frame is decoded, saved or released
 * before the asserts.
 */
package com.quasavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quasavex.CortexDecoderLibrary.Symbologies;
import com.quasavex.cortexdecoderlibrary.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CortexDecoderLibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CortexDecoderLibrary decoder;

    @Before
    public void openDecoder() {
        // The back camera is in place before the decoder is created.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        decoder = CortexDecoderLibrary.sharedObject(context);
    }

    @After
    public void closeDecoder() {
        // A test that has already closed the decoder makes this call throw IllegalStateException,
        // which is ignored here.
        try {
            decoder.closeSharedObject();
        } catch (IllegalStateException closedByTheTest) {
        }
        // Clears camera infos, so cameras added by one test, such as the front one, do not carry
        // into the next.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void licenceIsRefusedAndFramesDecodeToNoSymbologyEnabled() {
        List<String> results = new ArrayList<>();
        decoder.setCallback(new CortexDecoderLibrary.CortexDecoderLibraryCallback() {
            public void receivedDecodedData(String data, CortexDecoderLibrary.SymbologyType type) { results.add(data); }
            public void receivedMultipleDecodedData(String[] data, CortexDecoderLibrary.SymbologyType[] types) { results.addAll(Arrays.asList(data)); }
            public void receiveBarcodeCorners(int[] corners) { results.add("corners"); }
        });
        // The test key is refused, and no symbologies count as licensed.
        assertEquals(CortexDecoderLibrary.EDKLicenseStatusCode.License_Invalid,
                decoder.SetLicenseKeyString("0000-TEST-KEY", "test-device"));
        assertTrue(decoder.getLicensedSymbologies().isEmpty());
        // QR is enabled anyway, yet the decoder logs ERR_NO_SYMBOLOGY_ENABLED for the frame and no
        // callback fires.
        Symbologies.QRProperties qr = new Symbologies.QRProperties();
        qr.enabled = true;
        qr.saveProperties();

        startDecodingOnScreen();
        feedFrame(640, 480);

        // The native value under key 1 is expected to equal the frame's width.
        assertEquals(640, nativeValue(1));
        assertTrue(ShadowLog.getLogsForTag("CDL").stream().anyMatch(log -> log.msg.equals("ERR_NO_SYMBOLOGY_ENABLED")));
        assertEquals(905, decoder.getDecodeVal());
        assertTrue(results.isEmpty());
    }

    @Test
    public void decodeSettingsReachTheDecoderWithEachFrame() {
        decoder.setDecoderResolution(CortexDecoderLibrary.Resolution.Resolution_352x288);
        decoder.setDecoderToleranceLevel(15);
        decoder.setNumberOfBarcodesToDecode(3);
        decoder.decoderTimeLimitInMilliseconds(40);
        decoder.lowContrastDecodingEnabled(true);
        decoder.ensureRegionOfInterest(true);
        // Starting picks the preview size: 320x240 lies 32+48 = 80 from 352x288 and 640x480 lies
        // 288+192 = 480, so the smaller one wins.
        startDecodingOnScreen();
        // The camera offers 320x240 and 640x480; 320x240 is nearest to 352x288.
        assertEquals(new CortexDecoderLibrary.Size(320, 240), decoder.getSizeForROI());

        feedFrame(320, 240);
        assertEquals(1000, nativeValue(313));
        assertEquals(120, nativeValue(310));
        // Two values packed into one int, 160 in the upper 16 bits and 120 in the lower, 10485880
        // in all.
        assertEquals((160 << 16) | 120, nativeValue(314));
        assertEquals(1, nativeValue(355));
        assertEquals(1, nativeValue(350));

        // Set while decoding runs, it changes the value under 313 from 1000 to 10 on the next
        // frame, so the settings are sent again with each frame.
        decoder.enablePicklistMode(true);
        feedFrame(320, 240);
        assertEquals(10, nativeValue(313));
    }

    @Test
    public void symbologyPropertiesReachTheDecoder() {
        // No frame is decoded in this test, so the values are in the native store as soon as each
        // object's saveProperties has run.
        Symbologies.QRProperties qr = new Symbologies.QRProperties();
        qr.enabled = true;
        qr.polarity = Symbologies.QRPropertiesPolarity.QRPropertiesPolarity_LightOnDark;
        qr.saveProperties();
        Symbologies.Code39Properties code39 = new Symbologies.Code39Properties();
        code39.checksumProperties = Symbologies.Code39PropertiesChecksum.Code39PropertiesChecksum_EnabledStripCheckCharacter;
        code39.stripStartStopCharactersEnabled = false;
        code39.saveProperties();
        Symbologies.PDF417Properties pdf417 = new Symbologies.PDF417Properties();
        pdf417.dlParsing = Symbologies.DLProperties.DLProperties_Enabled;
        pdf417.saveProperties();
        Symbologies.PharmacodeProperties pharmacode = new Symbologies.PharmacodeProperties();
        pharmacode.setMinimumBars(2);
        pharmacode.saveProperties();

        assertEquals(1, nativeValue(102));
        assertEquals(-1, nativeValue(210));
        assertEquals(2, nativeValue(200));
        // Keeping the start/stop characters is sent as 1.
        assertEquals(1, nativeValue(261));
        assertEquals(1, nativeValue(800));
        // Key 801 gives the length of the buffer read from key 802; all 59 bytes are expected to
        // be ASCII '0'.
        assertEquals("0".repeat(59), new String(nativeLib().CRD_Get2(1, 802, nativeValue(801)), StandardCharsets.US_ASCII));
        assertEquals(4, nativeValue(243));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void capturedFrameIsSavedWithItsRegionOfInterest() throws IOException {
        // The region spans x 100 to 300 and y 50 to 150 of the 640x480 frame.
        decoder.regionOfInterestLeft(100);
        decoder.regionOfInterestTop(50);
        decoder.regionOfInterestWidth(200);
        decoder.regionOfInterestHeight(100);
        decoder.enableScannedImageCapture(true);
        startDecodingOnScreen();
        // The capture is requested before the frame arrives, so that frame is the one saved.
        decoder.captureCurrentImageInBuffer();
        feedFrame(640, 480);
        // The save handler is drained first, then the main looper, before the file and the toast
        // are checked.
        idle("saveHandler");
        shadowOf(Looper.getMainLooper()).idle();

        // The folder saveBitmap writes to; exactly one file is expected.
        File[] saved = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals("Bild gespeichert: " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(640, image.getWidth());
        // (102, 100) lies 2 pixels inside the region's left edge and is expected red; (200, 100)
        // is the region's centre and keeps the frame's gray 0x80.
        assertEquals(Color.RED, image.getPixel(102, 100));
        assertEquals(Color.rgb(0x80, 0x80, 0x80), image.getPixel(200, 100));
    }

    @Test
    public void beepPlaysTheSelectedSoundOnceLoaded() {
        // Reaches the private SoundPool inside the private beep player to see what is played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(decoder, "beepPlayer"), "soundPool"));
        decoder.playBeepSound();
        // Nothing plays while no sound has finished loading.
        assertFalse(sounds.wasResourcePlayed(R.raw.beep));

        for (int sound : new int[] {R.raw.beep, R.raw.carbiliconbeep, R.raw.computerboop, R.raw.tonebeep}) {
            sounds.notifyResourceLoaded(sound, true);
        }
        // "3" is expected to select computerboop, and an unknown string falls back to beep.
        decoder.changeBeepPlayerSound("3");
        decoder.playBeepSound();
        assertTrue(sounds.wasResourcePlayed(R.raw.computerboop));
        decoder.changeBeepPlayerSound("unknown");
        decoder.playBeepSound();
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
    }

    @Test
    public void legacyCameraFollowsCameraTypeAndTorchUntilClosed() {
        // Front facing is refused while the only camera is the back camera 0.
        assertFalse(decoder.setCameraType(CortexDecoderLibrary.CameraType.FrontFacing));
        startDecodingOnScreen();
        Camera back = camera();
        assertTrue(shadowOf(back).isPreviewing());
        // Equals the orientation 90 given in addCamera.
        assertEquals(90, shadowOf(back).getDisplayOrientation());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Switching releases the open back camera, opens id 1 and starts previewing on it.
        assertTrue(decoder.setCameraType(CortexDecoderLibrary.CameraType.FrontFacing));
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        decoder.setTorch(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        // With periodic autofocus every focus runs as an auto focus cycle.
        decoder.setAutoFocusAndInterval(true, 500);
        assertTrue(decoder.setFocus(CortexDecoderLibrary.Focus.Focus_Fix_Far));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // Kept before closing, because camera() returns null once the camera is closed.
        Camera front = camera();
        decoder.closeCamera();
        // The release runs on the background handler, so it shows only after that looper is
        // drained.
        idle("backgroundHandler");
        assertTrue(shadowOf(front).isReleased());
        // Laying the preview out again leaves the camera closed.
        decoder.getCameraPreview().measure(0, 0);
        assertNull(camera());
        // After closeSharedObject, calls such as startDecoding throw IllegalStateException.
        decoder.closeSharedObject();
        try {
            decoder.startDecoding();
            throw new AssertionError("a closed decoder must refuse calls");
        } catch (IllegalStateException expected) {
        }
    }

    private void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Orientation 90 for each added camera; the legacy camera test expects it back as the
        // display orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    // The preview's surface comes up and decoding starts: the camera previews and hands frames to the decoder.
    private void startDecodingOnScreen() {
        SurfaceView preview = (SurfaceView) decoder.getCameraPreview();
        // A copy is iterated, so callbacks that change the holder's list during surfaceCreated do
        // not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        decoder.startDecoding();
    }

    // An NV21 preview frame of uniform gray, decoded before this returns.
    private void feedFrame(int width, int height) {
        // E.g. 320x240 gives 76800 luma + 38400 chroma = 115200 bytes; all 0x80 means mid-gray
        // with neutral chroma.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        shadowOf(camera()).invokePreviewCallback(frame);
        // Frames are decoded on the decode handler's looper, so draining it finishes the decode
        // before this returns.
        idle("decodeHandler");
    }

    private Camera camera() {
        // Reads the controller's private camera field, which is null once the camera is closed.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(decoder, "cameraController"), "camera");
    }

    private void idle(String handler) {
        // The named field must hold a Handler; its looper is run until idle.
        shadowOf(((Handler) ReflectionHelpers.getField(decoder, handler)).getLooper()).idle();
    }

    private static NativeLib nativeLib() {
        return ReflectionHelpers.getStaticField(CortexDecoderLibrary.class, "nativeLib");
    }

    private static int nativeValue(int key) {
        // Reads the int stored under the key; the first and third arguments are the same for every
        // read here.
        return nativeLib().CRD_Get(1, key, 0);
    }
}
