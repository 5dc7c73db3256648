/*
 * Shows an alert telling the user that a device ID was deactivated, with the ID itself and wording
 * that depends on whether a vendor ID is in use. Callers chain setIsVendorIdEnabled and
 * setDeactivatedAdobeIdAccount before the dialog is shown. Both values are written to the
 * saved-state bundle and read back when the framework recreates the dialog. onCreateDialog
 * validates the ID first and throws if it is missing. It then fills the custom view and builds an
 * AlertDialog whose OK button only closes it and whose Help button opens the help screen through
 * an intent.
 */
package com.brilatec.android.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.brilatec.android.R;

@TargetApi(14)
public class AdobeDeactivateDialog extends DialogFragment
{
	/**
	 * Help button handler: it asks this app's LAUNCH_FRAGMENT receiver to open the "help" fragment
	 * and marks the root as visited.
	 */
	private final DialogInterface.OnClickListener mHelpClickListener = 
                                                    new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialogInterface, int which)
		{
			Intent intent = new Intent("com.brilatec.android.intent.action.LAUNCH_FRAGMENT");
			intent.putExtra("com.brilatec.android.intent.action.LAUNCH_FRAGMENT.EXTRA", "help");
			intent.putExtra("com.brilatec.android.intent.action.LAUNCH_FRAGMENT.VISITED_ROOT", true);
			// Limiting the intent to this app's own package keeps another installed app from
			// answering the custom action.
			intent.setPackage(getActivity().getPackageName());
			// CLEAR_TOP reuses an existing instance of the target activity and drops the
			// activities above it. NEW_TASK allows the start to happen from this dialog's click
			// callback.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			getActivity().startActivity(intent);
		}
    };
    
    /**
     * Returns this so the call can be chained with setDeactivatedAdobeIdAccount before the dialog
     * is shown.
     */
    public AdobeDeactivateDialog setIsVendorIdEnabled(boolean isVendorIdEnabled)
    {
    	mIsVendorIdEnabled = isVendorIdEnabled;
    	return this;
    }
    
    public AdobeDeactivateDialog setDeactivatedAdobeIdAccount(String deactivatedAdobeId)
    {
    	mDeactivatedAdobeId = deactivatedAdobeId;
    	return this;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
	    super.onSaveInstanceState(outState);
	    // These keys are read back in onCreateDialog; without them a rotated dialog would lose its
	    // ID and throw on recreation.
	    outState.putBoolean(VENDOR_ID_KEY, mIsVendorIdEnabled);
	    outState.putString(DEACTIVATED_ADOBE_ID_KEY, mDeactivatedAdobeId);
    }
    
    @Override    
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
	    // The bundle is null on first creation, so the setter values stand. On recreation the
	    // fields come from the bundle instead.
	    if( savedInstanceState != null )
	    {
	    	mIsVendorIdEnabled = extractIsVendorIdFrom(savedInstanceState);
	    	mDeactivatedAdobeId = extractDeactivatedAdobeId(savedInstanceState);
	    }
	    // Must run before the view is built. If setDeactivatedAdobeIdAccount was never called, the
	    // field keeps its default and this throws IllegalArgumentException.
	    checkDeactivatedAdobeIdIsValid();
	    
	    View dialogView = getPopulatedDialogView();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	            	.setTitle(R.string.deviceDeactivationTitle)
	            	.setView(dialogView)
	            	.setPositiveButton(R.string.buttonLabelOk, null)
	            	.setNegativeButton(R.string.buttonLabelHelp, mHelpClickListener);
            
	    return builder.create();
    }
    
    private View getPopulatedDialogView()
    {
    	View view = getActivity().getLayoutInflater().inflate(R.layout.adobedeactivatedialog, null);

	    TextView oldIdText = (TextView) view.findViewById(R.id.settings_dialog_oldadobeid);
    	
        // When mIsVendorIdEnabled is true the vendor-ID text is used for both parts; otherwise the
        // Adobe-ID text is used.
        int firstPartTextResId = chooseStringByVendorIdStatus( R.string.deviceVendorIDDeactivationMessagePart1,
                												R.string.deviceAdobeIDDeactivationMessagePart1 );
        int secondPartTextResId = chooseStringByVendorIdStatus( R.string.deviceVendorIDDeactivationMessagePart2,
                												 R.string.deviceAdobeIDDeactivationMessagePart2 );
        
	    TextView firstPart = (TextView) view.findViewById(R.id.textView_adobeDeactivationMessagePart1);
	    TextView secondPart = (TextView) view.findViewById(R.id.textView_adobeDeactivationMessagePart2);
        
        firstPart.setText( firstPartTextResId );
        secondPart.setText( secondPartTextResId );
        oldIdText.setText( mDeactivatedAdobeId );
        
        return view;
    }

    private final static String VENDOR_ID_KEY = "vendor_id";
    private final static String DEACTIVATED_ADOBE_ID_KEY = "deactivated_adobe_id";
    private final static String DEACTIVATED_ADOBE_ID_DEFAULT_VALUE = "";

    private boolean mIsVendorIdEnabled;
    private String mDeactivatedAdobeId = DEACTIVATED_ADOBE_ID_DEFAULT_VALUE;	

    private boolean extractIsVendorIdFrom(Bundle bundle)
    {
        return getValueFrom(bundle, VENDOR_ID_KEY, false);
    }
    
    private String extractDeactivatedAdobeId(Bundle bundle)
    {
    	return getValueFrom(bundle, DEACTIVATED_ADOBE_ID_KEY, DEACTIVATED_ADOBE_ID_DEFAULT_VALUE);
    }

    private void checkDeactivatedAdobeIdIsValid()
    {
	    // Rejects a null or empty ID, and also any value equal to the default that the field
	    // starts with.
	    if( mDeactivatedAdobeId == null || mDeactivatedAdobeId.length() == 0
	    	|| mDeactivatedAdobeId.equals(DEACTIVATED_ADOBE_ID_DEFAULT_VALUE) )
	    {
	    	throw new IllegalArgumentException("A valid deactivated Adobe ID must be provided for this Dialog to make sense!");
	    }
    }

    /**
     * Returns the stored value with an unchecked cast when the bundle holds the key, else the
     * default; a stored value of another type fails with ClassCastException where the caller
     * assigns it.
     */
    protected <T> T getValueFrom(Bundle inputBundle, String key, T defaultValue)
    {
        return (inputBundle != null && inputBundle.containsKey(key)) ?
                    (T)inputBundle.get(key) : defaultValue;
    }
    
	@SuppressWarnings("static-method")
    private int chooseStringByVendorIdStatus(int stringId_vendorIdEnabled,
                                             int stringId_vendorIdDisabled)
    {
    	return (!mIsVendorIdEnabled) ? stringId_vendorIdDisabled : stringId_vendorIdEnabled;
    }

	public static final String DIALOG_TAG = "AdobeDeactivationDialog";
}
