/*
 * Connects the app to a separately installed service for the printer, NFC reader and LED, bound
 * through an AIDL interface, and to an external payment activity that is launched for a result.
 * initService finds an installed payment package from a live or test list, then starts and binds
 * the service. The connection callback moves the status to idle once bound. Printing follows idle,
 * then receiving printer data (initPrinter), then printing (print), then idle again when
 * getPrintResult returns 0; failures move it to the error state, and each status change drives the
 * red LED. Payment results arrive through onData into a shared answer array that stays flagged
 * until getTpaAnswer is read.
 */
package com.cysavio.winrest.integrations;

import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.cysavio.nexgoservice.INexGoService;
import com.cysavio.winrest.WinrestApplication;
import com.cysavio.winrest.WinrestNativeActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class NexGoPOSHelper extends IntegrationHelperBase {
    /**
     * Internal state of the bound service; getServiceStatus maps it to the integers 0 to 4 for
     * callers. The printer methods check it, so their calls must follow the idle, receiving,
     * printing order.
     */
    private enum NEXGO_STATUS {
        STATUS_OFFLINE,             //NexGo service is unbinded.
        STATUS_IDLE,                //NexGo service is up and running.
        STATUS_RECEIVING_PRINTER_DATA,
        STATUS_PRINTING,
        STATUS_ON_ERROR}

    /**
     * Keys for the bundle sent to the payment activity and for the extras read back from its
     * result Intent.
     */
    private static final String REQUEST_KEY = "REQUEST_KEY";
    private static final String PACKAGE_ID = "PACKAGE_ID";
    private static final String REQUEST_RESPONSE = "RETURN_VALUE_BOOLEAN";
    private static final String CALLIN_AMOUNT_KEY = "CALL_IN_AMOUNT";
    private static final String CALLIN_ERROR_KEY = "CALL_IN_ERROR";
    private static final String DATA_MPOS = "DATA_MPOS";
    private static final String BASE64REFERENCE = "BASE64REFERENCE";
    private static final String CALLIN_DATE_KEY= "CALL_IN_DATE";
    private static final String CALLIN_REF = "CALL_IN_REF";
    private static final String CALLIN_STATUS_KEY = "CALL_IN_STATUS";
    private static final String BYPASS_INSERT_VALUE = "lockAmountValue";

    /**
     * Slot indexes into tpaAnswer; SIBS_ANSWER_COUNT is the slot count that sizes the array.
     */
    private final int SIBS_ACTIVITY_RESULT = 0;
    private final int SIBS_ANSWER_STATUS = 1;
    private final int SIBS_ANSWER_ERROR_CODE = 2;
    private final int SIBS_ANSWER_DATE = 3;
    private final int SIBS_ANSWER_REFERENCE = 4;
    private final int SIBS_ANSWER_AMOUNT = 5;
    private final int SIBS_ANSWER_COUNT = 6;

    /**
     * Candidate payment packages searched when mLiveFlag is false. The first match comes from the
     * order of installed applications, not from the order of this list.
     */
    private final String[] SIBS_MPOS_QLY_PACKAGE_NAME = {
            "pt.sibs.android.mpos.sibsPagamentosQly.NexGo",
            "pt.sibs.android.mpos.bcpqly.NexGo",
            "pt.sibs.android.mpos.bstqly.NexGo",
            "pt.sibs.android.mpos.cgdqly.NexGo",
            "pt.sibs.android.mpos.montepioQLY.NexGo",
            "pt.sibs.android.mpos.redunicreQLY.NexGo",
            "pt.sibs.android.mpos.nbqly.NexGo"};

    /**
     * Candidate payment packages searched when mLiveFlag is true.
     */
    private final String[] SIBS_MPOS_PRD_PACKAGE_NAME = {
            "pt.sibs.android.mpos.sibsPagamentosPrd.NexGo",
            "pt.sibs.android.mpos.NexGo",
            "pt.sibs.android.mposBST.NexGo",
            "pt.sibs.android.mposCGD.NexGo",
            "pt.sibs.android.mpos.montepioPRD.NexGo",
            "pt.sibs.android.mpos.redunicrePRD.NexGo",
            "pt.sibs.android.mpos.nb.NexGo"};

    /**
     * Activity class launched inside whichever candidate package searchMPOSPackage found.
     */
    private final String SIBS_MPOS_CLASS_NAME = "pt.sibs.android.mpos.activities.MainActivity";
    /**
     * LED indexes passed to setLedState; setNexgoStatus switches the red one for the error state.
     */
    private final int NEXGO_LED_RED = 0;
    private final int NEXGO_LED_GREEN = 1;
    private final int NEXGO_LED_YELLOW = 2;
    /**
     * Results from the NFC calls: 2 means checkNfcData filled a buffer, and -3 is also returned
     * locally when the service is unbound or a remote call fails.
     */
    private final static int NEXGO_NFC_HAS_DATA = 2;
    private final static int NEXGO_NFC_ON_ERROR = -3;


    /**
     * Null until onServiceConnected runs and again after a disconnect, so every method checks it
     * before calling through.
     */
    private INexGoService nexGoService;
    private NEXGO_STATUS nexgoStatus;
    /**
     * Whether the red LED is assumed lit. initService sets it to true so the first non-error
     * status after binding switches the LED off.
     */
    private boolean errorLedOn;
    /**
     * Set by onData and cleared by getTpaAnswer; this is the flag that hasData reports.
     */
    private boolean hasTpaAnswer;
    /**
     * Reused for every payment: onData overwrites the slots in place, and getTpaAnswer returns
     * this same array.
     */
    private String[] tpaAnswer = new String[SIBS_ANSWER_COUNT];
    /**
     * Empty string when no candidate package is installed; null until initService runs the search.
     */
    private String sibsMPOSPackageName;

    private Context context;
    private boolean mLiveFlag;
    /**
     * Tracks whether bindService succeeded, so dispose unbinds only a live binding.
     */
    private boolean nexGoServiceBound;

    /**
     * A failed registration is only logged, and construction goes on. The status starts as
     * OFFLINE, and no LED call is made because no service is bound yet.
     */
    public NexGoPOSHelper(){
        Log.d("winrest", "Registering NexGo POS helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("winrest", "NexGo POS helper already registered or another registered helper is using the same helper code.");
        setNexgoStatus(NEXGO_STATUS.STATUS_OFFLINE);
    }

    /**
     * Returns true once the bind request is accepted, but the service is usable only after
     * onServiceConnected fires asynchronously. Until then the status stays OFFLINE and initPrinter
     * returns false. The context is kept and later cast by startPayment, so it must be a
     * WinrestNativeActivity.
     */
    public boolean initService(Context context, boolean mLiveFlag) {
        //Validate current android version for this service
        if(WinrestApplication.deviceAPIVersion < Build.VERSION_CODES.KITKAT){
            Log.e("winrest", "NexGo Service needs API Level greater or equal to 19");
            return false;
        }

        // Resets per-session state so that an old binding or payment answer from an earlier call
        // is not reused.
        nexGoService = null;
        this.context = context;
        this.mLiveFlag = mLiveFlag;
        hasTpaAnswer = false;
        errorLedOn = true;

        Log.d("winrest", "Searching for NexGo packages...");
        // The package is searched before binding, so a device without the payment app never binds
        // the service.
        if(searchMPOSPackage() == false){
            Log.e("winrest", "No NexGo packages found");
            return false;
        }
        Log.d("winrest", "Found package " + sibsMPOSPackageName);
        Log.d("winrest", "Binding to NexGoService...");

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.cysavio.nexgoservice", "com.cysavio.nexgoservice.NexGoService"));
        // Starting the service as well as binding it keeps it running on its own lifecycle, not
        // only while this binding exists.
        context.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; a false result means the bind was
        // rejected, and the helper stays OFFLINE.
        if(context.bindService(intent, nexGoConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("winrest", "Binded with NexGoService");
            nexGoServiceBound = true;
        }
        else{
            Log.e("winrest", "Bind to NexGoService failed");
            return false;
        }
        return true;
    }

    private boolean searchMPOSPackage(){
        String[] availablePackageNames;
        if(mLiveFlag)
            availablePackageNames = SIBS_MPOS_PRD_PACKAGE_NAME;
        else
            availablePackageNames = SIBS_MPOS_QLY_PACKAGE_NAME;

        // Flag 0 asks only for basic application info, which is enough because only packageName is
        // compared.
        List<ApplicationInfo> installedApplications = context.getPackageManager().getInstalledApplications(0);
        sibsMPOSPackageName = "";
        // The outer loop walks installed apps, and the inner loop compares each one against every
        // candidate. For example, if only the second live candidate is installed, the outer loop
        // reaches it, the inner break sets the field, and the check below stops the outer loop.
        for(ApplicationInfo info : installedApplications){
            String appPackageName = info.packageName;
            for(String s : availablePackageNames){
                if(s.equals(appPackageName)){
                    sibsMPOSPackageName = s;
                    break;
                }
            }
            if(!"".equals(sibsMPOSPackageName))
                break;
        }

        if("".equals(sibsMPOSPackageName))
            return false;

        return true;
    }

    /**
     * The connect and disconnect callbacks are the only places that set or clear nexGoService from
     * the binder.
     */
    private ServiceConnection nexGoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("winrest", "NexGoService disconnected");
            nexGoService = null;
            // OFFLINE blocks the printer methods until a reconnect sets the status back to IDLE.
            setNexgoStatus(NEXGO_STATUS.STATUS_OFFLINE);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("winrest", "NexGoService connected");
            nexGoService = INexGoService.Stub.asInterface(service);

            try {
                // A remote failure here is only logged, and the status still becomes IDLE.
                nexGoService.initService();
            } catch (RemoteException e) {
                Log.e("winrest", "NexGoService has returned a RemoteException");
                e.printStackTrace();
            }

            setNexgoStatus(NEXGO_STATUS.STATUS_IDLE);
        }
    };

    /**
     * OFFLINE falls through to the default, so 0 means not connected.
     */
    public int getServiceStatus(){
        switch(nexgoStatus){
            case STATUS_IDLE:
                return 1;
            case STATUS_RECEIVING_PRINTER_DATA:
                return 2;
            case STATUS_PRINTING:
                return 3;
            case STATUS_ON_ERROR:
                return  4;
            default:
                return 0;
        }
    }

    /**
     * Opens a print job; this is the only way into RECEIVING_PRINTER_DATA, so every append, feed,
     * cut and print call must come after it.
     */
    public boolean initPrinter(){
        //Give error if not in IDLE state
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_IDLE) ||
            nexGoService == null)
            return false;

        try {
            if (!nexGoService.initPrinter()) {
                setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
                return false;
            }
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return false;
        }
        //Start receiving on success.
        setNexgoStatus(NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA);
        return true;
    }

    /**
     * Works in any state. A negative result moves to the error state, and a non-negative one
     * recovers only from the error state, so polling during a print job does not disturb PRINTING.
     * Without a service it returns -1010, and on a remote failure it returns -1007.
     */
    public int getPrinterStatus(){
        if(nexGoService == null){
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1010;
        }

        try {
            int resultNex =  nexGoService.getPrinterStatus();
            if(resultNex < 0){
                Log.e("winrest", "Error on printer status: " + resultNex);
                setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            }
            else{
                if(nexgoStatus == NEXGO_STATUS.STATUS_ON_ERROR)
                    setNexgoStatus(NEXGO_STATUS.STATUS_IDLE);
            }
            return resultNex;
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1007;
        }
    }

    /**
     * The buffering calls from here to cutPaper share one rule: they are accepted only while
     * receiving data. A remote failure in them returns false but leaves the status unchanged.
     */
    public boolean setPrinterGrayLevel(int level){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.setPrinterGrayLevel(level);
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean appendString(String text, int fontSize, boolean isBold, boolean autoStretch){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.appendString(text, fontSize, isBold, autoStretch);
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean appendBitmap(byte[] img){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.appendBitmap(img);
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean appendBarcode(String barcode){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.appendBarcode(barcode);
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean appendQRCode(String qrCode){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.appendQRCode(qrCode);
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The feed count is forwarded as given; any range check is left to the service.
     */
    public boolean feedPaper(int feedCount){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.feedPaper(feedCount);
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean cutPaper(){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.cutPaper();
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A successful call moves to PRINTING, after which the append calls are refused and
     * getPrintResult must be polled. A remote failure moves to the error state.
     */
    public boolean print(){
        //Only accepted when receiving data
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA) ||
                nexGoService == null)
            return false;

        try {
            nexGoService.print();
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return false;
        }
        setNexgoStatus(NEXGO_STATUS.STATUS_PRINTING);
        return true;
    }

    //Gets the result of the current print job.
    public int getPrintResult(){
        //Return normal result value if not printing
        if(!(nexgoStatus == NEXGO_STATUS.STATUS_PRINTING))
            return 0;

        // Outside PRINTING it returns 0 at once. A positive service result leaves the status at
        // PRINTING so the caller keeps polling, 0 returns it to IDLE, and a negative value moves
        // it to the error state. It returns -1010 without a service and -1007 on a remote failure.
        if(nexGoService == null){
            Log.e("winrest", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1010;
        }

        try {
            int resultNex =  nexGoService.getPrintResult();
            if(resultNex < 0){
                Log.e("winrest", "Error on printer result: " + resultNex);
                setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            }
            else if(resultNex == 0)
                setNexgoStatus(NEXGO_STATUS.STATUS_IDLE);
            return resultNex;
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1007;
        }

    }




    /**
     * Passes the timeout through and returns the service's code. This does not change the status,
     * unlike a missing service.
     */
    public int requestNfcReading(int timeout){
        if(nexGoService == null){
            Log.e("winrest", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return NEXGO_NFC_ON_ERROR;
        }

        try {
            return nexGoService.requestNfcReading(timeout);
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }
        return NEXGO_NFC_ON_ERROR;
    }

    /**
     * Reads into a private 16-byte buffer, and copies it out only when the result is 2. The
     * caller's array must then hold at least 16 bytes, or arraycopy throws; for any other result
     * it is left untouched.
     */
    public int checkNfcData(byte[] data){
        byte[] aux = new byte[16];
        if(nexGoService == null){
            Log.e("winrest", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return NEXGO_NFC_ON_ERROR;
        }

        try {
            int result = nexGoService.checkNfcData(aux);
            if(result == NEXGO_NFC_HAS_DATA)
                System.arraycopy(aux, 0, data, 0, 16);
            return result;
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }
        return NEXGO_NFC_ON_ERROR;
    }

    /**
     * A remote failure is only logged; the status is set to error only when no service is bound.
     */
    public void cancelNfcReading(){
        if(nexGoService == null){
            Log.e("winrest", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return;
        }

        try {
            nexGoService.cancelNfcReading();
        } catch (RemoteException e) {
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        Log.d("winrest", "NexGoPOSHelper - Receiving result from SIBS activity with result code " + resultCode);

        String errorCode = "", status = "", date = "", reference = "", amount = "";
        if(data != null && data.getExtras() != null){
            if(data.getExtras().containsKey(CALLIN_ERROR_KEY)) errorCode = data.getExtras().getString(CALLIN_ERROR_KEY);
            if(data.getExtras().containsKey(CALLIN_STATUS_KEY)) status = data.getExtras().getString(CALLIN_STATUS_KEY);
            if(data.getExtras().containsKey(CALLIN_DATE_KEY)) date = data.getExtras().getString(CALLIN_DATE_KEY);
            if(data.getExtras().containsKey(CALLIN_AMOUNT_KEY)) amount = data.getExtras().getString(CALLIN_AMOUNT_KEY);
            if(data.getExtras().containsKey(CALLIN_REF)) reference = data.getExtras().getString(CALLIN_REF);
        }

        // Slot 0 holds the Android result code as text, such as "-1" for RESULT_OK or "0" for
        // RESULT_CANCELED.
        tpaAnswer[SIBS_ACTIVITY_RESULT] = String.valueOf(resultCode);
        tpaAnswer[SIBS_ANSWER_STATUS] = status;
        tpaAnswer[SIBS_ANSWER_ERROR_CODE] = errorCode;
        tpaAnswer[SIBS_ANSWER_DATE] = date;
        tpaAnswer[SIBS_ANSWER_REFERENCE] = reference;
        tpaAnswer[SIBS_ANSWER_AMOUNT] = amount;
        hasTpaAnswer = true;
    }

    @Override
    public boolean hasData() {
        return hasTpaAnswer;
    }

    /**
     * Repeating the current status is ignored, so LED commands are sent only on real changes.
     * Entering the error state lights red. Any other change turns red off only if errorLedOn is
     * set. For example, after initService, the move to IDLE on connect sends one red-off call and
     * clears the flag.
     */
    private void setNexgoStatus(NEXGO_STATUS newStatus){
        if(nexgoStatus == newStatus)
            return;

        Log.d("winrest", "NexGo Service Status set to: " + newStatus);
        nexgoStatus = newStatus;
        //LED can only be set while bound to the service
        if(nexGoService == null)
            return;
        try{
            if(newStatus == NEXGO_STATUS.STATUS_ON_ERROR){
                nexGoService.setLedState(NEXGO_LED_RED, true);
                errorLedOn = true;
            }
            else if(errorLedOn){
                nexGoService.setLedState(NEXGO_LED_RED, false);
                errorLedOn = false;
            }

        }catch(RemoteException e){
            Log.e("winrest", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }
    }

    /* MPOS methods*/

    public boolean startPayment(String refStr, int value) {
        // Builds a JSON body with the amount as a Locale.US integer, then Base64-encodes it. For
        // example, value 1250 with reference "A1" gives {"ammount":"1250","reference":"A1"}, with
        // the key spelled as the payment app reads it here. Any exception, including a failed cast
        // of the context, is caught, and false is returned.
        try {
            Log.d("winrest", "NexGoPOSHelper - Setting amount of " + value);
            String json = String.format(Locale.US, "{\"ammount\":\"%d\",\"reference\":\"%s\"}", value, refStr);
            Log.d("winrest", "NexGoPOSHelper JSON message: " + json);
            String base64 = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            //Create data bundle
            Log.d("winrest", "NexGoPOSHelper - Creating bundle...");
            Bundle bundle = new Bundle();
            bundle.putString(PACKAGE_ID, WinrestApplication.ApplicationID);
            bundle.putBoolean(REQUEST_RESPONSE, true);
            bundle.putString(BASE64REFERENCE, base64);
            // The integration code is both the REQUEST_KEY extra and the request code of
            // startActivityForResult, which is how the result is tied back to this helper.
            bundle.putInt(REQUEST_KEY, getIntegrationCode());
            bundle.putBoolean(BYPASS_INSERT_VALUE, true);

            Log.d("winrest", "Bundle data: " + bundle.toString());


            //Create intent to SIBS MPOS activity
            Log.d("winrest", "NexGoPOSHelper - Creating intent...");
            Intent intent = new Intent();
            intent.setClassName(sibsMPOSPackageName, SIBS_MPOS_CLASS_NAME);
            TaskStackBuilder.create(context).addNextIntent(intent);
            // SINGLE_TOP reuses the payment activity if it is already on top rather than stacking
            // a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The whole bundle travels as a single extra under DATA_MPOS, not as separate extras.
            intent.putExtra(DATA_MPOS, bundle);

            //Call SIBS activity
            Log.d("winrest", "NexGoPOSHelper - Calling SIBS payment activity...");
            ((WinrestNativeActivity)context).startActivityForResult(intent, getIntegrationCode());
        } catch(Exception e){
            Log.e("winrest", "EXCEPTION ON STARTPAYMENT " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Clears the flag so hasData reports false until the next onData. The returned array is the
     * live field and is overwritten by the next payment.
     */
    public String[] getTpaAnswer(){
        hasTpaAnswer = false;
        return tpaAnswer;
    }

    @Override
    public void dispose(Context context) {
        // A failed unregister is only logged, and the unbind below still runs.
        Log.d("winrest", "Unregistering NexGo POS helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("winrest", "NexGo POS helper was not unregistered!");
        // Only after a successful bind from initService, because Android throws
        // IllegalArgumentException when unbinding a connection that is not bound.
        // onServiceDisconnected is not called here, so the status is not reset to OFFLINE.
        if (nexGoServiceBound) {
            context.unbindService(nexGoConnection);
            nexGoServiceBound = false;
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_NEXGO_POS;
    }
}
