/*
 * Implements View.OnClickListener with an empty onClick, so clicks do nothing.
 */
package com.talbeza.android.sh_hanadan.store;

import android.view.View;

/**
 * 何も処理を行わないクリックリスナー。
 */
public class StoreScreenBaseViewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }
}
