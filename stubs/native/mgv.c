/*
 * Stand-in for the app's native library "mgv" (the comic viewer's renderer and its decoders), which can't be
 * had. It implements, with JNI, every native method of MGNativeManager, MgvGLSurfaceView, NativeMethods and
 * MGContentsManager so that the Java code loads and calls them:
 *  - the renderer is a plain stand-in: it draws nothing, keeps the viewer's state (content, current page,
 *    view mode, window size) and asks for the page it shows, so the Java side loads that page's data;
 *  - NativeMethods decodes the account server's answer (base64, then RC4) and makes the SHA-1 digest the
 *    server checks;
 *  - content and licences: this stand-in's catalogue is not encrypted, so content data passes through
 *    unchanged; a licence is RC4 under the given key (an empty key: plain) and is taken only when it comes out
 *    as JSON text.
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MGV(ret, name) JNIEXPORT ret JNICALL Java_com_talbeza_android_sh_1hanadan_common_MGNativeManager_##name
#define GLV(ret, name) JNIEXPORT ret JNICALL Java_com_talbeza_android_sh_1hanadan_viewer_magazine_MgvGLSurfaceView_##name
#define NM(ret, name) JNIEXPORT ret JNICALL Java_com_talbeza_android_sh_1hanadan_common_NativeMethods_##name

/* ---- viewer state ---- */
static int g_page_count;
static int g_current_page;
static int g_view_mode;      /* 0: simple view (one page) */
static int g_width, g_height;
static int g_request_simple = -1, g_request_wide = -1, g_request_index = -1, g_request_slide = -1;
static int g_wide_scale = 1;

static void reset_state(void) {
    g_page_count = 0;
    g_current_page = 0;
    g_view_mode = 0;
    g_request_simple = g_request_wide = g_request_index = g_request_slide = -1;
    g_wide_scale = 1;
}

static int take(int *request) {
    int r = *request;
    *request = -1;
    return r;
}

static void show_page(int page) {
    if (g_page_count > 0) {
        if (page < 0) page = 0;
        if (page >= g_page_count) page = g_page_count - 1;
    }
    g_current_page = page;
    g_request_simple = page;
}

