/*
 * Has no fields; toString always returns the same four zero counts.
 */
package com.talbeza.android.sh_hanadan.common.connect.listjson;

/**
 * アプリの利用可能な解像度設定
 */
public class ListJsonResolution {
    @Override
    public String toString() {
        return "mHVGA:0, mVGA:0, mSVGA:0, mUXGA:0";
    }
}
