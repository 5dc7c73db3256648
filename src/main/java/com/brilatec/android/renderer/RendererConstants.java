package com.brilatec.android.renderer;

public interface RendererConstants {
    /**
     * User settings for how the document should be displayed
     */
    enum ColorMode {
        NORMAL, MONOCHROME, NIGHT_MODE;
    }
    /**
     * Intent category which renderers register themselves with.
     */
    public static final String CATEGORY = "com.brilatec.renderer.READABLE";
    /**
     * Intent action which document views or other 'intent starters' use.
     */
    public static final String ACTION = "com.brilatec.renderer.READ";
    /**
     * Id of the document to open in the renderer.
     */
    public static final String DOC_ID = "com.brilatec.renderer.id";
    public static final String DOC_TITLE = "com.brilatec.renderer.title";
    public static final String DOC_PATH = "com.brilatec.renderer.path";
    /**
     * When the doc is a preview put this on the Intent or bundle
     */
    public static final String DOC_ISPREVIEW = "com.brilatec.renderer.ispreview";
    /**
     * Holds a page number as a string for PDF documents and a TOC bookmark string otherwise; the
     * search screen removes it when it passes SEARCH_RESULT_INDEX instead.
     */
    public static final String DOC_BOOKMARK = "com.brilatec.renderer.bookmark";
    public static final String DOC_TYPE = "com.brilatec.renderer.type";
    /** Extra used when launching the renderer */
    public static final String BOOKMARK_NOTE = "bookmark.note";
    /** Option used when launching the SearchActivity */
    public static final String REQUEST_FROM_RENDERER = "from.renderer";
    public static final String LAST_POSITION_BOOKMARK = "last.position";
    /** Extra used to communicate search results between the search activity and the renderer */
    static final String SEARCH_RESULT_INDEX = "searchresult.index";
    /**
     * WakeLock tag
     */
    public static final String WAKE_LOCK = "rendererWakeLock";
    /**
     * Request code used when launching the renderer.
     */
    public static final int REQUEST_CODE_LAUNCH_RENDERER = 63535;
    /**
     * Result code when the document was deleted.
     */
    public static final int RESULT_DOCUMENT_DELETED = 64687;

    /**
     * We will send this back as a result code when highlight was deleted
     */
    public static final int RESULT_HIGHLIGHT_DELETED = 8152085;

    /**
     * We will send this back as a result code when bookmark was deleted
     */
    public static final int RESULT_BOOKMARK_DELETED = 8152086;

    /**
     * We will send this back as a result code when note was modified
     */
    public static final int RESULT_NOTE_MODIFIED = 8152087;
}
