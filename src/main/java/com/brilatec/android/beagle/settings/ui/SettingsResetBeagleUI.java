/*
 * A settings view with unpair and reset buttons that forwards clicks to a UIActionListener. init
 * must run after the children with these ids exist, and it wires both buttons to one shared
 * handler. The handler chooses the callback by view id, and setListener swaps the listener and
 * returns the previous one.
 */
package com.brilatec.android.beagle.settings.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brilatec.android.beagle.R;

public class SettingsResetBeagleUI extends LinearLayout {

	private Context context;
	
    public SettingsResetBeagleUI(Context context) {
        super(context);
        this.context = context;
    }

    public SettingsResetBeagleUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SettingsResetBeagleUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Both buttons are looked up by id, so init must be called after the layout has been inflated.
     */
    public void init() {
        View unpairButton = findViewById(R.id.unpairButton);
        View resetButton = findViewById(R.id.resetButton);
        
        unpairButton.setOnClickListener(beagleActionListener);
        resetButton.setOnClickListener(beagleActionListener);
    }

    public interface UIActionListener {
        
        public void onUnpairFromBeagle();
        public void onResetFromBeagle();
    }
    
    private UIActionListener listener;
    
    public UIActionListener setListener(UIActionListener listener) {
        UIActionListener oldListener = this.listener;
        this.listener = listener;
        
        return oldListener;
    }
    
    private View.OnClickListener beagleActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            
            // Only the two wired ids are handled; a click from any other view is ignored.
            if(id == R.id.unpairButton)
    		    listener.onUnpairFromBeagle();
            else if (id== R.id.resetButton)
            	listener.onResetFromBeagle();
		}  
    };
}
