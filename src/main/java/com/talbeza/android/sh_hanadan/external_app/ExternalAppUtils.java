/*
 * Helpers for handing work to other apps through intents. They find an installed activity by
 * package prefix, open the app selection screen or the system app settings, share text to a chosen
 * app, and open an app or its store page. openAppOrMarket builds an AppData with createAppData and
 * passes it to shareToApp, which targets that exact component.
 */
package com.talbeza.android.sh_hanadan.external_app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.util.List;

/**
 * 外部アプリ関連のユーティリティです。
 *
 */
public class ExternalAppUtils {

    public static enum AppType {
        /** Twitter */
        TWITTER,
        /** Facebook */
        FACEBOOK,
        /** Line */
        LINE,
        /** Mailer */
        MAILER,
        /** なし */
        NONE;
        @Override
        public String toString() {
            // Returns the constant name as written, so LINE gives "LINE".
            return name();
        }
    }

    /**
     * PackageManager検索結果に含まれる指定プレフィックス文字列（例えば、com.google.androidなど）
     * で始まるパッケージ名を持つActivityのComponentNameをIntentにセットします。
     * @param pm PackageManager
     * @param it Intent
     * @param prefix 指定プレフィックス文字列
     * @param flags Intentの解析に使用されるフラグのビットマスク
     * @return  Intentにセットすべきもの見つかったか
     */
    public static boolean setComponentByPackagePrefix(PackageManager pm, Intent it, String prefix, int flags) {
        // Activities are checked in the order the query returns them, and the first whose package
        // name starts with prefix wins; the intent itself is changed, and an empty result gives
        // false.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(it, flags);
        for (ResolveInfo info : resolveInfos) {
            if (info.activityInfo.packageName.startsWith(prefix)) {
                it.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                return true;
            }
        }
        return false;
    }

    /**
     * 外部アプリを選択させる画面を表示します。
     * @param context コンテキスト
     * @param message メッセージ
     * @param appType アプリ項目のタイプ
     * @return true 外部アプリを選択させる画面を表示中、false エラーが発生した
     */
    public static boolean startSelectExternalApp(Context context, String message, String appType) {
        // An explicit intent to SelectExternalAppActivity carries appType under TARGET; message is
        // added only when it is non-null.
        Intent intent = new Intent();
        intent.setClass(context, SelectExternalAppActivity.class);
        intent.putExtra("TARGET", appType);
        if (message != null) {
            intent.putExtra("message", message);
        }
        // Only the three caught error types turn into false; any other exception from
        // startActivity reaches the caller.
        try {
            context.startActivity(intent);
            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such as
        // an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 選択したアプリへ、指定したデータでシェアを行う
     */
    public static void shareToApp(Context context, AppData appData, final String message, final String fileUrl){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");  // text only
        if (message != null)
            intent.putExtra(Intent.EXTRA_TEXT, message);
        if (fileUrl != null)
            intent.setData(Uri.parse(fileUrl));
        // setFlags replaces any earlier flags rather than adding to them; NEW_TASK allows the
        // start from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The component is fixed to appData, so no chooser appears; if that activity is missing,
        // the exception is logged and nothing else happens.
        intent.setComponent(new ComponentName(appData.packageName, appData.className));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * アプリがインストールされていればアプリを開き、インストールされていなければアプリが配置されている
     * マーケットを開きます。
     */
    public static void openAppOrMarket(Context context, String packageName, String shareUrl){
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction(Intent.ACTION_MAIN);
        // Looks for MAIN-action activities inside packageName to tell whether the app is
        // installed.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0); //利用可能なインテントを調べる
        if (apps != null && !apps.isEmpty()) {
            // The first match is wrapped as AppData and started through shareToApp, which means
            // ACTION_SEND with shareUrl as the data URI and no text.
            ResolveInfo app = apps.get(0);
            AppData info = createAppData(context, app, ExternalAppUtils.AppType.NONE);

            shareToApp(context, info, null, shareUrl);
        } else{
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            // Opens the store details page for packageName through the market: scheme, handled by
            // whichever store app is present.
            try {
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                // Googleplayが無い場合はマーケットが開けないので、ダイアログで移動を促す
                e.printStackTrace();
                // The alert appears only when the com.android.vending package also has no MAIN
                // activity; otherwise the failure is only logged.
                intent = new Intent();
                intent.setPackage("com.android.vending");
                intent.setAction(Intent.ACTION_MAIN);
                PackageManager cmPm = context.getPackageManager();
                apps = cmPm.queryIntentActivities(intent, 0);
                if (apps == null || apps.isEmpty()) {
                    String message = context.getString(R.string.invalidation_google_play);
                    MGDialogManager.showSimpleAlertDialog(context, message, context.getString(R.string.browse_ok), true, null);
                }
            }
        }
    }

    /**
     * ResolveInfoをAppDataに変換します。
     */
    public static AppData createAppData(Context context, ResolveInfo resolveInfo,
            AppType preType) {
        PackageManager pm = context.getPackageManager();
        // The label comes from the ResolveInfo and the icon from its activityInfo, both loaded
        // through the same PackageManager.
        Drawable icon = resolveInfo.activityInfo.loadIcon(pm);
        return new AppData(resolveInfo.loadLabel(pm).toString(), icon,
                resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name,
                preType);
    }

    /**
     * アプリのデータを保持するデータ構造です。
     */
    public static final class AppData {
        /** アプリラベル */
        public final String label;
        /** アプリアイコン */
        public final Drawable icon;
        /** パッケージ名 */
        public final String packageName;
        /**
         * 実行クラス名の完全修飾名 (クラス名 + "." + サブクラス名 + "." + 内部クラス名
         * ・・・。例 a.b.Ext.Test)
         */
        public final String className;

        /**
         * コンストラクタ
         * @param label アプリラベル
         * @param icon アプリアイコン
         * @param packageName パッケージ名
         * @param className 実行クラス名の完全修飾名
         * @param appType アプリの種類
         */
        public AppData(String label, Drawable icon, String packageName, String className, AppType appType) {
            // The fields are final and set only here, so an AppData never changes after
            // construction.
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.className = className;
        }
    }

}
