package jp.welvimex.android.mars.core.util;

import android.util.Log;

public final class MarsLog {

    /**
     * Logs an exception.
     *
     * @param throwable The exception to be logged.
     */
    public static void logException(Throwable throwable) {
        log(throwable, "");
    }

    /**
     * Logs a formatted string.
     *
     * @param throwable The exception to be logged. May be null.
     * @param format Format.
     * @param args Arguments.
     */
    public static void log(Throwable throwable, String format, Object... args) {
        // The format goes through String.format, so a literal percent sign must be written as %%.
        String message = String.format(format, args);
        StringBuilder builder = new StringBuilder();
        String methodStr = "<unknown>";
        final StackTraceElement[] elements = new Throwable().fillInStackTrace().getStackTrace();
        // Starts at frame 1 and takes the first frame outside MarsLog, keeping only the simple
        // class name; "<unknown>" stays when none is found.
        for (int i = 1; i < elements.length; i++) {
            String className = elements[i].getClassName();
            if (!className.equals(MarsLog.class.getName())) {
                className = className.substring(className.lastIndexOf('.') + 1);
                className = className.substring(className.lastIndexOf('$') + 1);
                methodStr = className + "." + elements[i].getMethodName() + "(" + elements[i].getLineNumber() + ")";
                break;
            }
        }

        // Produces, e.g., "[12] Foo.bar(34): message", with the stack trace on following lines
        // when throwable is set.
        builder.append("[");
        builder.append(Thread.currentThread().getId());
        builder.append("] ");
        builder.append(methodStr);
        builder.append(": ");
        builder.append(message);
        if (throwable != null) {
            builder.append("\n");
            builder.append(Log.getStackTraceString(throwable));
        }
        Log.println(Log.ERROR, "MarsLog", builder.toString());
    }
}