MGV(void, nativeMGVInitialize)(JNIEnv *env, jclass c) { reset_state(); }
MGV(void, nativeMGVFinalize)(JNIEnv *env, jclass c) { reset_state(); }
MGV(int, nativeGetCurrentPage)(JNIEnv *env, jclass c) { return g_current_page; }
MGV(void, nativeSetCurrentPage)(JNIEnv *env, jclass c, jint page) { show_page(page); }
MGV(jint, nativeSetViewMode)(JNIEnv *env, jclass c, jint mode) { g_view_mode = mode; return 0; }
MGV(jint, nativeGetViewMode)(JNIEnv *env, jclass c) { return g_view_mode; }
/* the app hands over the image of a page it was asked for (or of a neighbour it loads ahead): the shown page stays */
MGV(void, nativeReceiveRequestSimpleView)(JNIEnv *env, jclass c, jint pos, jboolean a, jboolean b) { g_view_mode = 0; }
MGV(void, nativeReceiveRequestWideView)(JNIEnv *env, jclass c, jint pos, jboolean isReturn) { g_current_page = pos; g_request_wide = pos; }
MGV(void, nativeReceiveRequestIndexView)(JNIEnv *env, jclass c, jint pos) { g_request_index = pos; }
MGV(void, nativeReceiveRequestSlideView)(JNIEnv *env, jclass c, jint pos) { g_current_page = pos; g_request_slide = pos; }
MGV(jint, nativeGetRequestIndexView)(JNIEnv *env, jclass c) { return take(&g_request_index); }
MGV(jint, nativeGetRequestSlideView)(JNIEnv *env, jclass c) { return take(&g_request_slide); }
MGV(void, nativeSimpleViewScrollLeft)(JNIEnv *env, jclass c) { show_page(g_current_page - 1); }
MGV(void, nativeSimpleViewScrollRight)(JNIEnv *env, jclass c) { show_page(g_current_page + 1); }
MGV(jboolean, nativeSetSlideContent)(JNIEnv *env, jclass c, jint count, jint page, jint direction, jboolean b,
                                     jint w, jint h, jint rw, jint rh) {
    g_page_count = count;
    g_current_page = page;
    g_request_slide = page;
    return JNI_TRUE;
}
MGV(jint, nativeGetSimpleViewWidth)(JNIEnv *env, jclass c) { return g_width; }
MGV(jint, nativeGetSimpleViewHeight)(JNIEnv *env, jclass c) { return g_height; }
MGV(jint, nativeGetWidePaneMinScale)(JNIEnv *env, jclass c) { return 1; }
MGV(jint, nativeGetWidePaneScale)(JNIEnv *env, jclass c) { return g_wide_scale; }
MGV(void, nativeSetWidePaneScaling)(JNIEnv *env, jclass c, jint scale) { g_wide_scale = scale; }
MGV(void, nativeStartWidePaneScaling)(JNIEnv *env, jclass c, jint scale) { g_wide_scale = scale; }
MGV(void, nativeFinishWidePaneScaling)(JNIEnv *env, jclass c, jint scale) { g_wide_scale = scale; }
MGV(jint, nativeNotifyUpdateWidePane)(JNIEnv *env, jclass c, jint page) { return 0; }
MGV(void, nativeNotifyLowMemory)(JNIEnv *env, jclass c, jint a, jint b) {}
MGV(jboolean, nativeIsDoMotionX)(JNIEnv *env, jclass c) { return JNI_FALSE; }
MGV(jint, nativeGetEventTargetPage)(JNIEnv *env, jclass c, jint x) { return g_current_page; }
MGV(void, nativeSetKeyEvent)(JNIEnv *env, jclass c, jint key, jint action) {}
MGV(void, nativeSetPreference)(JNIEnv *env, jclass c, jobject preference) {}
MGV(jint, nativeTransformXCoordinateDisplay2Native)(JNIEnv *env, jclass c, jint v) { return v; }
MGV(jint, nativeTransformYCoordinateDisplay2Native)(JNIEnv *env, jclass c, jint v) { return v; }
MGV(jint, nativeTransformWHCoordinateNative2Display)(JNIEnv *env, jclass c, jint v) { return v; }
MGV(jint, nativeTransformXCoordinateNative2Display)(JNIEnv *env, jclass c, jint v) { return v; }
MGV(jint, nativeTransformYCoordinateNative2Display)(JNIEnv *env, jclass c, jint v) { return v; }
MGV(jint, nativeSetRawContents)(JNIEnv *env, jclass c, jboolean raw) { return 0; }

/* Page data handed to the renderer: accepted (nothing is drawn). */
MGV(jint, nativeSetWidePane)(JNIEnv *env, jclass c, jbyteArray data, jint size) { return 0; }
MGV(jint, nativeSetSimplePaneEncrypted)(JNIEnv *env, jclass c, jbyteArray data, jint o) { return 0; }
MGV(jint, nativeSetWidePaneEncrypted)(JNIEnv *env, jclass c, jbyteArray data, jint o) { return 0; }
MGV(jint, nativeSetIndexPaneEncrypted)(JNIEnv *env, jclass c, jbyteArray data, jint o) { return 0; }
MGV(jint, nativeSetIndexTitlePaneEncrypted)(JNIEnv *env, jclass c, jbyteArray data, jint o) { return 0; }
MGV(jint, nativeSetCommonPane)(JNIEnv *env, jclass c, jbyteArray data, jint size) { return 0; }
MGV(jint, nativeSetCommonPaneEncrypted)(JNIEnv *env, jclass c, jbyteArray data, jint size) { return 0; }
MGV(jint, nativeSetSlidePaneEncrypted)(JNIEnv *env, jclass c, jbyteArray data, jint o) { return 0; }
MGV(jboolean, nativeIsLoadingIndexTitlePane)(JNIEnv *env, jclass c) { return JNI_FALSE; }
MGV(jboolean, nativeIsLoadingCommonPane)(JNIEnv *env, jclass c) { return JNI_FALSE; }
MGV(jint, nativeCleanUpAllPane)(JNIEnv *env, jclass c) { return 0; }
MGV(void, nativeWaitPaneEncryptedFinished)(JNIEnv *env, jclass c) {}
MGV(void, nativeSetGLStamp)(JNIEnv *env, jclass c, jintArray buf, jint len, jint w, jint h) {}
MGV(void, nativeInitGLStamp)(JNIEnv *env, jclass c, jint index) {}
MGV(void, nativeSetGLHatch)(JNIEnv *env, jclass c, jintArray buf, jint len, jint w, jint h) {}
MGV(void, nativeInitGLHatch)(JNIEnv *env, jclass c, jint index) {}

