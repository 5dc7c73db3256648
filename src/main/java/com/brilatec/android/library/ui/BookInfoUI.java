/*
 * Routes clicks from two child buttons (the action button and the load-preview button) to a
 * UIActionListener. init() attaches one shared click handler to both buttons, and that handler
 * tells them apart by view id. For the action button, the handler asks the listener for the
 * current button state and calls the one callback matching that state. A listener has to be set
 * before any click arrives, because the handler calls it without checking for null.
 */
package com.brilatec.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brilatec.android.R;
import com.brilatec.android.library.BookInfoActivity;

public class BookInfoUI extends LinearLayout {

    private Context context;
    private UIActionListener listener;

    public BookInfoUI(Context context) {
        super(context);
        this.context = context;
    }

    public BookInfoUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookInfoUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the listener and returns the one it replaced, which is null on the first call.
     */
    public UIActionListener setListener(UIActionListener listener) {
        UIActionListener previousListener = this.listener;
        this.listener = listener;
        return previousListener;
    }

    private View.OnClickListener bookInfoActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // The state is fetched on every click, including preview clicks, before the view id is
            // checked.
            int actionButtonState = listener.onRetrieveActionButtonState();
            if (viewId == R.id.button_Action) {

                // Each button state maps to its action; any other value is ignored.
                switch (actionButtonState) {
                case BookInfoActivity.BUTTON_STATE_CHECKOUT:
                    listener.onActionCheckout();
                    break;

                case BookInfoActivity.BUTTON_STATE_READ:
                    listener.onActionRead();
                    break;

                case BookInfoActivity.BUTTON_STATE_DOWNLOAD:
                    listener.onActionDownload();
                    break;

                case BookInfoActivity.BUTTON_STATE_PREORDER:
                    listener.onActionPreOrder();
                    break;

                case BookInfoActivity.BUTTON_STATE_RECOVER:
                    listener.onRecoverBook();
                    break;

                default:
                    // do nothing
                }

            } else if (viewId == R.id.BookInfoActivity_buttonLoadPreview) {
                listener.onLoadPreview();
            }
        }
    };

    /**
     * Call after the layout's children exist, since both buttons are looked up by id here.
     */
    public void init() {
        Button loadPreviewButton = (Button) findViewById(R.id.BookInfoActivity_buttonLoadPreview);
        Button actionButton = (Button) findViewById(R.id.button_Action);
        loadPreviewButton.setOnClickListener(bookInfoActionListener);
        actionButton.setOnClickListener(bookInfoActionListener);
    }

    public interface UIActionListener {
        void onActionPreOrder();

        void onActionDownload();

        void onActionRead();

        void onActionCheckout();

        void onLoadPreview();

        void onRecoverBook();

        void onBuyBookDiferentStore();

        /**
         * Supplies the value the click handler switches on, expected to be one of the BUTTON_STATE
         * constants of BookInfoActivity.
         */
        int onRetrieveActionButtonState();
    }
}
