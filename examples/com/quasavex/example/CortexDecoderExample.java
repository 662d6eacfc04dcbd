/*
 * Runs a scanning activity under Robolectric and feeds its decoder a synthetic QR frame.
 * ScanActivity creates the decoder, shows its preview, sets a licence key, enables QR and starts
 * decoding, then collects results through the callback. The CameraDevice shadow records the camera
 * the decoder opens, so the test can push preview frames into that same camera. The test repeats
 * one frame until the decoder's log shows three decode answers or 200 frames have passed. It then
 * prints versions, licence status and results, and tears the activity down.
 */
package com.quasavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quasavex.CortexDecoderLibrary;
import com.quasavex.CortexDecoderLibrary.SymbologyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * App side: an activity shows the decoder's camera preview, tries a licence key and decodes what the camera sees.
 * Host side: Robolectric's camera shows the decoder a QR code, frame after frame, and the run prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CortexDecoderExample.CameraDevice.class)
public class CortexDecoderExample {

    public static class ScanActivity extends Activity implements CortexDecoderLibrary.CortexDecoderLibraryCallback {
        CortexDecoderLibrary decoder;
        /**
         * Status returned by the key check in onCreate, kept so the test can print it.
         */
        CortexDecoderLibrary.EDKLicenseStatusCode licence;
        /**
         * Results in arrival order: a single result carries its type, multiple results carry only
         * their text.
         */
        final List<String> decoded = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            decoder = CortexDecoderLibrary.sharedObject(getApplicationContext());
            // Shows the decoder's own preview view; the test later brings up this same view's
            // surface.
            setContentView(decoder.getCameraPreview());
            // Registered before startDecoding, so results from the first frames reach this
            // activity.
            decoder.setCallback(this);
            licence = decoder.SetLicenseKeyString("0000-EXAMPLE-KEY", "example-device");
            // Enables QR; saveProperties hands the changed setting to the decoder.
            CortexDecoderLibrary.Symbologies.QRProperties qr = new CortexDecoderLibrary.Symbologies.QRProperties();
            qr.enabled = true;
            qr.saveProperties();
            decoder.startDecoding();
        }

        @Override
        protected void onDestroy() {
            // Closes the shared decoder before the activity goes; the test reaches this through
            // destroy().
            decoder.closeSharedObject();
            super.onDestroy();
        }

        @Override
        public void receivedDecodedData(String data, SymbologyType type) {
            // The data followed by its type in parentheses.
            decoded.add(data + " (" + type + ")");
        }

        @Override
        public void receivedMultipleDecodedData(String[] data, SymbologyType[] types) {
            // Only the texts are kept; the types array is not used.
            decoded.addAll(Arrays.asList(data));
        }

        /**
         * Corner positions are ignored.
         */
        @Override
        public void receiveBarcodeCorners(int[] corners) {
        }
    }

    /** Robolectric's camera, noting which camera the app opened so that its frames can be delivered. */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        /**
         * Written by the shadowed open and read by the test thread; volatile, so the test sees the
         * value whichever thread opened the camera.
         */
        static volatile Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera's own open and remembers the result, so the test delivers
            // frames to the camera the decoder holds.
            return opened = ShadowCamera.open(cameraId);
        }
    }

    @Test
    public void scan() throws Exception {
        // Registers a single back-facing camera with id 0 and orientation 90 before the activity
        // starts, so the decoder has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // setup() runs create, start and resume, so by the next line onCreate has built the
        // decoder and started decoding.
        ActivityController<ScanActivity> app = Robolectric.buildActivity(ScanActivity.class).setup();
        // The preview's surface comes up.
        SurfaceView preview = (SurfaceView) app.get().decoder.getCameraPreview();
        // Iterates a copy of the holder's callbacks, so one that adds or removes callbacks during
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        System.out.println("Decoder " + app.get().decoder.decoderVersion() + ", library " + app.get().decoder.libraryVersion());
        System.out.println("Licence: " + app.get().licence + ", licensed symbologies: " + app.get().decoder.getLicensedSymbologies());

        // The camera delivers frames until the decoder has answered three of them; it takes one frame at a time.
        Camera.Size size = CameraDevice.opened.getParameters().getPreviewSize();
        // Built at the camera's preview size so the buffer has the length the decoder expects,
        // e.g. 460800 bytes at 640x480.
        byte[] frame = qrFrame("Lieferschein 4711", size.width, size.height);
        List<String> answers = new ArrayList<>();
        int frames = 0;
        // Stops after three answers or 200 frames, whichever comes first; with the 20 ms pause,
        // the sleeps alone add up to about four seconds at most.
        while (answers.size() < 3 && frames < 200) {
            // Hands the same frame to the preview callback that the decoder registered on the
            // opened camera.
            shadowOf(CameraDevice.opened).invokePreviewCallback(frame);
            frames++;
            Thread.sleep(20);
            // decoderAnswers rereads the whole log, so the count covers all frames so far, not
            // just this one.
            answers = decoderAnswers();
        }
        System.out.println(frames + " frames of " + size.width + "x" + size.height + " showing a QR code, decoder answered " + answers);
        System.out.println("Results received by the app: " + app.get().decoded);
        // Runs pause, stop and destroy, which closes the decoder in onDestroy.
        app.pause().stop().destroy();
    }

    // The decoder logs each decode's return code, then the code's name.
    private static List<String> decoderAnswers() {
        List<String> answers = new ArrayList<>();
        String code = null;
        // A name line counts only after a return line, e.g. "CRD_DecodeMulti returns 3" then "ABC"
        // gives "3 ABC".
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("CDL")) {
            if (log.msg.startsWith("CRD_DecodeMulti returns ")) {
                // A second return line before any name replaces the pending code.
                code = log.msg.substring("CRD_DecodeMulti returns ".length());
            } else if (code != null && log.msg.matches("[A-Z_]+")) {
                answers.add(code + " " + log.msg);
                // Cleared, so a further all-caps line without a new return line is not counted.
                code = null;
            }
        }
        return answers;
    }

    // NV21 frame: the QR code as luminance, neutral chroma.
    private static byte[] qrFrame(String text, int width, int height) throws WriterException {
        // The matrix is requested at the frame's size, so each pixel below reads its own module
        // value.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 holds width*height luma bytes plus half as many interleaved chroma bytes, e.g.
        // 640x480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0x80 in every byte makes the chroma neutral; the luma part is overwritten below.
        Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become luma 0x10 and light ones 0xEB, row by row from the start of
                // the buffer.
                frame[y * width + x] = (byte) (code.get(x, y) ? 0x10 : 0xEB);
            }
        }
        return frame;
    }
}
