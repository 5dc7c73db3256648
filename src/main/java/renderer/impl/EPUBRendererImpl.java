package renderer.impl;

import com.brilatec.android.renderer.FontSize;

import java.io.File;

import renderer.service.EPUBRenderer;
import renderer.service.Renderer;

/**
 * Implementation of the {@link EPUBRenderer}.
 *
 */
final class EPUBRendererImpl extends RendererImpl implements EPUBRenderer {

    /**
     * Construct a new {@link EPUBRenderer} with the given document.
     *
     * @param doc          document the renderer will be opened with
     * @param width        width of the screen
     * @param height       height of the screen
     * @param activation   the DRM activation
     * @param userkey      The key of the device
     * @param deviceId     The id of the device
     * @param drmimplement The implementation of the fulfullment using the
     *                     Adobe SDK
     */
    EPUBRendererImpl(File doc, double width, double height, String activation,
                     String userkey, String deviceId, DRMManagerImpl drmimplement) {
        super(doc, Renderer.MimeType.EPUB, width, height, activation, userkey,
                deviceId, drmimplement);
    }

    /**
     * The native side takes whole sizes. The public overloads round half up: 12.5 becomes 13 and
     * 12.4 becomes 12.
     */
    private synchronized native void setFontSize(int size);

    /**
     * Synchronized like the native setter, so size changes do not interleave with other
     * synchronized calls on this renderer.
     */
    @Override
    public synchronized void setFontSize(FontSize size) {
        setFontSize(Math.round(size.getSize()));
    }

    @Override
    public synchronized void setFontSize(float value) {
        setFontSize(Math.round(value));
    }

    @Override
    public boolean isReflowModeEnabled() {
        // EPUB text always reflows, so this never depends on the document.
        return true;
    }
}