/* Layers (links, movies over a page): taken, shown by the Java layer view. */
MGV(jboolean, nativeLayerViewSetLayerItems)(JNIEnv *env, jclass c, jobjectArray items, jint page) { return JNI_TRUE; }
MGV(void, nativeLayerViewClearLayerItems)(JNIEnv *env, jclass c) {}
MGV(void, nativeLayerViewFinishShowIcon)(JNIEnv *env, jclass c) {}
MGV(jint, nativeLayerViewWakeUp)(JNIEnv *env, jclass c) { return 0; }
MGV(jboolean, nativeIsAvailableLayerOnload)(JNIEnv *env, jclass c, jint page) { return JNI_TRUE; }

/* ---- the GL view ---- */
GLV(void, nativeWindowInitialize)(JNIEnv *env, jobject o, jint w, jint h) { g_width = w; g_height = h; }
GLV(void, nativeWindowFinalize)(JNIEnv *env, jobject o) {}
GLV(void, nativeGLInitialize)(JNIEnv *env, jobject o, jint w, jint h) { g_width = w; g_height = h; }
GLV(void, nativeGLResize)(JNIEnv *env, jobject o, jint w, jint h) { g_width = w; g_height = h; }
GLV(jint, nativeGetDisplayMode)(JNIEnv *env, jobject o) { return 0; }
GLV(jint, nativeGetRequestSimpleView)(JNIEnv *env, jobject o) { return take(&g_request_simple); }
GLV(jint, nativeGetRequestWideView)(JNIEnv *env, jobject o) { return take(&g_request_wide); }
/* The delay before the next frame: none is needed while no page is waiting to be loaded. */
GLV(jint, nativeLoop)(JNIEnv *env, jobject o) {
    return (g_request_simple != -1 || g_request_wide != -1 || g_request_slide != -1 || g_request_index != -1) ? 0 : INT_MAX;
}
GLV(void, nativeSetMouseEvent)(JNIEnv *env, jobject o, jint x, jint y, jint type) {}
/* nativeSetContent(pageCount, startPage, readingDirection, width, height, ..., ...) */
JNIEXPORT jboolean JNICALL Java_com_talbeza_android_sh_1hanadan_viewer_magazine_MgvGLSurfaceView_nativeSetContent__IIIIIII_3B_3B(
        JNIEnv *env, jobject o, jint pageCount, jint startPage, jint direction, jint w, jint h, jint a, jint b,
        jbyteArray x, jbyteArray y) {
    g_page_count = pageCount;
    show_page(startPage);
    return JNI_TRUE;
}
/* nativeSetContent(contentPages, currentPage, readingDirection, width, height, ...) */
JNIEXPORT jboolean JNICALL Java_com_talbeza_android_sh_1hanadan_viewer_magazine_MgvGLSurfaceView_nativeSetContent___3IIIIIIII_3B_3B(
        JNIEnv *env, jobject o, jintArray pages, jint currentPage, jint direction, jint w, jint h, jint a, jint b,
        jint c, jbyteArray x, jbyteArray y) {
    g_page_count = pages == NULL ? 0 : (*env)->GetArrayLength(env, pages);
    show_page(currentPage);
    return JNI_TRUE;
}

/* ---- byte helpers ---- */
static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, jsize len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    }
    return out;
}

static unsigned char *get_bytes(JNIEnv *env, jbyteArray array, jsize *len) {
    *len = (*env)->GetArrayLength(env, array);
    unsigned char *buf = malloc(*len > 0 ? *len : 1);
    if (buf != NULL) {
        (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) buf);
    }
    return buf;
}

static jbyteArray copy_bytes(JNIEnv *env, jbyteArray array) {
    jsize len;
    if (array == NULL) return NULL;
    unsigned char *buf = get_bytes(env, array, &len);
    if (buf == NULL) return NULL;
    jbyteArray out = new_bytes(env, buf, len);
    free(buf);
    return out;
}

