package com.brilatec.android.documents;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilatec.android.CommonAbsAdapter;
import com.brilatec.android.R;
import com.brilatec.android.library.LibraryActivity;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.generic.DefaultDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;

import de.akquinet.android.androlog.Log;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <b>DocumentListAdapter custom Adapter implementation for LibraryView</b><br>
 * <p>
 * <i>provides a view of books using the list mode of the ListView in the library activity.</i><br>
 * This class is responsible for creating the view<br>
 * </p>
 */
public class DocumentListAdapter extends CommonAbsAdapter<Document> {

    /**
     * Must not be null, because getView calls content.name() and switches on it for every non
     * buy-a-book row.
     */
    protected StatusContent content;
    protected Activity activity;

    /**
     * Sets up a new <code>ListAdapter</code>
     *
     * @param activity
     * @param docs
     * @param localService
     * @param thumbnailService
     * @param statusContent    describes the additional content beside title and author
     */
    public DocumentListAdapter(Activity activity, List<Document> docs,
                               LocalService localService, ThumbnailCacheService thumbnailService,
                               StatusContent statusContent) {
        super(activity, docs, localService, thumbnailService);
        content = statusContent;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // obtain element from the list library view
        final Document doc = getItem(position);

        Log.d(this, "getView - convertView: "
                + convertView + ", Title: " + doc.getTitle());

        ViewHolder holder = null;
        if (convertView == null) {
            // Inflating with a null parent means the root element's layout_* attributes from the
            // XML are not applied.
            Log.d("ThumbnailFetchingHandler", "getView inflate new view");
            // inflate the view and bind the viewholder to it and attach it to the convert view
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.document_listentry, null);
            holder = new ViewHolder();
            holder.miniProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.miniProgressBarLibrary);
            holder.buttonLibraryBookInfo = (LinearLayout) convertView
                    .findViewById(R.id.buttonLibraryBookInfo);
            // This looks up the same view id as buttonLibraryBookInfo, so hiding infoImage below
            // also hides the info button. Only showIndividualImages makes it visible again, and
            // only for local documents.
            holder.infoImage = convertView
                    .findViewById(R.id.buttonLibraryBookInfo);
            holder.bookmark = (ImageView) convertView
                    .findViewById(R.id.libraryactivity_listentry_imageview_bookmark);
            holder.bookmark
                    .setContentDescription("Bookmark");
            holder.preview = (ImageView) convertView
                    .findViewById(R.id.libraryactivity_listentry_imageview_preview);
            holder.preview
                    .setContentDescription("Preview");
            holder.downImage = convertView
                    .findViewById(R.id.imageLibraryDownload);

