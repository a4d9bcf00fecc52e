/*
 * Extracts bundled assets to app storage on first start and after each change of the asset version
 * key. init compares the key in key.txt with the one saved in the WinrestPreferences preferences.
 * On a mismatch it walks the asset tree recursively from the root, copying only allowed top-level
 * entries and skipping copy-once paths that already exist. It then copies the helper executable
 * suited to the API level and marks it executable. Copy failures set the shared copyFailed flag,
 * which decides whether the new key is saved, and init ends by preparing a Looper on the calling
 * thread.
 */
package com.cysavio.winrest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WinrestInit {

    /**
     * Top-level asset names that may be copied; everything below them is copied without further
     * name filtering.
     */
    private static final String[] allowedAssets = {"config", "files", "temp", "plugins", "www", "winrest.ini"};
    /**
     * Paths are relative to the asset root. An existing file or folder at one of these paths is
     * left untouched, and for a folder such as files/data the whole subtree is skipped.
     */
    private static final String[] copyOnceAssets = {
            // Only copy configuration files once (on first install)
            "files/data",
            "files/images/7up.bmp",
            "files/images/bud.bmp",
            "files/images/carlsber.bmp",
            "files/images/cerveja.bmp",
            "files/images/cocacola.bmp",
            "files/images/fanta.bmp",
            "files/images/sagres.bmp",
            "files/images/sbock.bmp",
            "files/images/schwps.bmp",
            "files/images/sumol.bmp",
            "files/images/tuborg.bmp",
            "winrest.ini",
            "config/wrstsc00.799",
            "config/wrstsc00.810",
            "config/wrstsc00.820",
            "config/wrstsc00.830",
            "config/wrstsc00.lic",
            "config/wrstsc01.000"
    };
    /**
     * Both lists hold paths relative to the asset root; copyExecutableAssets uses one or the other
     * depending on the API level.
     */
    private static final String[] executableAssets = {"plugins/wbrowser/wbrowser"};
    private static final String[] nonPIExecutableAssets = {"plugins/wbrowser/wbrowser.nopie"};
    /** Set when an asset could not be copied, so the version key is not stored. */
    private static boolean copyFailed;

    /**
     * @param context     Android context used to extract the assets
     * @param sDataDir    destination directory for the assets
     * @param sExecDir    destination directory for the executable assets
     */
    public static void init(Context context, String sDataDir, String sExecDir) {
        AssetManager assetManager = context.getAssets();
        AssetManagerHelper assetManagerHelper = new AssetManagerHelper(assetManager);
        SharedPreferences pref = context.getSharedPreferences("WinrestPreferences", Context.MODE_PRIVATE);

        String currentKey = pref.getString("key", "");
        String newKey = getKey(assetManager);
        Log.i(WinrestApplication.TAG, "Version key: " + newKey);

        Log.i(WinrestApplication.TAG, "API Version: " + Build.VERSION.SDK_INT);

        // A null key, from a missing or short key.txt, forces the copy on every start.
        if (newKey == null || !currentKey.equals(newKey)) {
            Log.i(WinrestApplication.TAG, "Copying files from assets");
            // Reset before copying because the flag is static and may still hold a failure from an
            // earlier init.
            copyFailed = false;
            copyAssets(assetManagerHelper, sDataDir);

            Log.i(WinrestApplication.TAG, "Copying executable files from assets");
            copyExecutableAssets(assetManagerHelper, sExecDir);

            // Written only after both copies succeed, so if a copy fails or the process dies while
            // copying, the copy is redone on the next start.
            if (!copyFailed) pref.edit().putString("key", newKey).commit();
        }

        // Prepare a Looper for the current thread
        try {
            // Looper.prepare throws if the thread already has a Looper, so a repeated init on the
            // same thread only logs the error.
            Looper.prepare();
        } catch (Exception e) {
            Log.e(WinrestApplication.TAG, e.getMessage());
        }
    }

    /**
     * Reads up to 32 bytes, looping because read may return fewer than asked. A string is returned
     * only when the last read returned bytes. A file of 32 or more bytes therefore yields its
     * first 32, while a shorter file ends with read returning -1 and yields null, as does any open
     * or read error.
     */
    private static String getKey(AssetManager assetManager) {
        byte[] key = new byte[32];
        int count = 0;
        try (InputStream inputStream = assetManager.open("key.txt")) {
            int r;
            do {
                r = inputStream.read(key, count, 32 - count);
                count += r;
            } while (count < 32 && r > 0);
            if (r > 0) {
                // Decoded with the platform default charset.
                return new String(key);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies executable binary files declared into "executableAssets"
     * string array constant.
     */
    private static void copyExecutableAssets(AssetManagerHelper assetManagerHelper, String sDataDir) {
        String[] foundExecutableAssets = null;

        boolean copyPieProprietary = false;
        // API 16 and later use the PIE binary; older levels get the .nopie build, saved without
        // that suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) copyPieProprietary = true;
        if (copyPieProprietary) {
            foundExecutableAssets = executableAssets;
            Log.i(WinrestApplication.TAG, "PIE executable files");
        } else {
            foundExecutableAssets = nonPIExecutableAssets;
            Log.i(WinrestApplication.TAG, "non-PIE executable files");
        }

        for (String assetFilename : foundExecutableAssets) {
            String assetOutputFilename = assetFilename;
            // Strips the six characters of ".nopie", so plugins/wbrowser/wbrowser.nopie is written
            // as plugins/wbrowser/wbrowser.
            if (!copyPieProprietary && assetFilename.endsWith(".nopie"))
                assetOutputFilename = assetFilename.substring(0, assetFilename.length() - 6);
            String assetFullPath = sDataDir + "/" + assetOutputFilename;
            File assetFullDir = new File(assetFullPath).getParentFile();
            // Parent folders are created here because this copy does not pass through the folder
            // creation in copyFileOrDir.
            if ((assetFullDir != null) && (!assetFullDir.exists())) {
                assetFullDir.mkdirs();
            }
            copyFile(assetManagerHelper, assetFilename, sDataDir, assetOutputFilename);
            // Sets the executable bit for the owner on the written path.
            new File(assetFullPath).setExecutable(true);
        }
    }

    /**
     * Copy allowed Winrest assets from APK to app's "files" folder
     */
    private static void copyAssets(AssetManagerHelper assetManagerHelper, String sDataDir) {
        // Starts at the asset root, whose empty path sends the first level through the
        // allowedAssets filter.
        copyFileOrDir(assetManagerHelper, "", sDataDir);
    }

    private static void copyFileOrDir(AssetManagerHelper assetManagerHelper, String path, String sDataDir) {
        String assets[] = null;
        try {
            assets = assetManagerHelper.list(path);
            // An entry with no children is treated as a file.
            if (assets.length == 0) {
                copyFile(assetManagerHelper, path, sDataDir);
            } else {
                String fullPath = sDataDir + "/" + path;
                File dir = new File(fullPath);
                // mkdir is enough here because the recursion creates each parent before its
                // children.
                if (!dir.exists())
                    dir.mkdir();
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // Children of the root are named without a leading slash, e.g. config, and
                    // children of config become config/name.
                    if (path.isEmpty())
                        p = "";
                    else
                        p = path + "/";

                    // Skipped entries are not recursed into, so a refused folder hides all of its
                    // contents.
                    if (!canCopyAsset(path, p + assets[i], sDataDir)) continue;

                    copyFileOrDir(assetManagerHelper, p + assets[i], sDataDir);
                }
            }
        } catch (IOException ex) {
            // A listing failure abandons the rest of this folder but not its siblings, and it
            // keeps the new key from being saved.
            copyFailed = true;
            Log.e(WinrestApplication.TAG, "I/O Exception", ex);
        }
    }

    private static void copyFile(AssetManagerHelper assetManagerHelper, String filename, String sDataDir) {
        copyFile(assetManagerHelper, filename, sDataDir, filename);
    }

    /**
     * Copy asset file sAssetName to the destination sDataDir with filename sOutputName.
     */
    private static void copyFile(AssetManagerHelper assetManagerHelper, String sAssetName, String sDataDir, String sOutputName) {
        // Guards the root path, which reaches here if the asset root lists nothing.
        if (sAssetName.isEmpty()) {
            return;
        }
        final String destFileName = sDataDir + "/" + sOutputName;
        Log.i(WinrestApplication.TAG, "Copying file " + sAssetName);
        try (InputStream in = assetManagerHelper.open(sAssetName);
             OutputStream out = new FileOutputStream(destFileName)) {
            copyFile(in, out);
            out.flush();
        } catch (Exception e) {
            // Errors are logged and the version key is not stored; copying continues with the
            // next asset.
            copyFailed = true;
            Log.e(WinrestApplication.TAG, e.getMessage());
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * path is the parent and p the full child path. Only children of the root are checked against
     * allowedAssets, so config passes while key.txt does not.
     */
    private static boolean isAllowedAsset(String path, String p) {
        // Not inside a folder? (only allow in allowedAssets)
        if (path.isEmpty()) {
            for (String assetFolder : allowedAssets) {
                if (assetFolder.equals(p)) return true;
            }
            return false;
        }
        return true;
    }

    private static boolean canCopyAsset(String path, String p, String sDataDir) {
        // Check if path is allowed
        if (!isAllowedAsset(path, p)) return false;

        // Check if asset can be copied to
        if (!canOverwriteAsset(p, sDataDir)) return false;

        return true;
    }

    /**
     * Uses an exact string match, so each path must be listed in the same relative form that
     * copyFileOrDir builds.
     */
    private static boolean isCopyOnceAsset(String p) {
        for (String assetFile : copyOnceAssets) {
            if (assetFile.equals(p)) return true;
        }
        return false;
    }

    private static boolean fileExists(String sFileNameFullPath) {
        File f = new File(sFileNameFullPath);
        if (f.exists()) return true;
        return false;
    }

    /**
     * Check for asset overwritness and existence
     */
    private static boolean canOverwriteAsset(String p, String sDataDir) {
        // If file exists,
        if (fileExists(sDataDir + "/" + p)) {
            // and cannot be overwriten, return false
            if (isCopyOnceAsset(p)) return false;
        }
        // Reached for new paths and for existing paths outside copyOnceAssets, which are then
        // overwritten.
        return true;
    }
}
