/*
 * Stand-in for the native PDF library "jnibpspdfium" (PDFium behind PdfiumCore), which can't be had. It
 * implements, with JNI, every native method of jp.welvimex.android.pdfium.PdfiumCore as a plain stand-in for
 * the decoder and renderer: it reads the document through its DocumentLoader, takes a file that does not start
 * with "%PDF-" as broken and an encrypted one as needing a password, counts the page objects and reads the
 * first MediaBox for the page size; a page renders as a blank white page.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PDF(ret, name) JNIEXPORT ret JNICALL Java_jp_welvimex_android_pdfium_PdfiumCore_##name

typedef struct {
    int page_count;
    double width, height;
} Document;

typedef struct {
    Document *doc;
    int index;
} Page;

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static const char *find(const char *hay, size_t len, const char *needle, size_t from) {
    size_t n = strlen(needle);
    for (size_t i = from; i + n <= len; i++) {
        if (memcmp(hay + i, needle, n) == 0) return hay + i;
    }
    return NULL;
}

static int is_name_char(char c) {
    return c > ' ' && c != '/' && c != '[' && c != ']' && c != '<' && c != '>' && c != '(' && c != ')'
           && c != '{' && c != '}' && c != '%';
}

PDF(void, nativeInit)(JNIEnv *env, jclass c) {}

PDF(jlong, loadDocumentRandomAccess)(JNIEnv *env, jclass c, jobject loader, jlong fileLength, jstring password) {
    if (fileLength <= 0 || fileLength > 0x7fffffff) {
        throw_new(env, "jp/welvimex/android/pdfium/BrokenDocumentException", "empty or too large file");
        return 0;
    }
    jclass lc = (*env)->GetObjectClass(env, loader);
    jmethodID getBlock = (*env)->GetMethodID(env, lc, "getBlock", "([BJI)I");
    if (getBlock == NULL) return 0;
    char *data = malloc((size_t) fileLength);
    jbyteArray buf = (*env)->NewByteArray(env, 65536);
    jlong off = 0;
    while (off < fileLength) {
        jint want = (jint) (fileLength - off < 65536 ? fileLength - off : 65536);
        jint got = (*env)->CallIntMethod(env, loader, getBlock, buf, off, want);
        if ((*env)->ExceptionCheck(env) || got <= 0) break;
        (*env)->GetByteArrayRegion(env, buf, 0, got, (jbyte *) data + off);
        off += got;
    }
    (*env)->DeleteLocalRef(env, buf);
    if ((*env)->ExceptionCheck(env)) {
        free(data);
        return 0;
    }
    size_t len = (size_t) off;
    if (len < 5 || memcmp(data, "%PDF-", 5) != 0) {
        free(data);
        throw_new(env, "jp/welvimex/android/pdfium/BrokenDocumentException", "not a PDF file");
        return 0;
    }
    if (find(data, len, "/Encrypt", 0) != NULL) {
        free(data);
        throw_new(env, "jp/welvimex/android/pdfium/InvalidPasswordException", "encrypted document");
        return 0;
    }
    Document *doc = calloc(1, sizeof(Document));
    doc->width = 612;
    doc->height = 792;
    const char *p;
    size_t from = 0;
    while ((p = find(data, len, "/Type", from)) != NULL) {
        size_t i = (size_t) (p - data) + 5;
        while (i < len && (data[i] == ' ' || data[i] == '\r' || data[i] == '\n' || data[i] == '\t')) i++;
        if (i + 5 <= len && memcmp(data + i, "/Page", 5) == 0 && (i + 5 == len || !is_name_char(data[i + 5]))) {
            doc->page_count++;
        }
        from = i;
    }
    if ((p = find(data, len, "/MediaBox", 0)) != NULL) {
        double box[4];
        char tmp[256];
        size_t i = (size_t) (p - data) + 9, n = 0;
        while (i < len && data[i] != '[') i++;
        i++;
        while (i < len && data[i] != ']' && n < sizeof tmp - 1) tmp[n++] = data[i++];
        tmp[n] = 0;
        char *s = tmp, *end;
        int k;
        for (k = 0; k < 4; k++) {
            box[k] = strtod(s, &end);
            if (end == s) break;
            s = end;
        }
        if (k == 4 && box[2] > box[0] && box[3] > box[1]) {
            doc->width = box[2] - box[0];
            doc->height = box[3] - box[1];
        }
    }
    free(data);
    return (jlong) (intptr_t) doc;
}

PDF(jint, getPageCount)(JNIEnv *env, jclass c, jlong docHandle) {
    Document *doc = (Document *) (intptr_t) docHandle;
    return doc == NULL ? 0 : doc->page_count;
}

PDF(jlong, loadPage)(JNIEnv *env, jclass c, jlong docHandle, jint index) {
    Document *doc = (Document *) (intptr_t) docHandle;
    if (doc == NULL || index < 0 || index >= doc->page_count) {
        throw_new(env, "jp/welvimex/android/pdfium/BrokenPageException", "no such page");
        return 0;
    }
    Page *page = calloc(1, sizeof(Page));
    page->doc = doc;
    page->index = index;
    return (jlong) (intptr_t) page;
}

PDF(jdouble, getPageWidth)(JNIEnv *env, jclass c, jlong pageHandle) {
    Page *page = (Page *) (intptr_t) pageHandle;
    return page == NULL ? 0 : page->doc->width;
}

PDF(jdouble, getPageHeight)(JNIEnv *env, jclass c, jlong pageHandle) {
    Page *page = (Page *) (intptr_t) pageHandle;
    return page == NULL ? 0 : page->doc->height;
}

/* A blank page: the clip is painted white. */
PDF(void, renderClipPageToBitmap)(JNIEnv *env, jclass c, jlong pageHandle, jobject bitmap,
                                  jdouble startX, jdouble startY, jdouble sizeX, jdouble sizeY) {
    if (bitmap == NULL) return;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jmethodID erase = (*env)->GetMethodID(env, bc, "eraseColor", "(I)V");
    if (erase != NULL) {
        (*env)->CallVoidMethod(env, bitmap, erase, (jint) 0xFFFFFFFF);
    }
}

PDF(void, linkCloseWebLinks)(JNIEnv *env, jclass c, jlong handle) {}

PDF(void, textClosePage)(JNIEnv *env, jclass c, jlong handle) {}

PDF(void, closePage)(JNIEnv *env, jclass c, jlong pageHandle) {
    free((Page *) (intptr_t) pageHandle);
}

PDF(void, closeDocument)(JNIEnv *env, jclass c, jlong docHandle) {
    free((Document *) (intptr_t) docHandle);
}
