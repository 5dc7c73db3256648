/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the native object handles (long ids)
 * that Location, ContentIterator and RangeInfo hold, for locations, text cursors and box lists.
 */
package renderer.standin;

import java.util.HashMap;
import java.util.Map;

final class Handles {

    private static final Map<Long, Object> OBJECTS = new HashMap<>();
    private static long next = 1;

    private Handles() {
    }

    /** 0 (no object) for null */
    static synchronized long put(Object object) {
        if (object == null) {
            return 0;
        }
        OBJECTS.put(next, object);
        return next++;
    }

    /** null for an unknown or released handle, or one of another kind */
    static synchronized <T> T get(long handle, Class<T> kind) {
        Object object = OBJECTS.get(handle);
        return kind.isInstance(object) ? kind.cast(object) : null;
    }

    static synchronized void release(long handle) {
        OBJECTS.remove(handle);
    }
}
