/*
 * Stand-in for the EPUB engine's native library "mars" (the mars core on a Chromium base), which can't be had.
 * It implements, with JNI, every native method of jp.welvimex.android.mars.core.ViewerCore and Mars and of
 * jp.welvimex.chromium.content.app.ContentMain so that the Java code loads and calls them, as a plain stand-in
 * for the renderer: contexts, compositors and arrays are opaque handles; nothing is laid out or drawn, so no
 * page is ever reported back to the viewer.
 */
#include <jni.h>
#include <stdint.h>

#define VC(ret, name) JNIEXPORT ret JNICALL Java_jp_welvimex_android_mars_core_ViewerCore_##name
#define MARS(ret, name) JNIEXPORT ret JNICALL Java_jp_welvimex_android_mars_core_Mars_##name

static int64_t g_next_handle = 1;

/* A new opaque handle: eight bytes holding its number. */
static jbyteArray new_handle(JNIEnv *env) {
    int64_t id = __atomic_fetch_add(&g_next_handle, 1, __ATOMIC_SEQ_CST);
    jbyteArray handle = (*env)->NewByteArray(env, (jsize) sizeof id);
    if (handle != NULL) {
        (*env)->SetByteArrayRegion(env, handle, 0, (jsize) sizeof id, (const jbyte *) &id);
    }
    return handle;
}

JNIEXPORT jint JNICALL Java_jp_welvimex_chromium_content_app_ContentMain_nativeStart(JNIEnv *env, jclass c, jboolean serviceManagerOnly) {
    return 0;
}

MARS(void, nativeInit)(JNIEnv *env, jclass c) {}
MARS(void, nativeRegisterCustomFont)(JNIEnv *env, jclass c, jstring path, jboolean vertical) {}
MARS(void, nativeSetExternalTypefaceProvider)(JNIEnv *env, jclass c) {}

VC(jbyteArray, nativeCreateContext)(JNIEnv *env, jobject o, jfloat density) { return new_handle(env); }
VC(void, nativeDestroyContext)(JNIEnv *env, jobject o, jbyteArray context) {}
VC(void, nativeSetChromiumParams)(JNIEnv *env, jobject o, jobject params) {}
VC(void, nativeSetViewerClient)(JNIEnv *env, jobject o, jbyteArray context, jobject client) {}
VC(void, nativeSetOpfErrorHandler)(JNIEnv *env, jobject o, jbyteArray context, jobject handler) {}
VC(void, nativeSetNavErrorHandler)(JNIEnv *env, jobject o, jbyteArray context, jobject handler) {}
VC(void, nativeSetPageCountsCacheProvider)(JNIEnv *env, jobject o, jbyteArray context, jobject provider) {}
VC(void, nativeOpenContainerViaApi)(JNIEnv *env, jobject o, jbyteArray context, jobject provider,
                                    jint a, jint b, jint c, jint d, jint e, jint f) {}
VC(void, nativeShowLeftItem)(JNIEnv *env, jobject o, jbyteArray context, jint a) {}
VC(void, nativeShowRightItem)(JNIEnv *env, jobject o, jbyteArray context, jint a) {}
VC(void, nativeShowPage)(JNIEnv *env, jobject o, jbyteArray context, jint a, jint b) {}
VC(void, nativeShowPageInCurrentItem)(JNIEnv *env, jobject o, jbyteArray context, jint a, jint b, jint c) {}
/* Width in the low 32 bits, height in the high 32 bits; 0: no size known. */
VC(jlong, nativeGetSizeByScaling)(JNIEnv *env, jobject o, jbyteArray context, jint spread, jfloat scale) { return 0; }
VC(void, nativeAttachDisplay)(JNIEnv *env, jobject o, jbyteArray context, jobject surface) {}
VC(void, nativeDetachDisplay)(JNIEnv *env, jobject o, jbyteArray context) {}
VC(void, nativeResizeDisplay)(JNIEnv *env, jobject o, jbyteArray context, jint w, jint h) {}
VC(void, nativeLoadBytecode)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray code, jint a, jint b) {}
VC(void, nativeCapturePage)(JNIEnv *env, jobject o, jbyteArray context, jint a, jint b, jint c, jobject receiver) {}
VC(jbyteArray, nativeCreateCompositor)(JNIEnv *env, jobject o, jbyteArray context, jboolean b) { return new_handle(env); }
VC(void, nativeDestroyCompositor)(JNIEnv *env, jobject o, jbyteArray compositor) {}
VC(void, nativeSetCompositorListener)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray compositor, jobject l) {}
VC(void, nativeAttachSpreadToCompositor)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray compositor, jint spread) {}
VC(void, nativeDetachSpreadFromCompositor)(JNIEnv *env, jobject o, jbyteArray context, jint spread) {}
VC(void, nativeBindCompositorAsTexture)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray compositor) {}
VC(jbyteArray, nativeCreateVertexArray)(JNIEnv *env, jobject o, jbyteArray context, jint n) { return new_handle(env); }
VC(jbyteArray, nativeCreateIndexArray)(JNIEnv *env, jobject o, jbyteArray context, jint n) { return new_handle(env); }
VC(void, nativeUpdateVertexArray)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray array, jobject buffer) {}
VC(void, nativeUpdateIndexArray)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray array, jobject buffer) {}
VC(void, nativeBindVertexArray)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray array) {}
VC(void, nativeBindIndexArray)(JNIEnv *env, jobject o, jbyteArray context, jbyteArray array) {}
VC(void, nativeDestroyVertexArray)(JNIEnv *env, jobject o, jbyteArray array) {}
VC(void, nativeDestroyIndexArray)(JNIEnv *env, jobject o, jbyteArray array) {}
