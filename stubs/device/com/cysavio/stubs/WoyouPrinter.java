/*
 * Stand-in for the printer vendor's service woyou.aidlservice.jiuiv5 that SunmiServiceHelper
 * binds to: it keeps the font size, the raw bytes it is sent, the drawer openings and the LCD
 * bitmaps.
 */
package com.cysavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * install makes Robolectric connect a bindService for the IWoyouService action, set to its
 * package, to this binder; each call only records its argument.
 */
public class WoyouPrinter extends IWoyouService.Stub {
    public float fontSize;
    public final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    public int drawerOpenings;
    public final List<Bitmap> lcdBitmaps = new ArrayList<>();

    public static WoyouPrinter install(Application app) {
        WoyouPrinter printer = new WoyouPrinter();
        String name = IWoyouService.class.getName();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(name).setPackage(IWoyouService.class.getPackage().getName()),
                new ComponentName(IWoyouService.class.getPackage().getName(), name), printer);
        return printer;
    }

    @Override
    public void setFontSize(float fontSize, ICallback callback) {
        this.fontSize = fontSize;
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) {
        raw.write(data, 0, data.length);
    }

    @Override
    public void openDrawer(ICallback callback) {
        drawerOpenings++;
    }

    @Override
    public void sendLCDBitmap(Bitmap bitmap, ICallback callback) {
        lcdBitmaps.add(bitmap);
    }
}
