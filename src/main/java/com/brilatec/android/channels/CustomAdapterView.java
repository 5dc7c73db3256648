package com.brilatec.android.channels;

import android.view.View;
import android.widget.Adapter;

/**
 * A view whose items come from an adapter and can be clicked, e.g. {@link CustomGallery}.
 */
public interface CustomAdapterView<T extends Adapter> {

    /**
     * Called when an item of the view has been clicked.
     */
    interface OnItemClickListener {
        void onItemClick(CustomAdapterView<?> parent, View view, int position, long id);
    }
}
