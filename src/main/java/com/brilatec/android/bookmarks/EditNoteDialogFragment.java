/*
 * Lets the user edit, save or delete the note attached to a bookmark or highlight inside a dialog,
 * and passes the outcome back through setResult before finish. onCreate reads the bookmark's name,
 * entry, note and highlight flag from the arguments and registers the three listener objects with
 * EditNoteDialogs; onViewCreated then wires up the buttons and the back key. Save reports
 * RESULT_NOTE_MODIFIED only when the text differs from the original note. Delete and a back press
 * open confirmation dialogs, and the callbacks in the inner listener classes set the final result.
 * bookmarkNote keeps the original value throughout and is what every change check compares
 * against.
 */
package com.brilatec.android.bookmarks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brilatec.android.R;
import com.brilatec.android.TxtrBaseDialogFragment;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.ui.EditNoteDialogs;

public class EditNoteDialogFragment extends TxtrBaseDialogFragment {
    /**
     * Built in onCreate with the hosting activity. Each confirmation dialog this fragment shows
     * goes through it, and the user's answers come back through the three listener fields below.
     */
    protected EditNoteDialogs editNoteDialogs;

    private String bookmarkName;
    private String entry;
    /**
     * Note text as it was when the dialog opened. It is never reassigned after onCreate, so
     * comparing it with the edit text detects unsaved changes.
     */
    private String bookmarkNote;
    /**
     * Chooses which confirmation Delete opens: the highlight dialog when true, the bookmark dialog
     * otherwise. It stays false when there are no arguments.
     */
    private boolean isHighlight;
    private EditText editNoteEditText;

    /**
     * The listener instances are created with the fragment, so they exist before onCreate hands
     * them to editNoteDialogs.
     */
    private final DeleteHighlightWithNoteDialogActionListener deleteHighlightWithNoteDialogActionListener =
            new DeleteHighlightWithNoteDialogActionListener();

    private final DiscardNoteDialogActionListener discardNoteDialogActionListener = new DiscardNoteDialogActionListener();

    private final DeleteBookmarkWithNoteDialogActionListener deleteBookmarkWithNoteDialogActionListener =
            new DeleteBookmarkWithNoteDialogActionListener();



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Without arguments all three strings stay null, so Delete is not made visible and any
        // typed note counts as a change.
        if (arguments != null) {
            bookmarkName = arguments.getString("bookmark.name");
            entry = arguments.getString("bookmark.entry");
            bookmarkNote = arguments.getString("bookmark.note");
            isHighlight = arguments.getBoolean("bookmark.highlight");
        }

        editNoteDialogs = new EditNoteDialogs(getActivity());
        editNoteDialogs.setDeleteHighlightWithNoteDialogActionListener(deleteHighlightWithNoteDialogActionListener);
        editNoteDialogs.setDiscardNoteDialogActionListener(discardNoteDialogActionListener);
        editNoteDialogs.setDeleteBookmarkWithNoteDialogActionListener(deleteBookmarkWithNoteDialogActionListener);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.editnotedialogfragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        initViews();

        // getDialog() can return null; in that case the title, the outside-touch rule and the
        // back-key handling are all skipped.
        if(getDialog() != null){
            // Outside touches are ignored, so the note can only be left through the buttons or the
            // back key, where onDismissSpecific checks for changes.
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setTitle(getString(R.string.EditNote_title));

            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode,
                                     final KeyEvent event) {
                    boolean isDismissed = false;

                    // Returning true for Back consumes the key, so the dialog's own cancel does
                    // not run and onDismissSpecific decides between dismissing and asking to
                    // discard. Other keys return false and keep their default handling.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            onDismissSpecific();
                            isDismissed = true;
                            break;
                    }

