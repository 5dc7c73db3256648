package com.brilatec.android.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;

/**
 * Helper for adding tooltips/teaching marks to the reader.
 */
public class TooltipsHelper {
	
	/**
	 * All tooltip state is static, so only one overlay is tracked at a time and each
	 * handleTooltips call overwrites these fields.
	 */
	private static SharedPreferences preferences;
	private static final int ANIMATION_DURATION = 500;
	private static LayoutInflater layoutInflater;
	private static RelativeLayout layoutInsertionPoint;
	private static View overlayLayout;
	private static AlphaAnimation fadeInAnim;
	
	private static ImageView closeElement = null;
	private static ImageView settingsElement = null;
	/**
	 * Set after the first handled tap so that later taps on the close, settings or overlay view
	 * don't repeat the fade-out and preference write. Each handleTooltips call resets it to false.
	 */
	private static boolean isAlreadyClicked = false; 
	
	public enum Tooltip {
		//Preference settings
		READER("keyShowToolTipOverlayReader", R.layout.reader_tooltips_overlay, R.id.tooltips_overlay, null,null,null);
		
		final String preferenceKey;
		final int layoutResourceId;
		final int layoutInsertionPoint;
		final Integer [] resourcesToDisable;
		final Integer closeElementResourceId;
		final Integer settingsElementResourceId;

        //Constructor for Tooltips
		Tooltip(String preferenceKey, int layoutResourceId, int layoutInsertionPoint, Integer closeElementResourceId, Integer settingsElementResourceId, Integer ... resourcesToDisable){
			this.preferenceKey = preferenceKey;
			this.layoutResourceId = layoutResourceId;
			this.layoutInsertionPoint = layoutInsertionPoint;
			this.resourcesToDisable = resourcesToDisable;
			this.closeElementResourceId = closeElementResourceId;
			this.settingsElementResourceId = settingsElementResourceId;
		}

		/**
		 * Returns the preference key for the tooltip.
		 * 
		 * @return String
		 * The preference key.
		 */
		@Override
		public String toString(){
			// animateOutAndSavePreference writes the dismissal flag under this string, so it must
			// stay equal to the key read in handleTooltips.
			return preferenceKey;
		}
	}
	
	/**
	 * Handles the tooltip initialization.
	 * It checks the preferences to see if the tooltip needs to be displayed, inflates the layout,
	 * puts it on top of the insertion point layout inside the activity and calls the animation for the tooltip to appear.
	 * 
	 * @param activity
	 *            The activity for which the tooltip should be displayed.
	 *            
	 * @param tooltip
	 * 			  The tooltip to be displayed.
	 */
	public static void handleTooltips(final Activity activity, final Tooltip tooltip) {
		TxtrApplication txtrApplication = (TxtrApplication) activity.getApplication();
	
		if (txtrApplication.getAppConfig().isReaderTooltipsEnabled()) {

			isAlreadyClicked = false;
			
			// The dismissal flag is read from and written to this same file. A non-empty
			// DEFAULT_PREFERENCES name wins over the default shared preferences.
			if (TxtrApplication.DEFAULT_PREFERENCES != null && TxtrApplication.DEFAULT_PREFERENCES.length() > 0) {
				preferences = activity.getSharedPreferences(TxtrApplication.DEFAULT_PREFERENCES,	Context.MODE_PRIVATE);
			} else {
				preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			}
			fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnim.setDuration(ANIMATION_DURATION);
			
			
			// A missing key defaults to true, so a tooltip keeps showing until it has been
			// dismissed once.
			boolean showtoolTip = preferences.getBoolean(tooltip.preferenceKey, true);
			
			if (showtoolTip) {
				layoutInsertionPoint = (RelativeLayout) activity.findViewById(tooltip.layoutInsertionPoint);
				layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// The parent is given only for layout params. The overlay is added explicitly
				// below at index 0.
				overlayLayout = layoutInflater.inflate(tooltip.layoutResourceId,	layoutInsertionPoint, false);
				
				// Drops the current first child so repeated calls swap the overlay instead of
				// stacking a new one.
				if (layoutInsertionPoint.getChildAt(0) != null) {
					View viewToRemove = layoutInsertionPoint.getChildAt(0);
					((ViewManager) viewToRemove.getParent()).removeView(viewToRemove);
				}		
				layoutInsertionPoint.addView(overlayLayout, 0);
				
				if (tooltip.closeElementResourceId != null) {
					closeElement = (ImageView) activity.findViewById(tooltip.closeElementResourceId);
				}
				if (tooltip.settingsElementResourceId != null) {
					settingsElement = (ImageView) activity.findViewById(tooltip.settingsElementResourceId);
				}
				if (tooltip.resourcesToDisable != null){
					for (int resourceId : tooltip.resourcesToDisable){
						// These views stay unclickable while the overlay is shown and are made
						// clickable again on dismissal. Each id must exist in the activity, or
						// findViewById returns null here.
						activity.findViewById(resourceId).setClickable(false);
					}
				}
				
				// Without a close element, a tap anywhere on the overlay dismisses it.
				if (closeElement != null) {
					closeElement.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag must be set after this call, because
							// animateOutAndSavePreference does nothing once it is true.
							animateOutAndSavePreference(activity,tooltip);
							isAlreadyClicked = true;
						}
					});
				} else {
					overlayLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							animateOutAndSavePreference(activity,tooltip);
							isAlreadyClicked = true;
						}
					});
				}
				if (settingsElement != null) {
					settingsElement.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
				    			Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTING");
				    			intent.setPackage(activity.getPackageName());
					
				    			// REORDER_TO_FRONT brings an existing settings activity forward
				    			// instead of stacking a new one. The dismissal is saved before the
				    			// switch.
				    			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							animateOutAndSavePreference(activity,tooltip);
				    			activity.startActivity(intent);
				    			isAlreadyClicked = true;
				    		}
					});
				}
				overlayLayout.setVisibility(View.VISIBLE);
				overlayLayout.startAnimation(fadeInAnim);

			}
		}
	}

	/**
	 * Initiates the logic for doing a animation to remove the overlay in the end.
	 * 
	 * @param activity
	 *            The activity for which the tooltip should be displayed.
	 *            
	 * @param tooltip
	 * 			  The tooltip to be animated out.
	 */
	private static void animateOutAndSavePreference(Activity activity, Tooltip tooltip){
		// Only the first dismissal runs. The click handlers set isAlreadyClicked after calling
		// this method.
		if (!isAlreadyClicked) {
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(ANIMATION_DURATION);
			layoutInsertionPoint.startAnimation(alpha);
			// Hides the whole insertion point, not only the overlay, right after the fade starts.
			// commit() writes the flag synchronously.
			layoutInsertionPoint.setVisibility(View.GONE);
			preferences.edit().putBoolean(tooltip.toString(), false).commit();
			if (tooltip.resourcesToDisable != null){
				for (int resourceId : tooltip.resourcesToDisable){
					activity.findViewById(resourceId).setClickable(true);
				}
			}
		}
	}
}
