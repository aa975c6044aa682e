package com.talbeza.android.sh_hanadan.common.connect;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 *ショータググループリスト取得のAPIをコールするクラスです。 
 */
public class TagGroupListConnect {

	/** gsonインスタンス */
	public final Gson gson;
	/** jsonの復号に使用するtype */
	public final Type mapType;

	/**
	 * One Gson and one map type per instance are shared by every parse that runs through this$0.
	 */
	public TagGroupListConnect() {
		gson = new Gson();
		// Each tag object is decoded into a Map<String, Object>, so JSON numbers arrive as Double.
		mapType = new TypeToken<Map<String, Object>>(){}.getType();
	}

	/**
	 * タググループ取得APIの結果を受け取るinterface<br>
	 */
	public interface GetTagGroupListener {
		/**
		 * タググループ取得が成功した場合に実行されます<br>
		 * @param code コード
		 * @param tagList タグ情報
		 * @param totalPages 全ページ数
		 */
		void onSuccess(int code, List<TagGetItemInfo> tagList, int totalPages);

		/**
		 * タググループ取得が失敗した場合に実行されます<br>
		 * @param code コード
		 */
		void onFailure(int code);
	}

	/**
	 * タググループのタグ１件のアイテム<br>
	 */
	public static class TagGetItemInfo {
		/** タグ名 */
		public final String tagName;

		/**
		 * インスタンス生成<br>
		 * @param tagName タグ名
		 */
		public TagGetItemInfo(String tagName, int contentCount) {
			this.tagName = tagName;
		}
	}
}
