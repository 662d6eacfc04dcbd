package com.quasavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.quasavex.CortexDecoderLibrary.SymbologyType;

class DecoderUtils {

    // Numbers the saved images of a run.
    static int imageCounter = 0;

    /**
     * Stores the bitmap as "name.png" in the app's picture folder and tells the user where.
     */
    static void saveBitmap(Context context, String name, Bitmap bitmap) {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is used then.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // A file of the same name is overwritten.
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("CDL", "Could not save " + file + ": " + e);
            // No notification is sent if writing fails.
            return;
        }
        CortexDecoderLibrary.imageSavedNotifcation("Bild gespeichert: " + file.getName());
    }

    // "SymbologyType_QR" gives "QR".
    static String symbologyName(SymbologyType type) {
        // Every constant must start with "SymbologyType_"; a shorter name makes substring throw.
        return type.name().substring("SymbologyType_".length());
    }

    /**
     * The decoder numbers its symbologies in the order of SymbologyType up to SymbologyType_Extended;
     * other numbers give SymbologyType_Undefined.
     */
    static SymbologyType symbologyTypeFromInt(int type) {
        // The end is exclusive: SymbologyType_Extended's own ordinal, like any negative number,
        // maps to SymbologyType_Undefined.
        return typeAt(type, SymbologyType.SymbologyType_Extended.ordinal());
    }

    /**
     * Extended symbologies are numbered from SymbologyType_Extended on: 0 is SymbologyType_Extended itself.
     */
    static SymbologyType extendedSymbologyTypeFromInt(int type) {
        // A huge type overflows the sum to a negative value, which typeAt also maps to
        // SymbologyType_Undefined.
        return typeAt(SymbologyType.SymbologyType_Extended.ordinal() + type, SymbologyType.values().length);
    }

    private static SymbologyType typeAt(int ordinal, int end) {
        // The mapping rests on the enum's order. Reordering or inserting constants changes which
        // number gives which type.
        return ordinal >= 0 && ordinal < end ? SymbologyType.values()[ordinal] : SymbologyType.SymbologyType_Undefined;
    }

    static String decodeString(byte[] bytes, String charsetName) {
        // An unknown charset name throws; malformed bytes are replaced, not rejected.
        return new String(bytes, Charset.forName(charsetName));
    }

    // A C string: the text ends at the first 0 byte.
    static String bytesToString(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        // ISO-8859-1 maps each byte to one char, so no byte is rejected. Without a 0 byte, the
        // whole array is used.
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * The preview size of the camera nearest to width x height (sum of the width and height
     * differences; on a tie the first one listed).
     */
    @SuppressWarnings("deprecation")
    static CortexDecoderLibrary.Size getSupportedPreviewSize(Camera camera, int width, int height) {
        // An empty size list leaves best null, and the return throws a NullPointerException.
        Camera.Size best = null;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            // For 352x288: 320x240 scores 32+48 = 80 and 640x480 scores 288+192 = 480, so 320x240
            // is chosen. Strict < keeps the earlier size on a tie.
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return new CortexDecoderLibrary.Size(best.width, best.height);
    }

    /**
     * The display's rotation as a Surface.ROTATION_* value, which is how Camera2.configureTransform
     * reads it.
     */
    static int getDisplayRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
}
