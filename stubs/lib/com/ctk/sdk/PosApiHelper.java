/*
 * Stand-in for the printer terminal's SDK class com.ctk.sdk.PosApiHelper, which no registry
 * serves. It has the members CiontekMuxHelper calls: it keeps the printer settings and the lines
 * it is asked to print, and answers 0 for success or -1 when the printer is not initialised, has
 * nothing to print or is given no data.
 */
package com.ctk.sdk;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PosApiHelper {
    private static final PosApiHelper instance = new PosApiHelper();

    public boolean initialized;
    public int gray;
    public int fontHeight;
    public int fontWidth;
    public int extendSize;
    public int asciiSize;
    public int zoom;
    public int align;
    public int underline;
    public int bold;
    /** What is queued for the next PrintStart. */
    public final List<String> queue = new ArrayList<>();
    /** What PrintStart has printed. */
    public final List<String> printed = new ArrayList<>();

    public static PosApiHelper getInstance() {
        return instance;
    }

    public String SysApiVerson() {
        return "stand-in 1.0";
    }

    public int PrintInit(int gray, int fontHeight, int fontWidth, int mode) {
        this.gray = gray;
        this.fontHeight = fontHeight;
        this.fontWidth = fontWidth;
        queue.clear();
        initialized = true;
        return 0;
    }

    public int PrintCheckStatus() {
        return initialized ? 0 : -1;
    }

    public int PrintSetFont(byte extendSize, byte asciiSize, byte zoom) {
        this.extendSize = extendSize;
        this.asciiSize = asciiSize;
        this.zoom = zoom;
        return PrintCheckStatus();
    }

    public int PrintSetAlign(int align) {
        this.align = align;
        return PrintCheckStatus();
    }

    public int PrintSetUnderline(int underline) {
        this.underline = underline;
        return PrintCheckStatus();
    }

    public int PrintSetBold(int bold) {
        this.bold = bold;
        return PrintCheckStatus();
    }

    public int PrintStr(String text) {
        return add(text == null ? null : "text:" + text);
    }

    public int PrintLogo(byte[] data) {
        return add(data == null ? null : "logo:" + data.length);
    }

    public int PrintBmp(Bitmap bitmap) {
        return add(bitmap == null ? null
                : "bitmap:" + bitmap.getWidth() + "x" + bitmap.getHeight() + " align " + align);
    }

    public int PrintBarcode(String data, int width, int height, String codeType) {
        return add(data == null ? null : codeType + ":" + data + " " + width + "x" + height);
    }

    public int PrintStart() {
        if (!initialized || queue.isEmpty()) {
            return -1;
        }
        printed.addAll(queue);
        queue.clear();
        return 0;
    }

    private int add(String line) {
        if (!initialized || line == null) {
            return -1;
        }
        queue.add(line);
        return 0;
    }
}
