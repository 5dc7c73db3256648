/*
 * Lets the user activate or deactivate this device for an Adobe ID through drmService. fetchData
 * reads the activation state into isActivated. continueOnReady then looks up the views, attaches
 * the listeners and calls updateViews, which switches between the login form and the activated
 * view. The root view stays invisible until that is done. Activation validates the input, stores
 * the credentials, runs activateDeviceForUser in a background task and calls reload() on success.
 * Deactivation asks for confirmation and then calls deActivateDevice directly before refreshing
 * the views. Because the listeners use context and the view fields, they work only after
 * continueOnReady has set them.
 */
package com.brilatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilatec.android.auth.AdobeCreateAccountActivity;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

import renderer.service.DRMExceptionHelper;

public class SettingsAdobeLoginFragment extends TxtrBaseDialogFragment {

    private Activity context;

    private EditText editUsername;
    private EditText editPassword;

    /**
     * Cached activation state: fetchData sets it, a successful deactivation clears it, and
     * updateViews and deactivateAdobeId branch on it.
     */
    private boolean isActivated = false;

    private Button buttonCreateAdobeAccount;
    private Button buttonActivateAdobeId;
    private Button buttonDeactivateAdobeId;
    private TextView infoParagraph;
    private TextView viewUsername;
    private View createAdobeText;

