/*
 * Hosts a native activity and gives it platform services: storage paths, APK install, DNS lookup,
 * clipboard access, opening files or URLs, barcode scanning through an external scanner app, and
 * NFC reader control. The lifecycle callbacks keep shared state in step. The integration receiver
 * is registered in onCreate and unregistered in onDestroy. The NFC reader is started in onResume
 * and stopped in onPause. Fullscreen window flags are reapplied on create, resume, focus gain and
 * configuration change. Results from launched activities come back through onActivityResult and
 * onNewIntent, which send integration codes to IntegrationController and store the scan text for
 * getBarcodeScanResult.
 */
package com.cysavio.winrest;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.cysavio.winrest.integrations.IntegrationBroadcastReceiver;
import com.cysavio.winrest.integrations.IntegrationConstants;
import com.cysavio.winrest.integrations.IntegrationController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WinrestNativeActivity extends NativeActivity {
    
    /**
     * Selector values accepted by getEnvironmentDirectory; any other number makes it return null.
     */
    private static final int ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES = 1;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS = 2;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD  = 3;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_PICTURES  = 4;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_PHOTOS    = 5;    
    
    /**
     * Modes for barcodeScanner: MODE_INSTALL opens the store search, the two TEST modes only probe
     * and return a boolean, and the others launch the scanner.
     */
    private static final int MODE_NORMAL     = 1;
    private static final int MODE_QRCODE     = 2;
    private static final int MODE_TEST_CAMERA= 3;
    private static final int MODE_TEST_APP   = 4;
    private static final int MODE_INSTALL   = 5;    
    
    /**
     * Scan text written by onActivityResult: null while no result has arrived, empty when the scan
     * was not RESULT_OK, otherwise the scanned text.
     */
    private String barcodeScanResult;
    /**
     * Legacy android.text clipboard service obtained in onCreate; the clipboard helpers do nothing
     * while it is null.
     */
    private ClipboardManager clipboard;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it must be kept in this field
     * between the two calls.
     */
    private BroadcastReceiver integrationReceiver;
    /**
     * SDK level cached in onCreate and read by barcodeScanner to choose the camera feature check.
     */
    private int sdk;

    /**
     * Hides the status and navigation bars, lays content out behind them, and uses sticky
     * immersive mode so the bars reappear only briefly after a swipe; called by setWindowOptions
     * on KitKat and later.
     */
    void setImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                0);
    }

    @Override
    protected void onCreate(Bundle inSavedInstance)
    {
        Log.i("winrest","created");
        super.onCreate(inSavedInstance);
        sdk = Build.VERSION.SDK_INT;
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        integrationReceiver = new IntegrationBroadcastReceiver();
        registerReceiver(integrationReceiver, new IntentFilter("com.cysavio.INTEGRATION_BROADCAST"));
        // The window flags are applied here and again on resume, focus and configuration change,
        // because the system can clear them at those points.
        setWindowOptions(true);
    }

    @Override
    protected void onResume() {
        super.onResume();  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   
            // Pairs with stopReader in onPause, so the reader runs only while the activity is in
            // the foreground.
            WinrestApplication.startReader(this);
        }
        setWindowOptions(true);
    }
    
    @Override
    protected void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   
            WinrestApplication.stopReader(this);
        }        
        super.onPause();
    }    

    @Override
    protected void onDestroy() {
        Log.i("winrest", "Unregistering integration broadcast receiver");
        // Matches the registerReceiver call in onCreate; if the receiver was never registered, the
        // call would throw.
        unregisterReceiver(integrationReceiver);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Passing hasFocus means flags are only reapplied on gaining focus; losing focus changes
        // nothing.
        setWindowOptions(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration inNewConfig)
    {
        super.onConfigurationChanged(inNewConfig);
        setWindowOptions(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // Only winrestfo URIs that have a path are handled; any other incoming intent is
                // ignored without logging.
                if (!"winrestfo".equals(data.getScheme()) || data.getPath() == null) {return;}
                // Takes the last path segment as the code, so a path of "/callback/1234" gives
                // "1234"; a trailing slash gives an empty string, which then fails to parse.
                String codeString = data.getPath().substring(data.getPath().lastIndexOf("/") + 1);
                int integrationCode;
                try {
                    integrationCode = Integer.parseInt(codeString);
                } catch (NumberFormatException ex) {
                    Log.e("winrest","Failed to parse integration code " + codeString);
                    return;
                }
                // Codes below the helpers base are rejected, so only helper integration codes
                // reach the controller.
                if (integrationCode < IntegrationConstants.INTEGRATION_CODE_HELPERS_BASE) {
                    Log.e("winrest", "Error in class URICallbackActivity. Received a message with an invalid integration code. Received code: " + integrationCode);
                    return;
                }
                Log.d("winrest", data.getPath());
                Log.d("winrest", "Sending data to helper class");
                // Passes 0 as the result code because a URI callback carries no activity result.
                IntegrationController.sendDataToHelper(integrationCode, 0, intent);
            }
        }
    }

    /**
     * Does nothing when focus is lost; on gain it uses a raw flag value before KitKat and the
     * immersive sticky flags after.
     */
    private void setWindowOptions(boolean inFocus)
    {
        if ( inFocus )
        {
            View decorView = getWindow().getDecorView();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                decorView.setSystemUiVisibility( 8 );
            }
            else // Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            {
                setImmersiveSticky();
            }
        }
    }

    //--------------- INTERNAL STORAGE ------------------------------------------------------------------------

    public String getExternalFilesDir() {
        // Calls the framework overload with a null type to get the app-specific external files
        // root; the result is null when external storage is unavailable.
        File gescoFilesDir = getExternalFilesDir(null);
        if (gescoFilesDir != null) {
            return gescoFilesDir.getAbsolutePath();
        }
        return null;
    }

    /**
     * Builds the path from the application-level files directory, the optional subdirectory and
     * the file name, then asks the system installer to open the file. For example, "/x/files",
     * "apk" and "app.apk" become "/x/files/apk/app.apk".
     */
    public void installAPK(String subDirectory, String fileName) {        
        if (fileName == null) return;
        if (subDirectory == null) subDirectory = "";
        // Adds a separator only when a subdirectory is given, so an empty subdirectory puts the
        // file directly under the main directory.
        if (!subDirectory.isEmpty() && !subDirectory.endsWith("/")) subDirectory += "/";
        String mainDirectory = WinrestApplication.getExternalFilesDir();
        if (mainDirectory == null) {
            Log.e("winrest", "Error during install: invalid external directory");
            return;            
        }
        
        if (!mainDirectory.endsWith("/")) mainDirectory += "/";            
        try {
            File file = new File(mainDirectory + subDirectory + fileName);
            if (!file.exists()) {
                Log.e("winrest", "Error during install: invalid file");
                return;
            }
            Intent intent = null;
            // From Android N on, the file is shared through a FileProvider content URI with read
            // permission granted; earlier releases use a plain file URI and an explicit
            // package-archive MIME type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(
                WinrestApplication.getAppContext(),                
                WinrestApplication.getAppContext().getPackageName() + ".fileprovider",
                file);
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(contentUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else{
                Uri uri = Uri.fromFile(file);                                
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            Log.i("winrest", "Installing " + file.getAbsolutePath());
            // Any failure, including a FileProvider that does not cover the path or no activity to
            // handle the intent, is caught and logged, so callers get no error back.
            startActivity(intent);                
        } catch (Exception ex) {
            Log.e("winrest", "Error during install: " + ex);
        }
    }    

    /**
     * Maps a selector constant to an absolute public storage path; unknown selectors and any
     * exception both give null.
     */
    public String getEnvironmentDirectory(int directoryType) {        
        String result = null;
        try {        
            if (directoryType == ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES) {
                result = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else if (directoryType == ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            } else if (directoryType == ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
            else if (directoryType == ENVIRONMENT_DIRECTORY_TYPE_PICTURES) {
                    result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();                    
            }
            else if (directoryType == ENVIRONMENT_DIRECTORY_TYPE_PHOTOS) {
                    result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            }            
        } catch (Exception ex) {
            Log.e("winrest", "getEnvironmentDirectory: Exception: " + ex);
            result = null;
        }
        return result;
    }    

    //--------------------- INIT VALUES ------------------------------------------------------------------------
    
    public void init(String key, String value) {
        WinrestInit.init(this, key, value);
    }

    /**
     * Returns the first DNS server found, or an empty string when none is found or an exception is
     * thrown.
     */
    public String getDNS() {
        String dns = "";        
        try {            
            // Before Android O, reads the net.dns1 to net.dns4 system properties through
            // reflection and returns the first non-empty one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                Method method = SystemProperties.getMethod("get", String.class);
                final String[] netdns = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
                for (String dnsFromSystem : netdns) {
                    dns = (String) method.invoke(null, dnsFromSystem);
                    if (dns != null && !dns .isEmpty()) {                                
                        Log.i("winrest", "Found dns: " + dns);
                        return dns;
                    }
                }
            }
            else {
                List<String> servers = new ArrayList<String>();
                List<String> backupServers = new ArrayList<String>();
                ConnectivityManager connMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMan == null) {
                    return dns;
                }
                // Only connected networks are used, and their servers are split by whether the
                // network has a default route.
                for (Network connectedNetwork: connMan.getAllNetworks()) {
                    if (connMan.getNetworkInfo(connectedNetwork).isConnected()) {
                        LinkProperties linkProperties = connMan.getLinkProperties(connectedNetwork);
                        List<InetAddress> dnses = linkProperties.getDnsServers();
                        boolean hasDefaultRoute = linkPropertiesHasDefaultRoute(linkProperties);

                        // Servers of networks with a default route are preferred
                        for (InetAddress dns1 : dnses) {
                            if (hasDefaultRoute) {
                                servers.add(dns1.getHostAddress());
                            }
                            else {
                                backupServers.add(dns1.getHostAddress());
                            }
                        }
                    }
                }
                dns = servers.isEmpty()?backupServers.get(0):servers.get(0);
                if (dns != null && !dns.isEmpty()) {
                    Log.i("winrest", "Found dns: " + dns);
                    return dns;
                }
            }
        } catch (Exception e) {
            Log.e("winrest", "Exception getting dns: " + e.getLocalizedMessage());                    
        }        
        return "";
    }

    /**
     * True when any route in the link properties is a default route; used to rank DNS servers.
     */
    private boolean linkPropertiesHasDefaultRoute(LinkProperties linkProperties) {
        for(RouteInfo route : linkProperties.getRoutes()){
            if(route.isDefaultRoute()) {
                return true;
            }
        }
        return false;
    }


    // CLIPBOARD /////////////////////////////////////////////////////////////////////////////

    public String getClipboardText() {     
        // Returns an empty string, never null, when there is no clipboard service or no text on
        // it.
        String result = "";
        if (clipboard != null) {
            CharSequence text = clipboard.getText();
            if (text != null) {
                result = text.toString();
            }
        }
        return result;
    }

    public void setClipboardText(String value) {
        if (clipboard != null) {
            clipboard.setText(value);
        }
    }

    

    /////////////////////////      SYSTEM URL /////////////////////////////////////////////////

    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);            
        }
        return type;
    }

    public void systemOpen(String filePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only paths ending in .pdf are treated as files under the external files directory;
            // any other string is parsed directly as a URI, such as a web link.
            if (filePath.endsWith(".pdf")) {
                File file = new File(getExternalFilesDir()  + "/" + filePath);
                // If the PDF does not exist, the intent is left with no data but still goes on to
                // the resolve check below.
                if (file.exists()) {
                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)
                            : Uri.fromFile(file);
                    intent.setDataAndType(uri, getMimeType(filePath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            else {
                intent.setData(Uri.parse(filePath));
            }            
            // Starts the intent only when some activity can handle it, so a missing handler is
            // silently skipped instead of throwing.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e("winrest", "systemOpen: Exception: " + ex.getLocalizedMessage());
        }
    }

    ///////////////// BAR CODE SCANNER //////////////////////////////////////////////////////

    public void installBarcodeScanner() {
        // Opens a store search for the scanner app; this is the MODE_INSTALL path of
        // barcodeScanner.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=zxing&c=apps")));        
    }
    
    public boolean barcodeScanner(int mode) {
        // Clears the previous result first, so a poller sees null until onActivityResult stores
        // the new outcome.
        barcodeScanResult = null;        
        boolean result = false;
        try {
            PackageManager manager = getPackageManager();
            if (mode == MODE_INSTALL) {
                installBarcodeScanner();
                result = true;
            }            
            else if (mode == MODE_TEST_CAMERA) {
                // Before JELLY_BEAN_MR1, the back or front camera feature is checked; from that
                // level on, FEATURE_CAMERA_ANY covers both.
                if (sdk < Build.VERSION_CODES.JELLY_BEAN_MR1) {                       
                    if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                        result = true;
                    }
                }
                else {
                    result = manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                }
            }
            else {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                if (mode == MODE_TEST_APP) {
                    // MODE_TEST_APP only checks whether a scanner app handles the SCAN intent and
                    // launches nothing.
                    List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() == 0) {
                        Log.e("winrest", "FAILED TO QUERY INTENT");
                        result = false;
                    }
                    else {
                        result = true;
                    }
                }
                else {
                    if (mode == MODE_QRCODE) {
                        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");                    
                    }
                    // The return value only means the scanner was launched; the scanned text
                    // arrives later in onActivityResult under this request code.
                    startActivityForResult(intent, WinrestApplication.REQUEST_CODE_SCAN_BARCODE);
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.e("winrest", "barcodeScanner: Exception: " + ex);
        }
        // False is returned both for a negative check and for any exception, such as no activity
        // able to handle the scan intent.
        return result;
    }

    public String getBarcodeScanResult() {
        return barcodeScanResult;
    }


    
    //////////////// INTEGRATION /////////////////////////////////////////////////////////


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with a bit set in the integration mask goes to the integration
        // controller, so barcode and other local codes must leave those bits clear.
        if ((requestCode & IntegrationConstants.INTEGRATION_CODE_MASK) != 0) {
            Log.d("winrest", "Calling IntegrationController.sendDataToHelper for request helper code: " + requestCode);
            IntegrationController.sendDataToHelper(requestCode, resultCode, data);
        }
        else {
            if (requestCode == WinrestApplication.REQUEST_CODE_SCAN_BARCODE) {
                try {
                    if (resultCode == Activity.RESULT_OK) {                    
                        // A RESULT_OK with null data throws here; the catch logs it and the result
                        // stays null.
                        barcodeScanResult = data.getStringExtra("SCAN_RESULT");
                    }
                    else {
                        // An empty string tells a poller that the scan ended without a result,
                        // unlike null, which means still pending.
                        barcodeScanResult = "";
                    }
                }
                catch (Exception ex) {
                    Log.e("winrest", "onActivityResult: Exception: " + ex);
                }
            }
        }
    }

    public void openNfcSettings() {
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }


    // nfc

    public void restartNFCReaderMode() {        
        WinrestApplication.stopReader(this);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {          
        }
        WinrestApplication.startReader(this);            
    }

    void bringToFront() {
        try {
            // Moves this activity's task to the foreground with MOVE_TASK_WITH_HOME; any failure,
            // such as a missing permission, is logged and otherwise ignored.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);        
        } catch (Exception ex) {
            Log.e("winrest", "bringToFront: Exception: " + ex);            
        }
        
    }
}
