/*
 * Hosts the settings screen, made of a list fragment of menu entries and a detail container where
 * the chosen settings fragment is shown. onCreate puts a user account fragment into the detail
 * container unless the fragment manager already restored one there. Menu selections start the
 * entry's fragment in that container, optionally after showing a loading dialog, and reloadMenu
 * asks the list fragment to reload.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.brilatec.android.utils.StrictModeHelper;

public class SettingsFragmentActivity extends TxtrActivity implements
		SettingsListFragment.SettingsMenuListener {

	public static final int RESULT_LOGOUT = 123;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableInformationDialogs(true);

		// init strict mode according to the app config
		TxtrApplication app = (TxtrApplication) getApplication();
		StrictModeHelper.initStrictMode(app.getAppConfig());

		setContentView(R.layout.settingsfragmentactivity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.settings);

		FragmentManager manager = getSupportFragmentManager();
		// add the detail fragment only if it has not been restored
		Fragment temp = manager
				.findFragmentById(R.id.settingsdetailfragment);
		if (temp == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.settingsdetailfragment,
							new SettingsUserAccountFragment()).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 63535 returning RESULT_FINISHED closes this activity as well; any other
		// result is left to the base class.
		if (requestCode == 63535 && resultCode == RESULT_FINISHED) {
			finish();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// ignore any search requests
		return false;
	}

	@Override
	public void onEntrySelected(SettingsListFragment.MenuEntry entry, Bundle arguments, boolean addtoBackstack) {
		// Entries flagged with loadingDialog show the loading dialog before their fragment starts
		// in the detail container.
		if (entry.loadingDialog) {
			showLoadingDialog();			
		}
		startFragment(R.id.settingsdetailfragment, entry.getFragment(),
				arguments, addtoBackstack, false);

	}

	@Override
	protected int getContentLayoutId() {
		return R.id.settingsdetailfragment;
	}

	@Override
	public void reloadMenu() {
		Fragment listFragment = getSupportFragmentManager().findFragmentById(
				R.id.settingslistfragment);
		// reload runs only when the list fragment exists and is a SettingsListFragment; otherwise
		// nothing happens.
		if (listFragment != null
				&& listFragment instanceof SettingsListFragment) {
			((SettingsListFragment) listFragment).reload();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Home navigates up to the parent through NavUtils; every other item is passed to the base
		// class.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
