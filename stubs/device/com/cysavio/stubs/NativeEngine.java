/*
 * Reads back what reached the native engine's stand-in (stubs/native/winrest.c, libwinrest.so):
 * each message that the app sent with WinrestApplication.sendNativeDeviceMessage, oldest first.
 */
package com.cysavio.stubs;

import java.util.ArrayList;
import java.util.List;

public final class NativeEngine {

    public static final class Message {
        public final int device;
        public final byte[] data;

        Message(int device, byte[] data) {
            this.device = device;
            this.data = data;
        }
    }

    private NativeEngine() {
    }

    private static native byte[] take(int[] device);

    /** Every message kept so far, which the engine then forgets. */
    public static List<Message> takeAll() {
        List<Message> messages = new ArrayList<>();
        int[] device = new int[1];
        for (byte[] data = take(device); data != null; data = take(device)) {
            messages.add(new Message(device[0], data));
        }
        return messages;
    }
}
