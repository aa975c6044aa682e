package com.talbeza.android.sh_hanadan;

/**
 * リワード広告(オファーウォール)を表示する Web 画面。
 * 表示は DefaultWebActivity が行い、このクラスであることを見て広告の計測リンクを外部ブラウザで開く。
 */
public class RewardActivity extends DefaultWebActivity {
}
