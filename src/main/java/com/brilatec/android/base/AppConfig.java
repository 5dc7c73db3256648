/*
 * Provides feature flags and string and integer settings backed by Android resources, with an
 * override layer saved as JSON on external storage in debuggable builds. The constructor resolves
 * the override file only when the build is debuggable and storage is mounted. initialize then
 * builds a table of values keyed by resource id from the app_config_values name list and applies
 * any saved overrides. The typed getters read that table and fall back to resources when the table
 * is absent or lacks the id. The update and reset methods change table entries and then rewrite or
 * delete the file, so initialize must have run before they are called.
 */
package com.brilatec.android.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.SparseArray;

import com.brilatec.android.utils.StagingSettings;
import com.brilatec.connector.impl.TxtrDocument;

import de.akquinet.android.androlog.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config implementation to set and get runtime application settings from resource
 * XML files by providing common methods for handling these.
 */
public class AppConfig {
    private static final String QA_MIRROR_SETTINGS_FILE = "mirrorQaSettings.json";

    /**
     * Starts with a slash; File(baseDir, fileName) and the plain concatenation baseDir + fileName
     * used for writing both resolve to the same path under the cache directory.
     */
    private String fileName;
    private String baseDir;
    private Boolean isSDPresent;
    /**
     * Keyed by resource id; null until initialize runs, and while null the getters read resources
     * directly.
     */
    private SparseArray<AppConfigValue> mConfigValueArray;
    /**
     * Null in non-debuggable builds or when storage is not mounted, which turns every read, write
     * and delete of overrides into a no-op.
     */
    private File file;
    Context context;

    public AppConfig(Context context) {
        this.context = context;

        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as absent.
        isSDPresent = android.os.Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED);

        baseDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/"
                + context.getString(R.string.sdcard_cache_directory);
        fileName = "/" + QA_MIRROR_SETTINGS_FILE;

