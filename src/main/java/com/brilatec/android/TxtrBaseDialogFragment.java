package com.brilatec.android;

/**
 * Base for the app's fragments that can be shown as a dialog as well as in a container. Shown with
 * show(), it is a dialog; added to a container, it behaves as a plain TxtrBaseFragment and
 * getDialog() returns null.
 */
public abstract class TxtrBaseDialogFragment extends TxtrBaseFragment {

	/**
	 * Sets the title of the dialog; does nothing when the fragment is not shown as a dialog.
	 */
	public void setTitle(int resId) {
		setTitle(getString(resId));
	}

	public void setTitle(String title) {
		if (getDialog() != null) {
			getDialog().setTitle(title);
		}
	}

	/**
	 * Called when the back arrow is pressed while the dialog is shown. Dismisses it by default.
	 */
	public void onDismissSpecific() {
		dismiss();
	}
}
