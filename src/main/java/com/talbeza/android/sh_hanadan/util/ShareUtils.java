/*
 * Launches sharing of text to a given social app, and for one target also a PNG image, falling
 * back to a web page or an install prompt when the app cannot be resolved. Each share method takes
 * a Context that must be an Activity and targets the app by package prefix through
 * ExternalAppUtils. It then records the caller's mode through setShareMode. The mode and the
 * derived imageShare flag live in public static fields that outlast the call.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {

    /**
     * Derived in setShareMode: true only for modes 7, 8 and 9.
     */
    public static boolean imageShare = false;
    /**
     * The last mode recorded by a share call, -1 before the first one. shareToLine records it only
     * when the LINE app opens.
     */
    public static int shareMode = -1;

    /**
     * Sets both fields together so that imageShare always agrees with shareMode; mode 8 gives true
     * and mode 3 gives false.
     */
    public static void setShareMode(int mode) {
        if (mode == 7
                || mode == 8
                || mode == 9) {
            imageShare = true;
        } else {
            imageShare = false;
        }
        shareMode = mode;
    }

    /**
     * With a bitmap, the image is written as share_image.png in the external cache directory,
     * overwriting the previous one. It is then offered through the FileProvider authority made of
     * the package name plus ".fileprovider". Without a bitmap, only text is sent.
     */
    public static void shareToTwitter(Context context, String text, Bitmap bitmap, int mode) {
        // シェアするPNG画像の保存先URIを取得
        File file = null;
        Uri uri = null;
        if (bitmap != null) {
            // PNG画像のファイルを作成・保存
            FileOutputStream out;
            File tempDir = null;
            tempDir = context.getExternalCacheDir();
            // A write failure is only printed; the File and URI are still built from the same path
            // afterwards.
            try {
                out = new FileOutputStream(tempDir + "/share_image.png");
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = new File(tempDir, "share_image.png");
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }

        // context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        // Twitterアプリで共有するためのIntent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/png");
        } else {
            intent.setType("text/plain");
        }
        // The read-URI grant lets the receiving app open the cached PNG through its content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no matching app is found, this intent is never started and the web fallback below
        // runs instead.
        boolean success = ExternalAppUtils.setComponentByPackagePrefix(activity.getPackageManager(), intent, "com.twitter.android", PackageManager.MATCH_DEFAULT_ONLY);
        if (success) {
            // Twitterアプリを開く
            activity.startActivity(intent);
        }
        // Twitterアプリが無い場合、WebページのUI（投稿ボタン）を表示
        if(!success) {
            // The web fallback carries only the encoded text; any image is not sent.
            Uri twitterWebpageUrl = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, twitterWebpageUrl);
            activity.startActivity(webIntent);
        }
        // The mode is recorded whether the app or the web page was opened.
        setShareMode(mode);
    }

    public static void shareToFacebook(Context context, String text, int mode) {
        Activity activity = (Activity) context;
        // Facebookアプリで共有するためのIntent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean success = ExternalAppUtils.setComponentByPackagePrefix(activity.getPackageManager(), intent, "com.facebook.katana", PackageManager.MATCH_DEFAULT_ONLY);
        if (success) {
            // Facebookアプリを開く
            activity.startActivity(intent);
        }
        // FacebookAppが無い場合、WebページのUI（投稿ボタン）を表示
        if(!success) {
            // The text is passed as the u parameter of the sharer page.
            Uri facebookWebpageUrl = Uri.parse("https://www.facebook.com/sharer.php?u=" + Uri.encode(text));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, facebookWebpageUrl);
            activity.startActivity(webIntent);
        }
        setShareMode(mode);
    }

    public static void shareToLine(final Context context, String text, int mode) {
        // LINEアプリで共有するためのIntent
        Activity activity = (Activity) context;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean success = ExternalAppUtils.setComponentByPackagePrefix(activity.getPackageManager(), intent, "jp.naver.line.android", PackageManager.MATCH_DEFAULT_ONLY);
        if (success) {
            // LINEアプリを開く
            activity.startActivity(intent);
            setShareMode(mode);
        }
        // LINEアプリが無い場合、ダイアログを表示
        if(!success) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The dialog is posted to it rather than shown inline.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    MGDialogManager.showTwinBtnAlertDialogFull(
                            context,
                            context.getString(R.string.line_not_installed_dialog_title_text),
                            context.getString(R.string.line_not_installed_dialog_positive_button),
                            context.getString(R.string.line_not_installed_dialog_negative_button),
                            true, true,
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void onResult(boolean result) {
                                    // 「いいえ」ボタン
                                    if (result == false) {
                                        return;
                                    }
                                    // 「はい」ボタン
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.line_install_intent_url)));
                                    // The positive button opens the install URL taken from string
                                    // resources. shareMode is left unchanged on every path where
                                    // LINE is missing.
                                    context.startActivity(marketIntent);
                                    return;
                                }

                                @Override
                                public void onCancel() {
                                    // キャンセルされた場合は、「いいえ」ボタン時と同じ処理
                                    onResult(false);
                                }
                            });
                }
            });
        }
    }
}
