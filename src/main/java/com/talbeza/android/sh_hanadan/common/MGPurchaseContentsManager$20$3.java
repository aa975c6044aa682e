package com.talbeza.android.sh_hanadan.common;

import java.util.List;

public class MGPurchaseContentsManager$20$3 implements MGContentsManager.ContentsListOperationRunner {

    @Override
    public int run(List<MGOnlineContentsListItem> contentsItems) {
        throw null;
    }
}
