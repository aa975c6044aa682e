/*
 * Carries the optional document cache for AbstractOnePagePdfRenderer; both the no-argument
 * constructor and Builder leave it null, which turns caching off.
 */
package jp.welvimex.android.chogazo.core.renderer;

import jp.welvimex.android.chogazo.core.pdf.PdfDocumentWrapper;

public class OnePagePdfRendererParams {

    public LruCacheWrapper<PdfDocumentWrapper> documentCache;

    public OnePagePdfRendererParams() {
    }

    public static class Builder {

        public LruCacheWrapper<PdfDocumentWrapper> documentCache;

        public OnePagePdfRendererParams build() {
            final OnePagePdfRendererParams params = new OnePagePdfRendererParams();
            params.documentCache = documentCache;
            return params;
        }
    }
}
