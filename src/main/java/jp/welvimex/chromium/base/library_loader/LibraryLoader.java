package jp.welvimex.chromium.base.library_loader;

/**
 * Loads the viewer's native library once per process.
 */
public class LibraryLoader {

    /**
     * Error code of a native library that is missing or fails to link.
     */
    public static final int LOAD_FAILED = 2;

    private static final LibraryLoader sInstance = new LibraryLoader();

    private boolean mInitialized;

    public static LibraryLoader getInstance() {
        return sInstance;
    }

    /**
     * Loads the library; later calls return at once. Every process type loads the same library.
     */
    public synchronized void ensureInitialized(int processType) throws ProcessInitException {
        if (mInitialized) {
            return;
        }
        try {
            System.loadLibrary("mars");
        } catch (UnsatisfiedLinkError e) {
            throw new ProcessInitException(LOAD_FAILED, e);
        }
        mInitialized = true;
    }
}
