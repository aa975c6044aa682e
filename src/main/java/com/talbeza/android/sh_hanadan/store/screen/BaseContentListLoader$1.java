package com.talbeza.android.sh_hanadan.store.screen;

public class BaseContentListLoader$1 implements Runnable {
    @Override
    public void run() {
        // Running this always throws NullPointerException, because throw null does so in Java.
        throw null;
    }
}
