/*
 * Checks what WinrestNativeActivity.init does to the app's storage when given a data folder and an
 * exec folder. The expected results are: one asset is copied byte for byte, another is left out,
 * and a program under plugins is made executable. A file that already exists is not overwritten.
 * The copy is skipped while the key saved in preferences matches, and runs again once that key
 * differs.
 */
package com.cysavio.winrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WinrestInitTest {
    private WinrestNativeActivity activity;
    private File dataDir;
    private File execDir;

    @Before
    public void startActivity() {
        // The activity is driven through create, start and resume, so init runs on a fully started
        // activity.
        activity = Robolectric.buildActivity(WinrestNativeActivity.class).create().start().resume().get();
        dataDir = activity.getFilesDir();
        // The exec folder sits beside the files folder, not inside it.
        execDir = new File(dataDir.getParentFile(), "exec");
    }

    private void init() {
        activity.init(dataDir.getAbsolutePath(), execDir.getAbsolutePath());
    }

    @Test
    public void initCopiesTheAllowedAssetsOnly() throws Exception {
        init();

        assertEquals(read(activity.getAssets().open("winrest.ini").readAllBytes()),
                read(Files.readAllBytes(new File(dataDir, "winrest.ini").toPath())));
        // key.txt is expected to stay behind, so init must filter which assets it copies.
        assertFalse(new File(dataDir, "key.txt").exists());
        assertTrue(new File(execDir, "plugins/wbrowser/wbrowser").canExecute());
    }

    @Test
    public void copyOnceFileThatExistsIsKept() throws Exception {
        File ini = new File(dataDir, "winrest.ini");
        // The file is written before init, so the copy-once rule must keep this content.
        Files.write(ini.toPath(), "edited on the device".getBytes(StandardCharsets.UTF_8));

        init();

        assertEquals("edited on the device", read(Files.readAllBytes(ini.toPath())));
    }

    @Test
    public void sameKeySkipsTheCopyAndAChangedKeyCopiesAgain() {
        File ini = new File(dataDir, "winrest.ini");
        init();
        assertTrue(ini.delete());

        // The saved key still matches here, so no copy happens and the deleted file stays gone.
        init();
        assertFalse(ini.exists());

        // commit() writes synchronously, so the next init already sees the changed key.
        activity.getSharedPreferences("WinrestPreferences", Context.MODE_PRIVATE)
                .edit().putString("key", "an older version key").commit();
        init();
        assertTrue(ini.exists());
    }

    private static String read(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
