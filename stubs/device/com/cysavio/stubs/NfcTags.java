/*
 * Stand-in for the device's NFC service behind a discovered tag (android.nfc.INfcTag), which
 * Robolectric does not have. It makes the tags that the reader finds: the service answers that
 * the tag is current and gives each technology's maximum transceive length. Connecting, closing
 * and IsoDep's exchanges are Robolectric's own shadows.
 */
package com.cysavio.stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public final class NfcTags {
    /** What an NFC-A controller exchanges at most in one frame. */
    public static final int NFC_A_MAX_TRANSCEIVE_LENGTH = 253;
    private static final int ISO_DEP_MAX_TRANSCEIVE_LENGTH = 65279;

    private NfcTags() {
    }

    /** A tag with that id and those technologies, each with its extras. */
    public static Tag create(byte[] id, int[] technologies, Bundle[] extras) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                            return true;
                        case "getMaxTransceiveLength":
                            return (Integer) args[0] == TagTechnology.NFC_A
                                    ? NFC_A_MAX_TRANSCEIVE_LENGTH : ISO_DEP_MAX_TRANSCEIVE_LENGTH;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        return new Tag(id, technologies, extras, 0, 0L, service);
    }
}
