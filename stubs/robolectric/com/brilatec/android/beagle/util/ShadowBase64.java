package com.brilatec.android.beagle.util;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Base64 natives of the device library libbeagle (beagle.util.Base64), which
 * is built for the phone and has no build for the test host. Strings are UTF-8; the URL form has
 * no padding, as its words travel in the line protocol as KEY=VALUE.
 */
@Implements(Base64.class)
public class ShadowBase64 {

  @Implementation
  protected static void __staticInitializer__() {
    // libbeagle is not loaded: the natives below stand in for it
  }

  @Implementation
  protected static String encode(String str) {
    return encode(str, java.util.Base64.getEncoder());
  }

  @Implementation
  protected static String decode(String str) {
    return decode(str, java.util.Base64.getDecoder());
  }

  @Implementation
  protected static String encodeURL(String str) {
    return encode(str, java.util.Base64.getUrlEncoder().withoutPadding());
  }

  @Implementation
  protected static String decodeURL(String str) {
    return decode(str, java.util.Base64.getUrlDecoder());
  }

  private static String encode(String str, java.util.Base64.Encoder encoder) {
    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
    return bytes.length > Base64.MAX_STRING_SIZE ? null : encoder.encodeToString(bytes);
  }

  private static String decode(String str, java.util.Base64.Decoder decoder) {
    if (str.length() > Base64.MAX_BASE64_SIZE) {
      return null;
    }
    try {
      return new String(decoder.decode(str), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
