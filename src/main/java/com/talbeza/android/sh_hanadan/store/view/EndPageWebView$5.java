package com.talbeza.android.sh_hanadan.store.view;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentToDummyActivity;

import java.util.Objects;

public class EndPageWebView$5 implements ExtensionSchemeUtils.DoUriActionListener {

    public final EndPageWebView endPageView;
    public final String url;

    public EndPageWebView$5(EndPageWebView endPageView, String url) {
        this.endPageView = endPageView;
        this.url = url;
    }

    @Override
    public void onUriResult(boolean isExtensionScheme, boolean isValid, boolean hasExtensionApp) {
        // Only the scheme check decides the path here; isValid and hasExtensionApp are not read.
        if (!isExtensionScheme) {
            EndPageWebView view = this.endPageView;
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(view);
            ExtensionSchemeUtils.canHandleUri(null, url);
            return;
        }
        // Extension-scheme URLs go into a Bundle under "url" for a ContentToDummyActivity intent.
        Bundle args = new Bundle();
        args.putString("url", url);
        EndPageWebView view = this.endPageView;
        int pageNone = EndPageWebView.PAGE_NONE;
        Objects.requireNonNull(view);
        new Intent(null, ContentToDummyActivity.class).putExtras(args);
        Objects.requireNonNull(this.endPageView);
        throw null;
    }
}
