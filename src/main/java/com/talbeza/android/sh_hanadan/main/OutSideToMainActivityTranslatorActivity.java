/*
 * On each onResume, forwards the incoming Intent's data to
 * ToMainActivityAndOtherTranslatorActivity and then finishes itself. When data is present, the
 * current time in milliseconds is added as a dummy query parameter, so two launches with the same
 * data produce different URIs.
 */
package com.talbeza.android.sh_hanadan.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * 他アプリからの呼び出しを受けて{@link ToMainActivityAndOtherTranslatorActivity}を起動するためのActivity。
 *
 * <p>Dataが存在する場合、URLにダミーparamを追加して呼び出す。</p>
 */

public class OutSideToMainActivityTranslatorActivity extends Activity {

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainActivityIntent.setComponent(new ComponentName(this, ToMainActivityAndOtherTranslatorActivity.class));
        Uri uri = intent.getData();
        if(null != uri){
            StringBuilder  sb = new StringBuilder(uri.toString());
            //現在時刻の取得
            long time = System.currentTimeMillis();
            // A URI without a query gets "?dummy=<millis>". A URI that already has a query gets
            // "&dummy=<millis>", which keeps its existing parameters.
            sb.append(null == uri.getQuery() ? "?" : "&").append("dummy=").append(time);
            uri = Uri.parse(sb.toString());
        }

        mainActivityIntent.setData(uri);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainActivityIntent);
        finish();
    }

}
