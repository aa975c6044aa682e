/*
 * Defines the contract for creating pager pages and the value that chooses one. A
 * BuildFragmentInfo pairs a FragmentType with an untyped argument. MainPagerFragmentAdapter maps
 * that type to a FragmentBuilder through MainPagerFragmentConfig.builders and calls build with its
 * managers, pagerKey, container and the argument. The adapter logs a null result from build as a
 * failed page and returns null for that position.
 */
package com.talbeza.android.sh_hanadan.main;

import android.view.ViewGroup;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.pagerview.PagerFragment;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

/**
 * Holds only nested types and has no members of its own.
 */
public class MainPagerFragmentBuilder
{
    /** Pager画面に表示する個々のFragmentのBuilder */
    public interface FragmentBuilder
    {
        /**
         * Fragmentをビルドする。
         *
         * @param downloadManager ダウンロードマネージャ
         * @param downloadServiceManager ライブラリDLマネージャ 
         * @param databaseManager ローカルDB管理 
         * @param fileManager ファイル操作 
         * @param purchaseContentsManager 全ラインアップ取得/ローカルファイル検索
         * @param taskManager タスク制御 
         * @param accountManager Account管理
         * @param syncManager 本棚同期
         * @param coinManager コイン関連
         * @param networkConnection ネットワークの接続状態の取得 
         * @param pagerKey ページャー判別 
         * @param container 各種ViewのContainer 
         * @param argument Fragmentのビルドに使用する情報
         * @return Fragmentのインスタンス
         */
        public PagerFragment build(
                MGDownloadManager downloadManager,
                MGDownloadServiceManager downloadServiceManager,
                MGDatabaseManager databaseManager,
                MGFileManager fileManager,
                MGPurchaseContentsManager purchaseContentsManager,
                MGTaskManager taskManager,
                MGAccountManager accountManager,
                SyncManager syncManager,
                CoinManager coinManager,
                NetworkConnection networkConnection,
                String pagerKey,
                ViewGroup container,
                Object argument);
    }

    /** ページ表示をつかさどるFragmentクラスのビルドに使用する情報 */
    public static class BuildFragmentInfo {
        /** ビルドするFragmentの種別 */
        public MainPagerFragmentConfig.FragmentType type;
        /** Fragmentのビルドに使用する情報 */
        public Object argument;

        /**
         * The fields are public and can be changed after construction. argument goes to the
         * builder unchanged, and its expected class depends on the builder registered for type.
         */
        public BuildFragmentInfo(MainPagerFragmentConfig.FragmentType type, Object argument) {
            this.type = type;
            this.argument = argument;
        }
    }
}
