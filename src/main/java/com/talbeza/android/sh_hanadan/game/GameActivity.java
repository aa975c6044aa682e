package com.talbeza.android.sh_hanadan.game;

import com.talbeza.android.sh_hanadan.app.CustomActivity;

/**
 * 現在はダミー。
 */
public class GameActivity extends CustomActivity {
}
