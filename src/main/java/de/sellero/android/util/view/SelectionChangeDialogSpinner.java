package de.sellero.android.util.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

import de.akquinet.android.androlog.Log;

/**
 * Shows the dialog when the spinner gots selected.
 */
public class SelectionChangeDialogSpinner extends Spinner {

    AlertDialog dialog;

    Context context;

    public SelectionChangeDialogSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public SelectionChangeDialogSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SelectionChangeDialogSpinner(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Handles the touch event and then shows the dialog on top.
     *
     * @param event The event which occured.
     * @return {@link boolean} always true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event, including each move and up, starts its own delayed show. The event is
        // always reported as consumed.
        super.onTouchEvent(event);
        showDialogOnTop();
        return true;
    }

    /**
     * This method is a workaround to set the dialog on top of the spinner list.
     * It waits a second in a background task and then shows the dialog on the UI thread.
     */
    private void showDialogOnTop() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // With no dialog set the task does nothing. The dialog field is read on the
                // background thread.
                if(dialog != null) {
                    try {
                        // The one-second delay lets the spinner list appear first, so the dialog
                        // ends up on top of it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(this, e.getMessage());
                    }
                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.show();
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * Pass null to stop the spinner from showing a dialog.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
