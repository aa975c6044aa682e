/*
 * Builds full HTTPS URLs for the store and CDN hosts set in SLIM_CONFIG, keeps a set of the store
 * paths passed through registerPath, lists the content format names and maps alignment codes to
 * viewer flag values. Each URL is the scheme, the host, one slash and the given relative path,
 * joined with no further checks.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.Environment;

public final class SLIM {
    /**
     * Absolute path built from the platform data directory plus this app's package folder; it is a
     * mutable static, not a final one.
     */
    public static String dataDir = Environment.getDataDirectory().getAbsolutePath() + "/data/com.talbeza.android.sh_hanadan/";
    /**
     * Resolved when the class loads; STORE_HOST is a compile-time constant, so its value is
     * already set at this point.
     */
    public static final String FEED_RSS_URL = storeUrl("articles/feed.rss");

    public enum ContentFormat {
        epub_fixedlayout,
        epub_secured,
        epub_pdf,
        epub_jpeg_omf,
        epub_jpeg_fixedlayout,
        epub_omf,
        epub,
        epub_text_fixedlayout,
        epub3,
        jpg,
        ibunko,
        aozora,
        wallpaper,
        video,
        sound
    }

    /**
     * Concatenates the text as given, so a path that starts with a slash leaves two slashes after
     * the host.
     */
    public static String cdnUrl(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(SLIM_CONFIG.CDN_HOST);
        sb.append("/");
        sb.append(str);
        return sb.toString();
    }

    /**
     * Store paths registered by the managers, relative to the store host.
     */
    public static final java.util.Set<String> registeredPaths = new java.util.HashSet<String>();

    /**
     * Records a store path and returns its full URL.
     */
    public static synchronized String registerPath(String path) {
        // Adding a path that is already in the set leaves the set unchanged, but the full URL is
        // still built and returned.
        registeredPaths.add(path);
        return storeUrl(path);
    }

    public static String storeUrl(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(SLIM_CONFIG.STORE_HOST);
        sb.append("/");
        sb.append(str);
        return sb.toString();
    }

    /*
        Maps an alignment code to the viewer flags
     */
    public static int getViewerFlags(int TwoSplitViewerAlignment) {
        // Codes 23 and 66 give the same flags, and any code not listed here falls through to the
        // default value.
        switch (TwoSplitViewerAlignment) {
            case 19:
                return 65574;
            case 20:
                return 65576;
            case 21:
                return 65573;
            case 22:
                return 65575;
            case 23:
                return 65546;
            case 66:
                return 65546;
            default:
                return 65536;
        }
    }
}