            // Download icon with accessibility description.
            holder.downIcon = (ImageView) convertView
                    .findViewById(R.id.libraryshelfactivity_gridentry_imageview_download);
            holder.downIcon
                    .setContentDescription("Download");
            holder.thumbnailView = (ImageView) convertView
                    .findViewById(R.id.documentThumbnail);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.documentTitle);
            holder.authorView = (TextView) convertView
                    .findViewById(R.id.documentAuthor);
            holder.documentPrice = (TextView) convertView
                    .findViewById(R.id.documentPrice);
            convertView.setTag(holder);
        } else {
            // reuse the holder attached to the convert view
            holder = (ViewHolder) convertView.getTag();
        }

        // at first we reset all visibility: it may be, that this view, that might be reused as it is, already shows some ui-elements (progressbar, download arrows...).
        // They would not disappear otherwise (they need to be invisible explicitly)
        holder.miniProgressBar.setVisibility(View.GONE);
        holder.bookmark.setVisibility(View.GONE);
        holder.preview.setVisibility(View.GONE);
        holder.infoImage.setVisibility(View.GONE);
        holder.downImage.setVisibility(View.GONE);
        // Buy-a-book rows switch to CENTER_INSIDE, so a recycled row must be set back to FIT_XY
        // before any other document is bound to it.
        holder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The download icon may be absent from this layout, so every use of downIcon is
        // null-guarded.
        if (holder.downIcon != null) {
            holder.downIcon.setVisibility(View.GONE);
        }
        if (doc instanceof LibraryActivity.BuyABookDocument) {

            // we have a special view for each document thet has static
            // thumbnail and title text
            holder.thumbnailView
                    .setImageResource(R.drawable.android_getbooks);
            holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.titleView.setText(
                    activity.getString(R.string.LibraryActivity_buyabookdocument));
            holder.authorView.setText("");

            // set content for accessibility.
            convertView.setContentDescription("BUY A BOOK");
        } else {

            // we set the default document placeholder
            holder.thumbnailView.setImageResource(R.drawable.document_placeholder_plain);
            holder.thumbnailView.setVisibility(View.VISIBLE);

            // fully opaque
            holder.thumbnailView.setAlpha(255);
            final String author = doc.getAuthor();
            final String title = doc.getTitle();

            holder.titleView.setText(title);

            // hide the author if there is none or it contains the substring 'owner of'
            if (StringUtils.isBlank(author) || author.contains("owner of")) {
                holder.authorView.setVisibility(View.GONE);
            } else {
                holder.authorView.setText(author);
                holder.authorView.setVisibility(View.VISIBLE);
            }

            // The placeholder set above stays visible until the thumbnail handler delivers the
            // image for this view.
            thumbnailHandler.requestThumbnail(doc, holder.thumbnailView);

            // handles additional content next to title/author
            if (doc instanceof OnlineDocument) {
                // in case the StatusContent.PRICE is set we do not show the download image in list view.

                if (!content.name().equals("PRICE")) {
                    holder.downImage.setVisibility(View.VISIBLE);
                    if (holder.downIcon != null)
                        holder.downIcon.setVisibility(View.VISIBLE);
                }

                // documents with a price do not show the download icon
                if (doc.getPrice() > 0 && holder.downIcon != null) {
                    holder.downIcon.setVisibility(View.GONE);
                }

                // online documents may be greyed out
                if (isGreyOutOnlineDocuments()) {
                    holder.thumbnailView.setAlpha(120);
                }
            } else if (doc instanceof LocalDocument) {

                // A string resource works as a switch here. "false" marks documents that have a
                // user bookmark. Any other value marks only the last read document.
                if (convertView.getContext().getString(R.string.bookmarkicon_for_lastread).equals("false")) {
                    if (((LocalDocument) doc).hasUserBookmark()) {
                        // show bookmark image
                        holder.bookmark.setVisibility(View.VISIBLE);
                    }
                } else {
                    // if activity is the library activity, then we can dare to cast and find
                    // out, if the displayed document (doc) is the last read document. If this is the case, we display the
                    // bookmark.
                    if (activity instanceof LibraryActivity && doc.getDocumentID().equals(((LibraryActivity) activity).lastReadDocId)) {
                        holder.bookmark.setVisibility(View.VISIBLE);
                    }
                }

                if (((LocalDocument) doc).isPreview()) {
                    // show preview tag
                    holder.preview.setVisibility(View.VISIBLE);
                }
            }

            if (activity instanceof LibraryActivity) {
                showIndividualImages(holder, doc);
            }

            // not all StatusContents should be displayed at the same
            // time --> sort that out
            switch (content) {
                // PRICE mode still shows reading progress for local previews, and PROGRESS mode
                // still shows the price for them. Previews are the only case where both appear.
                case PRICE:
                    if (doc instanceof LocalDocument && ((LocalDocument) doc).isPreview()) {
                        computeProgressBar(holder.miniProgressBar, doc);
                    } else {
                        holder.miniProgressBar.setVisibility(View.GONE);
                    }
                    // In PRICE mode every document that reaches this line must be a
                    // DefaultDocument, otherwise the cast throws a ClassCastException. The same
                    // applies to the preview case under PROGRESS.
                    computePriceView(holder.documentPrice, (DefaultDocument) doc);
                    break;
                case PROGRESS:
                    if (doc instanceof LocalDocument && ((LocalDocument) doc).isPreview()) {
                        computePriceView(holder.documentPrice, (DefaultDocument) doc);
                    } else {
                        holder.documentPrice.setVisibility(View.GONE);
                    }
                    computeProgressBar(holder.miniProgressBar, doc);
                    break;
                default:
                    break;
            }
            convertView.setContentDescription(doc.getTitle());
        }

        return convertView;
    }

    /**
     * shows the price view element for online documents and local previews
     *
     * @param documentPrice
     * @param doc
     */
    private void computePriceView(TextView documentPrice, DefaultDocument doc) {
        // A price is shown only for online documents and local previews. The text is the formatted
        // price, a space, then the currency.
        if (doc instanceof OnlineDocument || (doc instanceof DefaultLocalDocument && ((DefaultLocalDocument) doc).isPreview())) {
            double price = doc.getPrice();
            documentPrice.setText(FORMAT.format(price) + " " + doc.getCurrency());
            documentPrice.setVisibility(View.VISIBLE);
        } else {
            documentPrice.setVisibility(View.GONE);
        }
    }

    /**
     * shows the progressbar when the document has reading progress
     *
     * @param miniProgressBar
     * @param doc
     */
    private void computeProgressBar(ProgressBar miniProgressBar, Document doc) {
        int progress = 0;
        if (doc instanceof LocalDocument) {
            // reading progress is only known for local documents
            progress = ((LocalDocument) doc).getReadingProgress();
        }
        // Online documents always end up here with 0, so their progress bar is always hidden. Only
        // a non-zero value is written to the bar.
        if (progress == 0) {
            // no progress: hide the progressbar
            miniProgressBar.setVisibility(View.GONE);
        } else {
            miniProgressBar.setProgress(progress);
            miniProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * can be overridden to show individual images
     *
     * @param holder
     * @param doc
     */
    protected void showIndividualImages(ViewHolder holder, final Document doc) {
        if (!(doc instanceof LibraryActivity.BuyABookDocument) && doc instanceof LocalDocument) { // Buy-a-book doesn't have Info-Icon

            // The click listener is replaced on every bind, so a recycled row opens the document
            // it currently shows.
            holder.buttonLibraryBookInfo.setVisibility(View.VISIBLE);

            // Add listener to show document info page
            holder.buttonLibraryBookInfo
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(
                                    "com.brilatec.android.intent.action.SHOW_BOOKINFO");
                            // Limits the intent to this app's own package, so only its own
                            // activity can receive it.
                            intent.setPackage(activity.getPackageName());
                            intent.putExtra(
                                    "document.id",
                                    doc.getDocumentID());
                            intent.putExtra(
                                    "document.title",
                                    doc.getTitle());
                            // Always true here, because the outer check lets only local documents
                            // through.
                            if (doc instanceof LocalDocument) {
                                intent.putExtra(
                                        "document.preview",
                                        ((LocalDocument) doc).isPreview());
                            }
                            ((Activity) holder.buttonLibraryBookInfo
                                    .getContext()).startActivityForResult(
                                    intent,
                                    LibraryActivity.REQUEST_CODE_BOOK_INFO);
                        }
                    });
        }
    }

    /**
     * a <code>ViewHolder</code> is a convenient access to children elements of
     * a view for <code>ListAdapter</code> that gets returned by the adapter
     * create an instance of a ListItem in the ListView pattern.
     */
    private static class ViewHolder {

        ProgressBar miniProgressBar;
        ImageView thumbnailView;
        TextView titleView;
        ImageView downIcon;
        TextView authorView;
        ImageView bookmark;
        ImageView preview;
        View downImage;
        // Related to Show info button.
        LinearLayout buttonLibraryBookInfo;
        View infoImage;
        TextView documentPrice;
    }

}
