/*
 * Wraps one greendroid QuickActionBar popup that offers text actions in a reader: Copy, Highlight
 * and Note for a selection, or Copy, Delete and Note for an existing highlight. Each show call
 * clears the shared bar, adds the reused QuickAction objects in a fixed order and installs a click
 * listener. That listener maps the clicked position to a ReaderContextMenuUIListener callback. The
 * listener is also told when the popup is dismissed; until one is set, clicks and dismissals are
 * ignored.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.brilatec.android.R;

import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

/**
 * This class handles the "context menus" for selected text and highlighted text
 */
public class ReaderContextMenuUI {

    /**
     * Host callbacks; onDismissContextMenu fires on every dismissal of the popup, whether from
     * dismiss() or from the popup closing by other means.
     */
    public interface ReaderContextMenuUIListener {
        public void onDismissContextMenu();

        public void onActionCopySelected();

        public void onActionHighlightSelected();

        public void onActionNoteSelected();

        public void onActionDeleteSelected();
    }

    Context mContext;
    ReaderContextMenuUIListener mReaderContextMenuUIListener;
    /**
     * Each action is created once in the constructor with no icon and reused by both menus.
     */
    QuickAction mQuickActionCopy;
    QuickAction mQuickActionHighlight;
    QuickAction mQuickActionNote;
    QuickAction mQuickActionDelete;
    QuickActionBar mQuickActionBar;

    public ReaderContextMenuUI(Context context) {
        mQuickActionBar = new QuickActionBar(context);
        mContext = context;

        mQuickActionCopy = new QuickAction(null, context.getString(R.string.menu_action_copy));
        mQuickActionHighlight = new QuickAction(null, context.getString(R.string.menu_action_highlight));
        mQuickActionNote = new QuickAction(null, context.getString(R.string.menu_action_note));
        mQuickActionDelete = new QuickAction(null, context.getString(R.string.menu_action_delete));

        // Registered once. It reads the listener field at dismiss time, so a listener set later
        // still receives the call.
        mQuickActionBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(mReaderContextMenuUIListener != null) {
                    mReaderContextMenuUIListener.onDismissContextMenu();
                }
            }
        });
    }

    /** Shows the "context menu" for selected text */
    public void showActionsForSelectedText(final View parent, RectF anchorRect, boolean intersectHighlight) {
        // The bar is shared, so without clearing, actions from the previous menu would remain.
        mQuickActionBar.clearAllQuickActions();
        mQuickActionBar.addQuickAction(mQuickActionCopy);
        // Over an existing highlight only Copy is offered, so only position 0 can be clicked.
        if(!intersectHighlight) {
            mQuickActionBar.addQuickAction(mQuickActionHighlight);
            mQuickActionBar.addQuickAction(mQuickActionNote);
        }

        mQuickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                if(mReaderContextMenuUIListener == null) return;

                // Positions follow the add order above: 0 Copy, 1 Highlight, 2 Note.
                switch(position) {
                    case 0:
                        mReaderContextMenuUIListener.onActionCopySelected();
                        break;
                    case 1:
                        mReaderContextMenuUIListener.onActionHighlightSelected();
                        break;
                    case 2:
                        mReaderContextMenuUIListener.onActionNoteSelected();
                        break;
                }

            }
        });

        mQuickActionBar.show(parent, anchorRect);

        // let touches outside the popup reach the windows behind it
        View popupContentView = mQuickActionBar.getContentView();
        // Expects the popup content's parent to be a FrameLayout whose params are
        // WindowManager.LayoutParams. The new flag only applies after updateViewLayout, so this
        // must run after show.
        FrameLayout container = (FrameLayout) popupContentView.getParent();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) container.getLayoutParams();
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(container, lp);
    }

    /** Shows the "context menu" for highlighted text */
    public void showActionsForHighlightedText(final View parent, RectF anchorRect) {
        mQuickActionBar.clearAllQuickActions();
        mQuickActionBar.addQuickAction(mQuickActionCopy);
        mQuickActionBar.addQuickAction(mQuickActionDelete);
        mQuickActionBar.addQuickAction(mQuickActionNote);

        mQuickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                if(mReaderContextMenuUIListener == null) return;

                // Here position 1 is Delete, not Highlight, matching the add order Copy, Delete,
                // Note.
                switch(position) {
                    case 0:
                        mReaderContextMenuUIListener.onActionCopySelected();
                        break;
                    case 1:
                        mReaderContextMenuUIListener.onActionDeleteSelected();
                        break;
                    case 2:
                        mReaderContextMenuUIListener.onActionNoteSelected();
                        break;
                }

            }
        });

        // Unlike the selection menu, this one leaves the popup's touch flags as they are.
        mQuickActionBar.show(parent, anchorRect);
    }


    public void setReaderContextMenuUIListener(ReaderContextMenuUIListener quickActionMenuUIListener) {
        this.mReaderContextMenuUIListener = quickActionMenuUIListener;
    }

    /** Dismisses the context menu if it is showing */
    public void dismiss() {
        // The check skips popups that are not showing; a real dismissal still triggers
        // onDismissContextMenu through the listener set in the constructor.
        if(mQuickActionBar.isShowing()) {
            mQuickActionBar.dismiss();
        }
    }


}
