package com.talbeza.android.sh_hanadan.store.view;

import java.util.Objects;

public class EndPageWebView$4 implements Runnable {

    public EndPageWebView view;

    @Override
    public void run() {
        EndPageWebView endPageView = view;
        int pageNone = EndPageWebView.PAGE_NONE;
        // view must be set before run.
        Objects.requireNonNull(endPageView);
        throw null;
    }
}
