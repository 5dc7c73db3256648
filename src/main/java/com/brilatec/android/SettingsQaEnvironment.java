/*
 * Lets a tester edit the app configuration values (flags, strings and integers) and save or reset
 * them through AppConfig's mirror QA settings file. onCreateView inflates the hidden layout,
 * onActivityCreated fetches AppConfig and wires the save and reset buttons, and continueOnReady
 * shows the layout and builds one row per value when external storage is mounted. Each row is
 * tagged with a new value object that is also placed in mConfigValues, so saving writes the
 * widgets back into those objects and hands the list to updateMirrorQaSettingsFile. Reset clears
 * the file and rebuilds the rows from AppConfig.
 */
package com.brilatec.android;

import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.AppConfig.AppConfigValue;
import com.brilatec.android.base.AppConfig.FeatureFlag;
import com.brilatec.android.base.AppConfig.FeatureInteger;
import com.brilatec.android.base.AppConfig.FeatureString;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;

public class SettingsQaEnvironment extends TxtrBaseDialogFragment {

    private AppConfig appConfig;
    /**
     * Kept from onCreateView because updateViews inflates rows with it later.
     */
    private LayoutInflater inflater;

    /** container view for all appconfig values */
    private ViewGroup mConfigValueContainer;

    protected View mainView;
    /**
     * Holds the same objects that are set as row tags; rebuilt on every updateViews call and
     * passed whole to the save call.
     */
    private List<AppConfigValue> mConfigValues = new ArrayList<AppConfigValue>();

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        this.mainView = inflater.inflate(R.layout.settingsfragment_qa_environment, container, false);
        // Stays hidden until continueOnReady makes it visible.
        this.mainView.setVisibility(View.INVISIBLE);

        mConfigValueContainer = (ViewGroup) mainView.findViewById(R.id.configValueContainer);

        return mainView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final TxtrApplication app = (TxtrApplication) getActivity().getApplication();
        appConfig = app.getAppConfig();
        // Both buttons are looked up through the activity's view hierarchy, not through mainView.
        final Button setValues = (Button) getActivity().findViewById(R.id.setQaEnvironment);

