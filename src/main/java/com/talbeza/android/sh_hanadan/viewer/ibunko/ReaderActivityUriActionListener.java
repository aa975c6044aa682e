package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentToDummyActivity;

public class ReaderActivityUriActionListener implements ExtensionSchemeUtils.DoUriActionListener {
    public final ReaderActivity activity;
    public final String uriString;

    public ReaderActivityUriActionListener(ReaderActivity readerActivity, String str) {
        this.activity = readerActivity;
        this.uriString = str;
    }

    /**
     * With z, the URI opens through ContentToDummyActivity and the reader finishes. With z2, the
     * reader stays and first cancels any open alert when z3 is set. With neither, the URI goes to
     * canHandleUri and the reader finishes. canHandleUri's result is unused.
     */
    @Override // com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils.DoUriActionListener
    public void onUriResult(boolean z, boolean z2, boolean z3) {
        if (z) {
            Bundle bundle = new Bundle();
            bundle.putString("url", this.uriString);
            Intent intent = new Intent(this.activity, ContentToDummyActivity.class);
            intent.putExtras(bundle);
            this.activity.startActivity(intent);
            this.activity.finish();
        } else if (z2) {
            if (z3 && this.activity.startDialog != null) {
                this.activity.startDialog.cancel();
            }
            ExtensionSchemeUtils.canHandleUri(this.activity, this.uriString);
        } else {
            ExtensionSchemeUtils.canHandleUri(this.activity, this.uriString);
            this.activity.finish();
        }
    }
}
