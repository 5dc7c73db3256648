/*
 * Contract for an item that exposes an identifier and an image URL.
 */
package com.brilatec.android.channels;

import java.net.URL;

public interface ChannelItem {
    public URL getImageUrl();
    public String getId();
}
