/*
 * Maps URI strings to in-app actions through an ordered list of listeners, each pairing a matches
 * test with a handle step. handleUri gives a URI to the first listener that matches, while
 * canHandle and isIgnoredUri run the matching without acting. Most handlers pass the URI and its
 * query values to invokeExtendMethod, which finds a UriActionExtendInterface method by name
 * through reflection and tries each registered extension in turn; some fall back to an Android
 * intent when none accepts. Redirect URIs carry their real target in a uri query parameter, which
 * is unwrapped and routed again. The extension list is static and shared by every instance.
 */
package com.talbeza.android.sh_hanadan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.mypage.MyPageActivity;
import com.talbeza.android.sh_hanadan.preference.AccountAuthUriChecker;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;

public class UriAction {
    /**
     * Contract for one route: matches decides whether this listener claims a URI and handle acts
     * on it; handleUri ignores the boolean that handle returns, so a false result is not seen by
     * handleUri's caller.
     */
    public interface UriActionListener {
        boolean matches(String uri);
        boolean handle(String uri);
    }

    /**
     * Used to start activities; myPageListener also needs it to be an Activity before it opens its
     * screen.
     */
    public final Context context;
    /**
     * Checked front to back and stopping at the first match, so an earlier listener shadows any
     * later one that would match the same URI.
     */
    public final ArrayList<UriActionListener> listeners = new ArrayList<UriActionListener>();

