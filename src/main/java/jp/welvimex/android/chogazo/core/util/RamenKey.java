package jp.welvimex.android.chogazo.core.util;

import androidx.annotation.NonNull;

/**
 * Item ids of the tiled layers, of the form "pageIndex_key".
 */
public class RamenKey
{
  /**
   * Returns the key part of an item id: everything after the first underscore.
   */
  @NonNull
  public static String extractKey(@NonNull String itemId) {
    return itemId.substring(itemId.indexOf('_') + 1);
  }
}
