/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: shadowing renderer.impl.RMSDKLoader
 * makes Robolectric instrument it, and in an instrumented class System.loadLibrary("renderer") does nothing, so
 * RMSDKLoader.init() succeeds (with direct rendering, SDK_INT >= 8) and the shadows of the renderer do the work.
 */
package renderer.standin;

import org.robolectric.annotation.Implements;

@Implements(className = "renderer.impl.RMSDKLoader", isInAndroidSdk = false)
public class ShadowRMSDKLoader {
}
