/*
 * Writes a throwable to the Android log at error level, tagged CgvLog, with the thread id and the
 * class, method and line of its caller as a header, followed by the full stack trace.
 */
package jp.welvimex.android.chogazo.core.util;

import android.util.Log;

/**
 * CgView logger
 */
public final class CgvLog
{
  public static void log(Throwable t) {
    String log = String.format("");

    StackTraceElement[] elems = new Throwable().fillInStackTrace().getStackTrace();
    String logHeader = "<unknown>";
    for (int i = 0; i < elems.length; i++) {
      String cls = elems[i].getClassName();
      // Frames inside this logger are skipped so the header names the caller; if every frame is
      // skipped, the header stays <unknown>.
      if (cls.equals(CgvLog.class.getName())) {
        continue;
      }
      // Keeps only the simple class name, and after a '$' only the innermost part, so
      // a.b.Outer$Inner becomes Inner.
      cls = cls.substring(cls.lastIndexOf('.') + 1);
      cls = cls.substring(cls.lastIndexOf('$') + 1);
      // Methodを追加
      StringBuilder sb = new StringBuilder();
      sb.append(cls);
      sb.append(".");
      sb.append(elems[i].getMethodName());
      // 行を追加
      sb.append("(");
      sb.append(elems[i].getLineNumber());
      sb.append(")");

      logHeader = sb.toString();
      break;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append(Thread.currentThread().getId());
    sb.append("] ");
    sb.append(logHeader);
    sb.append(": ");
    sb.append(log);
    sb.append("\n");
    sb.append(Log.getStackTraceString(t));

    Log.println(Log.ERROR, "CgvLog", sb.toString());
  }
}
