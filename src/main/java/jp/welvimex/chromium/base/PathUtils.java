package jp.welvimex.chromium.base;

/**
 * Names the private data directory of the native side: app_&lt;suffix&gt; under the app's data
 * directory.
 */
public class PathUtils {

    private static String sDataDirectorySuffix;

    public static void setPrivateDataDirectorySuffix(String suffix) {
        sDataDirectorySuffix = suffix;
    }
}
