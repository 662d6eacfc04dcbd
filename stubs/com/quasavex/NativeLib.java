// Stand-in for com.quasavex.NativeLib, the vendor's native barcode decoder (CRD_*): it keeps the properties set on handle 1, refuses every licence key, so no symbology is licensed and every decode ends in 905 (ERR_NO_SYMBOLOGY_ENABLED).
package com.quasavex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NativeLib {

    private static final int HANDLE = 1;
    private static final int ERR_INVALID_HANDLE = 900;
    private static final int ERR_INVALID_PROPERTY = 902;
    private static final int ERR_INVALID_VALUE = 903;
    private static final int ERR_NO_SYMBOLOGY_ENABLED = 905;
    // Licence key, and the two masks of licensed symbologies that only an accepted key could set.
    private static final int LICENSE_KEY = 37, LICENSED_LOW = 41, LICENSED_HIGH = 42;
    private static final int VERSION_LENGTH = 398, VERSION = 399;
    private static final byte[] VERSION_TEXT = "NativeLib stand-in (no decoder)".getBytes(StandardCharsets.US_ASCII);

    private boolean created;
    private final Map<Integer, Integer> ints = new HashMap<>();
    private final Map<Integer, byte[]> buffers = new HashMap<>();

    public synchronized int CRD_Create() {
        ints.clear();
        buffers.clear();
        ints.put(VERSION_LENGTH, VERSION_TEXT.length);
        buffers.put(VERSION, VERSION_TEXT);
        created = true;
        return HANDLE;
    }

    public synchronized int CRD_Destroy(int handle) {
        if (!valid(handle)) {
            return ERR_INVALID_HANDLE;
        }
        created = false;
        ints.clear();
        buffers.clear();
        return 0;
    }

    public synchronized int CRD_Set(int handle, int key, int value) {
        if (!valid(handle)) {
            return ERR_INVALID_HANDLE;
        }
        if (key == LICENSED_LOW || key == LICENSED_HIGH) {
            return ERR_INVALID_PROPERTY;
        }
        ints.put(key, value);
        return 0;
    }

    public synchronized int CRD_Set(int handle, int key, ByteBuffer buffer) {
        if (!valid(handle)) {
            return ERR_INVALID_HANDLE;
        }
        if (key == LICENSE_KEY) {
            // No key is accepted: the licensed masks stay 0.
            return ERR_INVALID_VALUE;
        }
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        buffers.put(key, bytes);
        return 0;
    }

    public synchronized int CRD_Get(int handle, int key, int value) {
        Integer stored = valid(handle) ? ints.get(key) : null;
        return stored == null ? 0 : stored;
    }

    public synchronized byte[] CRD_Get2(int handle, int key, int length) {
        byte[] stored = valid(handle) ? buffers.get(key) : null;
        return Arrays.copyOf(stored == null ? new byte[0] : stored, Math.max(length, 0));
    }

    public synchronized int CRD_InitMulti(int handle, int maxNumOfBarcodes) {
        if (!valid(handle)) {
            return ERR_INVALID_HANDLE;
        }
        return maxNumOfBarcodes > 0 ? 0 : ERR_INVALID_VALUE;
    }

    public synchronized int CRD_DecodeMulti(int handle, int exactNBarcodes) {
        if (!valid(handle)) {
            return ERR_INVALID_HANDLE;
        }
        // Only licensed symbologies are searched for; no key is accepted, so none is.
        return ERR_NO_SYMBOLOGY_ENABLED;
    }

    // No decode yields a result, so there is no result index to read.
    public synchronized int CRD_GetMulti(int getParam, int barcodeIndex) {
        return ERR_INVALID_VALUE;
    }

    public synchronized byte[] CRD_GetMulti2(int getParam, int length, int barcodeIndex) {
        return new byte[0];
    }

    private boolean valid(int handle) {
        return created && handle == HANDLE;
    }
}
