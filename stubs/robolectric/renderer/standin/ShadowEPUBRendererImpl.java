/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the native of
 * renderer.impl.EPUBRendererImpl (the font size, in pixels, lays the text out again).
 */
package renderer.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "renderer.impl.EPUBRendererImpl", isInAndroidSdk = false)
public class ShadowEPUBRendererImpl extends ShadowRendererImpl {

    @Implementation
    protected void setFontSize(int size) {
        document.setFontSize(size);
    }
}
