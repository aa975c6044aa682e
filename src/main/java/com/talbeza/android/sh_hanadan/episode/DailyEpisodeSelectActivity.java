/*
 * Hosts one of two series fragments in fragment_container, chosen by the FragmentKind passed in
 * the launching intent under KEY_ADD_FRAGMENT. onCreate takes the database manager, account
 * manager and DID from the application. It also copies the series list from the intent into
 * fragmentArguments and adds the chosen fragment under its simple-name tag. onBackPressed reads
 * preferences through databaseManager, so it relies on onCreate having run first.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 日替わりエピソードの選択画面。
 */
public class DailyEpisodeSelectActivity extends CustomActivity {
    /** シリーズ選択時に指定するフラグメントのタグ。 */
    public static final String seriesSelectFragmentTag = SeriesSelectFragment.class.getSimpleName();

    /** シリーズ変更時に指定するフラグメントのタグ。 */
    public static final String seriesChangeFragmentTag = SeriesChangeFragment.class.getSimpleName();

    /** フラグメントの種類を表す列挙型 */
    public static enum FragmentKind {
        /** シリーズ選択の場合 */
        SERIES_SELECT,
        /** シリーズ変更の場合 */
        SERIES_CHANGE,
        /**
         * Starting value in onCreate. It remains only when there is no intent, and then the
         * default branch logs and finishes the activity.
         */
        UNKNOWN
    }

    /** データベースマネージャのオブジェクト。 */
    public MGDatabaseManager databaseManager;

    /**
     * アカウント情報マネージャのオブジェクト。
     */
    public MGAccountManager accountManager;

    /** DID。 */
    public String userIdentifier;

    /** フラグメントに渡す引数Bundle。 */
    public Bundle fragmentArguments = new Bundle();

    /**
     * Back is ignored while an attached EpisodeSelectFragment, found by its simple class name as
     * tag, shows its progress bar. Otherwise result code 2 is set when the daily-episode flag is
     * not "true", and then the normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        EpisodeSelectFragment selectFragment = (EpisodeSelectFragment)getFragmentManager().findFragmentByTag(EpisodeSelectFragment.class.getSimpleName());
        if (selectFragment != null && selectFragment.isAdded()) {
            // A null progress bar counts as not loading, so back goes ahead.
            boolean isLoading = selectFragment.progressBar != null && selectFragment.progressBar.getVisibility() == View.VISIBLE;
            if (isLoading) {
                // プログレスバー表示中は戻る操作を受け付けない
                return;
            }
        }
        SharedPreferences preferences = databaseManager.getPreferences();
        String alreadySetEpisodeStr = preferences.getString("ALREADY_SET_DAILY_EPISODE", null);
        // A missing preference gives null, which does not equal "true", so it also leads to result
        // code 2. setResult has to come before super.onBackPressed so the result is in place when
        // the activity finishes.
        if (!Boolean.valueOf(true).toString().equals(alreadySetEpisodeStr)) {
            // 設定完了フラグがセットされていないままActivityを終了する場合にはsetResult()を呼ぶ
            setResult(2);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_select_fragment);

        PBApplication application = (PBApplication)getApplication();
        databaseManager = application.getMGDatabaseManager();
        accountManager = application.getMGAccountManager();
        userIdentifier = application.getDid(); // DIDを取得

        // 追加するフラグメントの種類を取得
        FragmentKind fragmentkind = FragmentKind.UNKNOWN;
        Intent intent = getIntent();
        if (intent != null) {
            // The sender must put a FragmentKind value under this key for the cast to succeed.
            fragmentkind = (FragmentKind)intent.getSerializableExtra("KEY_ADD_FRAGMENT");
            List<MGOnlineContentsListItem> seiesInfo = new ArrayList<MGOnlineContentsListItem>();
            seiesInfo = (List<MGOnlineContentsListItem>)intent.getSerializableExtra("KEY_SERIES_INFO");
            // The list goes into the shared fragmentArguments bundle under KEY_ARGUMENT_SERIES,
            // which the fragment added below receives as its arguments.
            fragmentArguments.putSerializable("KEY_ARGUMENT_SERIES", (Serializable) seiesInfo);
        }

        // 表示するFragmentを切り替える
        switch (fragmentkind) {
            // Each case adds its fragment under the matching public tag constant, so other code
            // can find it with findFragmentByTag.
            case SERIES_SELECT: {
                Fragment selectFragment = new SeriesSelectFragment();
                String fragmentTag = seriesSelectFragmentTag;
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                selectFragment.setArguments(fragmentArguments);
                transaction.add(R.id.fragment_container, selectFragment, fragmentTag);
                transaction.commit();
                break;
            }
            case SERIES_CHANGE: {
                Fragment changeFragment = new SeriesChangeFragment();
                String fragmentTag = seriesChangeFragmentTag;
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                changeFragment.setArguments(fragmentArguments);
                transaction.add(R.id.fragment_container, changeFragment, fragmentTag);
                transaction.commit();
                break;
            }
            // Reached for UNKNOWN: the activity logs and closes without adding any fragment.
            default:
                Log.e("PUBLIS", "DailyEpisodeSelectActivity::onCreate() fragment kind is unknown.");
                finish();
                break;
        }
    }
}
