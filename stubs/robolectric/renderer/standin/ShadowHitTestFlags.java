/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the flag values that
 * com.brilatec.android.reader.util.textselection.HitTestFlags reads from native code when it is loaded.
 */
package renderer.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brilatec.android.reader.util.textselection.HitTestFlags", isInAndroidSdk = false)
public class ShadowHitTestFlags {

    @Implementation
    protected static int initializeEventNative() {
        return 1;
    }

    @Implementation
    protected static int initializeSelectNative() {
        return 2;
    }

    @Implementation
    protected static int initializeForceNative() {
        return 4;
    }
}
