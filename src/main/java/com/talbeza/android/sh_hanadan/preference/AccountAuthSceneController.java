package com.talbeza.android.sh_hanadan.preference;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * シーン（複数画面が連動した一つの処理）ハンドラーの起動処理を一元化している抽象クラス。
 *
 */
public abstract class AccountAuthSceneController {
    /**
     * シーンハンドラが登録されているキュー。
     */
    public final LinkedList<AccountAuthSceneHandler> handlers = new LinkedList<AccountAuthSceneHandler>();

    /**
     * AccountAuthActivityへの弱参照
     */
    public WeakReference<AccountAuthActivity> activityRef;
    
    /**
     * 生成したシーンをシーンハンドラキュー（BackStack）に追加し、シーンを起動する。
     * <p>
     * 同一シーンが最上段シーンとしてBackStackに登録されている場合は、何も実行しない。
     *
     * @param cls 実行したいシーンハンドラのクラス
     * @param paramater シーンハンドラコンストラクタに渡す引数
     */
    public abstract void showScene(Class<?> cls, Object paramater);
    
    /**
     * Intentからシーンを起動する。
     * 
     * @param intent シーンを起動する
     */
    public abstract void openSceneFromIntent(Intent intent);

    /**
     * 指定IntentからForceSceneの起動要求なのかどうかを判定する。
     * 
     * @param intent 要判定Intent
     * @return ForceScene起動の時、true
     */
    public abstract boolean requiresForceScene(Intent intent);
    
    /**
     * current シーンハンドラキューの数を返す。
     *
     * @return current シーンハンドラキューの数
     */
    public final int getHandlerCount() {
        return this.handlers.size();
    }

    /**
     * @return 自身のAccountAuthActivityを返す。
     */
    public final AccountAuthActivity getActivity() {
        // Throws NullPointerException if activityRef was never set, and returns null once the
        // activity has been collected.
        return activityRef.get();
    }
    
    /**
     * @return current handler キューの末尾にあるシーンハンドラを返す。
     * <p>
     * キューにシーンハンドラが存在しない場合は、nullを返す。
     */
    public final AccountAuthSceneHandler getCurrentHandler() {
        // handlers works as a back stack. showScene appends to the end, so the last element is the
        // scene currently on top.
        return handlers.size() > 0 ? handlers.getLast() : null;
    }
}
