package jp.welvimex.chromium.content.app;

/**
 * Starts the native content engine, once the library is loaded.
 */
public class ContentMain {

    /**
     * @param startServiceManagerOnly start only the service manager, not the full engine
     * @return the native start result, 0 on success
     */
    public static int start(boolean startServiceManagerOnly) {
        return nativeStart(startServiceManagerOnly);
    }

    private static native int nativeStart(boolean startServiceManagerOnly);
}
