/*
 * Turns a JSON array of per-user content records into UserContentsDependedItem objects, one
 * element per call. The constructor parses the whole byte array with Gson into a generic list up
 * front. next() then reads the element at the shared cursor index, requires some keys, fills
 * defaults for others and builds an item whose fields are all final. Callers loop on hasNext() and
 * next(). Because next() returns null both past the end and for an element it rejects, a null
 * result does not by itself mean the list is exhausted.
 */
package com.talbeza.android.sh_hanadan.common.util;

import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ユーザ依存情報Json文字列の解析に関する処理をまとめたクラスです。
 */
public class UserContentsJsonTools {
    /**
     * ユーザ依存情報Jsonのリスト部分を一件ずつ解析して
     * {@link UserContentsDependedItem}オブジェクトを構成してくれるクラスです。
     */
    public static class UserContentsDependedListParser{

        /**
         * Raw elements as Gson maps them into Object: each JSON object becomes a Map, numbers
         * become Double, booleans Boolean and strings String, which is why the casts in next() use
         * those types.
         */
        public final ArrayList<Object> items;
        /**
         * Cursor into items; next() advances it before validating, so a rejected element is
         * skipped rather than retried on the following call.
         */
        public int index;
        public final Gson gson = new Gson();
        /**
         * Element type handed to Gson; the anonymous TypeToken subclass keeps the generic type
         * that erasure would otherwise drop.
         */
        public final Type listType = new TypeToken<ArrayList<Object>>(){}.getType();

        public UserContentsDependedListParser(byte[] json_bytes){
            ByteArrayInputStream bais = new ByteArrayInputStream(json_bytes);
            InputStreamReader isr = new InputStreamReader(bais);
            // The whole array is parsed here at once; the bytes must hold a JSON array, and later
            // calls only walk this in-memory list.
            items = gson.fromJson(isr, listType);
            index = 0;
        }

        /**
         * True while the cursor is before the end of the list; it says nothing about whether the
         * next element will pass validation.
         */
        public boolean hasNext(){
            return index < items.size();
        }