    private View mainView;

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.TxtrBaseDialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
		this.setTitle( R.string.preferenceAdobeID );
        mainView =  inflater.inflate( R.layout.settings_adobe_login, container, false );
        // Hidden until continueOnReady has wired up every view and shows it.
        mainView.setVisibility(View.INVISIBLE);
		return mainView;
	}

    @Override
    public void onResume() {
        // The loading dialog opens before the base onResume runs and is dismissed at the start of
        // continueOnReady.
        showLoadingDialog();
        super.onResume();
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        isActivated = drmService.isDeviceActivated();
    }

	@Override
	public void continueOnReady() {
        super.continueOnReady();

        dismissLoadingDialog();

        // The host activity is kept here; the keyboard, account-creation and deactivation dialog
        // code all use it.
        context = getActivity();
        editUsername = (EditText) this.getView().findViewById( R.id.settingsAdobeAccountEditUsername );
        editPassword = (EditText) this.getView().findViewById( R.id.settingsAdobeAccountEditPassword );
        createAdobeText = this.getView().findViewById(R.id.textCreateAdobeAccount);

        // The keyboard's Go key on the password field starts activation, and returning true
        // consumes the action; other actions pass through.
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;

                // Activate when the keyboard's 'Go' action is triggered
                if ( actionId == EditorInfo.IME_ACTION_GO ) {
                    activateAdobeId();
                    handled = true;
                }

                return handled;
            }
        });

        infoParagraph = (TextView) this.getView().findViewById( R.id.infoParagraph );
        viewUsername = (TextView) this.getView().findViewById( R.id.viewUsername );
        buttonActivateAdobeId = (Button) this.getView().findViewById( R.id.buttonActivateAdobeId );
        buttonDeactivateAdobeId = (Button) this.getView().findViewById( R.id.buttonDeactivateAdobeId );
        buttonActivateAdobeId.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // Hides the soft keyboard for the button's window before activation starts.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(buttonActivateAdobeId.getWindowToken(), 0);
                activateAdobeId();
            }
        } );
        buttonDeactivateAdobeId.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                deactivateAdobeId();
            }
        } );


        // Closes this dialog and its host activity, then opens the help fragment through the
        // LAUNCH_FRAGMENT action. The extras name "help" and mark the root as visited, and
        // CLEAR_TOP removes activities above an existing target.
        final Button buttonInfo = (Button) this.getView().findViewById( R.id.buttonInfo );
        buttonInfo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                SettingsAdobeLoginFragment.this.dismiss();
                SettingsAdobeLoginFragment.this.getActivity().finish();
                Intent intent = new Intent("com.brilatec.android.intent.action.LAUNCH_FRAGMENT");
                intent.putExtra("com.brilatec.android.intent.action.LAUNCH_FRAGMENT.EXTRA", "help");
                intent.putExtra("com.brilatec.android.intent.action.LAUNCH_FRAGMENT.VISITED_ROOT", true);
                intent.setPackage(SettingsAdobeLoginFragment.this.getActivity().getPackageName());
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SettingsAdobeLoginFragment.this.startActivity(intent);
            }
        } );

        updateViews();

        mainView.setVisibility(View.VISIBLE);

        analyticsService.reportGeneralEvent("/settings/adobeid");
	}


    /**
     * Update the view's layout (user input enabled status, and deactivation/activation button
     */
    private void updateViews() {
        // The stored ID is written into the field even when the activity is gone; only the rest of
        // the update depends on getActivity().
        editUsername.setText(this.drmService.getAdobeDRMID());
        // we do not want to update the views if the user is already away...
        if (getActivity() != null) {
            buttonCreateAdobeAccount = (Button) this.getView().findViewById(R.id.buttonCreateAdobeAccount);
            // The account-creation button and its text are hidden for vendor-id accounts and for
            // devices that are already activated; otherwise the button gets a click listener.
            if (userService.isVendorIdAccount() || isActivated) {
                // Not showing 'subscribe' if we login at the vendor id or already activated.
                buttonCreateAdobeAccount.setVisibility(View.GONE);
                createAdobeText.setVisibility(View.GONE);
            } else {
                buttonCreateAdobeAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        Intent intent = new Intent(context, AdobeCreateAccountActivity.class);

                        Locale locale = Locale.getDefault();

						// German locales get the German page, everything else English
                        String lang = "en";
                        // Locale.equals compares language, country and variant. So only exactly
                        // "de" or "de_DE" gives "de": for example de_AT or de_CH yields "en".
                        if (Locale.GERMAN.equals(locale) || Locale.GERMANY.equals(locale)){
                            lang = "de";
                        }
                        intent.putExtra("extraLanguage", lang);

                        startActivity(intent);
                    }
                });
            }

            // When activated, the ID is shown as read-only text, the password field holds a fixed
            // mask, and only deactivation is offered. Otherwise the fields are editable, the
            // password is cleared, and only activation is offered.
            if (isActivated) {
                editPassword.setText("*****");
                buttonActivateAdobeId.setVisibility(View.GONE);
                buttonDeactivateAdobeId.setVisibility(View.VISIBLE);
                infoParagraph.setText(this.getResources().getString(R.string.adobeIntroParagraph3));
                viewUsername.setText(this.drmService.getAdobeDRMID());
                viewUsername.setVisibility(View.VISIBLE);
                editUsername.setVisibility(View.GONE);
                editPassword.setVisibility(View.GONE);
            } else {
                editPassword.setText("");
                buttonActivateAdobeId.setVisibility(View.VISIBLE);
                buttonDeactivateAdobeId.setVisibility(View.GONE);
                infoParagraph.setText(this.getResources().getString(R.string.adobeIntroParagraph2));
                viewUsername.setVisibility(View.GONE);
                editUsername.setVisibility(View.VISIBLE);
                editPassword.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Stores the entered credentials and activates the device in the background.
     */
    private void activateAdobeId() {
        // verifyInput returns the first error message, or null when both fields pass.
        final String errorMessage = verifyInput();
        if ( errorMessage != null ) {
            ToastHelper.showErrorToast( this.context, errorMessage );
        } else {
            // The credentials are set before the task starts; activateDeviceForUser takes no
            // arguments.
            this.drmService.setAdobeDRMID(editUsername.getText().toString());
            this.drmService.setAdobeDRMPassword(editPassword.getText().toString());
            final Dialog activationDialog;
            activationDialog = DialogFactory.createProgressDialog(getActivity(),getString(R.string.messageActivatingDevice) + "...");
            activationDialog.show();
            final TxtrBaseAsyncTask<Void, Void, Void> activationTask = new TxtrBaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void performTaskInBackground(Void... params) throws DRMManager.DRMException {
                    SettingsAdobeLoginFragment.this.drmService.activateDeviceForUser();
                    return null;
                }


                @Override
                protected void continueOnPostExecute(Void resultObject) {
                    // The progress dialog is dismissed on both the success and the error path. On
                    // success the fragment is reloaded instead of isActivated being changed here.
                    activationDialog.dismiss();
                    SettingsAdobeLoginFragment.this.reload();
                }

                @Override
                protected void onError() {
                    activationDialog.dismiss();
                    Exception exception = getError();
                    // Only DRMException produces a toast, with text from DRMExceptionHelper; any
                    // other error just closes the dialog.
                    if (exception instanceof DRMManager.DRMException) {
                        DRMManager.DRMException drmException = (DRMManager.DRMException) exception;
                        String msg = DRMExceptionHelper.getMessage(SettingsAdobeLoginFragment.this.getActivity(), drmException);
                        ToastHelper.showErrorToast(SettingsAdobeLoginFragment.this.getActivity(), msg);
                    }
                }

            };
			activationTask.execute();
		}
    }

	private void deactivateAdobeId() {
        // Does nothing when the device is not activated.
        if ( isActivated ) {

            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            builder.setTitle(getString(R.string.warningDeaktivieren));
            builder.setMessage(getString(R.string.messageConfirmDeviceDeactivation));
            builder.setPositiveButton(R.string.adobeDeaktivieren, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
						// Runs on the UI thread when the user confirms. On success the cached flag
						// is cleared and the views switch back to the login form. On an exception
						// the flag is kept and a toast shows the failure text followed by the
						// exception message.
						SettingsAdobeLoginFragment.this.drmService.deActivateDevice();
                        dismissLoadingDialog();
                        isActivated = false;
                        updateViews();
                    } catch (final Exception e) {
                        String msgFailed = getString(R.string.messageUnableToDeactivateDevice);
                        ToastHelper.showErrorToast(context, msgFailed + " " + e.getMessage());
                    }
                }
            });
            builder.setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
	}

	private String verifyInput() {

        // The username is checked first, so only one message is shown. A blank name and one with a
        // path separator both report messageAdobeIdEmpty.
        if ( StringUtils.isBlank(editUsername.getText().toString()) || StringUtils.contains(editUsername.getText().toString(), '/')) {
            return getString(R.string.messageAdobeIdEmpty);
        }
        // StringUtils.isBlank also treats a whitespace-only password such as "   " as empty.
        if ( StringUtils.isBlank(editPassword.getText().toString())) {
            return getString(R.string.messagePasswordEmpty);
        }
        return null;
	}

}
