/*
 * The host's part of starting the app: under Robolectric, which stands in for the device, it
 * launches the manifest's launcher activity with WinrestApplication, then does the native
 * engine's first step and no more: init(dataDir, execDir), which extracts the assets.
 * Run it with: mvn -B -q test -Dtest=Start
 */
package com.cysavio.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cysavio.winrest.WinrestApplication;
import com.cysavio.winrest.WinrestNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, launch).create().start().resume();
        WinrestNativeActivity activity = (WinrestNativeActivity) controller.get();

        File dataDir = activity.getFilesDir();
        File execDir = new File(dataDir.getParentFile(), "exec");
        activity.init(dataDir.getAbsolutePath(), execDir.getAbsolutePath());

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("deviceNfcEnabled: " + WinrestApplication.deviceNfcEnabled);
        System.out.println("Extracted files:");
        try (Stream<Path> files = Files.walk(dataDir.getParentFile().toPath())) {
            files.filter(Files::isRegularFile)
                    .filter(p -> p.startsWith(dataDir.toPath()) || p.startsWith(execDir.toPath()))
                    .forEach(p -> System.out.println("  " + p + " (" + p.toFile().length() + " bytes)"));
        }

        controller.pause().stop().destroy();
        System.out.println("Stopped");
    }
}