        /**
         * Builds one item from the element at the cursor, or returns null at the end, when a
         * required key is missing, or when a date fails to parse.
         */
        public UserContentsDependedItem next(){
            if (!hasNext()) return null;
            //type = Map, key=id, value=id を含んでいるもの(UserContents)
            Map<String, ?> userContent_map = (Map<String, ?>)items.get(index++);

            // Starting values: currencyType falls back to yen, and the coin, reward, PPV and
            // subscription fields stay null unless their keys supply a value.
            String cid = null;
            boolean shared;
            boolean available;
            String price;
            int currencyType = 0;
            String coinPrice = null;
            String rewardCoinOfReading = null;
            String priceInCoinForPpv = null;
            Date purchaseDate;
            boolean associatedWithApp;
            List<String> owned_contents;
            // Nothing in this parser reads a parent id, so every item gets this marker.
            String parentId = UserContentsDependedItem.PARENT_ID_NONE;
            boolean purchasedInExternalStore;
            Date subscribeOriginalPurchaseDate = null;
            Date subscribeExpiresDate = null;
            boolean issued;
            boolean subscribeNowHolden = false;

            //コンテンツid
            if (userContent_map.containsKey("content_id")) {
                // content_id, shared, available, content_purchased_date, associated_with_app,
                // owned_contents and issued are all required; a missing one logs and drops the
                // whole element.
                cid = (String) userContent_map.get("content_id");
            } else {
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_id=null");
                return null;
            }
            //コンテンツ共有設定
            if (userContent_map.containsKey("shared")) {
                // The value is unboxed straight to boolean, so the JSON field must be a true/false
                // literal.
                shared = (boolean) userContent_map.get("shared");
            } else {
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() shared=null cid=" + cid);
                return null;
            }
            //コンテンツ有効フラグ
            if (userContent_map.containsKey("available")) {
                available = (boolean) userContent_map.get("available");
            } else {
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() available=null cid=" + cid);
                return null;
            }
            //コンテンツ価格
            if (userContent_map.containsKey("content_price")) {
                // A missing or empty price becomes "0" with only a log entry, so the item is still
                // built.
                price = (String) userContent_map.get("content_price");
                if (TextUtils.isEmpty(price)) {
                    price = "0";
                }
            } else {
                //コンテンツ価格が存在しない場合はログのみ出力し、0円とする
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_price=null cid=" + cid);
                price = "0";
            }
            //コンテンツ単価通貨種別
            if (userContent_map.containsKey("content_currency")) {
                // The currency string maps to an int constant; empty, absent and unrecognised
                // values all count as yen.
                String currency = (String) userContent_map.get("content_currency");
                if (TextUtils.isEmpty(currency)) {
                    currencyType = UserContentsDependedItem.CURRENCYTYPE_JPY;
                } else if ("USD".equals(currency)) {
                    currencyType = UserContentsDependedItem.CURRENCYTYPE_USD;
                } else if ("COIN".equals(currency)) {
                    currencyType = UserContentsDependedItem.CURRENCYTYPE_COIN;
                    // For coin sales the price moves to coinPrice and contentPrice becomes "0".
                    // For example, content_price "300" with content_currency "COIN" yields
                    // coinPrice "300" and contentPrice "0". This relies on price having been
                    // resolved above first.
                    coinPrice = price;
                    price = "0";    // コインで購入の場合、価格は0円。コイン価格に値段を入れる
                } else {
                    currencyType = UserContentsDependedItem.CURRENCYTYPE_JPY;
                }
            } else {
                //コンテンツ単価通貨種別が存在しない場合はログのみ出力する
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_currency=null cid=" + cid);
                currencyType = UserContentsDependedItem.CURRENCYTYPE_JPY;
            }

            if (userContent_map.containsKey("reward_coin_of_reading")) {
                rewardCoinOfReading = (String) userContent_map.get("reward_coin_of_reading");
            }

            if (userContent_map.containsKey("price_in_coin_for_ppv")) {
                // This field accepts any JSON type and converts it with String.valueOf. Since Gson
                // reads numbers as Double, a JSON 120 becomes "120.0", while a JSON string "120"
                // stays "120".
                if ((Object) userContent_map.get("price_in_coin_for_ppv") != null) {
                    priceInCoinForPpv = String.valueOf((Object) userContent_map.get("price_in_coin_for_ppv"));
                }
            }

            //購入日時
            if (userContent_map.containsKey("content_purchased_date")) {
                try {
                    // The date string is parsed with the shared server format; a parse failure
                    // drops the element.
                    purchaseDate = DateUtils.SERVER_DATE_FORMAT.parse((String) userContent_map.get("content_purchased_date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_purchased_date=null cid=" + cid);
                return null;
            }
            //アプリに紐付いたコンテンツか否か
            if (userContent_map.containsKey("associated_with_app")) {
                associatedWithApp = (Boolean) userContent_map.get("associated_with_app");
            } else {
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() associated_with_app=null cid=" + cid);
                return null;
            }
            //保有ファイル一覧
            if (userContent_map.containsKey("owned_contents")) {
                // The list is stored as Gson produced it, without copying or checking its element
                // types.
                owned_contents = (List<String>) userContent_map.get("owned_contents");
            } else {
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() owned_contents=null cid=" + cid);
                return null;
            }
            if (userContent_map.containsKey("purchase_in_external_store")) {
                purchasedInExternalStore = (boolean) userContent_map.get("purchase_in_external_store");
            } else {
                //キーが存在しない場合は外部ストア購入ではないと判断する
                purchasedInExternalStore = false;
            }
            //サブスクリプション書籍用情報：サブスクリプション書籍契約初回購読時の購読開始日時取得
            if (userContent_map.get("subscribe_original_purchase_date") != null) {
                // The subscription dates are looked up with get() rather than containsKey(), so an
                // absent key and an explicit JSON null both leave the date null. Only a present
                // but unparsable string drops the element.
                try {
                    subscribeOriginalPurchaseDate = DateUtils.SERVER_DATE_FORMAT.parse((String) userContent_map.get("subscribe_original_purchase_date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() subscribe_original_purchase_date ParseException:" + e + " cid="+cid);
                    return null;
                }
            } else {
                //tips:nullの場合、サブスクリプション書籍ではない、Noneとする
            }
            //サブスクリプション書籍用情報：サブスクリプション契約の購読満了日時取得
            if (userContent_map.get("subscribe_expires_date") != null) {
                try {
                    subscribeExpiresDate = DateUtils.SERVER_DATE_FORMAT.parse((String) userContent_map.get("subscribe_expires_date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() subscribe_expires_date ParseException:" + e + " cid=" + cid);
                    return null;
                }
            } else {
                //tips:nullの場合、サブスクリプション書籍ではない、Noneとする
            }
            // サブスクリプションコンテンツ：契約に対してアクセスする権利があるか取得
            if (!userContent_map.containsKey("issued")) {
                Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() issued=null cid=" + cid);
                return null;
            }
            // issued is required even for non-subscription content; the presence check just above
            // returns null first when it is absent.
            issued = (boolean) userContent_map.get("issued");
            // 購読継続中フラグ（サブスクリプションコンテンツのみ）
            Double account_holden = (Double) userContent_map.get("subscribe_account_holden");
            // Gson reads JSON numbers as Double, which is why the cast above uses Double. Only
            // exactly 0 sets the flag: 0 gives true, while 1 or an absent key gives false.
            if (account_holden != null &&  account_holden == 0.0) {
                // 購読継続中
                subscribeNowHolden = true;
            }

            // Arguments are positional and several share a type, so this order must match the
            // constructor's parameter list exactly.
            return new UserContentsDependedItem(cid,
                    shared,
                    available,
                    price,
                    currencyType,
                    coinPrice,
                    rewardCoinOfReading,
                    priceInCoinForPpv,
                    purchaseDate,
                    associatedWithApp,
                    owned_contents,
                    parentId,
                    purchasedInExternalStore,
                    subscribeOriginalPurchaseDate,
                    subscribeExpiresDate,
                    issued,
                    subscribeNowHolden);

        }


        /**
         * ユーザ依存情報URLから取得した各書籍の情報を格納します。
         */
        public static class UserContentsDependedItem{
            // 親IDが無いことを示す値
            public static final String PARENT_ID_NONE = "PARENT_ID_NONE";

            /** 通貨種別：日本円 */
            public static final int CURRENCYTYPE_JPY = 0;
            /** 通貨種別：米ドル */
            public static final int CURRENCYTYPE_USD = 1;
            /** 通貨種別：コイン */
            public static final int CURRENCYTYPE_COIN = 2;

            /** コンテンツid */
            public final String contentId;
            /** コンテンツ共有設定 */
            public final boolean shared;
            /** コンテンツ有効フラグ false:コンテンツ無効、true:コンテンツ有効 */
            public final boolean available;
            /** コンテンツ価格 */
            public final String contentPrice;
            /** 通貨種別 */
            public final int currencyType;
            /** 購入時のコイン価格 */
            public final String coinPrice;
            /** 読了時に付与されるコインの枚数 */
            public final String rewardCoinOfReading;
            /** PPV用コイン価格 */
            public final String priceInCoinForPpv;
            /** 購入日時 */
            public final Date contentPurchasedDate;
            /** アプリに紐付いたコンテンツか否か */
            public final boolean associatedWithApp;
            /** 保有ファイル一覧 */
            public final List<String> ownedContents;
            /** 親コンテンツID */
            public final String parentId;
            /**
             *外部ストア購入かの判定
             */
            public final boolean purchasedInExternalStore;
            /**
             *サブスクリプション書籍用情報：サブスクリプション契約初回購読時の購読開始日時取得.
             *定期購読以外はnull
             */
            public final Date subscribeOriginalPurchaseDate;
            /**
             *サブスクリプション書籍用情報：サブスクリプション契約の購読満了日時取得.
             *定期購読以外はnull
             */
            public final Date subscribeExpiresDate;
            /**
             *サブスクリプションコンテンツ：契約に対してアクセスする権利があるか取得
             */
            public final boolean issued;
            /**
             *購読継続中フラグ（サブスクリプションコンテンツのみ）
             */
            public final boolean subscribeNowHolden;

            /**
             * Stores each argument as given; ownedContents keeps the same list object that Gson
             * built.
             */
            public UserContentsDependedItem(String cid, boolean shared, boolean available, String price,
                                    int currencyType, String coinPrice, String rewardCoinOfReading, String priceInCoinForPpv,
                                    Date purchaseDate, boolean associatedWithApp, List<String> owned_contents, String parentId,
                                    boolean purchasedInExternalStore, Date subscribeOriginalPurchaseDate,
                                    Date subscribeExpiresDate, boolean issued, boolean subscribeNowHolden){
                this.contentId = cid;
                this.shared = shared;
                this.available = available;
                this.contentPrice = price;
                this.currencyType = currencyType;
                this.coinPrice = coinPrice;
                this.rewardCoinOfReading = rewardCoinOfReading;
                this.priceInCoinForPpv = priceInCoinForPpv;
                this.contentPurchasedDate = purchaseDate;
                this.associatedWithApp = associatedWithApp;
                this.ownedContents = owned_contents;
                this.parentId = parentId;
                this.purchasedInExternalStore = purchasedInExternalStore;
                this.subscribeOriginalPurchaseDate = subscribeOriginalPurchaseDate;
                this.subscribeExpiresDate = subscribeExpiresDate;
                this.issued = issued;
                this.subscribeNowHolden = subscribeNowHolden;
            }
        }
    }
}
