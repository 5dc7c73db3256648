/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the natives of
 * com.brilatec.android.reader.util.textselection.ContentIterator, one character per step ("" past either end).
 */
package renderer.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brilatec.android.reader.util.textselection.ContentIterator", isInAndroidSdk = false)
public class ShadowContentIterator {

    @Implementation
    protected String nextNative(long handle, int flags) {
        BookDocument.Cursor cursor = Handles.get(handle, BookDocument.Cursor.class);
        return cursor == null ? null : cursor.next();
    }

    @Implementation
    protected String previousNative(long handle, int flags) {
        BookDocument.Cursor cursor = Handles.get(handle, BookDocument.Cursor.class);
        return cursor == null ? null : cursor.previous();
    }

    @Implementation
    protected long getCurrentLocationNative(long handle) {
        BookDocument.Cursor cursor = Handles.get(handle, BookDocument.Cursor.class);
        return cursor == null ? 0 : Handles.put(cursor.location());
    }

    @Implementation
    protected void releaseNative(long handle) {
        Handles.release(handle);
    }
}
