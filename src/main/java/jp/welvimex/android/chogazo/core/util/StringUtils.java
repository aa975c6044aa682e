/*
 * Normalizes slash-separated paths and trims URLs. resolvePath joins a relative path to the
 * directory of a base path and collapses '.', '..' and empty segments, and stripQueryAndFragment
 * cuts a URL at whichever of '?' or '#' comes first.
 */
package jp.welvimex.android.chogazo.core.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;

/**
 * Utility class for String.
 */
public class StringUtils
{
  /**
   * Resolve path to absolute path.
   *
   * @param basePath Absolute path for resolve relative path
   * @param path     Path to resolve
   */
  @NonNull
  public static String resolvePath(@NonNull String basePath, @NonNull String path, boolean decode) {
    if (basePath == null || path == null) {
      throw new NullPointerException();
    }

    // Keeps the base up to and including its last slash, so a/b/c.xml contributes a/b/, and a base
    // with no slash contributes nothing.
    int index = basePath.lastIndexOf("/");
    String base = (index == -1 ? "" : basePath.substring(0, index + 1));

    LinkedList<String> result = new LinkedList<>();
    String[] split = (base + path).split("/");
    for (String part : split) {
      // Empty segments from doubled, leading or trailing slashes are dropped, so /a/b comes out as
      // a/b without a leading slash.
      if (TextUtils.isEmpty(part) || part.equals(".")) {
        continue;
      }

      if (part.equals("..")) {
        // A '..' with nothing left to remove is ignored, so base a/x.xml with path ../../b gives
        // b.
        if (result.size() > 0) {
          result.removeLast();
        }
      } else {
        result.addLast(part);
      }
    }

    CharSequence[] parts = result.toArray(new CharSequence[0]);
    StringBuilder joined = new StringBuilder();
    for (CharSequence part : parts) {
      if (joined.length() > 0) {
        joined.append("/");
      }
      joined.append(part);
    }
    String resolved = joined.toString();
    // Decoding happens after joining, so an encoded %2F becomes a slash in the result without
    // being treated as a segment separator.
    return decode ? Uri.decode(resolved) : resolved;
  }

  /**
   * Remove query and fragment from url.
   */
  @NonNull
  public static String stripQueryAndFragment(@Nullable String url) {
    if (url == null) {
      url = "";
    }

    int index = url.indexOf("?");
    int hash = url.indexOf("#");
    // A '?' ends the URL only when no '#' comes before it; otherwise it belongs to the fragment,
    // so p#f?x gives p.
    if (index >= 0 && (hash < 0 || index < hash)) {
      return url.substring(0, index);
    }

    index = url.indexOf("#");
    if (index >= 0) {
      return url.substring(0, index);
    }

    return url;
  }
}
