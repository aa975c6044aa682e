/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.talbeza.android.sh_hanadan.browsefile;

public interface DownloaderListener {
}

// eof
