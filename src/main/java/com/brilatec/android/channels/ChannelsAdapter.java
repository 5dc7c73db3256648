/*
 * Turns a list of documents into gallery item views showing title, author and cover thumbnail.
 * Each inflated view stores its ViewHolder as its tag, so a recycled view reuses its child
 * lookups.
 */
package com.brilatec.android.channels;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.CommonAbsAdapter;
import com.brilatec.android.R;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;

import java.util.List;

public class ChannelsAdapter extends CommonAbsAdapter {
    protected LayoutInflater inflater;
    protected List<Document> documents;

    public static class ViewHolder {
        public ImageView bookCover;
        public TextView bookTitle;
        public TextView bookAuthor;
    }

    public ChannelsAdapter(Activity context, List<Document> documents, LocalService localService, ThumbnailCacheService thumbnailCache) {
        super(context, documents, localService, thumbnailCache);
        this.documents = documents;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero items, so an adapter built with null shows nothing.
        return documents == null ? 0 : documents.size();
    }

    @Override
    public Document getItem(int i) {
        return documents.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Log.d(this, "getView " + view + " " + viewGroup);

        Document doc = getItem(i);
        ViewHolder holder;
        // Only a fresh view is inflated and searched for its three children; a recycled view
        // already carries the holder in its tag, so findViewById runs once per view.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.channelview_item, null);
            holder.bookCover = (ImageView) view.findViewById(R.id.book_cover);
            holder.bookTitle = (TextView) view.findViewById(R.id.empty_cover_book_title);
            holder.bookAuthor = (TextView) view.findViewById(R.id.empty_cover_book_author);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.bookTitle.setText(doc.getTitle());
        holder.bookAuthor.setText(doc.getAuthor());
        // The placeholder is set before the thumbnail request so a recycled view does not keep
        // showing the previous document's cover while this document's thumbnail is requested.
        holder.bookCover.setImageResource(R.drawable.document_placeholder_plain);
        thumbnailHandler.requestThumbnail(doc, holder.bookCover);

        view.setContentDescription(doc.getTitle());

        return view;
    }

}
