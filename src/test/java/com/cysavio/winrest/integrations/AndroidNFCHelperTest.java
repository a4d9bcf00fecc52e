/*
 * Checks AndroidNFCHelper against Robolectric's NFC adapter shadow. Each test first gives the
 * device an adapter and creates the helper, then brings an activity up, so reader mode is on. Tags
 * are built from an ID, a tech list and one extras bundle per tech, and are dispatched through the
 * adapter. The tests then read back the tag type, the buffer size and the result codes for
 * connect, transceive and disconnect. The IsoDep shadow is reached through the helper's private
 * field, so each test can choose the card's answer.
 */
package com.cysavio.winrest.integrations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.cysavio.stubs.NfcTags;
import com.cysavio.winrest.TestDevice;
import com.cysavio.winrest.WinrestApplication;
import com.cysavio.winrest.WinrestNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidNFCHelperTest {
    /**
     * Seven bytes long; every tag here uses this ID, so getTagId can be compared as a whole array.
     */
    private static final byte[] ID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private final WinrestApplication app = (WinrestApplication) RuntimeEnvironment.getApplication();
    private AndroidNFCHelper helper;
    private ActivityController<WinrestNativeActivity> controller;

    @Before
    public void startReader() {
        // The adapter must exist before the helper is built and before the activity resumes, or
        // reader mode is not started.
        TestDevice.giveNfcAdapter(app);
        helper = new AndroidNFCHelper();
        controller = Robolectric.buildActivity(WinrestNativeActivity.class).setup();
    }

    @After
    public void stop() {
        // The helper is disposed before the activity is torn down, so the pause does not find a
        // driver still registered.
        helper.dispose(app);
        controller.pause().stop().destroy();
    }

    /**
     * The main looper is idled after the dispatch so queued handling runs before the test checks
     * the helper.
     */
    private void discover(Tag tag) {
        shadowOf(WinrestApplication.getNfcAdapter()).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An NfcA tech entry needs SAK and ATQA extras so that NfcA can be built from the tag.
     */
    private static Bundle nfcA() {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        return extras;
    }

    /**
     * The test expects EXTRA_IS_UL_C to select the type: false gives type 2 and true gives type 1.
     */
    private static Tag ultralight(boolean ultralightC) {
        Bundle extras = new Bundle();
        extras.putBoolean(MifareUltralight.EXTRA_IS_UL_C, ultralightC);
        return NfcTags.create(ID, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA(), extras});
    }

    private static Tag isoDep() {
        return NfcTags.create(ID, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA(), new Bundle()});
    }

    /**
     * The field only holds an IsoDep after an ISO-DEP tag is found, so call this after discover.
     */
    private ShadowIsoDep card() {
        return shadowOf((IsoDep) ReflectionHelpers.getField(helper, "mIsoDep"));
    }

    @Test
    public void tagFoundInReaderModeBecomesTheCurrentTag() {
        assertTrue(shadowOf(WinrestApplication.getNfcAdapter()).isInReaderMode());
        assertFalse(helper.hasData());

        discover(isoDep());

        assertTrue(helper.hasData());
        assertArrayEquals(ID, helper.getTagId());
        // An ISO-DEP tag gives type 99 and a 512-byte buffer, while the NfcA tags below get the
        // NfcA maximum transceive length.
        assertEquals(99, helper.getTagType());
        assertEquals(512, helper.getTagBufferSize());
        assertEquals(0, helper.tagConnect());
        assertTrue(helper.isTagConnected());
        // The response must be set before sendCommand; the result is the response length, here 2,
        // and the answer starts the tag buffer.
        card().setTransceiveResponse(new byte[]{(byte) 0x90, 0x00});
        assertEquals(2, helper.sendCommand(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}));
        assertEquals((byte) 0x90, helper.getTagBuffer()[0]);
        assertEquals(0, helper.tagDisconnect());
        assertFalse(helper.isTagConnected());
        helper.invalidateTag();
        assertFalse(helper.hasData());
    }

    @Test
    public void tagTypesFromTheTechList() {
        discover(ultralight(false));
        assertEquals(2, helper.getTagType());
        assertTrue(helper.supportsNfcA());
        assertEquals(NfcTags.NFC_A_MAX_TRANSCEIVE_LENGTH, helper.getTagBufferSize());

        discover(ultralight(true));
        assertEquals(1, helper.getTagType());

        discover(NfcTags.create(ID, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[]{nfcA(), new Bundle()}));
        assertEquals(3, helper.getTagType());
        assertFalse(helper.supportsIsoDep());
    }

    @Test
    public void commandsNeedATagAConnectionAndRoomForTheAnswer() {
        // -2 means no tag is known, for both commands and connect.
        assertEquals(-2, helper.sendCommand(new byte[]{0x00}));
        assertEquals(-2, helper.tagConnect());

        discover(isoDep());
        // -4 means a tag is present but not connected.
        assertEquals(-4, helper.sendCommand(new byte[]{0x00}));
        helper.tagConnect();
        // 513 bytes is one more than the 512-byte buffer, so the result is -3; exactly 512 fits
        // and returns 512.
        card().setTransceiveResponse(new byte[513]);
        assertEquals(-3, helper.sendCommand(new byte[]{0x00}));
        card().setTransceiveResponse(new byte[512]);
        assertEquals(512, helper.sendCommand(new byte[]{0x00}));

        helper.invalidateTag();
        // invalidateTag forgets the tag, so disconnect reports -2 again.
        assertEquals(-2, helper.tagDisconnect());
    }

    @Test
    public void tagsAreDroppedWhileTheDriverIsNotRegistered() {
        helper.dispose(app);
        discover(isoDep());
        assertFalse(helper.hasData());
        // The helper is replaced with a fresh one so the dispose in the After method acts on a
        // live helper, not one already disposed.
        helper = new AndroidNFCHelper();
    }
}
