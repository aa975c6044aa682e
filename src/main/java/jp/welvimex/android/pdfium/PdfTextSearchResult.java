/*
 * Empty type with no fields or methods, named for a search result.
 */
package jp.welvimex.android.pdfium;

public class PdfTextSearchResult {
}
