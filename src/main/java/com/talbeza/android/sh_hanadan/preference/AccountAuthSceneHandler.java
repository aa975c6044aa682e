/*
 * Base for one authentication scene, holding its AccountAuthActivity weakly and giving subclasses
 * access to that activity's connection, account manager and scene container. Subclasses implement
 * start. inflateView stacks each new layout over the container's top view and slides that view
 * away. onKey consumes nothing unless overridden.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.util.AnimationUtils;

import java.lang.ref.WeakReference;

/**
 * シーン一つ分の処理を行う抽象クラス。
 *
 */
public abstract class AccountAuthSceneHandler {
    
    /** 自身を保持しているAccountAuthActivityハンドル */
    public final WeakReference<AccountAuthActivity> activityRef;

    /** inflateViewが呼ばれた回数を格納 */
    public int inflateCount = 0;
    
    /**
     * コンストラクタ
     */
    public AccountAuthSceneHandler(AccountAuthActivity activity) {
        if(activity instanceof AccountAuthActivity == false) {
            new ClassCastException("passed activity is not AccountAuthActivity.");
        }
        this.activityRef = new WeakReference<AccountAuthActivity>(activity);
    }
    
    /**
     * ハンドラを開始する際に呼ばれる処理
     */
    public abstract void start();

    /**
     * レイアウトをinflateしそのレイアウトへの参照を返す。
     * 既にsceneContainer内にviewが存在する場合は、アニメーションを行う
     * 
     * @return inflateしたViewへの参照
     */
    public final View inflateView(int layoutInt) {
        // Counts every call, including calls where inflation returns null.
        this.inflateCount++;
        // Precondition: the activity must still be reachable, because getActivity returns null
        // once it has been collected.
        AccountAuthActivity activity = this.getActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View prevView = null;
        View newView= inflater.inflate(layoutInt, null);
        if(newView != null) {
            // This check holds for any count. With an empty container the index is -1, getChildAt
            // returns null and no slide runs, so the first scene simply appears.
            if (0 <= activity.sceneContainer.getChildCount()) {
                prevView = activity.sceneContainer.getChildAt(activity.sceneContainer.getChildCount() -1);
            }

            // Added full size over the existing children; the previous view stays in the
            // container.
            activity.sceneContainer.addView(newView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            if (null != prevView) {
                // Slides the old top view out and shows the new one over 300 ms.
                AnimationUtils.slideOutAndHide(prevView, newView, 300);
            }
        }
        
        return newView;
    }
    
    /**
     * @return 自身が所属するConnectionを返す。
     */
    public final AccountAuthConnection getConnection() {
        // Reads the activity's fields directly, so this getter and the next also need a live
        // activity.
        return this.getActivity().connection;
    }
    
    /**
     * @return 自身が所属するActivityのMGAccountManagerを返す。
     */
    public final MGAccountManager getAccountManager() {
        return this.getActivity().accountManager;
    }

    /**
     * @return 自身のAccountAuthActivityを返す。
     */
    public final AccountAuthActivity getActivity() {
        return activityRef.get();
    }
    
    /**
     * キーイベント処理
     * @param keyCode キーイベント
     * @param event イベント
     * @return キーイベントを処理したかどうか
     */
    public boolean onKey(int keyCode, KeyEvent event) {
        return false;
    }
}
