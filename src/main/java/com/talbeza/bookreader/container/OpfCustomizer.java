/*
 * Holds one optional string predicate; it stays null until set, and the getter returns it
 * unchanged.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import com.talbeza.bookreader.Predicate;

public class OpfCustomizer {
    /**
     * {@code spine.itemref}を削除するかどうかを判定する述語。
     */
    @Nullable
    private Predicate<String> mDeleteSpineItemrefPredicate;

    @Nullable
    public Predicate<String> getDeleteSpineItemrefPredicate() {
        return mDeleteSpineItemrefPredicate;
    }

    public void setDeleteSpineItemrefPredicate(@Nullable Predicate<String> deleteSpineItemrefPredicate) {
        mDeleteSpineItemrefPredicate = deleteSpineItemrefPredicate;
    }
}
