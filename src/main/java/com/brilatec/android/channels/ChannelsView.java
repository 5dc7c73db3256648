package com.brilatec.android.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brilatec.android.R;

/**
 * Layout that combines a channel name, a gallery of documents, and a view that is shown instead
 * when the channel has no documents.
 */
public class ChannelsView extends LinearLayout {

    private TextView channelName;
    private CustomGallery documentsGallery;
    private View emptyView;

    public ChannelsView(Context context) {
        super(context);
    }

    public ChannelsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        channelName = (TextView) findViewById(R.id.channel_name);
        documentsGallery = (CustomGallery) findViewById(R.id.documents_gallery);
        emptyView = findViewById(R.id.emptyChannelView);

		// The default click handler only toasts the position. setOnItemClickListener replaces it.
		documentsGallery.setOnItemClickListener(new CustomAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(CustomAdapterView<?> adapterView, View view, int position, long id) {
				Toast.makeText(getContext(), position + "", Toast.LENGTH_SHORT).show();
			}
		});
    }

    public void setDocumentsAdapter(SpinnerAdapter adapter) {
        documentsGallery.setAdapter(adapter);
        // The empty view is shown in the empty or null case. A non-empty adapter shows the gallery
        // and hides the empty view.
        if(adapter == null || adapter.isEmpty()) {
            showEmptyView();
        } else {
            emptyView.setVisibility(View.GONE);
            documentsGallery.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        documentsGallery.setVisibility(View.GONE);
    }

    /**
     * Replaces the view shown when the channel is empty.
     * @return false if the given view is null and nothing was changed
     */
    public boolean setEmptyView(View emptyView) {
        if(emptyView == null) {
            return false;
        } else {
            // The replacement is used the next time an empty adapter is set. The old view's
            // visibility is not touched.
            this.emptyView = emptyView;
            return true;
        }
    }

    /**
     * @return view that is shown when the channel is empty
     *
     */
    public View getEmptyView() {
        return emptyView;
    }

    /**
     * DocumentsAdapter getter
     */
    public SpinnerAdapter getDocumentAdapter() {
        return documentsGallery.getAdapter();
    }

    /**
     * OnItemClickListener setter
     *
     */
    public void setOnItemClickListener(CustomAdapterView.OnItemClickListener listener) {
        this.documentsGallery.setOnItemClickListener(listener);
    }

    /**
     * Set channel name to be displayed and make it visible.
     * @param text to display.
     */
    public void setChannelName(String text) {
        channelName.setText(text);
        channelName.setVisibility(VISIBLE);
    }

}