        if (isDebugModeEnabled() && isSDPresent) {
            file = new File(baseDir, fileName);
        }
    }

    /**
     * Must run before updateMirrorQaSettingsFile or resetMirrorQaSettingsFile, which use the table
     * without a null check. Calling it again rebuilds the table from resources and the file,
     * discarding changes that were never written.
     */
    public void initialize() {
        mConfigValueArray = createConfigValueArray();
    }

    /**
     * Turns the cover-size resource string into an IconSize through valueOf on its name.
     */
    public static TxtrDocument.IconSize getCoverSize(Context context) {
        return TxtrDocument.IconSize.valueOf(context.getString(R.string.size_of_downloaded_cover));
    }

    /**
     * value is a string resource id, not a size.
     */
    public static TxtrDocument.IconSize getCoverSize(Context context, int value) {
        return TxtrDocument.IconSize.valueOf(context.getString(value));
    }

    public static TxtrDocument.IconSize getFeedCoverSize(Context context) {
        return TxtrDocument.IconSize.valueOf(context.getString(R.string.feed_size_of_downloaded_cover));
    }

    public static TxtrDocument.IconSize getOriginalCoverSize(Context context) {
        return TxtrDocument.IconSize.valueOf(context.getString(R.string.original_size_of_downloaded_cover));
    }

    public TxtrDocument.IconSize getCoverSize() {
        return TxtrDocument.IconSize.valueOf(context.getString(R.string.size_of_downloaded_cover));
    }
    
    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags, so the result follows the installed
     * build's debuggable setting.
     */
    @TargetApi(4)
    public boolean isDebugModeEnabled() {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Every incoming id must already be in the table; an unknown id gives a null entry and a
     * NullPointerException. Values are copied into the table entries and then the whole table is
     * written. Returns true even when the write fails or is skipped.
     */
    public boolean updateMirrorQaSettingsFile(List<AppConfigValue> appConfigValues) {
        for (AppConfigValue config : appConfigValues) {
            AppConfigValue mainValue = mConfigValueArray.get(config.id);
            mainValue.value = config.value;
        }
        writeQaSettingsFile();
        return true;
    }

    /**
     * Restores every entry to the resource value captured at load and removes the override file;
     * the return value is null in every case.
     */
    public ArrayList<Boolean> resetMirrorQaSettingsFile() {
        for (int i = 0; i < mConfigValueArray.size(); i++) {
            AppConfigValue mainValue = mConfigValueArray.get(mConfigValueArray.keyAt(i));
            mainValue.value = mainValue.original_value;
        }
        deleteQaSettingsFile();
        return null;
    }

    private void deleteQaSettingsFile() {
        if (null != file && file.exists()) {
            file.delete();
        }
    }

    /**
     * Rewrites the file from scratch with one JSON key per entry name. A JSONException on an entry
     * stops adding further entries, but the partial object is still written. Returns false when
     * there is no override file or on IOException.
     */
    private boolean writeQaSettingsFile() {
        if (null != file)
            try {
                if (file.exists()) {
                    file.delete();
                }
                JSONObject jObject = new JSONObject();
                try {
                    for (int i = 0; i < mConfigValueArray.size(); i++) {
                        AppConfigValue config = mConfigValueArray.get(mConfigValueArray
                                .keyAt(i));
                        jObject.put(config.name, config.value);
                    }
                } catch (JSONException e) {
                    Log.e(this, e.getMessage(), e);
                }
                FileWriter new_file = new FileWriter(baseDir + fileName);
                new_file.write(jObject.toString());
                new_file.flush();
                new_file.close();
                return true;
            } catch (IOException e) {
                Log.e(this, e.getMessage(), e);
            }
        return false;
    }

    /**
     * Each configured name is looked up first as a bool resource. Only a name with no bool is then
     * looked up as a string and as an integer, and each type found adds its own entry under its
     * own id. getIdentifier returns 0 for a missing name, hence the id > 0 checks; a name that
     * matches no type is skipped.
     */
    private SparseArray<AppConfigValue> createConfigValueArray() {
        SparseArray<AppConfigValue> list = new SparseArray<AppConfigValue>();
        int id;
        String[] appConfigValueNames = context.getResources().getStringArray(R.array.app_config_values);
        for (String valueName : appConfigValueNames) {
            id = context.getResources().getIdentifier(valueName, "bool",
                    context.getPackageName());
            if (id > 0) {
                AppConfigValue temp = new FeatureFlag(context, id, valueName);
                list.put(id, temp);
            } else{
                id = context.getResources().getIdentifier(valueName, "string",
                        context.getPackageName());
                if (id > 0) {
                    AppConfigValue temp = new FeatureString(context, id, valueName);
                    list.put(id, temp);
                }
                id = context.getResources().getIdentifier(valueName, "integer",
                        context.getPackageName());
                if (id > 0) {
                    AppConfigValue temp = new FeatureInteger(context, id, valueName);
                    list.put(id, temp);
                }
            }
        }
        // Overrides are applied in table order. The JSON getters throw for a missing or mistyped
        // key, so one absent name ends the loop and leaves that entry and every later one at its
        // resource value.
        if (null != file && file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder jsonString = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // The appended newlines are only whitespace to the JSON parser.
                    jsonString.append(line).append("\n");
                }
                JSONObject jObject = new JSONObject(jsonString.toString());
                for (int i = 0; i < list.size(); i++) {
                    AppConfigValue temp = list.get(list.keyAt(i));
                    if (temp instanceof FeatureFlag) {
                        ((FeatureFlag) temp).value = jObject.getBoolean(temp.name);
                    } else if (temp instanceof FeatureString) {
                        ((FeatureString) temp).value = jObject.getString(temp.name);
                    } else if (temp instanceof FeatureInteger) {
                        ((FeatureInteger) temp).value = jObject.getInt(temp.name);
                    }
                }
            } catch (IOException e) {
                Log.e(this, e.getMessage(), e);
            } catch (JSONException e) {
                Log.e(this, e.getMessage(), e);
            }
        }
        return list;
    }

    public SparseArray<AppConfigValue> getConfigValues() {
        return mConfigValueArray;
    }

    /**
     * Compares each current value with its load-time value, null-safely; returns true when nothing
     * is overridden or the table was never built.
     */
    public boolean isOriginalAppConfig() {
        if (mConfigValueArray != null) {
            for (int i = 0; i < mConfigValueArray.size(); i++) {
                AppConfigValue temp = mConfigValueArray.get(mConfigValueArray.keyAt(i));
                if (temp.value == null ? temp.original_value != null : !temp.value.equals(temp.original_value)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Uses the table only for a FeatureFlag entry; otherwise the id is read from resources, where
     * an unknown id throws Resources.NotFoundException.
     */
    @TargetApi(3)
    public boolean isEnabled(int featureFlagId) {
        if (mConfigValueArray != null) {
            AppConfigValue temp = mConfigValueArray.get(featureFlagId);
            if (temp != null && temp instanceof FeatureFlag) {
                return ((FeatureFlag) temp).value;
            }
        }
        return context.getResources().getBoolean(featureFlagId);
    }

    /**
     * Same lookup order as isEnabled, limited to FeatureString entries.
     */
    public String getStringConfigValue(int configValueId) {
        if (mConfigValueArray != null) {
            AppConfigValue temp = mConfigValueArray.get(configValueId);
            if (temp != null && temp instanceof FeatureString) {
                return ((FeatureString) temp).value;
            }
        }
        return context.getResources().getString(configValueId);
    }

    /**
     * Same lookup order as isEnabled, limited to FeatureInteger entries.
     */
    public int getIntegerConfigValue(int configValueId) {
        if (mConfigValueArray != null) {
            AppConfigValue temp = mConfigValueArray.get(configValueId);
            if (temp != null && temp instanceof FeatureInteger) {
                return ((FeatureInteger) temp).value;
            }
        }
        return context.getResources().getInteger(configValueId);
    }

    /**
     * Each boolean accessor below is isEnabled on a fixed bool resource, so table overrides apply
     * to all of them.
     */
    public boolean isVendorIdEnabled() {
        return isEnabled(R.bool.activate_vendorId);
    }

    public boolean isCreateAcEnabled() {
        return isEnabled(R.bool.activate_create_account);
    }

    public boolean isSignupWithEmailEnabled() {
        return isEnabled(R.bool.createAccountUsingEmail);
    }

    public boolean isMigrateToSignupWithEmailEnabled() {
        return isEnabled(R.bool.migrateToSignupWithEmail);
    }

    public boolean isFacebookEnabled() {
        return isEnabled(R.bool.activate_facebook_login);
    }

    public boolean isDemoAppEnabled(){
        return isEnabled(R.bool.activate_demoApp);
    }
    
    public boolean isBeagleEnabled() {
        return isEnabled(R.bool.beagle_support);
    }

    public boolean isUploadEnabled() {
        return isEnabled(R.bool.upload_documents_support);
    }

    public boolean isInReaderGo2LibraryEnabled() {
        return isEnabled(R.bool.reader_go_back_to_library);
    }

    public boolean isTooltipsEnabled() {
        return isEnabled(R.bool.activate_tooltips_overlays);
    }

    public boolean isReaderTooltipsEnabled() {
        return isEnabled(R.bool.activate_tooltips_overlays_for_reader);
    }

    public boolean isDailytipsEnabled() {
        return isEnabled(R.bool.activate_dailytips);
    }

    public boolean isSecureBeaglePairing() {
        return isEnabled(R.bool.activate_secureBeaglePairing);
    }

    public boolean isFeedEnabled() {
        return isEnabled(R.bool.feed_support);
    }

    public boolean isEpub3ReaderEnabled() {
        return isEnabled(R.bool.epub3_reader_support);
    }

    public boolean isStrictModeEnabled() {
        return isEnabled(R.bool.enable_strict_mode);
    }

    /**
     * An integer setting, so it goes through getIntegerConfigValue and honours overrides.
     */
    public int getBeagleBlockedPairingTimeframe() {
        return getIntegerConfigValue(R.integer.beagle_blocked_pairing_timeframe);
    }

    public boolean isIntroTextEnabled() {
        return isEnabled(R.bool.enable_intro_text);
    }

    public boolean isExternalStoreEnabled() {
        return isEnabled(R.bool.activate_external_store);
    }

    /**
     * Delegates to StagingSettings and does not go through the override table.
     */
    public String getExternalStoreUrl() {
        return StagingSettings.getStoreUrl(context);
    }

    /**
     * The argument order must match the AppRatingConfig constructor: all six are plain ints, so a
     * swap would still compile.
     */
    public AppRatingConfig getAppRatingConfig() {
        return new AppRatingConfig(getIntegerConfigValue(R.integer.rating_number_of_bought_books),
                getIntegerConfigValue(R.integer.rating_number_of_app_launches),
                getIntegerConfigValue(R.integer.rating_minutes_to_count_app_launches),
                getIntegerConfigValue(R.integer.rating_percentage_read_of_a_book),
                getIntegerConfigValue(R.integer.rating_minutes_to_hide_rating_after_crash),
                getIntegerConfigValue(R.integer.rating_minutes_remind_me_later));
    }
    
    /**
     * Holds the six rating thresholds as values copied at construction; a later change to an
     * override does not update an existing instance.
     */
    public static class AppRatingConfig {
        public AppRatingConfig(int numberOfBoughtBooks, int numberOfAppLaunches,
                int minutesToCountAppLaunches, int percentageReadOfABook,
                int minutesToHideRatingAfterCrash, int remindMeLaterMinutes) {
            super();
            NumberOfBoughtBooks = numberOfBoughtBooks;
            NumberOfAppLaunches = numberOfAppLaunches;
            MinutesToCountAppLaunches = minutesToCountAppLaunches;
            PercentageReadOfABook = percentageReadOfABook;
            MinutesToHideRatingAfterCrash = minutesToHideRatingAfterCrash;
            RemindMeLaterMinutes = remindMeLaterMinutes;
        }

        public int NumberOfBoughtBooks;
        public int NumberOfAppLaunches;
        public int MinutesToCountAppLaunches;
        public int PercentageReadOfABook;
        public int MinutesToHideRatingAfterCrash;
        public int RemindMeLaterMinutes;
    }

    /**
     * Raw generic base. value is the live setting and original_value is the resource value
     * captured at load; reset and isOriginalAppConfig work on this pair.
     */
    public static class AppConfigValue<T> {
        public String name;
        public int id;
        public T original_value;
        public String label;
        public T value;

        public AppConfigValue(int id, String name) {
            super();
            this.name = name;
            this.id = id;
        }
        /**
         * Copies only name and id; the subclass copy constructors copy value and original_value.
         */
        public AppConfigValue(AppConfigValue appConfigValue) {
            super();
            this.name = appConfigValue.name;
            this.id = appConfigValue.id;
        }
    }

    public static class FeatureFlag extends AppConfigValue<Boolean> {

        /**
         * Reads the resource once, so value and original_value start equal until an override is
         * applied.
         */
        public FeatureFlag(Context context, int id, String name) {
            super(id, name);
            this.value = context.getResources().getBoolean(id);
            this.original_value = this.value;
        }

        public FeatureFlag(FeatureFlag appConfigValue) {
            super(appConfigValue);
            this.value = appConfigValue.value;
            this.original_value = appConfigValue.original_value;
        }
    }

    public static class FeatureString extends AppConfigValue<String> {

        /**
         * Same pattern as FeatureFlag, reading a string resource.
         */
        public FeatureString(Context context, int id, String name) {
            super(id, name);
            this.value = context.getResources().getString(id);
            this.original_value = this.value;
        }

        public FeatureString(FeatureString appConfigValue) {
            super(appConfigValue);
            this.value = appConfigValue.value;
            this.original_value = appConfigValue.original_value;
        }
    }

    public static class FeatureInteger extends AppConfigValue<Integer> {

        /**
         * Same pattern as FeatureFlag, reading an integer resource.
         */
        public FeatureInteger(Context context, int id, String name) {
            super(id, name);
            this.value = context.getResources().getInteger(id);
            this.original_value = this.value;
        }

        public FeatureInteger(FeatureInteger appConfigValue) {
            super(appConfigValue);
            this.value = appConfigValue.value;
            this.original_value = appConfigValue.original_value;
        }
    }
}
