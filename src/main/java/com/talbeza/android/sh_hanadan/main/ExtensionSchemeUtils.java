/*
 * Helpers that decide how the app treats a URI, using UriAction for the matching, and that build
 * the launcher intent routing into ToMainActivityAndOtherTranslatorActivity. checkUriAction and
 * doUriAction report their results synchronously, and each calls its listener exactly once per
 * invocation.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public class ExtensionSchemeUtils {
    public static boolean canHandleUri(Context context, String uri) {
        UriAction uriAction = new UriAction(context);
        return uriAction.handleUri(uri);
    }

    public static Intent createLauncherIntent(Context context, String uri) {
        return createMainIntent(context, uri, null);
    }

    /**
     * NEW_TASK lets the intent start from a non-Activity context, and NO_HISTORY keeps the target
     * out of the back stack. A null uri leaves the data unset, and a null otherService omits
     * OTHER_SERVICE.
     */
    public static Intent createMainIntent(Context context, String uri, String otherService) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context, ToMainActivityAndOtherTranslatorActivity.class));
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (otherService != null)
            intent.putExtra("OTHER_SERVICE", otherService);
        return intent;
    }

    public interface CheckUriActionListener {
        public void onCheckResult(boolean canHandle, boolean needSubscription);
    }

    /**
     * Results as (canHandle, needSubscription): an unhandled URI gives (false, false) and an
     * ignored URI gives (true, false). A non-free item with a volume, for a Google-authenticated
     * user who cannot use the page viewer, gives (true, true); everything else, including a null
     * item, gives (true, false).
     */
    public static void checkUriAction(Context context, String uri, MGOnlineContentsListItem item, boolean isGoogleAuthenticated, boolean canDisplayPageViewer, CheckUriActionListener checkUriActionListener) {
        boolean canHandle = false;
        boolean needSubscription = false;
        UriAction uriAction = new UriAction(context);
        canHandle = uriAction.canHandle(uri);

        if (!canHandle) {
            checkUriActionListener.onCheckResult(canHandle, needSubscription);
            return;
        }

        if (uriAction.isIgnoredUri(uri)) {
            // 動作としては無視するuri
            canHandle = true;
            checkUriActionListener.onCheckResult(canHandle, needSubscription);
            return;
        }

        if (item != null && isGoogleAuthenticated && !canDisplayPageViewer) {
            if (item.getVolume() != null && !item.isFree()) {
                // サブスクリプションが必要
                canHandle = true;
                needSubscription = true;
                checkUriActionListener.onCheckResult(canHandle, needSubscription);
                return;
            }
        }

        canHandle = true;
        checkUriActionListener.onCheckResult(canHandle, needSubscription);
    }

    public interface DoUriActionListener {
        public void onUriResult(boolean canHandle, boolean isIgnoredUri, boolean canViewPage);
    }

    public static void doUriAction(Context context, String uri, DoUriActionListener doUriActionListener) {

        boolean canDisplayPageViewer;
        boolean isIgnoredUri;
        boolean canOpenBrowser;

        canOpenBrowser = false;
        UriAction uriAction = new UriAction(context);
        // isIgnoredUri is judged on the URI as passed, before any redirect unwrapping.
        isIgnoredUri = uriAction.isIgnoredUri(uri);

        // リダイレクト対象の場合は、パラメータのuriを取り出す
        if (uriAction.redirectListener.matches(uri)) {
            // Turning + into %20 first makes plus-encoded spaces decode as spaces; a null result
            // makes both the viewer and browser checks below false.
            uri = uriAction.getUriParameter(uri.replace("+", "%20"));
        }

        if (uri == null) {
            canDisplayPageViewer = false;
        } else {
            canDisplayPageViewer = uriAction.viewerListener.matches(uri);
        }

        if (uri != null) {
            canOpenBrowser = uriAction.browserListener.matches(uri) || uriAction.youtubeListener.matches(uri);
        }

        // Arguments are passed by position: the page-viewer match goes to the first parameter and
        // the browser-or-YouTube match to the third.
        doUriActionListener.onUriResult(canDisplayPageViewer, isIgnoredUri, canOpenBrowser);
    }
}
