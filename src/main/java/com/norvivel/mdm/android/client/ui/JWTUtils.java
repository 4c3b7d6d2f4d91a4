/*
 * Decodes a JWT without verifying it: splits on dots, URL-safe-Base64-decodes the header and
 * payload as UTF-8, and returns only the payload text.
 */
package com.norvivel.mdm.android.client.ui;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JWTUtils {
  public static String getDecodedJwt(String token) {

    // split takes a regular expression, so the dot is bracketed to match literally.
    String[] split_string = token.split("[.]");

    String header = "";
    String body = "";
    try {
      String base64EncodedHeader = split_string[0];
      String base64EncodedBody = split_string[1];
      header = new String(Base64.getUrlDecoder().decode(base64EncodedHeader), StandardCharsets.UTF_8);
      body = new String(Base64.getUrlDecoder().decode(base64EncodedBody), StandardCharsets.UTF_8);

    } catch (Exception e) {
      // A token with fewer than two segments or invalid Base64 ends up here as an unchecked
      // exception.
      throw new RuntimeException("Couldnt decode jwt", e);
    }

    return body;
  }
}
