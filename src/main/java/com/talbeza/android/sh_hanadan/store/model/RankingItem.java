/*
 * Ranking item type whose constructor takes item code, author, trunk code, rank and value strings.
 */
package com.talbeza.android.sh_hanadan.store.model;

public class RankingItem {

    public RankingItem(String itemCode, String author, String trunkCode, String rank, String value) {
    }
}
