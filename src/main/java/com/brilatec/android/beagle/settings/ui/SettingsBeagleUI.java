/*
 * A settings section view that switches between hidden, not-connected and connected states and
 * routes clicks on its rows to a UIActionListener. init reads the enabled flag and the font size
 * label. showBeagleConnected and showBeagleFontSize each change one piece of state, and all three
 * then run updateViews. updateViews looks up its children by id, so the layout must already
 * contain them. Clicks reach the listener only from rows that updateViews has wired for the
 * current state.
 */
package com.brilatec.android.beagle.settings.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatec.android.base.AppConfig;
import com.brilatec.android.beagle.R;
import com.brilatec.android.beagle.settings.BeagleSettings;

public class SettingsBeagleUI extends LinearLayout {

    private Context context;
    private boolean mBeagleEnabled = false;
    private boolean mBeagleConnected = false;
    /**
     * Label of the current font size taken from the preferenceFontSize array; it stays empty until
     * init or showBeagleFontSize sets it.
     */
    private String mBeagleFontSize = ""; 
    
    public SettingsBeagleUI(Context context) {
        super(context);
        this.context = context;
    }

    public SettingsBeagleUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsBeagleUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void init(AppConfig config, BeagleSettings settings) {
        mBeagleEnabled = config.isBeagleEnabled();
        String[] fontSizes = getResources().getStringArray(R.array.preferenceFontSize);
        // The stored preference is used as an index into preferenceFontSize, so it must lie within
        // that array's bounds.
        mBeagleFontSize = fontSizes[settings.getBeaggleFontPreference()];
        updateViews();
    }

    public interface UIActionListener {
        
        public void onConnectToBeagle();
        public void onDisconnectFromBeagle();
        public void onBeagleDeviceInfo();
        public void onBeagleFontSize();
    }
    
    private UIActionListener listener;
    
    /**
     * Returns the previous listener so that a caller can restore it later.
     */
    public UIActionListener setListener(UIActionListener listener) {
        UIActionListener oldListener = this.listener;
        this.listener = listener;
        
        return oldListener;
    }
    
    public void showBeagleConnected(boolean beagleConnected) {
        mBeagleConnected = beagleConnected;
        updateViews();
    }
    
    public void showBeagleFontSize(int fontSizeIdx) {
        String[] fontSizes = getResources().getStringArray(R.array.preferenceFontSize);
        mBeagleFontSize = fontSizes[fontSizeIdx];
        updateViews();
    }
    
    /**
     * One handler is shared by all rows; the id of the clicked view picks the callback.
     */
    private View.OnClickListener beagleActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            
            if (id == R.id.preferenceConnectToBeagle) {
                listener.onConnectToBeagle();
            } else if (id == R.id.preferenceDisconnectFromBeagle) {
                listener.onDisconnectFromBeagle();
            } else if (id == R.id.preferenceAboutBeagle) {
                listener.onBeagleDeviceInfo();
            } else if (id == R.id.preferencesFontSizeBeagle) {
                listener.onBeagleFontSize();
            }            
        }
    };
    
    public void updateViews() {        
        TextView header = (TextView)findViewById(R.id.preferencesHeaderBeagle);
        View connectedContainer = findViewById(R.id.preferencesBeagleConnected);
        View connect = findViewById(R.id.preferenceConnectToBeagle);
        View disconnect = findViewById(R.id.preferenceDisconnectFromBeagle);
        View info = findViewById(R.id.preferenceAboutBeagle);
        View fontSize = findViewById(R.id.preferencesFontSizeBeagle);
        TextView FontSizeBeagleText = (TextView) findViewById(R.id.FontSizeBeagleText);
        
        // The two flags give three states: disabled hides everything, enabled and disconnected
        // shows only the connect row, and enabled and connected shows the connected group.
        if (mBeagleEnabled) {
            header.setVisibility(View.VISIBLE);
            
            if (mBeagleConnected) {
                header.setText(getResources().getString(R.string.preferencesBeagleConnected));
                connectedContainer.setVisibility(View.VISIBLE);
                connect.setVisibility(View.GONE);
                
                disconnect.setOnClickListener(beagleActionListener);
                info.setOnClickListener(beagleActionListener);
                fontSize.setOnClickListener(beagleActionListener);
                connect.setOnClickListener(null);
                // The font size label is refreshed only in the connected state, so a size set
                // while disconnected first appears on the next update made while connected.
                FontSizeBeagleText.setText(getResources().getString(R.string.FontSizeBeagleText, mBeagleFontSize));
            } else {
                header.setText(getResources().getString(R.string.preferencesBeagle));
                connectedContainer.setVisibility(View.GONE);
                connect.setVisibility(View.VISIBLE);
                
                disconnect.setOnClickListener(null);
                info.setOnClickListener(null);
                connect.setOnClickListener(beagleActionListener);    
            }
        } else {
            // When the feature is disabled, the connect, disconnect and info rows are hidden or
            // lose their listeners regardless of the connected flag.
            header.setVisibility(View.GONE);
            connectedContainer.setVisibility(View.GONE);
            connect.setVisibility(View.GONE);

            disconnect.setOnClickListener(null);
            info.setOnClickListener(null);
            connect.setOnClickListener(null);
        }
        
        
    }
}
