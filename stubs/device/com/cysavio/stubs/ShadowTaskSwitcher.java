/*
 * Stand-in for the system's task switching behind ActivityManager.moveTaskToFront, which
 * Robolectric leaves out: like the system, it refuses an app whose manifest does not request
 * REORDER_TASKS, and it keeps the id of the task last moved to the front.
 */
package com.cysavio.stubs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Arrays;

@Implements(ActivityManager.class)
public class ShadowTaskSwitcher extends ShadowActivityManager {
    public int frontTaskId = -1;

    @Implementation
    protected void moveTaskToFront(int taskId, int flags, Bundle options) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (requested == null || !Arrays.asList(requested).contains(Manifest.permission.REORDER_TASKS)) {
            throw new SecurityException("Permission Denial: moveTaskToFront requires " + Manifest.permission.REORDER_TASKS);
        }
        frontTaskId = taskId;
    }
}
