/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the natives of
 * com.brilatec.android.reader.util.textselection.Location over the stand-in's location handles and strings.
 */
package renderer.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brilatec.android.reader.util.textselection.Location", isInAndroidSdk = false)
public class ShadowLocation {

    @Implementation
    protected String getBookmarkNative(long handle) {
        Loc at = Handles.get(handle, Loc.class);
        return at == null ? null : at.toString();
    }

    /** -1, 0 or 1; 2 (which Location.compareTo rejects) for a handle that is no location */
    @Implementation
    protected int compareNative(long left, long right) {
        Loc a = Handles.get(left, Loc.class);
        Loc b = Handles.get(right, Loc.class);
        return a == null || b == null ? 2 : Integer.signum(a.compareTo(b));
    }

    /** Strings that are no location (null too) come before all locations */
    @Implementation
    protected static int compareLocationsNative(String left, String right) {
        Loc a = Loc.parse(left);
        Loc b = Loc.parse(right);
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : Integer.signum(a.compareTo(b));
    }

    @Implementation
    protected void releaseNative(long handle) {
        Handles.release(handle);
    }
}
