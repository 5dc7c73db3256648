/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the natives of
 * com.brilatec.android.reader.util.textselection.RangeInfo, the boxes (RectF, screen pixels) of a text range.
 */
package renderer.standin;

import android.graphics.RectF;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brilatec.android.reader.util.textselection.RangeInfo", isInAndroidSdk = false)
public class ShadowRangeInfo {

    @Implementation
    protected int getBoxCountNative(long handle) {
        List<?> boxes = Handles.get(handle, List.class);
        return boxes == null ? 0 : boxes.size();
    }

    @Implementation
    protected Object getBoxNative(long handle, int index, boolean isWithTransform) {
        List<?> boxes = Handles.get(handle, List.class);
        return boxes == null || index < 0 || index >= boxes.size() ? null : new RectF((RectF) boxes.get(index));
    }

    @Implementation
    protected void releaseNative(long handle) {
        Handles.release(handle);
    }
}
