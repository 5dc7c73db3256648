package com.brilatec.android.host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric's asset manager lists every file below a folder with its relative path
 * ("beagle/fonts/a.otf"); Android's AssetManager.list gives the folder's own entries ("beagle").
 * This lists them as Android does (LocalServiceImpl.provisionResources walks assets/resources
 * folder by folder).
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] paths = ShadowArscAssetManager14.nativeList(ptr, path);
        if (paths == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<String>();
        for (String entry : paths) {
            int slash = entry.indexOf('/');
            names.add(slash < 0 ? entry : entry.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }
}
