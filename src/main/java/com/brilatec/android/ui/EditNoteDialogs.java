/*
 * Builds and shows three note-related confirmation dialogs, each as a TxtrAlertDialogFragment on
 * the activity passed in. They cover deleting a highlight that has a note, discarding a note, and
 * choosing between deleting a bookmark or only its note. The host registers one optional listener
 * per dialog. Each show method reads its listener field only when a button is pressed, so a
 * listener set after the dialog appears is still used. Every show method does nothing when the
 * activity is null.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brilatec.android.R;
import com.brilatec.android.TxtrAlertDialogFragment;

public class EditNoteDialogs {
    /**
     * Supplies the fragment manager that hosts each dialog and the inflater for the bookmark
     * dialog's layout.
     */
    private FragmentActivity mActivity;
    private DeleteHighlightWithNoteDialogActionListener deleteHighlightWithNoteDialogActionListener;
    private DiscardNoteDialogActionListener discardNoteDialogActionListener;
    private DeleteBookmarkWithNoteDialogActionListener deleteBookmarkWithNoteDialogActionListener;

    public interface DeleteHighlightWithNoteDialogActionListener {
        void onDelete();
    }

    public interface DiscardNoteDialogActionListener {
        void onDiscardNote();
    }

    public interface DeleteBookmarkWithNoteDialogActionListener {
        void onDeleteBookmark();

        void onDeleteNote();
    }

    public EditNoteDialogs(FragmentActivity activity) {
        this.mActivity = activity;
    }

    public void setDeleteHighlightWithNoteDialogActionListener(
            DeleteHighlightWithNoteDialogActionListener actionListener) {
        deleteHighlightWithNoteDialogActionListener = actionListener;
    }

    public void setDiscardNoteDialogActionListener(DiscardNoteDialogActionListener actionListener) {
        discardNoteDialogActionListener = actionListener;
    }

    public void setDeleteBookmarkWithNoteDialogActionListener(
            DeleteBookmarkWithNoteDialogActionListener actionListener) {
        deleteBookmarkWithNoteDialogActionListener = actionListener;
    }

    /**
     * Cancel only dismisses. Delete calls onDelete() when a listener is registered, and this code
     * does not dismiss the dialog itself on that path.
     */
    public void showDeleteHighlightWithNoteDialog() {
        if (mActivity != null) {
            DialogInterface.OnClickListener onCancelAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };
            DialogInterface.OnClickListener deleteHighlightAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (deleteHighlightWithNoteDialogActionListener != null) {
                        deleteHighlightWithNoteDialogActionListener.onDelete();
                    }
                }
            };
            TxtrAlertDialogFragment alertDialogFragment = new TxtrAlertDialogFragment(mActivity);
            alertDialogFragment.setTitle(R.string.DeleteHighlightWithNoteDialog_title);
            alertDialogFragment.setMessage(R.string.DeleteHighlightWithNoteDialog_text);
            alertDialogFragment.setNegativeButton(R.string.buttonLabelCancel, onCancelAction);
            alertDialogFragment.setPositiveButton(R.string.buttonLabelDelete, deleteHighlightAction);
            alertDialogFragment.show(mActivity.getSupportFragmentManager(),
                    "DeleteHighlightWithNoteDialog");
        }
    }

    /**
     * Uses a custom layout with two buttons instead of positive and negative buttons. Each button
     * therefore dismisses the fragment itself after notifying the listener.
     */
    public void showDeleteBookmarkWithNoteDialog() {
        if (mActivity != null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View txtrView = inflater.inflate(R.layout.deletebookmarkwithnote, null);

            // Declared final so that the two button listeners below can capture it and dismiss the
            // dialog.
            final TxtrAlertDialogFragment alertDialogFragment = new TxtrAlertDialogFragment(
                    mActivity);
            alertDialogFragment.setTitle(R.string.deleteBookmark);
            alertDialogFragment.setView(txtrView);
            alertDialogFragment.show(mActivity.getSupportFragmentManager(),
                    "DeleteHighlightWithNoteDialog");

            // The buttons are found in txtrView, the same object passed to setView(). Wiring them
            // after show() therefore still acts on that view.
            Button deleteBookmarkButton = (Button) txtrView
                    .findViewById(R.id.button_deleteBookmark);
            Button deleteNoteButton = (Button) txtrView.findViewById(R.id.button_deleteNote);

            deleteBookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteBookmarkWithNoteDialogActionListener != null) {
                        deleteBookmarkWithNoteDialogActionListener.onDeleteBookmark();
                    }
                    alertDialogFragment.dismiss();
                }
            });

            deleteNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteBookmarkWithNoteDialogActionListener != null) {
                        deleteBookmarkWithNoteDialogActionListener.onDeleteNote();
                    }
                    alertDialogFragment.dismiss();
                }
            });
        }
    }

    /**
     * Follows the same cancel and confirm pattern as the highlight dialog. Title and message are
     * set in one setTexts() call, and confirm calls onDiscardNote().
     */
    public void showDiscardNoteDialog() {
        if (mActivity != null) {
            DialogInterface.OnClickListener onCancelAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };
            DialogInterface.OnClickListener discardNoteAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (discardNoteDialogActionListener != null) {
                        discardNoteDialogActionListener.onDiscardNote();
                    }
                }
            };
            TxtrAlertDialogFragment alertDialogFragment = new TxtrAlertDialogFragment(mActivity);
            alertDialogFragment.setTexts(R.string.DiscardNoteDialog_title,
                    R.string.DiscardNoteDialog_text);
            alertDialogFragment.setNegativeButton(R.string.buttonLabelCancel, onCancelAction);
            alertDialogFragment.setPositiveButton(R.string.buttonLabelDiscard, discardNoteAction);
            alertDialogFragment.show(mActivity.getSupportFragmentManager(), "DiscardNoteDialog");
        }
    }
}
