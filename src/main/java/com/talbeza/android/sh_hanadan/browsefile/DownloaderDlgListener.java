/*
 * Callback through which UrlDownloaderDlg reports success with a path, or failure with text.
 */
package com.talbeza.android.sh_hanadan.browsefile;

public interface DownloaderDlgListener {
    void onDownloadResult(boolean bSuccess, String result);
}

// eof
