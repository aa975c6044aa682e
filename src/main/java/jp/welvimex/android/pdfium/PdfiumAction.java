/*
 * Holds an enum naming the kinds of action a PDF link can carry.
 */
package jp.welvimex.android.pdfium;

public class PdfiumAction {

    public enum ActionType {
        UNSUPPORTED_ACTION,
        CURRENT_DOCUMENT_PAGE,
        ANOTHER_DOCUMENT_PAGE,
        URI_WEB_PAGE,
        LAUNCH_APP_OR_OPEN_FILE
    }
}
