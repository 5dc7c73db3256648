/*
 * Login variant of the user account settings used during the intro flow. It reuses the parent's
 * logic but inflates the settings layout, hides account creation and the SettingsBeagleUI view,
 * and returns GONE for extra options. On logout it restarts the first intro fragment instead of
 * only closing.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilatec.android.beagle.settings.ui.SettingsBeagleUI;
import com.brilatec.android.utils.LayoutUtils;

public class SettingsUserAccountFragmentIntro extends SettingsUserAccountFragment {

	/**
	 * @see com.brilatec.android.TxtrBaseDialogFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// hide the button from the intro usage

		getView().findViewById(R.id.settingsCreateAccountText).setVisibility(View.GONE);
		getView().findViewById(R.id.settingsButtonCreateAccount).setVisibility(View.GONE);

		((SettingsBeagleUI) getView().findViewById(R.id.settingsBeagleUI)).setVisibility(View.GONE);
	}

	/**
	 * @see com.brilatec.android.SettingsUserAccountFragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (getDialog() != null) {
			getDialog().setTitle(R.string.formTitleLogin);
		}
		// isTablet and mainView are inherited fields that this override fills in place of the
		// parent's own inflation.
		isTablet = LayoutUtils.isLargeDisplay(context);
		mainView = inflater.inflate(R.layout.settingsactivity, container, false);
		// Returned invisible, so the screen stays hidden until other code makes mainView visible.
		mainView.setVisibility(View.INVISIBLE);
		return mainView;
	}

	/**
	 * @see com.brilatec.android.SettingsUserAccountFragment#getVisibilityOfExtraOptions()
	 */
	@Override
	public int getVisibilityOfExtraOptions() {
		return View.GONE;
	}

	/**
	 * on Logout in the first Intro-Settings-Dialog => Restart just the first fragment & the Dialog again.
	 * */
	@Override
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public void setEnd() {
		TxtrActivity parentActivity = (TxtrActivity) getActivity();
		// Three cases: with no target activity or fragment and an attached activity, a broadcast
		// restarts the first fragment, and only a SettingsFragmentActivity host is finished with
		// RESULT_FIRST_USER. With no targets and no activity, the context is finished instead.
		// With a target, the result goes back through setResult and finish.
		if (getTargetActivity() == null && getTargetFragment() == null) {
			if (parentActivity != null) {
				/*
				 * Restart the first fragment via a broadcast instead of starting the Activity again.
				 */
				Intent intent = new Intent("com.brilatec.android.intent.action.RESTART_FIRST_FRAGMENT");
				context.sendBroadcast(intent);

				if (parentActivity instanceof SettingsFragmentActivity) {
					setResult(Activity.RESULT_FIRST_USER);
					parentActivity.finish();
				}

			} else {
				context.setResult(Activity.RESULT_FIRST_USER);
				context.finish();
			}
		} else {
			setResult(Activity.RESULT_FIRST_USER);
			finish();
		}
	}

	/**
	 * @see com.brilatec.android.SettingsUserAccountFragment#layoutModification()
	 */
	@Override
	public void layoutModification() {
		// Inside a dialog the title already names the login form, so the header label is hidden;
		// when embedded, the label is shown with that title. The not-logged-in section is shown in
		// both cases.
		if (getDialog() == null) {
			preferenceUserAccount.setVisibility(View.VISIBLE);
			preferenceUserAccount.setText(getResources().getString(R.string.formTitleLogin));
		} else {
			preferenceUserAccount.setVisibility(View.GONE);
		}
		settingsNotLoggedIn.setVisibility(View.VISIBLE);
	}

}