static void rc4(const unsigned char *key, size_t keylen, unsigned char *data, size_t len) {
    unsigned char s[256];
    unsigned int i, j = 0, k;
    for (i = 0; i < 256; i++) s[i] = (unsigned char) i;
    for (i = 0; i < 256; i++) {
        j = (j + s[i] + key[i % keylen]) & 0xff;
        unsigned char t = s[i]; s[i] = s[j]; s[j] = t;
    }
    i = j = 0;
    for (k = 0; k < len; k++) {
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        unsigned char t = s[i]; s[i] = s[j]; s[j] = t;
        data[k] ^= s[(s[i] + s[j]) & 0xff];
    }
}

/* ---- NativeMethods: the account server's answer ---- */
static int b64value(unsigned char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Base64 (line breaks and spaces ignored); null when the text is not base64. */
NM(jbyteArray, nativeBase64Decode)(JNIEnv *env, jclass c, jbyteArray text) {
    jsize len;
    if (text == NULL) return NULL;
    unsigned char *in = get_bytes(env, text, &len);
    if (in == NULL) return NULL;
    unsigned char *out = malloc(len / 4 * 3 + 3);
    size_t n = 0;
    unsigned int acc = 0;
    int bits = 0, pad = 0, ok = 1;
    for (jsize i = 0; i < len && ok; i++) {
        unsigned char ch = in[i];
        if (ch == '\r' || ch == '\n' || ch == ' ' || ch == '\t') continue;
        if (ch == '=') { pad++; continue; }
        int v = b64value(ch);
        if (v < 0 || pad > 0) { ok = 0; break; }
        acc = (acc << 6) | (unsigned int) v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[n++] = (unsigned char) (acc >> bits);
            acc &= (1u << bits) - 1;
        }
    }
    jbyteArray result = (ok && pad <= 2) ? new_bytes(env, out, (jsize) n) : NULL;
    free(in);
    free(out);
    return result;
}

/* RC4 decryption of encData under key; null for a null or empty key. */
NM(jbyteArray, nativeRC4Decrypt)(JNIEnv *env, jclass c, jbyteArray key, jbyteArray encData) {
    jsize keylen, len;
    if (key == NULL || encData == NULL) return NULL;
    unsigned char *k = get_bytes(env, key, &keylen);
    unsigned char *d = get_bytes(env, encData, &len);
    jbyteArray result = NULL;
    if (k != NULL && d != NULL && keylen > 0) {
        rc4(k, (size_t) keylen, d, (size_t) len);
        result = new_bytes(env, d, len);
    }
    free(k);
    free(d);
    return result;
}

/* SHA-1 (FIPS 180-1) */
static uint32_t rol(uint32_t v, int n) { return (v << n) | (v >> (32 - n)); }

static void sha1(const unsigned char *msg, size_t len, unsigned char digest[20]) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    size_t total = ((len + 8) / 64 + 1) * 64;
    unsigned char *buf = calloc(total, 1);
    memcpy(buf, msg, len);
    buf[len] = 0x80;
    uint64_t bitlen = (uint64_t) len * 8;
    for (int i = 0; i < 8; i++) buf[total - 1 - i] = (unsigned char) (bitlen >> (8 * i));
    for (size_t off = 0; off < total; off += 64) {
        uint32_t w[80];
        for (int i = 0; i < 16; i++) {
            w[i] = (uint32_t) buf[off + 4 * i] << 24 | (uint32_t) buf[off + 4 * i + 1] << 16
                   | (uint32_t) buf[off + 4 * i + 2] << 8 | buf[off + 4 * i + 3];
        }
        for (int i = 16; i < 80; i++) w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            uint32_t f, k;
            if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
            else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
            else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
            else { f = b ^ c ^ d; k = 0xCA62C1D6; }
            uint32_t t = rol(a, 5) + f + e + k + w[i];
            e = d; d = c; c = rol(b, 30); b = a; a = t;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
    }
    free(buf);
    for (int i = 0; i < 5; i++) {
        digest[4 * i] = (unsigned char) (h[i] >> 24);
        digest[4 * i + 1] = (unsigned char) (h[i] >> 16);
        digest[4 * i + 2] = (unsigned char) (h[i] >> 8);
        digest[4 * i + 3] = (unsigned char) h[i];
    }
}

