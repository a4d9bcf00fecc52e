/*
 * Forwards printer calls to the Ciontek PosApiHelper singleton and returns each SDK status code
 * unchanged. It registers under INTEGRATION_CODE_CIONTEK_MUX when constructed and unregisters in
 * dispose. Callers set up with initPrinter, add content with the printAdd and printSet methods,
 * then run executePrint; requestPrinterState queries the printer's status. hasData always returns
 * false and onData ignores any intent routed to it.
 */
package com.cysavio.winrest.integrations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ctk.sdk.PosApiHelper;

public class CiontekMuxHelper extends IntegrationHelperBase {

    private final PosApiHelper posApiHelper = PosApiHelper.getInstance();
    private final Context context;

    public CiontekMuxHelper(Context context) {
        Log.d("winrest", "Registering Ciontek Mux helper...");
        // A refused registration is only logged; the instance stays usable for printing, and
        // dispose later asks the controller to remove whichever helper holds the same code.
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("winrest", "Ciontek Mux helper already registered or another registered helper is using the same helper code.");
        }

        this.context = context;
        Log.d("winrest", "Ciontek API Helper version " + posApiHelper.SysApiVerson());
    }

    public int initPrinter(int gray, int fontWidth, int fontHeight) {
        // The SDK takes the last two values in swapped order
        return posApiHelper.PrintInit(gray, fontHeight, fontWidth, 0);
    }

    public int executePrint() {
        return posApiHelper.PrintStart();
    }

    public int requestPrinterState() {
        return posApiHelper.PrintCheckStatus();
    }

    public int printSetFont(byte asciiSize, byte extendSize, byte zoom) {
        // The SDK takes the first two values in swapped order
        return posApiHelper.PrintSetFont(extendSize, asciiSize, zoom);
    }

    public int printAddString(String str) {
        return posApiHelper.PrintStr(str);
    }

    public int printAddLogo(byte[] data) {
        return posApiHelper.PrintLogo(data);
    }

    public int printAddBitmap(byte[] data) {
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Alignment is switched to mode 1 only around this bitmap and set to 0 afterwards, so
        // content added later prints with alignment 0 whatever was set before.
        posApiHelper.PrintSetAlign(1);
        int result = posApiHelper.PrintBmp(image);
        posApiHelper.PrintSetAlign(0);
        return result;
    }

    public int printAddBarCode(String data, int width, int height, boolean isQR) {
        // Any barcode that is not QR is sent as CODE_128.
        String codeType = "CODE_128";
        if (isQR) {
            codeType = "QR_CODE";
        }
        return posApiHelper.PrintBarcode(data, width, height, codeType);
    }

    public int printSetUnderline(boolean enable) {
        if (enable) {
            return posApiHelper.PrintSetUnderline(0x1f);
        }
        else {
            return posApiHelper.PrintSetUnderline(0x00);
        }
    }

    public int printSetBold(boolean enable) {
        if (enable) {
            return posApiHelper.PrintSetBold(1);
        }
        else {
            return posApiHelper.PrintSetBold(0);
        }
    }

    @Override
    public void dispose(Context context) {
        Log.d("winrest", "Unregistering Ciontek Mux helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("winrest", "Ciontek Mux helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_CIONTEK_MUX;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {

    }
}
