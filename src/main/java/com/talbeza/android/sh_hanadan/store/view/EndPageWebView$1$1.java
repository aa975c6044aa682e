package com.talbeza.android.sh_hanadan.store.view;

import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;

import java.util.Objects;

public class EndPageWebView$1$1 implements ExtensionSchemeUtils.CheckUriActionListener {

    public EndPageWebView$1 client;
    public Uri uri;

    @Override
    public void onCheckResult(boolean isModuleUri, boolean isValid){
        // isValid only matters when isModuleUri is true. Other URIs build an ACTION_VIEW intent
        // for uri.
        if (isModuleUri) {
            if (!isValid) {
                Objects.requireNonNull(client);
                int pageNone = EndPageWebView.PAGE_NONE;
                Objects.requireNonNull(null);
                throw null;
            }
            Objects.requireNonNull(client);
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(null);
            throw null;
        }
        new Intent(Intent.ACTION_VIEW, uri);
        Objects.requireNonNull(client);
        int pageNone = EndPageWebView.PAGE_NONE;
        Objects.requireNonNull(null);
        throw null;
    }
}
