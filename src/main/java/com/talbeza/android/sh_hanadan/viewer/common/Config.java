/*
 * A Hashtable subclass with no added members, holding untyped Object keys and values.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import java.util.Hashtable;

/**
 * 設定を一時的に持ち回っておくためのクラス
 *
 */
public class Config extends Hashtable<Object, Object> {
    private static final long serialVersionUID = 1L;
}
