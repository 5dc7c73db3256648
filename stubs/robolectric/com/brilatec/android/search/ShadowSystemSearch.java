/*
 * Stand-in for the system's search service behind android.app.SearchManager, which Robolectric does not have (its
 * own shadow finds no searchable): the searchable of a screen, as the system finds it from the manifest (the
 * activity's own android.app.searchable, else the android.app.default_searchable it or the application names). With
 * it, Activity.startSearch opens the platform's search dialog, and a query typed there starts the searchable
 * activity with ACTION_SEARCH, the query and the screen's search data. Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
package com.brilatec.android.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

@Implements(SearchManager.class)
public class ShadowSystemSearch extends ShadowSearchManager {

    private static final String DEFAULT_SEARCHABLE = "android.app.default_searchable";

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        try {
            ActivityInfo activity = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
            SearchableInfo own = SearchableInfo.getActivityMetaData(context, activity, 0);
            if (own != null) {
                return own;
            }
            String target = named(activity.metaData);
            if (target == null) {
                target = named(packageManager.getApplicationInfo(component.getPackageName(),
                        PackageManager.GET_META_DATA).metaData);
            }
            if (target == null) {
                return null;
            }
            if (target.startsWith(".")) {
                target = component.getPackageName() + target;
            }
            ActivityInfo searchable = packageManager.getActivityInfo(
                    new ComponentName(component.getPackageName(), target), PackageManager.GET_META_DATA);
            return SearchableInfo.getActivityMetaData(context, searchable, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String named(Bundle metaData) {
        return metaData == null ? null : metaData.getString(DEFAULT_SEARCHABLE);
    }
}
