/*
 * Lets the user toggle tooltip overlays and daily tips, with each checkbox mirroring a flag in
 * Settings and writing changes back at once. The checkboxes are found through the activity's view
 * tree, so the layout must already be attached when onActivityCreated runs, and the loading dialog
 * is dismissed once both are wired.
 */
package com.brilatec.android;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brilatec.android.settings.Settings;

public class SettingsToolTipFragment  extends TxtrBaseDialogFragment{
	CheckBox tooltips;
	CheckBox dailytips;

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.settings_tooltip, container, false);
	}

	@Override
	public void onActivityCreated(Bundle saveBundle) {
		super.onActivityCreated(saveBundle);
		tooltips = (CheckBox) getActivity().findViewById(R.id.setting_tooltip_checkbox);
		boolean showTooltips = Settings.getInstance(getActivity()).getShowToolTipOverlay();
		// The state is set before the listener is attached, so loading the stored value does not
		// write it straight back.
		tooltips.setChecked(showTooltips);
		tooltips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.getInstance(getActivity()).setShowToolTipOverlay(isChecked);
			}
		});
		dailytips = (CheckBox) getActivity().findViewById(R.id.setting_dailytip_checkbox);
		boolean showDailyTips = Settings.getInstance(getActivity()).getShowDailyToolTip();
		// Same order as above: restore first, then listen.
		dailytips.setChecked(showDailyTips);
		dailytips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.getInstance(getActivity()).setShowDailyToolTip(isChecked);
			}
		});

		dismissLoadingDialog();
	}



}
