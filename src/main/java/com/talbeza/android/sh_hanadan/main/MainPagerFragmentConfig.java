/*
 * Maps each FragmentType to the FragmentBuilder that creates its page. The static block registers
 * StoreFragment's builder for STORE_FRAGMENT. NONE has no entry, so the adapter's lookup for it
 * returns null.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.store.StoreFragment;

import java.util.HashMap;
import java.util.Map;

public class MainPagerFragmentConfig
{
    /** ビルド対象のPagerFragmentの種別 */
    public enum FragmentType {
        /** none */
        NONE,
        /** ストア画面 */
        STORE_FRAGMENT,
    }

    /** 種別ごとのビルド処理 */
    public static final Map<FragmentType, MainPagerFragmentBuilder.FragmentBuilder> builders = new HashMap<>();

    static {
        builders.put(FragmentType.STORE_FRAGMENT, StoreFragment.fragmentBuilder);
    }
}
