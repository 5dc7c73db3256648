/*
 * Creates renderers one at a time and tears them down when they are returned. The constructor
 * loads the native library, makes sure the cache folder exists and passes the resource folder to
 * native code as a file URL. After that, m_renderer holds the single outstanding renderer, and a
 * second request before returnRenderer throws IllegalStateException.
 */
package renderer.impl;

import android.content.Context;

import com.brilatec.android.renderer.DRMManager;

import de.akquinet.android.androlog.Log;

import java.io.File;

import renderer.service.EPUBRenderer;
import renderer.service.PDFRenderer;
import renderer.service.Renderer;
import renderer.service.RendererService;

public class RendererServiceImpl implements RendererService {

    private RendererImpl m_renderer;
    private final File m_cache;

    public RendererServiceImpl(final File cache, final File resourceFolder) {
        RMSDKLoader.init();
        // Accepts an existing directory or one it can create; otherwise the service cannot be
        // built.
        if (!(cache.isDirectory() || cache.mkdirs())) {
            throw new IllegalArgumentException("Bad cache dir " + cache.getAbsolutePath());
        }

        m_cache = cache;
            
        String resFolder = "file://"+resourceFolder.getAbsolutePath();
        if (!resFolder.endsWith("/")){
            resFolder += "/";
        }
        Log.i("RendererServiceImpl", "Initiates the resource folder with "+resFolder);
    	Log.i(this, "NATIVE: setResFolder() "+Thread.currentThread().getId());
        RendererImpl.setResFolder(resFolder);
    }

	@Override
	public synchronized EPUBRenderer getEPUBRenderer(final File file,
						final double screenWidth,
						final double screenHeigth,
						final String activation,
						final String userKey,
						final String deviceId,
						final DRMManagerImpl drmManager) throws IllegalStateException {
		if (m_renderer != null)
			throw new IllegalStateException();
		m_renderer = new EPUBRendererImpl(file, screenWidth, screenHeigth,
							activation, userKey, deviceId, drmManager);

		return (EPUBRenderer) m_renderer ;
	}

	@Override
	public synchronized PDFRenderer getPDFRenderer(final File file,
						final double screenWidth,
						final double screenHeigth,
						final String activation,
						final String userKey,
						final String deviceId, 
						final DRMManagerImpl drmManager) throws IllegalStateException {
		if (m_renderer != null)
			throw new IllegalStateException();
		// Each PDF gets its own cache subfolder named after the file; for example, cache "/c" and
		// "book.pdf" give "/c/book.pdf".
		final File cacheDir = new File(m_cache, file.getName());
		cacheDir.mkdirs();
		m_renderer = new PDFRendererImpl(cacheDir, file, screenWidth, screenHeigth,
							activation, userKey, deviceId, drmManager);
		
		return (PDFRenderer) m_renderer;
	}
	
	@Override
	public synchronized DRMManager getDRMManager(Context context) {
	    return new DRMManagerImpl(context);
	}

	@Override
	public synchronized void returnRenderer(final Renderer renderer) {
		// Only the instance this service handed out is shut down and cleaned up; any other
		// renderer is ignored.
		if (m_renderer == renderer) {
			m_renderer.shutdown();
			m_renderer.cleanUp();
			m_renderer = null;
		}
	}
	
}
