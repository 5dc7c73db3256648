/*
 * Container view for the settings dialog that finds an embedded beagle settings child, forwards
 * initialisation, the listener and the connection status to it, and shows or hides the beagle
 * header from the app configuration. init must run after the child views are inflated and before
 * setListener, because init does not pass on a listener stored earlier and beagleUI stays null
 * until init has run. Every forwarding call checks for null, so a layout without the child simply
 * ignores these calls.
 */
package com.brilatec.android.settings.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brilatec.android.R;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.beagle.settings.BeagleSettings;
import com.brilatec.android.beagle.settings.ui.SettingsBeagleUI;

/**
 * UI for Settings Dialog, grouping other UI elements
 * for their integration.
 * 
 */
public class SettingsMainUI extends LinearLayout {
	
	/**
	 * Adds nothing to the child's interface, so the same listener object can be handed straight to
	 * beagleUI.
	 */
	public interface SettingsMainUIListener extends SettingsBeagleUI.UIActionListener {}

	SettingsBeagleUI beagleUI;
	private SettingsMainUIListener listener;
	private boolean beagleEnabled = false;

	public SettingsMainUI(Context context) {
		super(context);
	}

	public SettingsMainUI(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsMainUI(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/* Init this UI before usage with necessary info */
	public void init(AppConfig appConfig, BeagleSettings beagleSettings) {
		// Set up beagle section
		beagleEnabled = appConfig.isBeagleEnabled();
		// Null when the inflated layout has no view with this id; the later null checks depend on
		// that.
		beagleUI = (SettingsBeagleUI) findViewById(R.id.settingsBeagleUI);
		if (beagleUI != null) {
			beagleUI.init(appConfig, beagleSettings);
			
		}
		// Header visibility is applied only here, from the flag read at the start of init.
		updateViews();
	}
	
	/**
	 * Returns the previous listener, which is null on first use, so a caller can restore it later.
	 */
	public SettingsMainUIListener setListener(SettingsMainUIListener listener) {
		final SettingsMainUIListener oldListener = this.listener;
		this.listener = listener;
		if (beagleUI != null) {
			beagleUI.setListener(listener);
		}
		return oldListener;
	}

	public void showBeagleConnected(boolean isConnected) {
		if (beagleUI != null) {
			beagleUI.showBeagleConnected(isConnected);
		}
	}
	
	private void updateViews() {
		// Beagle section
		View header = findViewById(R.id.preferencesHeaderBeagle);
		if (header != null) {
			// The header is GONE rather than INVISIBLE when beagle is disabled, so it takes up no
			// space in the layout.
			if (beagleEnabled) {
				header.setVisibility(VISIBLE);
			} else {
				header.setVisibility(GONE);
			}
		}
	}
	
}
