/*
 * Stand-in for the system's task switching behind ActivityManager.moveTaskToFront, which
 * Robolectric leaves out: it keeps the id of the task last moved to the front.
 */
package com.cysavio.stubs;

import android.app.ActivityManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowTaskSwitcher extends ShadowActivityManager {
    public int frontTaskId = -1;

    @Implementation
    protected void moveTaskToFront(int taskId, int flags, Bundle options) {
        frontTaskId = taskId;
    }
}
