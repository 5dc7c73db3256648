/*
 * Loads the native renderer library at most once per process and records whether direct rendering
 * is available. On API levels below 8 the library is not loaded, yet init still marks loading as
 * done and later calls return false.
 */
package renderer.impl;

import android.os.Build;

public final class RMSDKLoader {

	private static final int FROYO = 8;

	private static boolean m_loaded = false;
	private static boolean m_directRenderingSupport = false;

	public static boolean init() {
		synchronized (RMSDKLoader.class) {
			if (m_loaded)
				return false;

			loadLibrary();

			m_loaded = true;
			return true;
		}
	}
	
	public static boolean hasLoadedWithDirectRenderingSupport() {
		return m_loaded && m_directRenderingSupport;
	}
	
	private static void loadLibrary() {
		if (Build.VERSION.SDK_INT >= FROYO) {
			m_directRenderingSupport = true;
			System.loadLibrary("renderer");
		} else {
			m_directRenderingSupport = false;
		}	
	}

}
