/*
 * Fills list rows for deleted documents, each with a recover button. getView inflates a row once
 * and caches its child views in a ViewHolder tag, then on every call sets title, author, thumbnail
 * and, by the StatusContent mode, reading progress or price. The recover button calls recoverBook,
 * which undeletes through LocalService on a background thread behind a progress dialog, then
 * clears the application's deleted-books flag and cached library documents and finishes the
 * activity. The activity passed in must be a DeletedBooksActivity, because the constructor casts
 * it.
 */
package com.brilatec.android.documents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilatec.android.CommonAbsAdapter;
import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.library.DeletedBooksActivity;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DeletedBooksListAdapter extends CommonAbsAdapter {


    private DeletedBooksActivity deletedBooksActivity;

    /**
     * When true, the recover button is hidden in every row.
     */
    private boolean offline = false;

    /**
     * Selects what each row shows: PROGRESS shows reading progress, PRICE shows a price, any other
     * value neither.
     */
    protected CommonAbsAdapter.StatusContent content;

    public DeletedBooksListAdapter(Activity activity, boolean offline, List<Document> items, LocalService localService, ThumbnailCacheService thumbnailCacheService, CommonAbsAdapter.StatusContent statusContent) {
        super(activity, items, localService, thumbnailCacheService);
        this.offline = offline;
        this.deletedBooksActivity = (DeletedBooksActivity) activity;
        this.content = statusContent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder entryHolder;

        // Rows are recycled, so every per-document view below must be set on each call or a reused
        // row keeps the previous document's state.
        if (convertView == null) {
            convertView = deletedBooksActivity.getLayoutInflater().inflate(R.layout.deletedbooks_listentry, parent, false);

            entryHolder = new ViewHolder();

            entryHolder.bookmark = (ImageView) convertView.findViewById(R.id.libraryactivity_listentry_imageview_bookmark);
            // Bookmark, info and preview views are hidden once at inflation and never shown by
            // this adapter.
            entryHolder.bookmark.setVisibility(View.GONE);

            entryHolder.infoImage = (ImageView) convertView.findViewById(R.id.buttonLibraryBookInfo);
            entryHolder.infoImage.setVisibility(View.GONE);

            entryHolder.preview = (ImageView) convertView.findViewById(R.id.libraryactivity_listentry_imageview_preview);
            entryHolder.preview.setVisibility(View.GONE);

            entryHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.documentThumbnail);
            entryHolder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            entryHolder.titleView = (TextView) convertView.findViewById(R.id.documentTitle);
            entryHolder.authorView = (TextView) convertView.findViewById(R.id.documentAuthor);
            entryHolder.priceView = (TextView) convertView.findViewById(R.id.documentPrice);
            entryHolder.miniProgressBar = (ProgressBar) convertView.findViewById(R.id.miniProgressBarLibrary);
            entryHolder.documentAuthorLine = (ViewGroup) convertView.findViewById(R.id.documentAuthorLine);
            entryHolder.buttonRecover = (Button) convertView.findViewById(R.id.buttonRecover);

            convertView.setTag(entryHolder);

        } else {
            entryHolder = (ViewHolder) convertView.getTag();
        }

        final Document doc = (Document) getItem(position);

        entryHolder.thumbnailView.setVisibility(View.VISIBLE);

        entryHolder.titleView.setText(doc.getTitle());
        String authorText = doc.getAuthor();
        // The author line is hidden when the author is blank or contains "owner of"; otherwise the
        // text is shown and the line made visible again for recycled rows.
        if (StringUtils.isBlank(authorText) || authorText.contains("owner of")) {
            entryHolder.documentAuthorLine.setVisibility(View.GONE);
        } else {
            entryHolder.authorView.setText(authorText);
            entryHolder.documentAuthorLine.setVisibility(View.VISIBLE);
        }

        // thumbnailHandler comes from CommonAbsAdapter and loads the document's image into this
        // view.
        thumbnailHandler.requestThumbnail(doc, entryHolder.thumbnailView);

        switch (content) {
            case PROGRESS:
                entryHolder.priceView.setVisibility(View.GONE);
                // Only LocalDocument carries reading progress; other documents hide the bar so a
                // recycled row drops the old value.
                if (doc instanceof LocalDocument) {
                    entryHolder.miniProgressBar.setVisibility(View.VISIBLE);
                    int readingProgress = ((LocalDocument) doc).getReadingProgress();
                    entryHolder.miniProgressBar.setProgress(readingProgress);
                } else {
                    entryHolder.miniProgressBar.setVisibility(View.GONE);
                }
                break;
            case PRICE:
                entryHolder.miniProgressBar.setVisibility(View.GONE);

                double itemPrice;

                // Only OnlineDocument prices are used; any other document counts as 0.0 and shows
                // no price.
                if (doc instanceof OnlineDocument) {
                    itemPrice = doc.getPrice();
                } else {
                    itemPrice = 0.0;
                }

                // Prices below 0.001 are treated as zero and hidden; e.g. 4.99 shows FORMAT's text
                // followed by a space and the currency.
                if (itemPrice < 0.001) {
                    entryHolder.priceView.setVisibility(View.GONE);
                } else {
                    entryHolder.priceView.setText(FORMAT.format(itemPrice) + " " + doc.getCurrency());
                    entryHolder.priceView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

        entryHolder.buttonRecover.setVisibility(offline ? View.GONE : View.VISIBLE);

        // A fresh listener per bind captures this row's document, not the one a recycled view last
        // showed.
        entryHolder.buttonRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverBook(doc);
            }
        });

        convertView.setContentDescription(doc.getTitle());

        return convertView;
    }

    /**
     * The dialog is shown in onPreExecute and dismissed in onPostExecute, both on the main thread;
     * only undeleteDocument runs in the background.
     */
    private void recoverBook(final Document doc) {
        final Dialog progressDialog = DialogFactory.createProgressDialog(deletedBooksActivity,
                deletedBooksActivity.getString(R.string.messageLoading) + "...");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                localService.undeleteDocument(doc);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                TxtrApplication app = (TxtrApplication) deletedBooksActivity.getApplication();
                // Resets the application's deleted-books flag and drops its cached library
                // documents before the activity closes.
                app.setDeletedBooksPresent(false);
                app.setCachedLibraryDocuments(null);
                deletedBooksActivity.finish();
            }

        }.execute();
    }

    /**
     * Child views of one row, stored as the row's tag so findViewById runs only at inflation.
     */
    private static class ViewHolder {
        public ImageView infoImage;
        TextView titleView;
        TextView priceView;
        TextView authorView;
        ImageView thumbnailView;
        Button buttonRecover;
        ImageView bookmark;
        ImageView preview;
        ProgressBar miniProgressBar;
        ViewGroup documentAuthorLine;
    }

}
