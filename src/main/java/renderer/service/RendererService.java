package renderer.service;

import android.content.Context;

import com.brilatec.android.renderer.DRMManager;

import java.io.File;

import renderer.impl.DRMManagerImpl;

public interface RendererService {

	/**
	 *
	 * @param aFile
	 * @param screenWidth
	 * @param screenHeigth
	 * @param activation
	 * @param userKey If present then device may also be present
	 * @param deviceId
	 * @return
	 * @throws IllegalStateException in case of a renderer already in use. Return the old one before getting a new one.
	 */
	EPUBRenderer getEPUBRenderer(final File aFile,
				     final double screenWidth,
				     final double screenHeigth,
				     final String activation,
				     final String userKey,
				     final String deviceId, 
				     final DRMManagerImpl drmManager) throws IllegalStateException;

	/**
	 *
	 * @param aFile
	 * @param screenWidth
	 * @param screenHeigth
	 * @param userKey
	 * @param deviceId
	 * @param activation
	 * @return
	 * @throws IllegalStateException in case of a renderer already in use. Return the old one before getting a new one.
	 */
	PDFRenderer getPDFRenderer(final File aFile,
				   final double screenWidth,
				   final double screenHeigth,
				   final String activation,
				   final String userKey,
				   final String deviceId, 
				   final DRMManagerImpl drmManager) throws IllegalStateException;
	

    /**
     * RendererServiceImpl creates a new DRM manager on every call.
     */
    DRMManager getDRMManager(Context context);
	/**
	 * Shuts down and frees the renderer so that a new one can be requested. RendererServiceImpl
	 * ignores a renderer that is not the one it currently holds.
	 */
	void returnRenderer(final Renderer renderer);

}
