/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: why a book did not open, as the
 * non-zero code that RendererImpl's init/init2 return (RendererImpl then throws "Unable to load document: <code>").
 */
package renderer.standin;

final class OpenError extends Exception {

    /** not a readable EPUB or PDF, or an unknown type */
    static final int OPEN_FAILED = 1;
    /** encrypted content (EPUB META-INF/encryption.xml or rights.xml, PDF /Encrypt): no key can be had here */
    static final int DRM_PROTECTED = 2;

    final int code;

    OpenError(int code, String message) {
        super(message);
        this.code = code;
    }
}
