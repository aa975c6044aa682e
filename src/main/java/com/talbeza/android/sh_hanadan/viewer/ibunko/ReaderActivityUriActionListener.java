package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentToDummyActivity;

public class ReaderActivityUriActionListener implements ExtensionSchemeUtils.DoUriActionListener {
    public final ReaderActivity activity;
    public final String uriString;

    public ReaderActivityUriActionListener(ReaderActivity readerActivity, String uriString) {
        this.activity = readerActivity;
        this.uriString = uriString;
    }

    /**
     * With canHandle, the URI opens through ContentToDummyActivity and the reader finishes. With
     * isIgnoredUri, the reader stays and first cancels any open alert when canViewPage is set.
     * With neither, the URI goes to canHandleUri and the reader finishes. canHandleUri's result is unused.
     */
    @Override // com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils.DoUriActionListener
    public void onUriResult(boolean canHandle, boolean isIgnoredUri, boolean canViewPage) {
        if (canHandle) {
            Bundle bundle = new Bundle();
            bundle.putString("url", this.uriString);
            Intent intent = new Intent(this.activity, ContentToDummyActivity.class);
            intent.putExtras(bundle);
            this.activity.startActivity(intent);
            this.activity.finish();
        } else if (isIgnoredUri) {
            if (canViewPage && this.activity.startDialog != null) {
                this.activity.startDialog.cancel();
            }
            ExtensionSchemeUtils.canHandleUri(this.activity, this.uriString);
        } else {
            ExtensionSchemeUtils.canHandleUri(this.activity, this.uriString);
            this.activity.finish();
        }
    }
}
