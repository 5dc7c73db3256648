/*
 * Static entry point that keeps a single RendererService and at most one live renderer. init must
 * come first. Each getNew call returns any renderer still held before asking the service for a new
 * one, because the service refuses a second renderer with IllegalStateException. The return
 * methods release the held renderer only when the caller passes that same instance and, for the
 * typed variants, when it has the expected type.
 */
package renderer.impl;

import de.akquinet.android.androlog.Log;

import java.io.File;

import renderer.service.EPUBRenderer;
import renderer.service.PDFRenderer;
import renderer.service.Renderer;
import renderer.service.RendererService;

/**
 * This is the entry point to the renderer for the client.
 * The client should call init with the tmp folder first and then ask the response renderer.
 * 
 */
public class RendererFactory {

    private static final String TAG = RendererFactory.class.getSimpleName();

    /**
     * Replaced on every init; while it is null the getNew calls throw IllegalStateException.
     */
    private static RendererService service = null;
    /**
     * The one renderer handed out and not yet returned, shared by every factory method under the
     * class lock.
     */
    private static Renderer renderer = null;
    
    /**
     * Initialization. The cache folder is used by native code. The resource folder is used for Javascript and so on
     * @param cache
     * @param resourceFolder
     */
    public static synchronized void init(final File cache, final File resourceFolder) {
        Log.i(TAG, "Initialize the factory" );
        // A renderer from the previous service is shut down and returned to that service before
        // the service is replaced, which frees the old service's slot; if no renderer is held, the
        // service is simply swapped.
        if (service != null && renderer != null) {
            renderer.shutdown();
            service.returnRenderer(renderer);
            renderer = null;
        }
        service = new RendererServiceImpl(cache, resourceFolder);
    }

    public static synchronized EPUBRenderer getNewEPUBRenderer (final File file,
                    final double screenWidth,
                    final double screenHeigth) {
        if (service == null) {
            throw new IllegalStateException("Not initialized");
        }
        Log.i(TAG, "Get new EPUB Renderer : " + screenWidth + " - " + screenHeigth);
        // Returning the forgotten renderer first keeps the service's single slot free; otherwise
        // getEPUBRenderer would throw.
        if (renderer != null) {
            Log.i(TAG, "Former Renderer not returned !");
            service.returnRenderer(renderer);
        }
        // The null arguments pass no activation, keys or DRM manager, unlike the
        // protected-document variant below.
        renderer = service.getEPUBRenderer(file, screenWidth, screenHeigth, null, null, null, null);
        return (EPUBRenderer) renderer;
    }

    public static synchronized EPUBRenderer getNewEPUBRendererForProtectedDocument (final File file,
                    final double screenWidth,
                    final double screenHeigth,
                    final String activation,
                    final String deviceid,
                    final String userkey,
                    final DRMManagerImpl drmManager) {
        if (service == null) {
            throw new IllegalStateException("Not intialized");
        }
        Log.i(TAG, "Get new EPUB Renderer : " + screenWidth + " - " + screenHeigth);
        if (renderer != null) {
            Log.i(TAG, "Former Renderer not returned !");
            service.returnRenderer(renderer);
        }
        renderer = service.getEPUBRenderer(file, screenWidth, screenHeigth, activation, deviceid, userkey, drmManager);
        return (EPUBRenderer) renderer;
    }

    public static synchronized EPUBRenderer getCurrentEPUBRenderer () {
        // Yields null both when nothing is held and when the held renderer is a PDF renderer.
        if (renderer != null && renderer instanceof EPUBRenderer){
            return (EPUBRenderer) renderer;
        }
        Log.d(TAG, "Current EPUB renderer is null!");
        return null;
    }

    public static synchronized PDFRenderer getCurrentPDFRenderer () {
        // Likewise yields null when the held renderer is an EPUB renderer.
        if (renderer != null && renderer instanceof PDFRenderer){
            return (PDFRenderer) renderer;
        }
        Log.d(TAG, "Current PDF renderer is null!");
        return null;
    }

    public static synchronized Renderer getCurrentRenderer () {
        if (renderer != null){
            return renderer;
        }
        Log.d(TAG, "Current renderer is null!");
        return null;
    }

    public static synchronized PDFRenderer getNewPDFRenderer (final File file, final double width, final double height) {
        if (service == null) {
            throw new IllegalStateException("Not intialized");
        }
        Log.i(TAG, "Get new PDF Renderer : " + width + " - " + height);
        if (renderer != null) {
            Log.i(TAG, "Former Renderer not returned !");
            service.returnRenderer(renderer);
        }
        renderer = service.getPDFRenderer(file, width, height, null, null, null, null);
        return (PDFRenderer) renderer;
    }

    public static synchronized PDFRenderer getNewPDFRendererForProtectedDocument (final File file,
                    final double width,
                    final double height,
                    final String activation,
                    final String deviceid,
                    final String userkey,
                    final DRMManagerImpl drmManager) {
        if (service == null) {
            throw new IllegalStateException("Not intialized");
        }
        Log.i(TAG, "Get new PDF Renderer : " + width + " - " + height);
        if (renderer != null) {
            Log.i(TAG, "Former Renderer not returned !");
            service.returnRenderer(renderer);
        }
        renderer = service.getPDFRenderer(file, width, height, activation, deviceid, userkey, drmManager);
        return (PDFRenderer) renderer;
    }

    public static synchronized void returnPDFRenderer (final Renderer rend) {
        Log.d(TAG, "Returning PDF renderer...");
        if (service != null && renderer != null && renderer instanceof PDFRenderer){
            // Identity comparison means a stale or foreign renderer passed here is ignored, so an
            // old caller cannot release a newer renderer.
            if (rend == renderer){
                service.returnRenderer(renderer);
                renderer = null;
            }
        }
    }
    public static synchronized void returnEPUBRenderer (final Renderer rend) {
        Log.d(TAG, "Returning EPUB renderer...");
        if (service != null && renderer != null && renderer instanceof EPUBRenderer){
            if (rend == renderer){
                service.returnRenderer(renderer);
                renderer = null;
            }
        }
    }
    public static synchronized void returnCurrentRenderer () {
        Log.d(TAG, "Returning current renderer...");
        // Releases whatever is held, whatever its type; service is non-null here because a
        // renderer can only be obtained after init.
        if (renderer != null){
            service.returnRenderer(renderer);
            renderer = null;
        }
    }
}
