/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the flag values that
 * com.brilatec.android.reader.util.textselection.ContentIteratorFlags reads from native code when it is loaded (the
 * stand-in's text cursor steps one character whatever the flags).
 */
package renderer.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brilatec.android.reader.util.textselection.ContentIteratorFlags",
        isInAndroidSdk = false)
public class ShadowContentIteratorFlags {

    @Implementation
    protected static int initializeJoinAlphaNative() {
        return 1;
    }

    @Implementation
    protected static int initializeJoinNumericNative() {
        return 2;
    }

    @Implementation
    protected static int initializeIgnoreTrailingSpaceNative() {
        return 4;
    }

    @Implementation
    protected static int initializeIgnoreTrailingPunctuationNative() {
        return 8;
    }

    @Implementation
    protected static int initializeIgnoreSoftHyphenNative() {
        return 16;
    }
}
