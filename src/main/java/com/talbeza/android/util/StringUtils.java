/*
 * Normalizes Japanese kana in two passes. First, half-width katakana and symbols are mapped to
 * full-width forms using kanaMapping. Then full-width katakana are turned into hiragana. The table
 * is scanned in order, so the two-character voiced and semi-voiced pairs listed first match before
 * their base characters: "ｶﾞ" becomes "ガ" rather than "カ" plus a lone mark.
 */
package com.talbeza.android.util;

import java.util.regex.Pattern;

/**
 * 文字列ヘルパ
 *
 */
public final class StringUtils {
    static {
        Pattern.compile("\\\\u[0-9a-fA-F]{4}");
    }

    //半角カナ→全角カナの一括変換用
    public static final String[][] kanaMapping = {
        {"ｶﾞ", "ガ"},{"ｷﾞ", "ギ"},{"ｸﾞ", "グ"},{"ｹﾞ", "ゲ"},{"ｺﾞ", "ゴ"},
        {"ｻﾞ", "ザ"},{"ｼﾞ", "ジ"},{"ｽﾞ", "ズ"},{"ｾﾞ", "ゼ"},{"ｿﾞ", "ゾ"},
        {"ﾀﾞ", "ダ"},{"ﾁﾞ", "ヂ"},{"ﾂﾞ", "ヅ"},{"ﾃﾞ", "デ"},{"ﾄﾞ", "ド"},
        {"ﾊﾞ", "バ"},{"ﾋﾞ", "ビ"},{"ﾌﾞ", "ブ"},{"ﾍﾞ", "ベ"},{"ﾎﾞ", "ボ"},
        {"ﾊﾟ", "パ"},{"ﾋﾟ", "ピ"},{"ﾌﾟ", "プ"},{"ﾍﾟ", "ペ"},{"ﾎﾟ", "ポ"},
        {"ｳﾞ", "ヴ"},{"ｱ", "ア"},{"ｲ", "イ"},{"ｳ", "ウ"},{"ｴ", "エ"},{"ｵ", "オ"},
        {"ｶ", "カ"},{"ｷ", "キ"},{"ｸ", "ク"},{"ｹ", "ケ"},{"ｺ", "コ"},
        {"ｻ", "サ"},{"ｼ", "シ"},{"ｽ", "ス"},{"ｾ", "セ"},{"ｿ", "ソ"},
        {"ﾀ", "タ"},{"ﾁ", "チ"},{"ﾂ", "ツ"},{"ﾃ", "テ"},{"ﾄ", "ト"},
        {"ﾅ", "ナ"},{"ﾆ", "ニ"},{"ﾇ", "ヌ"},{"ﾈ", "ネ"},{"ﾉ", "ノ"},
        {"ﾊ", "ハ"},{"ﾋ", "ヒ"},{"ﾌ", "フ"},{"ﾍ", "ヘ"},{"ﾎ", "ホ"},
        {"ﾏ", "マ"},{"ﾐ", "ミ"},{"ﾑ", "ム"},{"ﾒ", "メ"},{"ﾓ", "モ"},
        {"ﾔ", "ヤ"},{"ﾕ", "ユ"},{"ﾖ", "ヨ"},
        {"ﾗ", "ラ"},{"ﾘ", "リ"},{"ﾙ", "ル"},{"ﾚ", "レ"},{"ﾛ", "ロ"},
        {"ﾜ", "ワ"},{"ｦ",  "ヲ"},
        {"ﾝ",  "ン"},
        {"ｧ", "ァ"},{"ｨ", "ィ"},{"ｩ", "ゥ"},{"ｪ", "ェ"},{"ｫ", "ォ"},
        {"ｬ", "ャ"},{"ｭ", "ュ"},{"ｮ", "ョ"},{"ｯ", "ッ"},
        {"｡", "。"},{"｢", "「"},{"｣", "」"},{"､", "、"},{"･", "・"},{"ｰ", "ー"},
        {"", ""}
    };

    /**
     * 半角カナを全角カナに変換し、さらに全角カタカナをひらがなに変換
     * @param inputStr : 文字列
     * @return 変換された文字列
     */
    public static String normalizeKana(String inputStr)
    {
        StringBuffer sb = new StringBuffer();
        Character    ch;
        for (int i = 0; i < inputStr.length(); i++)
        {
            ch = new Character(inputStr.charAt(i));
            // The range ｡ to ﾟ (U+FF61 to U+FF9F) is the half-width katakana block; characters
            // outside it are copied unchanged.
            if(ch.compareTo(new Character('｡')) >= 0  &&  ch.compareTo(new Character('ﾟ')) <= 0)
            { //half width kana/symbol
                int j = 0;
                for(j=0; j < kanaMapping.length; j++)
                {
                    // The length check keeps the final empty row from matching. A half-width
                    // character with no entry, such as a lone ﾞ, falls through and is appended as
                    // is.
                    if(kanaMapping[j][0].length() > 0 && inputStr.substring(i).startsWith(kanaMapping[j][0]))
                    {
                        sb.append(kanaMapping[j][1]);
                        // Adding the key length minus 1, plus the loop's i++, moves past both
                        // characters of a two-character match.
                        i = i + kanaMapping[j][0].length()-1;
                        break;
                    }
                }
                if(j >= kanaMapping.length)
                    sb.append(ch);
            } else
            {
                sb.append(ch);
            }
        }
        inputStr =  sb.toString();

        //全角カタカナをひらがなに変換
        StringBuilder sbuild  = new StringBuilder(inputStr);
        for(int val, i = 0; i < sbuild.length(); i++) {
            val = sbuild.charAt(i);
            // Katakana ァ (12449) to ン (12531) sit 96 code points above their hiragana, so ア
            // (12450) becomes あ (12354).
            if(val >= 12449 && val <= 12531) {//ァ〜ン→ぁ〜ん
                val = val - 96;
                sbuild.setCharAt(i, (char)val);
            }
            else if(val == 12533) {//ヵ→か
                sbuild.setCharAt(i, 'か');
            }
            else if(val == 12534) {//ヶ→け
                sbuild.setCharAt(i, 'け');
            }
            else if(val == 12532) {//ヴ→う゛
                // ヴ has no single hiragana form, so it becomes う followed by ゛. The ++i steps over
                // the inserted mark, and the string grows by one. Half-width ｳﾞ reaches here as ヴ
                // and ends up the same way.
                sbuild.setCharAt(i, 'う');
                sbuild.insert(++i, '゛');
            }
        }
        return sbuild.toString();
    }
    
    public enum StrConvertType {
        CONVERT_TO_HIRAGANA,  //文字読替タイプ : ひらがなへ変換
        CONVERT_TO_KATAKANA;  //文字読替タイプ : カタカナへ変換
    }

}
