/*
 * Shows an alert saying a DRM-protected item cannot be read, with a message resource chosen by the
 * caller through setMessage. With a vendor ID the dialog offers only OK, which just closes it.
 * Otherwise it offers Yes and No, and Yes asks the host activity to open the Adobe login settings.
 * The message ID and vendor flag are saved to the instance-state bundle. onCreateDialog reads them
 * back only while the fields still hold their defaults, and it throws if no message ID is
 * available from either source.
 */
package com.brilatec.android.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;

@TargetApi(14)
public class DrmLoginDialog extends DialogFragment
{
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(MESSAGE_KEY, mMessageResourceId);
		outState.putBoolean(VENDOR_ID_KEY, mIsVendorIdEnabled);
	}

	public DrmLoginDialog setMessage(int resId)
	{
		mMessageResourceId = resId;
		return this;
	}
	
	public DrmLoginDialog setIsVendorIdEnabled(boolean isVendorIdEnabled)
	{
		mIsVendorIdEnabled = isVendorIdEnabled;
		return this;
	}
	
	protected <T> T getValueFrom(Bundle inputBundle, String key, T defaultValue)
	{
		return (inputBundle != null && inputBundle.containsKey(key)) ?
                (T)inputBundle.get(key) : defaultValue;
	}
	
	private int getMessageIdFrom(Bundle bundle)
	{		
		// NOT_SET is boxed as the default and the stored Integer is unboxed. On first creation
		// without setMessage the bundle is null, so this yields -1 and the next line throws.
		int messageId = getValueFrom(bundle, MESSAGE_KEY, NOT_SET);
		if( messageId == NOT_SET )
		{
			throw new IllegalArgumentException("The message must be set!");
		}
		return messageId;
	}
	
	private void updateIsVendorIdFrom(Bundle bundle)
	{
		// A true set by the caller is never overwritten. A false field takes the saved flag, or
		// DEFAULT_VENDOR_ID when nothing was saved.
		if( !mIsVendorIdEnabled )
		{
			mIsVendorIdEnabled = getValueFrom(bundle, VENDOR_ID_KEY, DEFAULT_VENDOR_ID);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if( mMessageResourceId == NOT_SET )
		{
			mMessageResourceId = getMessageIdFrom(savedInstanceState);
		}
		
		updateIsVendorIdFrom(savedInstanceState);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.messageCannotReadDrmTitle).setCancelable(true)
			.setMessage(mMessageResourceId);
		
		// One OK button for vendor IDs; a Yes/No question otherwise. Both routes go through
		// mOnDialogClickListener.
		if (mIsVendorIdEnabled)
		{
			builder.setPositiveButton(R.string.buttonLabelOk, mOnDialogClickListener);
		}
		else
		{
			builder.setPositiveButton(R.string.yes, mOnDialogClickListener).setNegativeButton(R.string.no,
			        mOnDialogClickListener);
		}
		return builder.create();
	}

	// ------------ PRIVATE DISPATCH METHODS ------------

	private final void dispatchPositiveButtonClick()
	{
		// With a vendor ID the positive button leads nowhere beyond the dialog closing itself.
		if (!mIsVendorIdEnabled)
		{
			positiveButtonClickWithNormalId();
		}
	}	
	
	// ------------ PRIVATE DISPATCHED IMPLEMENTATION ------------

	private final void positiveButtonClickWithNormalId()
	{
		Intent intent = buildIntentFromAction("com.brilatec.android.intent.action.SHOW_SETTINGS_ADOBELOGIN");
		// Only a fragment is registered for this action: the host (DialogFactory takes a TxtrActivity) starts it.
		((TxtrActivity) getActivity()).startFragment(intent);
	}
	
	private final Intent buildIntentFromAction(final String action)
	{
		final Intent intent = new Intent(action);
		// Restricting the intent to this app's package makes only its own registered handler match
		// the action.
		intent.setPackage(getActivity().getPackageName());
		return intent;
	}
	
	// ------------ PRIVATE IMPLEMENTATION ------------

	private final DialogInterface.OnClickListener mOnDialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						dialog.dismiss();
						break;
					}
					
					case DialogInterface.BUTTON_POSITIVE:
					{
						dispatchPositiveButtonClick();
						break;
					}
					
					default:
					{
				        break;
					}
				}
			}
		};
	
	private final static String MESSAGE_KEY = "message";
	private final static String VENDOR_ID_KEY = "vendor_id";
	/**
	 * Sentinel for "no message resource supplied yet", checked in onCreateDialog and
	 * getMessageIdFrom.
	 */
	private final static int NOT_SET = -1;
	private final static boolean DEFAULT_VENDOR_ID = false;
	
	private int mMessageResourceId = NOT_SET;
	private boolean mIsVendorIdEnabled = DEFAULT_VENDOR_ID;
}
