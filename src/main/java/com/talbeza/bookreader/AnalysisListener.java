/*
 * Callbacks around page analysis; the finish call reports whether it succeeded.
 */
package com.talbeza.bookreader;

/**
 * 書籍の解析（ページ割り）の開始と終了を受け取る。
 */
public interface AnalysisListener {
    void onAnalysisStarted(boolean animationRequested);

    void onAnalysisFinished(boolean isSuccess);
}
