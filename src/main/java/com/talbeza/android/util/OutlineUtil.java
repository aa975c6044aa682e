package com.talbeza.android.util;

/**
 * 進捗表示用ヘルパ
 */
public final class OutlineUtil {

    private OutlineUtil() {
    }

    public static StringBuilder builderOf(String head) {
        return new StringBuilder(head);
    }

    /**
     * 部分の進捗 progress (0..scale) を全体の進捗に換算する。
     * 例: progress 50, amount 20, scale 100, base 40 → 50
     */
    public static int scaleProgress(int progress, int amount, int scale, int base) {
        return base + progress * amount / scale;
    }
}
