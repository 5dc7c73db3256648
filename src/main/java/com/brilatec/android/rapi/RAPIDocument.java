package com.brilatec.android.rapi;

import android.graphics.Bitmap;

import de.akquinet.android.androlog.Log;

import java.io.File;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererServiceImpl;
import renderer.service.EPUBRenderer;
import renderer.service.PDFRenderer;
import renderer.service.Renderer;

/**
 * Renders a document screen by screen into bitmaps, for the Beagle transfer. It opens the document through a
 * renderer service of its own, so the renderer that RendererFactory holds for the reader stays open meanwhile.
 */
public class RAPIDocument {

	private static final String TAG = RAPIDocument.class.getSimpleName();

	public static final int OK = 0;
	public static final int ERROR = -1;
	public static final int DRM_ERROR = -2;

	/**
	 * The renderer's code for a document it may not decrypt; RendererImpl throws it as "Unable to load document: 2".
	 */
	private static final String DRM_REFUSAL = "Unable to load document: 2";

	private String mActivation;
	private String mDeviceId;
	private String mUserKey;
	private String mResFolder;
	private RendererServiceImpl mService;
	private Renderer mRenderer;

	/**
	 * An empty activation means an unprotected document. The Adobe id, password and auth are not needed to open
	 * one: the activation holds the device's rights.
	 */
	public void setDRM(String adobeId, String password, String deviceId, String userKey, String activation,
			String auth) {
		mActivation = activation == null || activation.length() == 0 ? null : activation;
		mDeviceId = deviceId;
		mUserKey = userKey;
	}

	/**
	 * The renderer takes its resource folder when a document is opened, so this applies from the next initialize.
	 */
	public void setResFolder(String path) {
		mResFolder = path;
	}

	/**
	 * Opens the document (a path or file:// URL) for a screen of the given size.
	 *
	 * @return OK, DRM_ERROR when the renderer may not decrypt it, else ERROR
	 */
	public int initialize(String file, String mime, int width, int height) {
		shutdown();
		final File document = new File(file.replaceFirst("^file://", ""));
		final File cache = new File(System.getProperty("java.io.tmpdir"), document.getName());
		try {
			mService = new RendererServiceImpl(cache,
					mResFolder == null ? cache : new File(mResFolder.replaceFirst("^file://", "")));
			// the same argument order as RendererFactory's protected-document calls
			if (Renderer.MimeType.EPUB.toString().equals(mime)) {
				mRenderer = mService.getEPUBRenderer(document, width, height, mActivation, mDeviceId, mUserKey,
						new DRMManagerImpl(null));
			} else if (Renderer.MimeType.PDF.toString().equals(mime)) {
				mRenderer = mService.getPDFRenderer(document, width, height, mActivation, mDeviceId, mUserKey,
						new DRMManagerImpl(null));
			} else {
				Log.w(TAG, "Cannot render " + mime);
				return ERROR;
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Cannot open " + file, e);
			return DRM_REFUSAL.equals(e.getMessage()) ? DRM_ERROR : ERROR;
		}
		mRenderer.setScreenSize(width, height);
		return OK;
	}

	public void setReFlow(boolean reflow) {
		if (reflow) {
			mRenderer.enableReflowMode();
		} else {
			mRenderer.disableReflowMode();
		}
	}

	public void setMonochrome(boolean monochrome) {
		mRenderer.setMonochrome(monochrome);
	}

	public void setScreenSize(int width, int height) {
		mRenderer.setScreenSize(width, height);
	}

	/**
	 * The renderer lays documents out for its screen and offers no CSS media type to choose, so this is ignored.
	 */
	public void setCSSMediaType(String mediaType) {
		Log.d(TAG, "CSS media type " + mediaType + " is not passed to the renderer");
	}

	/**
	 * PDF only.
	 */
	public void setScale(double scale) {
		if (mRenderer instanceof PDFRenderer) {
			((PDFRenderer) mRenderer).setScaling(scale);
		}
	}

	/**
	 * EPUB only, in pixels.
	 */
	public void setFontSize(int size) {
		if (mRenderer instanceof EPUBRenderer) {
			((EPUBRenderer) mRenderer).setFontSize(size);
		}
	}

	/**
	 * Goes to the given screen, counting from 1 at the start of the document, or to the last screen.
	 */
	public void navigateToScreen(int screen) {
		mRenderer.navigateToPageNumber(1);
		for (int i = 1; i < screen && nextScreen(); i++) {
			// step on
		}
	}

	/**
	 * The renderer's page (from 1) that the current screen shows.
	 */
	public int getPageNumberForScreen() {
		return mRenderer.getCurrentPageNumber();
	}

	public int getPageCount() {
		return mRenderer.getPageCount();
	}

	/**
	 * A new ARGB_8888 bitmap of the current screen.
	 */
	public Bitmap getCurrentScreenBitmap() {
		return mRenderer.getCurrentScreen(false);
	}

	/**
	 * @return false at the last screen
	 */
	public boolean nextScreen() {
		if (!mRenderer.isNextScreenAvailable()) {
			return false;
		}
		// without a screen cache this moves on and returns false
		mRenderer.moveToNextScreen();
		return true;
	}

	public void shutdown() {
		if (mService != null && mRenderer != null) {
			mService.returnRenderer(mRenderer);
		}
		mService = null;
		mRenderer = null;
	}
}
