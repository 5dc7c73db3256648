package com.brilatec.android.utils;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for generating clickable texts ({@link SpannableString} containing {@link ClickableSpan}).
 */
public class ClickableTextHelper {

    private final static Character LINK_MARKER = '#';

    /**
     *
     * @param text
     *          text that contains link markers (#)
     * @param textColor
     *          the text color to use for the link
     * @param linkClicklisteners
     *          for each pair of link markers one runnable must exist that is executed upon click
     * @return the text without link markers, with a clickable span for each marked link
     */
    public static SpannableString createClickableText(String text, final int textColor, Runnable... linkClicklisteners){

        //find all link markers (#)
        List<Integer> linkMarkerPos = new ArrayList<Integer>();

        // Each marker is removed as soon as it is found, and the search resumes at the same index.
        // The recorded positions therefore refer to the marker-free text. Example: "a #b# c"
        // records 2 and 3, and the span covers "b" in "a b c".
        int pos = 0;
        String target = text;
        while(pos >= 0){
            pos = target.indexOf(LINK_MARKER, pos);
            if(pos >= 0){
                linkMarkerPos.add(pos);
                //adjust all link markers for previously removed link markers
                target = target.replaceFirst(LINK_MARKER.toString(), "");
            }
        }

        // An odd marker count throws before any span is created.
        if((linkMarkerPos.size() % 2) > 0){
            throw new RuntimeException("number of link markers must be even");
        }

        SpannableString link = new SpannableString(target);

        int noOfLinks = linkMarkerPos.size() / 2;


        for(int i = 0; i < noOfLinks; i++) {
            // Marker pairs beyond the number of listeners stay plain text, and surplus listeners
            // are ignored. The i-th pair gets the i-th listener.
            if(linkClicklisteners.length > i) {
                final Runnable action = linkClicklisteners[i];
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        action.run();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Every link is drawn in the given color and underlined, whatever the
                        // text's own style.
                        ds.setColor(textColor);
                        ds.setUnderlineText(true);
                    }
                };
                link.setSpan(clickableSpan, linkMarkerPos.get(i * 2), linkMarkerPos.get(i * 2 + 1), 0);
            }
        }

        return link;
    }
}
