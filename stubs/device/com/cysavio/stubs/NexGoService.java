/*
 * Stand-in for the NexGo service app (com.cysavio.nexgoservice/.NexGoService) that
 * NexGoPOSHelper binds to: a printer, LEDs and an NFC reader behind INexGoService. The printer
 * keeps the lines, bitmaps and codes it is sent and prints them on print(); it refuses to start
 * while out of paper. Each LED keeps its state, and the reader gives the card that a test puts on
 * it.
 */
package com.cysavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.cysavio.nexgoservice.INexGoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NexGoService extends INexGoService.Stub {
    private static final int NFC_WAITING = 0;
    private static final int NFC_HAS_DATA = 2;
    private static final int PRINTER_OUT_OF_PAPER = -2;

    private final List<String> job = new ArrayList<>();
    private byte[] card;
    private boolean reading;

    public boolean started;
    public boolean outOfPaper;
    public int grayLevel;
    /** The lines that print() has printed, in order. */
    public final List<String> printed = new ArrayList<>();
    public final Map<Integer, Boolean> leds = new HashMap<>();

    public static NexGoService install(Application app) {
        NexGoService service = new NexGoService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.cysavio.nexgoservice", "com.cysavio.nexgoservice.NexGoService"), service);
        return service;
    }

    /** A card on the reader: its first 16 bytes are what a reading gives. */
    public void putCard(byte[] data) {
        card = data;
    }

    @Override
    public void initService() {
        started = true;
    }

    @Override
    public boolean initPrinter() {
        job.clear();
        return !outOfPaper;
    }

    @Override
    public int getPrinterStatus() {
        return outOfPaper ? PRINTER_OUT_OF_PAPER : 0;
    }

    @Override
    public void setPrinterGrayLevel(int level) {
        grayLevel = level;
    }

    @Override
    public void appendString(String text, int fontSize, boolean bold, boolean alignCenter) {
        job.add("text " + fontSize + (bold ? " bold" : "") + (alignCenter ? " center" : "") + ": " + text);
    }

    @Override
    public void appendBitmap(byte[] data) {
        job.add("bitmap: " + data.length + " bytes");
    }

    @Override
    public void appendBarcode(String text) {
        job.add("barcode: " + text);
    }

    @Override
    public void appendQRCode(String text) {
        job.add("qrcode: " + text);
    }

    @Override
    public void feedPaper(int lines) {
        job.add("feed: " + lines);
    }

    @Override
    public void cutPaper() {
        job.add("cut");
    }

    @Override
    public void print() {
        printed.addAll(job);
        job.clear();
    }

    @Override
    public int getPrintResult() {
        return outOfPaper ? PRINTER_OUT_OF_PAPER : 0;
    }

    @Override
    public void setLedState(int led, boolean on) {
        leds.put(led, on);
    }

    @Override
    public int requestNfcReading(int mode) {
        reading = true;
        return card != null ? NFC_HAS_DATA : NFC_WAITING;
    }

    @Override
    public int checkNfcData(byte[] data) {
        if (!reading || card == null) {
            return NFC_WAITING;
        }
        System.arraycopy(card, 0, data, 0, Math.min(16, Math.min(card.length, data.length)));
        return NFC_HAS_DATA;
    }

    @Override
    public void cancelNfcReading() {
        reading = false;
    }
}
