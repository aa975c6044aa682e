/*
 * Wraps the JNI entry points of the native mgv library, which the static initializer loads the
 * first time the class is used. Pane setters, view mode, scaling, paging and coordinate conversion
 * pass straight through to native calls. Each decrypt helper runs its native call between
 * acquireMgv and releaseMgv. Those two methods keep a shared count in refCount: the library is
 * initialized when the count rises to one and finalized when it falls back to zero. All static
 * synchronized methods lock the same class object, so those calls and the count updates never
 * interleave with one another.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGNativeManager {
    /**
     * Listener for view mode changes.
     */
    public interface ChangedViewModeListener {
    }

    // number of active users of the mgv library
    public static int refCount;

    /**
     * These are declarations only; their bodies live in mgv. Calling any of them first triggers
     * the static initializer, so the library is always loaded before the first native call.
     */
    public static native void nativeLayerViewFinishShowIcon();
    public static native int nativeLayerViewWakeUp();
    public static native boolean nativeLayerViewSetLayerItems(Object[] items, int count);
    public static native void nativeLayerViewClearLayerItems();
    public static native int nativeSetRawContents(boolean isRawContents);
    public static native int nativeGetSimpleViewWidth();
    public static native int nativeGetSimpleViewHeight();
    public static native int nativeGetWidePaneMinScale();
    public static native int nativeGetWidePaneScale();
    public static native void nativeSetWidePaneScaling(int scale);
    public static native void nativeFinishWidePaneScaling(int scale);
    public static native void nativeStartWidePaneScaling(int scale);
    public static native int nativeNotifyUpdateWidePane(int direction);
    public static native void nativeNotifyLowMemory(int stage, int pageNo);
    public native static int nativeGetCurrentPage();
    public native static void nativeSetCurrentPage(int pageNo);
    public native static boolean nativeSetSlideContent(int contentIndex, int pageNo, int left, boolean isWide, int originalWidth, int originalHeight, int x, int y);
    public native static void nativeReceiveRequestIndexView(int index);
    public native static int nativeGetRequestIndexView();
    public native static boolean nativeIsDoMotionX();
    public native static void nativeSimpleViewScrollLeft();
    public native static void nativeSimpleViewScrollRight();
    public native static void nativeReceiveRequestSimpleView(int position, boolean isSlide, boolean isReturn);
    public native static void nativeReceiveRequestWideView(int position, boolean isReturn);
    public native static void nativeReceiveRequestSlideView(int position);
    public native static int nativeGetRequestSlideView();
    /**
     * Plain pane loaders take a byte array plus a size, and encrypted ones take a byte array plus
     * an orientation. The synchronized wrappers below add class-level locking around them.
     */
    public native static int nativeSetWidePane(byte[] data, int size);
    public native static int nativeSetSimplePaneEncrypted(byte[] data, int orientation);
    public native static int nativeSetWidePaneEncrypted(byte[] data, int orientation);
    public native static int nativeSetIndexPaneEncrypted(byte[] data, int orientation);
    public native static int nativeSetIndexTitlePaneEncrypted(byte[] data, int orientation);
    public native static int nativeSetCommonPane(byte[] data, int size);
    public native static int nativeSetCommonPaneEncrypted(byte[] data, int size);
    public native static int nativeSetSlidePaneEncrypted(byte[] data, int orientation);
    public native static void nativeSetGLStamp(int[] buffer, int bufferLen, int reduceBufferWidth, int reduceBufferHeight);

    /**
     * There is one AES form. nativeDecryptContentData is overloaded three ways: one writes to
     * destination paths and returns a boolean, one returns bytes from key and hatch data, and one
     * returns bytes from the content alone.
     */
    public native static byte[] nativeDecryptAESContentData(byte[] content, byte[] keyData, byte[] hatchData);
    public native static boolean nativeDecryptContentData(
            byte [] src, byte [] encKeyData, String destPath, String hatchedDestPath);
    public native static byte[] nativeDecryptContentData(byte[] content, byte[] keyData,
                                                         byte[] hatchData);

    public native static byte[] nativeDecryptContentData(byte[] content);

    public native static int nativeSetViewMode(int viewMode);
    public native static int nativeGetViewMode();
    public native static void nativeInitGLStamp(int index);
    /**
     * X and Y convert in both directions between display and native coordinates; width/height
     * converts only from native to display.
     */
    public native static int nativeTransformXCoordinateDisplay2Native(int coordinateDisplay);
    public native static int nativeTransformYCoordinateDisplay2Native(int coordinateDisplay);
    public native static int nativeTransformWHCoordinateNative2Display(int coordinateDisplay);
    public native static int nativeTransformXCoordinateNative2Display(int coordinateDisplay);
    public native static int nativeTransformYCoordinateNative2Display(int coordinateDisplay);

    public native static void nativeSetPreference(Object value);

    public native static void nativeSetKeyEvent(int keyCode, int metaState);
    public native static int nativeGetEventTargetPage(int direction);
    public native static boolean nativeIsLoadingIndexTitlePane();
    public native static boolean nativeIsLoadingCommonPane();
    /**
     * Within this class these are called only from acquireMgv and releaseMgv.
     */
    public native static void nativeMGVInitialize();
    public native static void nativeMGVFinalize();
    public native static boolean nativeIsAvailableLayerOnload(int deviceWidth);
    public native static void nativeSetGLHatch(int[] buffer, int bufferLen,
                                               int reduceBufferWidth, int reduceBufferHeight);
    public native static void nativeInitGLHatch(int index);
    public native static int nativeCleanUpAllPane();
    public native static void nativeWaitPaneEncryptedFinished();

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if mgv cannot be found. That fails class
        // initialization, and every later use of the class then fails as well.
        System.loadLibrary("mgv");
        // Zero means the library is loaded but no caller has initialized it yet.
        refCount = 0;
    }

    /**
     * @param scale
     */
    public static void setWidePaneScaling(int scale) {
        // The scaling and paging wrappers do not take the class lock, so they can run while
        // another thread is inside a pane setter or decrypt helper.
        nativeSetWidePaneScaling(scale);
    }

    /**
     * @param scale
     */
    public static void finishWidePaneScaling(int scale) {
        nativeFinishWidePaneScaling(scale);
    }

    /**
     * @param scale
     */
    public static void startWidePaneScaling(int scale) {
        nativeStartWidePaneScaling(scale);
    }

    /**
     * @return current page number
     */
    public static int getCurrentPage() {
        return nativeGetCurrentPage();
    }

    /**
     * @param pageNo page number
     */
    public static void setCurrentPage(int pageNo) {
        nativeSetCurrentPage(pageNo);
    }

    /**
     * @param mode view mode
     * @return true if the native call returned 0
     */
    public static synchronized boolean applyViewMode(int mode) {
        return nativeSetViewMode(mode) == 0;
    }

    /**
     * @param indexPage
     * @param size
     * @return native result code
     */
    public static synchronized int setCommonPane(byte[] indexPage, int size) {
        // Synchronized on the class, so pane loads from different threads are applied one at a
        // time and never during an initialize or finalize.
        return nativeSetCommonPane(indexPage, size);
    }

    /**
     * @param pageData
     * @param size
     * @return native result code
     */
    public static synchronized int setCommonPaneEncrypted(byte[] pageData, int size) {
        return nativeSetCommonPaneEncrypted(pageData, size);
    }

    /**
     * @param simplePage
     * @param orientation
     * @return native result code
     */
    public static synchronized int setSimplePaneEncrypted(byte[] simplePage, int orientation) {
        return nativeSetSimplePaneEncrypted(simplePage, orientation);
    }

    /**
     * @param widePage
     * @param orientation
     * @return native result code
     */
    public static synchronized int setWidePaneEncrypted(byte[] widePage, int orientation) {
        return nativeSetWidePaneEncrypted(widePage, orientation);
    }

    /**
     * @param widePage
     * @param size
     * @return native result code
     */
    public static synchronized int setWidePane(byte[] widePage, int size) {
        return nativeSetWidePane(widePage, size);
    }

    /**
     * @param slidePage
     * @param size
     * @return native result code
     */
    public static synchronized int setSlidePaneEncrypted(byte[] slidePage, int size) {
        return nativeSetSlidePaneEncrypted(slidePage, size);
    }

    public static synchronized byte[] decryptAesContent(byte[] content, byte[] keyData, byte[] hatchData) {
        // Missing content or key returns null before refCount is touched. hatchData is not checked
        // and is passed on as given.
        if(content == null || keyData == null)
            return null;

        try {
            // Acquire is inside the try, so the finally block releases on every path: normal
            // return, thrown error, or a failing acquire. This keeps the count balanced.
            acquireMgv();
            return nativeDecryptAESContentData(content, keyData, hatchData);
        } catch (OutOfMemoryError th) {
            th.printStackTrace();
        } finally {
            releaseMgv();
        }
        
        return null;
    }

    public static synchronized boolean decryptWithKeys(byte[] filePath, byte[] encKeyData,
                                                       String destPath, String hatchedDestPath) {
        // The arguments go to native as given. An OutOfMemoryError makes this return false.
        try {
            acquireMgv();
            return nativeDecryptContentData(filePath, encKeyData, destPath, hatchedDestPath);
        } catch (OutOfMemoryError th) {
            th.printStackTrace();
        } finally {
            releaseMgv();
        }
        return false;
    }

    public static synchronized byte[] decryptContent(byte[] content, byte[] keyData, byte[] hatchData) {
        if(content == null || keyData == null)
            return null;

        try {
            acquireMgv();
            return nativeDecryptContentData(content, keyData, hatchData);
        } catch (OutOfMemoryError th) {
            th.printStackTrace();
        } finally {
            releaseMgv();
        }
        
        return null;
    }

    public static synchronized byte[] decryptSingleContent(byte[] content) {
        if(content == null)
            return null;

        // Here an OutOfMemoryError is swallowed without printing, and null is returned.
        try {
            acquireMgv();
            return nativeDecryptContentData(content);
        } catch (OutOfMemoryError th) {
        } finally {
            releaseMgv();
        }

        return null;
    }

    /**
     * Reduces reference count of static variable reference, and it finalizes mgv is the reference
     * count reaches 0.
     */
    public static synchronized void releaseMgv() {
        // Worked count: two acquires bring it to 2. The first release drops it to 1 and returns;
        // the second drops it to 0 and falls through to finalize.
        if (--MGNativeManager.refCount > 0) {
            return;
        }

        // A release with no matching acquire takes the count from 0 to -1. It is reset to 0 and
        // nothing is finalized.
        if (MGNativeManager.refCount < 0) {
            MGNativeManager.refCount = 0;

            return;
        }

        nativeMGVFinalize();
    }

    /**
     * Increases reference count of static variable reference, and it initializes mgv when the reference
     * count 1.
     */
    public static synchronized void acquireMgv() {
        // Only the step from 0 to 1 initializes; nested acquires just raise the count.
        if (++MGNativeManager.refCount > 1) {
            return;
        }

        nativeMGVInitialize();
        // Raw contents mode is switched off after each fresh initialization, so every new session
        // starts with it off.
        nativeSetRawContents(false);
    }
}
