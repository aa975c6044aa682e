package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * Viewerの機能を持ったブラウザを表すインターフェイス
 */
public interface MGBrowser {

}
