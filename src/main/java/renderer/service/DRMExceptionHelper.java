/*
 * Turns a DRM exception into a localized message by matching its reason against known values. A
 * null exception, or any reason not listed, falls back to the UNKNOWN string.
 */
package renderer.service;

import android.content.Context;

import com.brilatec.android.R;
import com.brilatec.android.renderer.DRMManager;

public class DRMExceptionHelper {

	public static String getMessage(Context context, DRMManager.DRMException exception) {
		String message = null;
		if (exception != null) {
			// Each branch picks the string resource named after its reason, so a new reason needs
			// both a branch and a resource here to get its own message.
			final DRMManager.DRMException.Reason reason = exception.getReason();
			if (reason.equals(DRMManager.DRMException.Reason.TOO_MANY_ACTIVATIONS)) {
				message = context.getString(R.string.DRMException_Reason_TOO_MANY_ACTIVATIONS);
			} else if (reason.equals(DRMManager.DRMException.Reason.AUTHENTIFICATION_FAILED)) {
				message = context.getString(R.string.DRMException_Reason_AUTHENTIFICATION_FAILED);
			} else if (reason.equals(DRMManager.DRMException.Reason.ALREADY_FULFILLED)) {
				message = context.getString(R.string.DRMException_Reason_ALREADY_FULFILLED);
			} else if (reason.equals(DRMManager.DRMException.Reason.UNKNOWN)) {
				message = context.getString(R.string.DRMException_Reason_UNKNOWN);
			} else if (reason.equals(DRMManager.DRMException.Reason.E_ADEPT_REQUEST_EXPIRED)) {
				message = context.getString(R.string.DRMException_Reason_E_ADEPT_REQUEST_EXPIRED);
			} else {
				message = context.getString(R.string.DRMException_Reason_UNKNOWN);
			}
		}  else {
			message = context.getString(R.string.DRMException_Reason_UNKNOWN);
		}
		return message;
	}
	
}
