/*
 * Final class with no fields or methods; it cannot be subclassed.
 */
package com.talbeza.android.sh_hanadan;

public final class WebViewWithFooterConfig {
}
