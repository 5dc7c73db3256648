package renderer.impl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The renderer's native library under the stand-in registered in robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class RMSDKLoaderTest {

	@Test
	public void theLibraryLoadsWithDirectRendering() {
		RMSDKLoader.init();
		assertTrue(RMSDKLoader.hasLoadedWithDirectRenderingSupport());
	}
}