    // Calls the named method on each registered extension until one of them returns true
    public static boolean invokeExtendMethod(UriAction action, String methodName, String[] args) {
        // With no extension registered, every delegating handler gets false, and handlers that
        // have an intent fallback go straight to it.
        if (extendInterfaces.isEmpty()) {
            return false;
        }

        // Looks the method up by name alone; the interface declares each name once, so the first
        // hit is the only candidate.
        Method method = null;
        for (Method m : UriActionExtendInterface.class.getMethods()) {
            if (m.getName().equals(methodName)) {
                method = m;
                break;
            }
        }

        // A name the interface lacks returns false before any extension is called.
        if (method == null) {
            return false;
        }

        // Tries extensions in list order, which is newest first because addExtendInterface inserts
        // at index 0.
        for (UriActionExtendInterface uaei: extendInterfaces) {
            try {
                // The String[] is spread as the argument list, so its length must equal the
                // method's parameter count or invoke throws IllegalArgumentException; null
                // elements such as an absent wording arrive as null arguments.
                boolean ret = (Boolean)method.invoke(uaei, (Object[])args);
                if (ret) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
    public static boolean hasScheme(UriAction uriAction, String uriStr, String scheme) {
        Uri uri = Uri.parse(uriStr);
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(scheme);
    }
    public UriAction(Context c) {
        context = c;
        listeners.add(netAdListener);
        listeners.add(storeListener);
        listeners.add(viewerListener);
        listeners.add(webViewListener);
        listeners.add(itunesListener);
        listeners.add(youtubeListener);
        listeners.add(contentsListener);
        listeners.add(gameListener);
        listeners.add(wallpaperListener);
        listeners.add(pvListener);
        listeners.add(videoListener);
        listeners.add(browserListener);
        listeners.add(mailListener);
        listeners.add(telListener);
        listeners.add(redirectListener);
        listeners.add(newsListener);
        listeners.add(signinListener);
        listeners.add(bookshelfListener);
        listeners.add(lastBookListener);
        listeners.add(coinNotifyListener);
        listeners.add(marketListener);
        listeners.add(rewardListener);
        listeners.add(registerListener);
        listeners.add(coinPurchaseListener);
        listeners.add(opinionListener);
        listeners.add(inquiryListener);
        listeners.add(enqueteListener);
        listeners.add(subscriptionListener);
        listeners.add(launchAppListener);
        listeners.add(searchTopListener);
        listeners.add(myPageListener);
        listeners.add(migrationListener);
    }
    /**
     * Reports whether handleUri would find a listener, but tests a redirect's unwrapped target
     * rather than the redirect itself, so a redirect whose target no listener matches returns
     * false here although handleUri would still pass it to redirectListener.
     */
    public boolean canHandle(String uri) {
        // '+' becomes %20 before parsing so a literal plus is read as an encoded space; a redirect
        // without a uri parameter leaves null, which gives false below. Only one level is
        // unwrapped.
        if (redirectListener.matches(uri)) {
            uri = getUriParameter(uri.replace("+", "%20"));
        }
        if (uri == null) {
            return false;
        }
        for (UriActionListener listener: listeners) {
            if (listener.matches(uri)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Matching uses the raw string, but the handler receives it with '+' replaced by %20. Returns
     * true as soon as a listener matches, whatever its handle returns, and false only when none
     * matches.
     */
    public boolean handleUri(String uri) {
        for (UriActionListener listener: listeners) {
            if (listener.matches(uri)) {
                listener.handle(uri.replace("+", "%20"));
                return true;
            }
        }
        return false;
    }
    /**
     * Matches the exact authority, so youtube.com or m.youtube.com without www do not match; the
     * full URI goes to openYoutube first.
     */
    public final UriActionListener youtubeListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            Uri u = Uri.parse(uri);
            return u.getAuthority() != null && u.getAuthority().equals("www.youtube.com");
        }

        @Override
        public boolean handle(String uri) {
            if (invokeExtendMethod(UriAction.this, "openYoutube", new String[] { uri })) {
                return true;
            }
            // No extension accepted, so the system opens the link; a missing viewer app is only
            // logged and true is still returned.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };
    public final UriActionListener itunesListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            Uri u = Uri.parse(uri);
            // Exact, case-sensitive host comparison.
            return u.getHost() != null && u.getHost().equals("itunes.apple.com");
        }

        @Override
        public boolean handle(String uri) {
            return true;
        }
    };
    public final UriActionListener webViewListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-webview");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            // The target comes from the url query parameter, decoded by getQueryParameter; without
            // it nothing opens. Unlike browserListener, the extension receives this target rather
            // than the whole URI.
            String url = u.getQueryParameter("url");
            if (url == null) {
                return false;
            }
            if (invokeExtendMethod(UriAction.this, "openWebView", new String[] { url })) {
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    public final UriActionListener storeListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-store");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            String id = u.getQueryParameter("id");
            String search = u.getQueryParameter("search");
            String tag = u.getQueryParameter("tag");
            String tagGroup = u.getQueryParameter("taggroup");
            String wording = u.getQueryParameter("wording");
            String sequelId = u.getQueryParameter("sequel_id");
            String author = u.getQueryParameter("author");
            String path = u.getSchemeSpecificPart();

            //schemeの2つ目のパラメータによって挙動を分岐
            if (path != null) {
                //スキーム2つ目がserials
                if (path.startsWith("//serials")) {
                    // The prefix tests are independent, and a declined screen falls through to the
                    // query-based checks below rather than returning.
                    if (invokeExtendMethod(UriAction.this, "openSerialScreen", new String[]{uri})) {
                        return true;
                    }
                }
                //スキーム2つ目がauthors
                if (path.startsWith("//authors")) {
                    if (invokeExtendMethod(UriAction.this, "openAuthorScreen", new String[]{uri})) {
                        return true;
                    }
                }
                //スキーム2つ目がworks
                if (path.startsWith("//works")) {
                    if (invokeExtendMethod(UriAction.this, "openWorksScreen", new String[]{uri})) {
                        return true;
                    }
                }
                //スキーム2つ目がppv
                if (path.startsWith("//ppv")) {
                    if (invokeExtendMethod(UriAction.this, "openWorksSearchScreen", new String[]{uri})) {
                        return true;
                    }
                }
            }
            // Query routes run in a fixed priority: id, then taggroup with tag, then sequel_id,
            // then author, and finally openStoreSearch.
            if(id != null) {
                if (invokeExtendMethod(UriAction.this, "openStoreContent", new String[] {uri, id })) {
                    return true;
                }
            }
            if (tagGroup != null && tag != null) {
                if (invokeExtendMethod(UriAction.this, "openStoreTag", new String[] {uri, tagGroup, tag, wording })) {
                    return true;
                }
            }
            if (sequelId != null) {
                if (invokeExtendMethod(UriAction.this, "openStoreSequelContent", new String[] {uri, sequelId, wording })) {
                    return true;
                }
            }

            // 作家名検索
            if (author != null) {
                if (invokeExtendMethod(UriAction.this, "openStoreSearchSeriesScreen", new String[]{uri})) {
                    return true;
                }
            }

            // Last resort for any store URI no earlier step accepted, called even when search and
            // wording are null; its answer is the handler's result.
            if (invokeExtendMethod(UriAction.this, "openStoreSearch", new String[] {uri, search, wording })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener viewerListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-view");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            String appKey = null;
            // appKey is the last path segment: path /books/abc has its last slash at 6, substring
            // from 7 gives abc; a trailing slash leaves an empty key. The host is not read.
            if (u.getPath() != null) {
                int index = u.getPath().lastIndexOf("/") + 1;
                appKey = u.getPath().substring(index);
            }
            // page stays a string, possibly null, and openViewer receives it unparsed.
            String page = u.getQueryParameter("page");
            if (invokeExtendMethod(UriAction.this, "openViewer", new String[] {uri, appKey, page })) {
                return true;
            } else {
                return false;
            }
        }
    };
    public final UriActionListener netAdListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-nedad");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            // spot may be absent, in which case null is passed to openNetAd.
            String spotId = u.getQueryParameter("spot");
            if (invokeExtendMethod(UriAction.this, "openNetAd", new String[] {uri, spotId })) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Delegates the whole URI with no intent fallback, so without an accepting extension the
     * result is false.
     */
    public final UriActionListener contentsListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-contents");
        }

        @Override
        public boolean handle(String uri) {
            if (invokeExtendMethod(UriAction.this, "openContentsList", new String[] {uri })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener gameListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-game");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            String gameId = u.getAuthority();
            if (invokeExtendMethod(UriAction.this, "openGame", new String[] {uri, gameId })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener wallpaperListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-wallpapers");
        }

        @Override
        public boolean handle(String uri) {
            if (invokeExtendMethod(UriAction.this, "openWallpaper", new String[] {uri })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener pvListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-pv");
        }

        @Override
        public boolean handle(String uri) {
            if (invokeExtendMethod(UriAction.this, "openPvList", new String[] {uri })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener videoListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            Uri u = Uri.parse(uri);
            return u.getScheme() != null && u.getScheme().equals("com-access-video");
        }

        @Override
        public boolean handle(String uri) {
            if (invokeExtendMethod(UriAction.this, "openVideo", new String[] {uri })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener browserListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-browser");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            String url = u.getQueryParameter("url");
            // A url parameter must be present, yet openBrowser receives the whole URI; only the
            // fallback below opens the decoded url itself.
            if (url == null) {
                return false;
            }
            if (invokeExtendMethod(UriAction.this, "openBrowser", new String[] { uri })) {
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    public final UriActionListener mailListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "mailto");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            if (invokeExtendMethod(UriAction.this, "openMailer", new String[] {uri })) {
                return true;
            }
            // ACTION_SENDTO with the mailto URI as data targets apps that can send to that
            // address.
            Intent intent = new Intent(Intent.ACTION_SENDTO, u);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    public final UriActionListener telListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "tel");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            if (invokeExtendMethod(UriAction.this, "openDial", new String[] {uri })) {
                return true;
            }
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, u);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    public final UriActionListener redirectListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            // Any scheme listed in SLIM_CONFIG.APP_IDS marks a redirect, compared ignoring case.
            for (String scheme: SLIM_CONFIG.APP_IDS) {
                if (hasScheme(UriAction.this, uri, scheme)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean handle(String uri) {
            // The decoded uri parameter is the real target; without one the redirect is dropped.
            String realUri = getUriParameter(uri);
            if (realUri == null) {
                return false;
            }
            // A wrapped coin notification is refused here, while a bare one still reaches
            // coinNotifyListener through handleUri.
            if (coinNotifyListener.matches(realUri)) {
                // コイン通知イベントはここでは処理しない
                return false;
            }
            // Routes the target again from the top of the list, so a target that is itself a
            // redirect is unwrapped once more.
            return handleUri(realUri);
        }
    };

    public final UriActionListener signinListener = new UriActionListener() {
        final AccountAuthUriChecker checker = new AccountAuthUriChecker();

        @Override
        public boolean matches(String uri) {
            Uri u = Uri.parse(uri);
            String scheme = u.getScheme();
            return scheme != null && scheme.equals("com-access-signin");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openAccountAuthScreen", new String[] {uri });
        }
    };
    /**
     * Returns the first uri query value, percent-decoded by getQueryParameter, or null when
     * absent; e.g. a redirect ending ?uri=tel%3A123 yields tel:123.
     */
    public final String getUriParameter(String uri) {
        Uri u = Uri.parse(uri);
        String uriParam = u.getQueryParameter("uri");
        if (uriParam == null) {
            return null;
        }
        return uriParam;
    }

    public boolean isIgnoredUri(String uri) {
        if (redirectListener.matches(uri)) {
            uri = getUriParameter(uri.replace("+", "%20"));
        }
        if (uri == null) {
            return true;
        }
        return rewardListener.matches(uri) || coinNotifyListener.matches(uri) || browserListener.matches(uri) || youtubeListener.matches(uri);

    }

    public final UriActionListener newsListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-news");
        }

        @Override
        public boolean handle(String uri) {
            if (invokeExtendMethod(UriAction.this, "openNews", new String[] {uri })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener bookshelfListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-bookshelf");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openBookShelf", new String[]{uri});
        }
    };

    public final UriActionListener lastBookListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-lastbook");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openLastBook", new String[] {uri });
        }
    };

    public final UriActionListener coinNotifyListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return uri.startsWith("com-access-coin://notifyevent");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            // Either value may be absent and is then passed as null.
            String eventIdToken = u.getQueryParameter("event_id_token");
            String resultCode = u.getQueryParameter("result_code");
            return invokeExtendMethod(UriAction.this, "notifyCustomEventCompleteForBonusCoin",
                    new String[]{uri, eventIdToken, resultCode});
        }
    };

    public final UriActionListener marketListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "market");
        }

        @Override
        public boolean handle(String uri) {
            if (invokeExtendMethod(UriAction.this, "openMarket", new String[] {uri })) {
                return true;
            } else {
                return false;
            }
        }
    };

    public final UriActionListener rewardListener = new UriActionListener() {

        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-reward");
        }

        @Override
        public boolean handle(String uri) {
            Uri u = Uri.parse(uri);
            String path = u.getSchemeSpecificPart();
            if (path == null) {
                return false;
            }
            if (path.startsWith("//wall")) {
                if (invokeExtendMethod(UriAction.this, "openWallScreen", new String[]{uri})) {
                    return true;
                }
            } else if (path.startsWith("//detail")) {
                if (invokeExtendMethod(UriAction.this, "openRewardDetailScreen", new String[]{uri})) {
                    return true;
                }
            } else if (path.startsWith("//any-wall")) {
                if (invokeExtendMethod(UriAction.this, "openAnyWallScreen", new String[] {uri })) {
                    return true;
                }
            }
            return false;
        }
    };

    public final UriActionListener registerListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-register");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openRegisterScreen", new String[]{uri});
        }
    };

    public final UriActionListener coinPurchaseListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-purchase-coin");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openCoinPurchaseScreen", new String[]{uri});
        }
    };

    public final UriActionListener myPageListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this,uri,"com-access-mypage");
        }
        @Override
        public boolean handle(String uri){
            // Opens the screen directly without consulting extensions, and only from an Activity
            // context; otherwise nothing starts but true is still returned.
            if (context instanceof Activity) {
                Intent intent = new Intent(context, MyPageActivity.class);
                // The animation override must follow startActivity to apply to this transition.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.mypage_open_animation, R.anim.mypage_stay_animation);
            }
            return true;
        }
    };

    public final UriActionListener opinionListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-opinion");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openOpinionBox", new String[]{uri});
        }
    };

    public final UriActionListener inquiryListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-inquiry");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openInquiryForm", new String[]{uri});
        }
    };
    public final UriActionListener enqueteListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-enquete");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openEnqueteScreen", new String[]{uri});
        }
    };

    public final UriActionListener subscriptionListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {

            return hasScheme(UriAction.this, uri, "com-access-purchase-subscription");
        }

        @Override
        public boolean handle(String uri) {
            String[] arg = uri.split(":///");
            if (arg.length < 2) {
                return false;
            }

            String id = arg[1];
            if (id == null) {
                return false;
            }

            return invokeExtendMethod(UriAction.this, "openDetailScreenBySubscriptionId", new String[]{id});
        }
    };

    public final UriActionListener launchAppListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {

            return hasScheme(UriAction.this, uri, "com-access-launch-app");
        }

        @Override
        public boolean handle(String uri) {
            String arg;
            try {
                // Decodes the whole URI as form data, turning %XX escapes into characters, e.g.
                // %2F into /; since handleUri already turned '+' into %20, pluses end up as
                // spaces. UTF-8 is always supported in Java, so the fallback to the raw URI is not
                // expected to run.
                arg = URLDecoder.decode(uri, "UTF-8");
            } catch (UnsupportedEncodingException e){
                arg = uri;
                e.printStackTrace();
            }
            return invokeExtendMethod(UriAction.this, "openExternalApp", new String[]{arg});
        }
    };

    public final UriActionListener searchTopListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this, uri, "com-access-search-top");
        }

        @Override
        public boolean handle(String uri) {
            return invokeExtendMethod(UriAction.this, "openSearchTop", new String[]{uri});
        }
    };

    public final UriActionListener migrationListener = new UriActionListener() {
        @Override
        public boolean matches(String uri) {
            return hasScheme(UriAction.this,uri,"com-access-zebrack-migration");
        }
        @Override
        public boolean handle(String uri){
            return invokeExtendMethod(UriAction.this, "openMigrationScreen", new String[]{uri});
        }
    };

    /**
     * Each method name here must equal a string passed to invokeExtendMethod, and its parameter
     * count the length of the array passed with it, because lookup happens at runtime by name; a
     * rename makes that route quietly return false. A false return lets the next extension try.
     */
    public static interface UriActionExtendInterface {
        public boolean openSearchTop(String uri);
        public boolean openStoreContent(String uri, String id);
        public boolean openStoreTag(String uri, String tagGroup, String tag, String wording);
        public boolean openStoreSearch(String uri, String query, String wording);
        public boolean openStoreSequelContent(String uri, String sequelId, String wording);
        public boolean openViewer(String uri, String appKey, String pageNo);
        public boolean openNetAd(String uri, String spotId);
        public boolean openContentsList(String uri);
        public boolean openGame(String uri, String gameId);
        public boolean openWallpaper(String uri);
        public boolean openPvList(String uri);
        public boolean openVideo(String uri);
        public boolean openNews(String uri);
        public boolean openBrowser(String uri);
        public boolean openMailer(String uri);
        public boolean openItunes(String url);
        public boolean openYoutube(String url);
        public boolean openWebView(String url);
        public boolean openDial(String url);
        public boolean openAccountAuthScreen(String url);
        public boolean openBookShelf(String url);
        public boolean openLastBook(String url);
        public boolean notifyCustomEventCompleteForBonusCoin(String uri, String eventIdToken, String resultCode);
        public boolean openMarket(String url);
        public boolean openWallScreen(String uri);
        public boolean openAuthorScreen(String uri);
        public boolean openWorksScreen(String uri);
        public boolean openWorksSearchScreen(String uri);
        public boolean openSerialScreen(String uri);
        public boolean openStoreSearchSeriesScreen(String uri);
        public boolean openAnyWallScreen(String uri);
        public boolean openRewardDetailScreen(String uri);
        public boolean openRegisterScreen(String uri);
        public boolean openCoinPurchaseScreen(String uri);
        public boolean openOpinionBox(String uri);
        public boolean openInquiryForm(String uri);
        public boolean openEnqueteScreen(String uri);
        public boolean openDetailScreenBySubscriptionId(String uri);
        public boolean openExternalApp(String uri);
        public boolean openMigrationScreen(String uri);
    }
    /**
     * Static, so registrations are shared by every UriAction instance and outlive any one of them;
     * the list is public and can be changed directly.
     */
    public static final ArrayList<UriActionExtendInterface> extendInterfaces = new ArrayList<UriActionExtendInterface>();
    /**
     * Inserts at the front, so the latest extension is asked first; the same object added twice is
     * asked twice.
     */
    public static void addExtendInterface(UriActionExtendInterface ei) {
        UriAction.extendInterfaces.add(0, ei);
    }

}
