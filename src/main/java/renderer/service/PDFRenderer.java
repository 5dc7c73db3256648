/*
 * Adds natural page size, scaling and bookmark-to-page lookup for PDFs.
 */
package renderer.service;

public interface PDFRenderer extends Renderer {

    public int getNaturalWidth();
    public int getNaturalHeight();

    public void setScaling(double scale);

    public int getBookmarkPage(final String bookmark);
}
