/*
 * Dialog fragment with one checkbox that reads and writes the display-timeout flag in Settings.
 */
package com.brilatec.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brilatec.android.settings.Settings;

public class SettingsAppearanceFragment extends TxtrBaseDialogFragment {

	private CheckBox checkDisplayTimeout;

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );
		return inflater.inflate( R.layout.settingsfragment_appearance, container, false );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		this.checkDisplayTimeout = (CheckBox) getActivity().findViewById( R.id.settingsCheckTimeout );
		// The stored value is applied before the listener is attached, so this setChecked does not
		// write it back.
		this.checkDisplayTimeout.setChecked( Settings.getInstance(getActivity()).isDisplayTimeout() );
		this.checkDisplayTimeout.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked ) {
				// Every toggle is saved at once; there is no separate confirm step.
				Settings.getInstance(getActivity()).setDisplayTimeout( isChecked );
			}
		} );
		
		this.dismissLoadingDialog();
	}
}