        setValues.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                // for each view, extract the AppConfigValue from the tag and store the current values
                for (int i = 0; i < mConfigValueContainer.getChildCount(); i++) {
                    final View configValueView = mConfigValueContainer.getChildAt(i);
                    final AppConfigValue configValue = (AppConfigValue) configValueView.getTag();
                    final View v = configValueView.findViewById(R.id.value);

                    // Widget type and tag type must agree; a row matching none of the three cases
                    // is left unchanged. Writing into the tag updates the entry in mConfigValues,
                    // since both refer to the same instance.
                    if (v instanceof CheckBox && configValue instanceof FeatureFlag) {
                         FeatureFlag ff = (FeatureFlag) configValue;
                        final CheckBox checkBox = (CheckBox) v;
                         ff.value = checkBox.isChecked();
                    } else if (v instanceof EditText && configValue instanceof FeatureString) {
                        FeatureString fc = (FeatureString) configValue;
                        final EditText editText = (EditText) v;
                         fc.value = editText.getText().toString();
                    } else if (v instanceof EditText && configValue instanceof FeatureInteger) {
                         FeatureInteger fc = (FeatureInteger) configValue;
                        final EditText editText = (EditText) v;
                        try {
                            // Example: "42" stores 42, while "4.2" or an empty field throws
                            // NumberFormatException.
                            fc.value = Integer.valueOf(editText.getText().toString());
                        } catch (final NumberFormatException e) {
                            // keep the previous value for input that is not a number
                            Log.w(SettingsQaEnvironment.this, "invalid integer value for " + fc.name);
                        }
                    }
                }
                // Every collected value is saved, including those whose rows were not edited.
                appConfig.updateMirrorQaSettingsFile(mConfigValues);
                Toast.makeText(getActivity(), getString(R.string.qaEnvironment_saved), Toast.LENGTH_LONG).show();
            }
        });

        final Button resetValues = (Button) getActivity().findViewById(R.id.resetQaEnvironment);
        resetValues.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                appConfig.resetMirrorQaSettingsFile();
                Toast.makeText(getActivity(), getString(R.string.qaEnvironment_saved), Toast.LENGTH_LONG).show();
                // Rebuilds the rows after the reset so the widgets show what AppConfig now
                // returns.
                updateViews();
            }
        });

        dismissLoadingDialog();
    }

    @Override
    public void continueOnReady() {
        mainView.setVisibility(View.VISIBLE);

        final View sdCardAvailable = getActivity().findViewById(R.id.sdCardAvailable);

        final View sdCardNoAvailable = getActivity().findViewById(R.id.sdCardNoAvailable);

        // Without mounted external storage only the notice is shown and no rows are built.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // no SD-Card present
            sdCardAvailable.setVisibility(View.GONE);
            sdCardNoAvailable.setVisibility(View.VISIBLE);
        } else {
            updateViews();
        }
    }

    /**
     * Rebuilds the rows from scratch; needs inflater from onCreateView and appConfig from
     * onActivityCreated.
     */
    private void updateViews() {
        // Clearing both keeps rows and mConfigValues in step, so repeated calls do not duplicate
        // entries.
        mConfigValueContainer.removeAllViews();
        mConfigValues.clear();
        final SparseArray<AppConfigValue> configValues = appConfig.getConfigValues();
        if (configValues != null) {
            for (int i = 0; i < configValues.size(); i++) {
                final AppConfigValue configValue = configValues.valueAt(i);
                View configValueView = null;
                if (configValue instanceof FeatureFlag) {
                    // inflate the checkbox layout
                    configValueView = inflater.inflate(R.layout.settings_qaenv_featureflag, null);
                    final CheckBox checkBox = (CheckBox) configValueView.findViewById(R.id.value);
                    final FeatureFlag ff = (FeatureFlag) configValue;
                    checkBox.setChecked(ff.value);
                    // The row tag and the list entry are this new object, not the one held by
                    // AppConfig, so edits go into it until they are saved.
                    final FeatureFlag newff = new FeatureFlag( ff);
                    configValueView.setTag(newff);
                    mConfigValues.add(newff);
                } else if (configValue instanceof FeatureString) {
                    // inflate the inputText layout
                    configValueView = inflater.inflate(R.layout.settings_qaenv_featureconfig, null);
                    final EditText inputfield = (EditText) configValueView.findViewById(R.id.value);
                    final FeatureString fc = (FeatureString) configValue;
                    inputfield.setText(fc.value);
                    final FeatureString newfc = new FeatureString( fc);
                    configValueView.setTag(newfc);
                    mConfigValues.add(newfc);
                } else if (configValue instanceof FeatureInteger) {
                    // inflate the inputText layout
                    configValueView = inflater.inflate(R.layout.settings_qaenv_featureconfig, null);
                    final EditText inputfield = (EditText) configValueView.findViewById(R.id.value);
                    final FeatureInteger fc = (FeatureInteger) configValue;
                    inputfield.setText(Integer.toString(fc.value));
                    final FeatureInteger newfc = new FeatureInteger( fc);
                    configValueView.setTag(newfc);
                    mConfigValues.add(newfc);
                } else {
                    // Values of other types get no row and are left out of the list passed to the
                    // save call.
                    Log.i(this, "unsupported config value type");
                }
                if (configValueView != null) {
                    // set the label according to the name
                    final TextView label = (TextView) configValueView.findViewById(R.id.label);
                    // Looks up a string resource named after the value, e.g. name "foo" gives
                    // qaEnvironment_foo_label; getIdentifier returns 0 when none exists, and the
                    // raw name is shown instead.
                    final int labelId = context.getResources().getIdentifier("qaEnvironment_" + configValue.name + "_label", "string", context.getPackageName());
                    if (labelId > 0) {
                        label.setText(context.getResources().getString(labelId));
                    } else {
                        label.setText(configValue.name);
                    }
                    mConfigValueContainer.addView(configValueView);
                }
            }
        } else {
            Log.w(this, "there are no config values");
        }
    }
}
