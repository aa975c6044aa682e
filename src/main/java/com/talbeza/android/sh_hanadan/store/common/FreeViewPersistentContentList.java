/*
 * Holds one empty nested type, BackUpRestoreFreeViewInfo, with no fields or methods.
 */
package com.talbeza.android.sh_hanadan.store.common;

public class FreeViewPersistentContentList {
    public static class BackUpRestoreFreeViewInfo {
    }
}
