package com.brilatec.android.beagle;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the page natives of the device library libbeagle (BeaglePage), which is built for
 * the phone and has no build for the test host. A page becomes grey levels packed two pixels a
 * byte (left pixel in the high nibble), compressed as one zlib stream that ends itself, since the
 * bytes follow "PAGE n" on the line with no length.
 */
@Implements(BeaglePage.class)
public class ShadowBeaglePage {

  /** 4x4 ordered-dither thresholds, 0..15. */
  private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

  @Implementation
  protected static void __staticInitializer__() {
    // libbeagle is not loaded: the natives below stand in for it
  }

  /** A page holds pictures when more than 1% of its pixels are mid greys. */
  @Implementation
  protected boolean hasImages(int[] pixels, int width, int height) {
    int mid = 0;
    for (int i = 0; i < width * height; i++) {
      int g = grey(pixels[i]);
      if (g >= 48 && g <= 208) {
        mid++;
      }
    }
    return mid * 100 > width * height;
  }

  /** convert: low nibble 0 = 8 levels, 1 = 16 levels, 3 = 6 levels; 0x10 = dither. */
  @Implementation
  protected byte[] convertToZipped4bpp(int[] pixels, int width, int height, int convert,
      boolean hasImages) {
    int levels = (convert & 0x0F) == 0x01 ? 16 : (convert & 0x0F) == 0x03 ? 6 : 8;
    boolean dither = (convert & 0x10) != 0;
    byte[] packed = new byte[width * height / 2];
    for (int i = 0; i < width * height; i++) {
      float g = grey(pixels[i]);
      if (dither) {
        g += (BAYER[(i / width % 4) * 4 + i % width % 4] - 7.5f) / 16f * 255f / (levels - 1);
      }
      int level = Math.max(0, Math.min(levels - 1, Math.round(g * (levels - 1) / 255f)));
      int nibble = level * 15 / (levels - 1);
      packed[i / 2] |= (byte) (i % 2 == 0 ? nibble << 4 : nibble);
    }
    Deflater deflater = new Deflater();
    deflater.setInput(packed);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    while (!deflater.finished()) {
      out.write(buf, 0, deflater.deflate(buf));
    }
    deflater.end();
    return out.toByteArray();
  }

  /** Luminance 0..255, with transparent pixels seen on white paper. */
  private static int grey(int argb) {
    int a = argb >>> 24;
    int l = (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
    return (l * a + 255 * (255 - a)) / 255;
  }
}
