/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the natives of
 * renderer.impl.PDFRendererImpl that the app calls, the page size in points (setScale keeps Robolectric's default
 * and does nothing: the Java side sizes the bitmap by the scale).
 */
package renderer.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "renderer.impl.PDFRendererImpl", isInAndroidSdk = false)
public class ShadowPDFRendererImpl extends ShadowRendererImpl {

    @Implementation
    protected int getNaturalWidth() {
        return document.naturalWidth();
    }

    @Implementation
    protected int getNaturalHeight() {
        return document.naturalHeight();
    }
}
