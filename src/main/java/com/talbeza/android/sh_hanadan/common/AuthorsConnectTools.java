/*
 * Turns Gson-decoded author maps into AuthorsGetItemInfo entries and appends them to the caller's
 * list in input order. An entry is skipped with a warning when id, name or name_kana is missing,
 * or when name is empty. A missing role becomes "".
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * 著者情報の取得結果を読み込む
 **/
public class AuthorsConnectTools
{
    // 著者情報の格納用
    public static class AuthorsGetItemInfo {
        /**
         * Immutable record of one author. role is "" when the source had none.
         */
        public final int id;
        public final String name;
        public final String nameKana;
        public final String role;
        public AuthorsGetItemInfo(final int id, final String name, final String nameKana, final String role) {
            this.id = id;
            this.name = name;
            this.nameKana = nameKana;
            this.role = role;
        }
    }

    public final Gson gson = new Gson();
    /**
     * Type token for decoding JSON into a Map of String to Object.
     */
    public final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    //レスポンスがauthorの配列の場合の処理
    @SuppressWarnings("unchecked")
    public final void parseAuthors(ArrayList<Object> authors, ArrayList<AuthorsGetItemInfo> authorInfoList) {
        // Every element must be a Map, otherwise the cast in the loop throws ClassCastException.
        for(Map<String, Object> author : (ArrayList<Map<String, Object>>)(Object)authors){
            if(!author.containsKey("id")){
                Log.w("PUBLIS","AuthorsConnectTools::parseAuthors() id not found");
                continue;
            }
            // Gson decodes untyped JSON numbers as Double, so 12.0 becomes 12 and fractions are
            // truncated. A present but null id throws on unboxing.
            int authorId = (int)(double)(Double)author.get("id");


            if(!author.containsKey("name")){
                Log.w("PUBLIS","AuthorsConnectTools::parseAuthors() name not found");
                continue;
            }
            // A present but null name passes the key check and then throws at length().
            String authorName = (String)author.get("name");
            if(authorName.length() == 0){
                Log.w("PUBLIS","AuthorsConnectTools::parseAuthors() authorName lenght is 0");
                continue;
            }



            if(!author.containsKey("name_kana")){
                Log.w("PUBLIS","AuthorsConnectTools::parseAuthors() name_kana not found");
                continue;
            }
            // Only the presence of name_kana is checked, so an empty or null value is stored as
            // is.
            String authorNameKana = (String)author.get("name_kana");


            String authorRole;
            // role is optional. An empty role is logged but still kept.
            if(!author.containsKey("role")){
                Log.w("PUBLIS","AuthorsConnectTools::parseAuthors() role not found");
                authorRole = "";
            }else{
                authorRole = (String)author.get("role");
                if(authorRole.length() == 0){
                    Log.w("PUBLIS","AuthorsConnectTools::parseAuthors() role lenght is 0");
                }
            }
            // Entries are appended to the list the caller passes in.
            authorInfoList.add(new AuthorsGetItemInfo(authorId, authorName, authorNameKana, authorRole));
        }
    }

}
