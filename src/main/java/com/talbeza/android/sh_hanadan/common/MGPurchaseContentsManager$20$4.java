package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManager$20$4 implements Runnable {

    @Override
    public void run() {
    }
}
