/*
 * Holds start arguments in a static array, null until assigned.
 */
package com.talbeza.android.sh_hanadan.game;

public class GameStarter {
    public static String[] startArgs;
}
