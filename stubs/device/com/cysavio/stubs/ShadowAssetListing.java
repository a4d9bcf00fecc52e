/*
 * Stand-in for the device's asset listing. Robolectric's AssetManager.list(path) gives every file
 * below path as a flat relative path ("config/terminals.cfg"); a device gives the folder's own
 * entries ("config"). This gives each first path segment once, in order, as a device does.
 */
package com.cysavio.stubs;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(AssetManager.class)
public class ShadowAssetListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] files = ShadowArscAssetManager10.nativeList(ptr, path);
        if (files == null) {
            return null;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String file : files) {
            entries.add(file.split("/", 2)[0]);
        }
        return entries.toArray(new String[0]);
    }
}
