/*
 * Maps launch intents and scene classes to concrete AccountAuthStdScene handlers.
 * openSceneFromIntent reads a scene name through getSceneName, picks a class and an optional
 * parameter, and passes them to showScene. showScene skips a class that is already on top, builds
 * the handler, appends it to the handlers queue and calls start. requiresForceScene uses the same
 * name lookup to flag the force sign-in, force sign-out and password-mismatch scenes.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Intent;
import android.util.Log;

/**
 * 標準のアカウント認証シーンコントローラ。
 *
 */
public class AccountAuthStdSceneController extends AccountAuthSceneController {
    @Override
    public void openSceneFromIntent(Intent intent) {
        String name = this.getSceneName(intent);
        
        // 第2引数のparamaterは、特定のシーンのみで利用
        Class<?> cls = AccountAuthStdScene.SignIn.class;
        // Only the sign-in and password-mismatch names supply a parameter; every other scene gets
        // null.
        Object sceneParameter = null;
        if (name.equals("com-access-signin")) {
            cls = AccountAuthStdScene.SignIn.class;
            // Passed as the sign-in scene's parameter; it is null when the intent has no email
            // extra.
            sceneParameter = intent.getStringExtra("email");
        } else if (name.equals("com-access-force_signin")) {
            cls = AccountAuthStdScene.ForceSignIn.class;
        } else if (name.equals("com-access-signout")) {
            cls = AccountAuthStdScene.SignOut.class;
        } else if (name.equals("com-access-force_signout")) {
            cls = AccountAuthStdScene.ForceSignOut.class;
        } else if (name.equals("com-access-password_mismatch")) {
            // Password mismatch reuses the force sign-in scene and is told apart from a plain
            // force sign-in only by the PASSWORD_MISMATCH parameter.
            cls = AccountAuthStdScene.ForceSignIn.class;
            sceneParameter = AccountAuthStdScene.ForceSignIn.BegginingMsgType.PASSWORD_MISMATCH;
        } else if (name.equals("com-access-register")) {
            // Any name not matched above, for example a misspelled one, falls back to SignIn with
            // no parameter.
            cls = AccountAuthStdScene.AccountRegistration.class;
        }
        // else SignIn画面
        
        showScene(cls, sceneParameter);
    }
    
    @Override
    public boolean requiresForceScene(Intent intent) {
        String name = getSceneName(intent);
        // Plain sign-in, sign-out, register and unknown names all return false.
        if (name.equals("com-access-force_signin")
                || name.equals("com-access-force_signout")
                || name.equals("com-access-password_mismatch")) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public void showScene(Class<?> cls, Object paramater) {
        // 既に走っているものと同じばあいは無視する
        AccountAuthSceneHandler current = this.getCurrentHandler();
        // Compared by exact class, so asking for the scene already on top does nothing, while the
        // same class lower in the queue is still pushed again.
        if (current!=null && current.getClass() == cls) {
            return;
        }
        
        // AccountRegistration, ConfirmPassword and ChangeAccountEmailAddress are built without the
        // parameter; every other branch passes it on.
        AccountAuthSceneHandler sceneHandler = null;

        if (cls.equals(AccountAuthStdScene.SignIn.class)) {
            sceneHandler = new AccountAuthStdScene.SignIn(this.getActivity(), paramater);

        } else if (cls.equals(AccountAuthStdScene.ForceSignIn.class)) {
            sceneHandler = new AccountAuthStdScene.ForceSignIn(this.getActivity(), paramater);

        } else if (cls.equals(AccountAuthStdScene.AccountRegistration.class)) {
            sceneHandler = new AccountAuthStdScene.AccountRegistration(this.getActivity());

        } else if (cls.equals(AccountAuthStdScene.ConfirmPassword.class)) {
            sceneHandler = new AccountAuthStdScene.ConfirmPassword(this.getActivity());
        
        } else if (cls.equals(AccountAuthStdScene.ChangeAccountEmailAddress.class)) {
            sceneHandler = new AccountAuthStdScene.ChangeAccountEmailAddress(this.getActivity());

        } else if (cls.equals(AccountAuthStdScene.RegisteredDeviceList.class)) {
            sceneHandler = new AccountAuthStdScene.RegisteredDeviceList(this.getActivity(), paramater);

        } else if (cls.equals(AccountAuthStdScene.SignOut.class)) {
            sceneHandler = new AccountAuthStdScene.SignOut(this.getActivity(), paramater);

        } else if (cls.equals(AccountAuthStdScene.AccountUnregistration.class)) {
            sceneHandler = new AccountAuthStdScene.AccountUnregistration(this.getActivity(), paramater);

        } else if (cls.equals(AccountAuthStdScene.ForceSignOut.class)) {
            sceneHandler = new AccountAuthStdScene.ForceSignOut(this.getActivity(), paramater);

        } else {
            // 未定義のクラスが設定された場合
            Log.w("PUBLIS", "AccountAuthStdSceneControlle :cls was specified unexcepted paramater.");
            // An unknown class leaves the queue unchanged and starts nothing.
            return ;
        }
        // シーンハンドラキューに追加し開始する
        this.handlers.add(sceneHandler);
        // Added to the queue before start, so getCurrentHandler already returns this handler while
        // it starts.
        sceneHandler.start();
    }
    
    /**
     * 引数のIntentからシーン名を取得する。
     * <p>
     * intentextra_start_sceneに設定されたシーン名を使用する。
     * 存在しない場合は、"data"に格納されている文字列をシーン名とする。
     * <p>
     * 両方の場合にシーン名が存在しない場合は、signin扱いとする。
     * 
     * @param intent Activityの起動に使用したIntent
     * @return String シーン名
     */
    public final String getSceneName(Intent intent) {
        // An intent without extras yields no name and falls through to the default. The lookup order is
        // intentextra_start_scene, then data, then com-access-signin.
        String name = intent.getStringExtra("intentextra_start_scene");
        
        if (name == null) {
            // Read as a string extra named data, not from the intent's data URI.
            name = intent.getStringExtra("data");
        }
        
        // とりあえずSignInへ
        if (name == null) {
            name = "com-access-signin";
        }
        
        return name;
    }
}
