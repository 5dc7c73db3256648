package com.brilatec.android.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Horizontal gallery of a channel's documents that reports item clicks to a
 * {@link CustomAdapterView.OnItemClickListener}.
 */
@SuppressWarnings("deprecation")
public class CustomGallery extends Gallery implements CustomAdapterView<SpinnerAdapter> {

    public CustomGallery(Context context) {
        super(context);
    }

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(final CustomAdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(CustomGallery.this, view, position, id);
            }
        });
    }
}
