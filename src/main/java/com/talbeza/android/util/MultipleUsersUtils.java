/*
 * Tells whether the app runs as the device's primary user by checking that the current user's
 * UserManager serial number is 0.
 */
package com.talbeza.android.util;

import android.content.Context;
import android.os.UserManager;

/**
 * マルチユーザー機能のユーティリティ
 */
public final class MultipleUsersUtils {

    /**
     * オーナーユーザーであるかを判断する
     *
     * @param context コンテキスト
     * @return オーナーの場合true、オーナー以外の場合false
     */
    public static boolean isPrimaryUser(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return (um.getSerialNumberForUser(android.os.Process.myUserHandle()) == 0);
    }
}
