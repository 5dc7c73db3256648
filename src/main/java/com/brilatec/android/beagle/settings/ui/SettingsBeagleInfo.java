/*
 * A dialog fragment that lists device details as rows of a bold title and a value under it,
 * separated by dividers. onCreateView reads the info bundle from the fragment arguments and the
 * list of field keys from resources. onActivityCreated then runs updateViews, which needs both of
 * these and the inflated layout.
 */
package com.brilatec.android.beagle.settings.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatec.android.TxtrBaseDialogFragment;
import com.brilatec.android.beagle.R;

public class SettingsBeagleInfo extends TxtrBaseDialogFragment {
    private Bundle deviceInfo;
    private String[] fieldsToDisplay;
    private LinearLayout infoContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry this bundle; its values are read for every field except
        // BOOKS_MAXIMUM and DEVICE_BDNAME.
        deviceInfo = getArguments().getBundle("beagle.info.fields");

        fieldsToDisplay = getResources().getStringArray(R.array.beagleDeviceInfoFields);
        return inflater.inflate(R.layout.beagleaboutscreen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle onSavedInstance) {
        super.onActivityCreated(onSavedInstance);

        updateViews();
    }
    
    public void updateViews(){
        infoContainer = (LinearLayout) getView().findViewById(R.id.beagleInfoContainer);

        // Rows are appended without clearing the container, so each call to updateViews adds
        // another full set of rows.
        for(String field : fieldsToDisplay) {
            TextView tvTitle = new TextView(context);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setTypeface(null, Typeface.BOLD);
            // The title resource is looked up by name: the field BOOKS_MAXIMUM resolves to the
            // string resource device_info_books_maximum.
            tvTitle.setText(getResources().getIdentifier("device_info_" 
                    + field.toLowerCase(), "string", context.getPackageName()));
            tvTitle.setPadding(10, 5, 0, 0);
            infoContainer.addView(tvTitle);

            TextView tvValue = new TextView(context);
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            //retrieve info from resources in case of special values
            if(field.equals("BOOKS_MAXIMUM"))
                tvValue.setText(Integer.toString(getResources().getInteger(R.integer.beagle_max_books)));
            else if (field.equals("DEVICE_BDNAME"))
                tvValue.setText("Beagle");
            else
                tvValue.setText(deviceInfo.getString(field));

            tvValue.setPadding(10, 0, 0, 5);
            infoContainer.addView(tvValue);

            ImageView divider = new ImageView(context);
            divider.setScaleType(ScaleType.FIT_XY);
            divider.setImageResource(android.R.drawable.divider_horizontal_textfield);
            infoContainer.addView(divider);
        }
        
    }
   
}
