/*
 * Robolectric tests of the services the main activity offers to its caller. These cover storage
 * folders, APK installs and file opening through FileProvider, DNS choice, the clipboard, barcode
 * scanning through an external app, NFC settings and reader mode, and bringing the task to the
 * front. Before each test the FileProvider cache is emptied and a fresh activity is built. The
 * tests register fake viewers, networks, features or a scanner app in the shadows, call the
 * activity, and read the started Intents back from ShadowActivity.
 */
package com.cysavio.winrest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.cysavio.stubs.ScannerApp;
import com.cysavio.stubs.ShadowTaskSwitcher;
import com.cysavio.winrest.integrations.AndroidNFCHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityServicesTest {
    /**
     * The cast only holds when the test's manifest names WinrestApplication as the application
     * class.
     */
    private final WinrestApplication app = (WinrestApplication) RuntimeEnvironment.getApplication();
    private WinrestNativeActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void startActivity() {
        // FileProvider keeps the folders that it found in a static, as a process does; each test's
        // device has new ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup drives the activity through create, start and resume, so every test works on a
        // resumed activity.
        activity = Robolectric.buildActivity(WinrestNativeActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
    }

    /**
     * Creates an empty file under the app's external files folder and makes its parent folders.
     * The assert fails if the path already exists, so each path can be used once per test.
     */
    private File externalFile(String path) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Registers a fake ACTION_VIEW activity for one scheme, and for a MIME type when one is given,
     * so that systemOpen can find a handler. The scheme in the class name gives each call its own
     * component, so the filters of two calls do not merge.
     */
    private void installViewer(String scheme, String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View" + scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void folders() {
        // The no-argument getExternalFilesDir returns the app folder's absolute path as a string.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), activity.getExternalFilesDir());
        // Codes 1 to 5 select the storage root, Documents, Downloads, Pictures and DCIM; any other
        // code, such as 6, gives null.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getEnvironmentDirectory(1));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
                activity.getEnvironmentDirectory(2));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                activity.getEnvironmentDirectory(3));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                activity.getEnvironmentDirectory(4));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
                activity.getEnvironmentDirectory(5));
        assertNull(activity.getEnvironmentDirectory(6));
    }

    @Test
    public void installApkHandsTheFileToTheInstallerThroughTheFileProvider() throws Exception {
        File apk = externalFile("sub/x.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});

        // The folder and the file name are joined under the external files folder, and the file is
        // offered to the installer through a content URI.
        activity.installAPK("sub", "x.apk");

        Intent install = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The read grant lets the installer open the content URI. Reading it back must give the
        // file's exact bytes.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }

        // A missing file or a null name starts nothing, as the null check below shows.
        activity.installAPK("sub", "missing.apk");
        activity.installAPK("sub", null);
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void systemOpenViewsPdfsAndLinksWhenSomethingCanShowThem() throws Exception {
        File report = externalFile("report.pdf");
        // With no MIME mapping and no viewers installed, neither the PDF nor the link starts an
        // activity.
        activity.systemOpen("report.pdf");
        activity.systemOpen("https://cysavio.com/manual");
        assertNull(shadowActivity.getNextStartedActivity());

        // Both the extension mapping and a content-scheme viewer for that type are needed before
        // the PDF resolves.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        installViewer("content", "application/pdf");
        installViewer("https", null);
        Files.write(report.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        activity.systemOpen("report.pdf");
        Intent pdf = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The PDF is handed over as a content URI with its type set and a read grant, and it reads
        // back as the file's bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(pdf.getData())) {
            assertArrayEquals(Files.readAllBytes(report.toPath()), in.readAllBytes());
        }

        activity.systemOpen("https://cysavio.com/manual");
        // A link is passed on unchanged as the data of the view Intent.
        assertEquals("https://cysavio.com/manual", shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void dnsPrefersTheNetworkWithADefaultRoute() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        shadow.clearAllNetworks();
        // With no networks, the result is an empty string and not null.
        assertEquals("", activity.getDNS());

        addNetwork(shadow, 1, "192.0.2.53", false);
        // A single network is used even without a default route.
        assertEquals("192.0.2.53", activity.getDNS());
        addNetwork(shadow, 2, "198.51.100.53", true);
        // Once another network has a default route, its DNS server wins over the first network.
        assertEquals("198.51.100.53", activity.getDNS());
    }

    private static void addNetwork(ShadowConnectivityManager shadow, int id, String dns, boolean defaultRoute)
            throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan" + id);
        properties.setDnsServers(List.of(InetAddress.getByName(dns)));
        properties.addRoute(new RouteInfo(new IpPrefix(defaultRoute ? "0.0.0.0/0" : "203.0.113.0/24"),
                null, "wlan" + id, RouteInfo.RTN_UNICAST));
        shadow.setLinkProperties(network, properties);
    }

    @Test
    public void clipboardGivesBackTheText() {
        activity.setClipboardText("Mesa 12");
        assertEquals("Mesa 12", activity.getClipboardText());
    }

    @Test
    public void barcodeScannerScansWithTheScannerApp() {
        // Code 4 reports whether the scanner app is installed, so it turns true only after
        // install.
        assertFalse(activity.barcodeScanner(4));
        ScannerApp scanner = ScannerApp.install(app);
        assertTrue(activity.barcodeScanner(4));

        assertTrue(activity.barcodeScanner(1));
        // Code 1 starts a scan, and the stub delivers the code as a result that
        // getBarcodeScanResult returns.
        assertTrue(scanner.scan(activity, "5601234567890"));
        assertEquals("5601234567890", activity.getBarcodeScanResult());

        assertTrue(activity.barcodeScanner(2));
        // Code 2 starts the scanner for a result with request code 2 and the QR_CODE_MODE scan
        // mode.
        ShadowActivity.IntentForResult request = shadowActivity.peekNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        assertEquals("QR_CODE_MODE", request.intent.getStringExtra("SCAN_MODE"));
        shadowActivity.getNextStartedActivityForResult();
        // Until a result arrives the stored result is null. A cancelled scan stores an empty
        // string, which tells cancel apart from pending.
        assertNull(activity.getBarcodeScanResult());
        shadowActivity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", activity.getBarcodeScanResult());
    }

    @Test
    public void barcodeScannerCameraCheckAndStoreSearch() {
        // Code 3 reports whether the device has any camera feature.
        assertFalse(activity.barcodeScanner(3));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(activity.barcodeScanner(3));

        // Code 5 opens a store search for a scanner app.
        assertTrue(activity.barcodeScanner(5));
        assertEquals("http://play.google.com/store/search?q=zxing&c=apps",
                shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void nfcSettingsReaderModeRestartAndBringToFront() {
        activity.openNfcSettings();
        // openNfcSettings starts the system NFC settings screen.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowActivity.getNextStartedActivity().getAction());

        TestDevice.giveNfcAdapter(app);
        AndroidNFCHelper nfc = new AndroidNFCHelper();
        // Reader mode is switched on only while a live AndroidNFCHelper exists. After dispose, the
        // same restart call leaves reader mode off.
        activity.restartNFCReaderMode();
        assertTrue(shadowOf(WinrestApplication.getNfcAdapter()).isInReaderMode());
        nfc.dispose(app);
        activity.restartNFCReaderMode();
        assertFalse(shadowOf(WinrestApplication.getNfcAdapter()).isInReaderMode());

        activity.bringToFront();
        // ShadowTaskSwitcher records which task was moved to the front, and that must be the
        // activity's own task.
        ShadowTaskSwitcher tasks = Shadow.extract(activity.getSystemService(Context.ACTIVITY_SERVICE));
        assertEquals(activity.getTaskId(), tasks.frontTaskId);
    }
}
