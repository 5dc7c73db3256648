/*
 * Adds font sizing, either in pixels or by a FontSize value.
 */
package renderer.service;

import com.brilatec.android.renderer.FontSize;

public interface EPUBRenderer extends Renderer {

	public void setFontSize(final float pixelSize);
	public void setFontSize(final FontSize fontSize);

}
