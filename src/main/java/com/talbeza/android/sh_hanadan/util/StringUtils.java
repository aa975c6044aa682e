/*
 * Formatting and URL-encoding helpers, plus the index-key reduction that SearchUtils uses for
 * section headers. The number formats are shared static instances, and the key function maps a
 * string to a kana row head, an uppercase letter or "#".
 */
package com.talbeza.android.sh_hanadan.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils {

    /**
     * Locale.US fixes comma grouping whatever the device locale is, so 1234567 gives "1,234,567".
     */
    public static final NumberFormat integerFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Always prints two decimals with comma grouping, using the default locale's symbols and
     * half-even rounding. A value below 1 gets no leading zero, so 0.5f gives ".50".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("#,###.00");

    /**
     * 整数を表示用文字列に変換します。
     * 　例：「100」→「100」
     * 　　　「1234」→「1,234」
     * のように”,”を挿入します。
     * @param integer 3桁区切りしたい整数
     * @return 3桁区切りされた文字列
     */
    public static String formatInt(int integer) {
        return integerFormat.format(integer);
    }

    /**
     * 文字列をURLエンコードします。
     * 空白文字は'+'にエンコードされます。
     * @param param エンコード対象の文字列
     * @return エンコード後の文字列（エンコード対象としてnullが与えられた場合はnullを返す）
     * @throws UnsupportedEncodingException
     */
    public static String urlEncode(String param) throws UnsupportedEncodingException {
        if (param == null)
            return null;

        return URLEncoder.encode(param, "UTF-8");
    }

    /**
     * With apiEncoding, spaces (which URLEncoder writes as "+") become %20, and "*" and "-", which
     * URLEncoder leaves alone, become %2A and %2D. For example, "a b*" gives "a%20b%2A". A literal
     * "+" is already %2B, so it is not affected.
     */
    public static String urlEncodeStrict(String param, boolean apiEncoding) throws UnsupportedEncodingException {
        String encoded = urlEncode(param);
        if(apiEncoding) {
        	encoded = encoded.replace("+", "%20");
        	encoded = encoded.replace("*", "%2A");
        	encoded = encoded.replace("-", "%2D");
        }
        return encoded;
    }
    /**
     * 値を小数点第二位までの文字列で表した値に変換します。
     * @param value 変換したい値
     * @return 変換後の値
     */
   	public static String formatDecimal(float value){
   		return decimalFormat.format(value);
   	}
   	
   	/**
   	 * 文字列から索引用のキーを求めます。
   	 * ひらがなの場合はその行の先頭の文字、英字の場合は大文字、それ以外の場合は"#"を返します。
   	 * @param oldCategoryName 変換対象の文字列
   	 * @return 索引用のキー
   	 */
    public static String normalizeKana(String oldCategoryName) {
    	String temp = oldCategoryName;
    	// The whole string is uppercased and passed through the library normalization first, so
    	// the range checks below see that result.
    	temp = com.talbeza.android.util.StringUtils.normalizeKana(temp.toUpperCase());
    	
    	String[][] halfCategoryNames = {
    			{"ぁ","お"},
    			{"か","ご"},
    			{"さ","ぞ"},
    			{"た","ど"},
    			{"な","の"},
    			{"は","ぽ"},
    			{"ま","も"},
    			{"ゃ","よ"},
    			{"ら","ろ"},
    			{"ゎ","ん"},
    	};
    	String SmallCategoryNames[][] = {
    			{"ぁ","あ"},
    			{"ゃ","や"},
    			{"ゎ","わ"},
    	};
    	
    	// The whole string is compared lexicographically with each row's first and last kana. A
    	// row that starts with a small kana maps to the full form, so anything in ぁ..お yields あ; a
    	// value "き" lies in か..ご and yields か.
    	for(int i=0;i<halfCategoryNames.length;i++){
    		if((temp.compareTo(halfCategoryNames[i][0]) >= 0) && (temp.compareTo(halfCategoryNames[i][1]) <= 0)){
    			for(int j=0;j<SmallCategoryNames.length;j++){
    				if(halfCategoryNames[i][0].equals(SmallCategoryNames[j][0]))
    					return SmallCategoryNames[j][1];
    			}
    			return halfCategoryNames[i][0];
    		}
    	}
    	
    	// Anything outside the kana rows and outside "A".."Z" becomes "#"; a string inside that
    	// range is returned unchanged.
    	if((temp.compareTo("A") < 0) || (temp.compareTo("Z") > 0))
    		temp = "#";
    		
    	return temp;
    }
    

}