/* The SHA-1 digest of the data, which the account server checks. */
NM(jbyteArray, nativeSHA1Sign)(JNIEnv *env, jclass c, jbyteArray data) {
    jsize len;
    unsigned char digest[20];
    if (data == NULL) return NULL;
    unsigned char *in = get_bytes(env, data, &len);
    if (in == NULL) return NULL;
    sha1(in, (size_t) len, digest);
    free(in);
    return new_bytes(env, digest, 20);
}

/* ---- content and licences ---- */
MGV(jbyteArray, nativeDecryptAESContentData)(JNIEnv *env, jclass c, jbyteArray content, jbyteArray key, jbyteArray hatch) {
    return copy_bytes(env, content);
}

JNIEXPORT jbyteArray JNICALL Java_com_talbeza_android_sh_1hanadan_common_MGNativeManager_nativeDecryptContentData___3B_3B_3B(
        JNIEnv *env, jclass c, jbyteArray content, jbyteArray key, jbyteArray hatch) {
    return copy_bytes(env, content);
}

JNIEXPORT jbyteArray JNICALL Java_com_talbeza_android_sh_1hanadan_common_MGNativeManager_nativeDecryptContentData___3B(
        JNIEnv *env, jclass c, jbyteArray content) {
    return copy_bytes(env, content);
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) return 0;
    FILE *out = fopen(to, "wb");
    if (out == NULL) { fclose(in); return 0; }
    char buf[65536];
    size_t n;
    int ok = 1;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) { ok = 0; break; }
    }
    if (ferror(in)) ok = 0;
    fclose(in);
    if (fclose(out) != 0) ok = 0;
    return ok;
}

/*
 * Decrypts a content file: the callers (ReaderUtils, MGViewerUtil) pass the licence, the key, the encrypted file's path
 * and the path to write. The stand-in's content is not encrypted, so the file is copied as it is.
 */
JNIEXPORT jboolean JNICALL Java_com_talbeza_android_sh_1hanadan_common_MGNativeManager_nativeDecryptContentData___3B_3BLjava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jclass c, jbyteArray license, jbyteArray key, jstring encPath, jstring destPath) {
    if (license == NULL || encPath == NULL || destPath == NULL) return JNI_FALSE;
    const char *from = (*env)->GetStringUTFChars(env, encPath, NULL);
    const char *to = (*env)->GetStringUTFChars(env, destPath, NULL);
    int ok = copy_file(from, to);
    (*env)->ReleaseStringUTFChars(env, destPath, to);
    (*env)->ReleaseStringUTFChars(env, encPath, from);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* JSON text: an object or array, with no control characters but tabs and line breaks. */
static int looks_like_json(const unsigned char *data, jsize len) {
    jsize i = 0, j = len - 1;
    if (len >= 3 && data[0] == 0xEF && data[1] == 0xBB && data[2] == 0xBF) i = 3;
    for (jsize k = i; k < len; k++) {
        if (data[k] < 0x20 && data[k] != '\t' && data[k] != '\r' && data[k] != '\n') return 0;
    }
    while (i < len && (data[i] == ' ' || data[i] == '\t' || data[i] == '\r' || data[i] == '\n')) i++;
    while (j > i && (data[j] == ' ' || data[j] == '\t' || data[j] == '\r' || data[j] == '\n')) j--;
    return i < j && ((data[i] == '{' && data[j] == '}') || (data[i] == '[' && data[j] == ']'));
}

/* A licence: RC4 under key (an empty key: as it is), taken only when it comes out as JSON text. */
JNIEXPORT jbyteArray JNICALL Java_com_talbeza_android_sh_1hanadan_common_MGContentsManager_nativeDecryptLicense(
        JNIEnv *env, jclass c, jbyteArray license, jbyteArray key) {
    jsize len, keylen = 0;
    if (license == NULL) return NULL;
    unsigned char *data = get_bytes(env, license, &len);
    unsigned char *k = key == NULL ? NULL : get_bytes(env, key, &keylen);
    if (k != NULL && keylen > 0) {
        rc4(k, (size_t) keylen, data, (size_t) len);
    }
    free(k);
    jbyteArray result = looks_like_json(data, len) ? new_bytes(env, data, len) : NULL;
    free(data);
    return result;
}
