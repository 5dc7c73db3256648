/*
 * Connects the reader's context menu UI to the reader activity: it remembers what was selected or
 * tapped, shows the matching menu, and turns the copy, highlight, note and delete actions into
 * activity calls. mSelectedText and mTappedHighlight are set by the two show methods and cleared
 * on dismissal, so each action relies on a show call having come first.
 */
package com.brilatec.android.controller;

import android.graphics.RectF;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.brilatec.android.R;
import com.brilatec.android.reader.ReaderActivity;
import com.brilatec.android.ui.ReaderContextMenuUI;
import com.brilatec.entities.Document;

public class ReaderContextMenuController implements ReaderContextMenuUI.ReaderContextMenuUIListener {

    ReaderActivity mReaderActivity;
    ReaderContextMenuUI mReaderContextMenuUI;
    String mSelectedText;
    Document.Highlight mTappedHighlight;

    public ReaderContextMenuController(ReaderActivity readerActivity, ReaderContextMenuUI readerContextMenuUI){
        mReaderActivity = readerActivity;
        mReaderContextMenuUI = readerContextMenuUI;
        // Registering as listener here means menu actions reach this controller from construction
        // on.
        mReaderContextMenuUI.setReaderContextMenuUIListener(this);
    }

    @Override
    public void onActionCopySelected() {
        ClipboardManager clipboard = (ClipboardManager) mReaderActivity.getSystemService(ReaderActivity.CLIPBOARD_SERVICE);
        // Copies whatever the last show call stored; after a dismiss this is null.
        clipboard.setText(mSelectedText);
        Toast.makeText(mReaderActivity, mReaderActivity.getString(R.string.message_action_copy_selected), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActionHighlightSelected() {
        // The highlight is added with an empty note, then the selection is cleared and the
        // selection UI refreshed to match.
        mReaderActivity.addHighlightToDocument("");
        mReaderActivity.setSelectedText(null);
        mReaderActivity.updateTextSelectionUI();
    }

    @Override
    public void onActionNoteSelected() {
        // Note and delete act on the tapped highlight, so they need
        // showReaderContextMenuForHighlightedText to have run first.
        mReaderActivity.launchEditNoteDialogFragment(mTappedHighlight);
    }

    @Override
    public void onActionDeleteSelected() {
        String note = mTappedHighlight.getNote();
        // A highlight with a non-empty note goes through a confirmation dialog; a null or empty
        // note deletes at once.
        if(note!=null && note.length()>0){
            mReaderActivity.showDeleteHighlightWithNoteDialog();
        } else {
            mReaderActivity.deleteHighlightFromDocument(mTappedHighlight);
        }
    }

    @Override
    public void onDismissContextMenu() {
        mTappedHighlight = null;
        mSelectedText = null;
    }

    public void showReaderContextMenuForSelectedText(View parentView, RectF rect, String text, boolean intersectsHighlight){
        mSelectedText = text;
        mReaderContextMenuUI.showActionsForSelectedText(parentView, rect, intersectsHighlight);
    }

    public void showReaderContextMenuForHighlightedText(View parentView, RectF rect, Document.Highlight highlight){
        mTappedHighlight = highlight;
        // The highlight's context text becomes the selection, so copy from a highlight menu copies
        // that text.
        mSelectedText = mTappedHighlight.context;
        mReaderContextMenuUI.showActionsForHighlightedText(parentView, rect);
    }

    public void dismissContextMenu(){
        mReaderContextMenuUI.dismiss();
    }

}
