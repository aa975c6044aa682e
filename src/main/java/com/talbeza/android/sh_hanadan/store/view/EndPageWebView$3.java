package com.talbeza.android.sh_hanadan.store.view;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;

import java.util.Objects;

public class EndPageWebView$3 implements MGDialogManager.TwinBtnAlertDlgListener {

    public String url;
    public EndPageWebView view;

    @Override
    public void onResult(boolean positiveBtnSelected) {
        // A negative choice does nothing. A positive one passes url to doUriAction with an
        // EndPageWebView$5 bound to the same view and url.
        if (positiveBtnSelected) {
            final EndPageWebView endPageView = view;
            final String urlCpy = url;
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(endPageView);
            ExtensionSchemeUtils.doUriAction(null, urlCpy, new EndPageWebView$5(endPageView, urlCpy));
        }
    }
}