                    return isDismissed;
                }
            });
        }
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();

        // The screen event is reported only when isResuming() is false.
        if (!isResuming()) {
            analyticsService.reportGeneralEvent("/screen/editnote");
        }
    }

    /**
     * Looks the widgets up through getView(), so it must run after the view exists; onViewCreated
     * calls it first.
     */
    private void initViews(){
        final Button deleteButton = (Button) getView().findViewById(R.id.button_Delete);
        final Button saveButton = (Button) getView().findViewById(R.id.button_Save);
        editNoteEditText = (EditText) getView().findViewById(R.id.editText_editNote);

        editNoteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // The watcher is added before the setText below, so prefilling an existing note
                // also passes through here and leaves Save enabled. Empty text enables Save only
                // when the editor's CharSequence is not equal to the original string.
                if ((s.length() > 0) || ( (s.length() == 0) && !s.equals(bookmarkNote))) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // Delete is shown and the editor prefilled only for an existing bookmark with a non-empty
        // note. Otherwise the button keeps whatever visibility the layout gives it.
        if (bookmarkName != null && entry != null && bookmarkNote != null && bookmarkNote.length() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
            saveButton.setEnabled(true);
            editNoteEditText.setText(bookmarkNote);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (isHighlight) {
                    editNoteDialogs.showDeleteHighlightWithNoteDialog();

                    // The keyboard is hidden here only on the highlight path.
                    hideKeyboard();
                } else {
                    editNoteDialogs.showDeleteBookmarkWithNoteDialog();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                String theBookmarkNote = editNoteEditText.getText().toString();

                // An unchanged note finishes without setting a result. A null original never
                // equals the text, so with no prior note even saving an empty field reports
                // RESULT_NOTE_MODIFIED with "".
                if (!theBookmarkNote.equals(bookmarkNote)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("bookmark.note", theBookmarkNote);
                    setResult(RendererConstants.RESULT_NOTE_MODIFIED, resultIntent);
                }

                hideKeyboard();

                finish();
            }
        });
    }

    /**
     * Uses the edit text's window token, so initViews must have run first.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editNoteEditText.getWindowToken(), 0);
    }

    @Override
    public void onDismissSpecific() {
        String note = editNoteEditText.getText().toString();

        // Asks before leaving when the text differs from the original: either the original is null
        // or empty and text was typed, or the original is non-null and not equal to the text. For
        // example, original "abc" with text "abd" shows the discard dialog, while original "" with
        // text "" dismisses at once.
        if (((bookmarkNote == null || bookmarkNote.length() == 0) && (note.length() > 0)) || ((bookmarkNote != null) && !note.equals(bookmarkNote))) {
            editNoteDialogs.showDiscardNoteDialog();
        } else {
            dismiss();
        }
    }

    private class DeleteHighlightWithNoteDialogActionListener implements
            EditNoteDialogs.DeleteHighlightWithNoteDialogActionListener {
        @Override
        public void onDelete() {
            // Deleting a highlight sends only the result code, with no note extra.
            setResult(RendererConstants.RESULT_HIGHLIGHT_DELETED);

            finish();
        }
    }

    private class DiscardNoteDialogActionListener implements EditNoteDialogs.DiscardNoteDialogActionListener {
        @Override
        public void onDiscardNote() {
            // Discarding leaves without calling setResult, so no note change is reported.
            finish();
        }
    }

    private class DeleteBookmarkWithNoteDialogActionListener implements
            EditNoteDialogs.DeleteBookmarkWithNoteDialogActionListener {
        @Override
        public void onDeleteBookmark() {
            setResult(RendererConstants.RESULT_BOOKMARK_DELETED);

            finish();
        }

        /**
         * Unlike onDeleteBookmark, this keeps the bookmark and reports the note as changed to an
         * empty string.
         */
        @Override
        public void onDeleteNote() {
            editNoteEditText.setText("");

            Intent resultIntent = new Intent();
            resultIntent.putExtra("bookmark.note", "");
            setResult(RendererConstants.RESULT_NOTE_MODIFIED, resultIntent);

            finish();
        }
    }
}
