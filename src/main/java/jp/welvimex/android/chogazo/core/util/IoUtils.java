package jp.welvimex.android.chogazo.core.util;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Utility class for closing streams.
 */
public class IoUtils
{
  /**
   * Closes the object if not null; an IOException while closing is logged.
   */
  public static void close(@Nullable Closeable closeable) {
    closeQuietly(closeable);
  }

  /**
   * Closes the object if not null; an IOException while closing is only logged.
   */
  public static void closeQuietly(@Nullable Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      CgvLog.log(e);
    }
  }
}
