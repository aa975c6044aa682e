/*
 * Receives the result of an extension-scheme URL run from the viewer's dialog web view and decides
 * what happens to the viewer. When the action asks to finish, the URL goes in a "url" extra to
 * ContentToDummyActivity and the viewer closes. On success the held dialog is cancelled if the
 * action ran. On failure the viewer closes after the URI check.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentToDummyActivity;

public class UriActionResultListener implements ExtensionSchemeUtils.DoUriActionListener {
    private final MGViewerActivity activity;
    private final String url;
    public UriActionResultListener(final MGViewerActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
    }
    @Override
    public void onUriResult(boolean finish, boolean success, boolean canAction) {
        // The finish flag wins over the other two; the viewer finishes right after starting the
        // new activity.
        if (finish) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            Intent returnIntent = new Intent(activity, ContentToDummyActivity.class);
            returnIntent.putExtras(bundle);
            activity.startActivity(returnIntent);
            activity.finish();
            return;
        }
        if (success) {
            if (canAction) {
                // dialogを閉じる
                if (activity.alertDialog != null) {
                    activity.alertDialog.cancel();
                }
            }
            ExtensionSchemeUtils.canHandleUri(activity, url);
        } else {
            ExtensionSchemeUtils.canHandleUri(activity, url);
            activity.finish();
        }
    }

}
