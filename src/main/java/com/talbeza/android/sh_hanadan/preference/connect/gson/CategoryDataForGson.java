/*
 * Plain holder that Gson fills from the inquiry-category response; each category carries only its
 * id token.
 */
package com.talbeza.android.sh_hanadan.preference.connect.gson;

import java.util.List;

/**
 * お問い合わせカテゴリ取得APIのレスポンス(Gsonで読み込む)
 */
public class CategoryDataForGson {
    public List<InquiryCategory> inquiry_categories;

    public static class InquiryCategory {
        public String inquiry_category_id_token;
    }
}
