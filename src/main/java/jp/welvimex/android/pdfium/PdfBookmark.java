package jp.welvimex.android.pdfium;

/**
 * One entry of a document's outline. Nothing reads the outline yet, so it holds no data.
 */
public class PdfBookmark {
}
