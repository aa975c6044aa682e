/*
 * Builds a query URL for one tag group's tags, sends it through MGConnectionManager and streams
 * the JSON reply into TagGetItemInfo objects that are handed to a GetTagGroupListener. A
 * TagGroupListConnect holds the Gson instance and map type that each TagGroupListFetchRunnable
 * uses to decode tag entries, so one connect object can serve several runnables. All the work
 * happens in run(). A missing response or a nonzero result code ends in onFailure. An empty body
 * or a parse error still ends in onSuccess, with the tags gathered so far and a page count of 0.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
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
	 * One Gson and one map type per instance are shared by every parse that a TagGroupListFetchRunnable runs with it.
	 */
	public TagGroupListConnect() {
		// The Map<String, Object> type lets Gson decode each tag object into a generic map, where
		// JSON numbers arrive as Double; the content_count cast in run() relies on this.
		gson = new Gson();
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

	/**
	 * タググループ取得のAPIをコールし、結果をリスナーに返す処理です。
	 */
	public static class TagGroupListFetchRunnable implements Runnable {
		public final TagGroupListConnect connect;
		public final int page;
		public final int perPage;
		public final TagGroupListConnect.GetTagGroupListener listener;
		public final String aid;
		public final String aver;
		public final String tagGroupId;
		public final String order;

		/**
		 * A page or perPage of -1 leaves that query parameter out, and a null order leaves out
		 * ORDER.
		 */
		public TagGroupListFetchRunnable(TagGroupListConnect connect, String aid, String aver, String tagGroupId, String order, int page, int perPage, TagGroupListConnect.GetTagGroupListener listener) {
			this.connect = connect;
			this.aid = aid;
			this.aver = aver;
			this.tagGroupId = tagGroupId;
			this.order = order;
			this.page = page;
			this.perPage = perPage;
			this.listener = listener;
		}

		@Override
		public void run() {
			// API実行
			String aidStr = this.aid;
			String averStr = this.aver;
			String tagGroupIdStr = this.tagGroupId;
			String orderStr = this.order;
			int pageInt = this.page;
			int perPageInt = this.perPage;
			// The tag group ID fills the format, and AID and AVER are appended unencoded; only
			// ORDER goes through URL encoding, and if that encoding throws, ORDER is dropped while
			// the request still goes out.
			String url = String.format(MGConnectionManager.TAG_GROUP_URL_FORMAT, tagGroupIdStr);
			StringBuilder sb = new StringBuilder(url);
			sb.append("?AID=").append(aidStr).append("&AVER=").append(averStr);
			if (orderStr != null) {
				try {
					String encodedOrder = StringUtils.urlEncode(orderStr);
					sb.append("&ORDER=").append(encodedOrder);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// For example, page 2 with perPage -1 adds only "&PAGE=2".
			if (pageInt != -1) {
				sb.append("&PAGE=").append(pageInt);
			}
			if (perPageInt != -1) {
				sb.append("&PER_PAGE=").append(perPageInt);
			}

			MGConnectionManager.MGResponse response =
					MGConnectionManager.request(sb.toString(), null, null, true, true, null, null, null, MGConnectionManager.DEFAULT_CONNECT_TIMEOUT, MGConnectionManager.DEFAULT_READ_TIMEOUT, null);

			// A null response from the request is reported to the listener as code -4.
			if (response == null) {
				Log.e("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup error");
				if (this.listener != null) {
					this.listener.onFailure(-4);
				}
				return;
			}

			// The string result code is mapped to an int, and only 0 continues to parsing; any
			// other value is passed to onFailure unchanged.
			int code = MGConnectionManager.getResultCode(response.resultCode);
			if (code != 0) {
				Log.w("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup code=" + code);
				if (this.listener != null) {
					this.listener.onFailure(code);
				}
				return;
			}

			ArrayList<TagGroupListConnect.TagGetItemInfo> tagList = new ArrayList<>();
			int totalPage = 0;

			//JSONがない場合
			if (response.body == null) {
				// With no body, nothing is parsed and onSuccess below still fires with an empty
				// list and 0 pages.
				Log.e("PUBLIS", "TagGroupListConnect::parseTagGroupJson() param error");
			} else {
				JsonReader reader = null;
				try {
					reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.body)));
					reader.beginObject();
					int pages = 0;

					try {
						// Top-level keys are handled in whatever order they arrive; total_entries
						// and unknown keys are skipped, and pages is copied into totalPage only
						// after the whole object has been read.
						while (reader.hasNext()) {
							String key = reader.nextName();
							if (key.equals("total_entries")) {
								reader.skipValue();
							} else if (key.equals("total_pages")) {
								pages = reader.nextInt();
							} else if (key.equals("tags")) {
								//「name」値を取得
								reader.beginArray();
								try {
									ArrayList<Map<String, Object>> array = new ArrayList<>();
									while (reader.hasNext()) {
										array.clear();
										// Tags are read in batches of at most 20 into the reused
										// array, which is cleared on each pass; 45 tags give
										// batches of 20, 20 and 5. Each batch is filtered and then
										// appended, so tagList keeps the order of the array.
										for (int i = 0; i < 20 && reader.hasNext(); i++) {
											Map<String, Object> element = this.connect.gson.fromJson(reader, this.connect.mapType);
											array.add(element);
										}
										ArrayList<TagGroupListConnect.TagGetItemInfo> result = new ArrayList<>();
										for (Map<String, Object> elements : array) {
											// An entry is dropped when its name is missing or
											// empty, or when its content_count is missing or 0.
											if (elements.get("name") == null) {
												Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() tagName not found");
												continue;
											}
											// A name that is not a string throws
											// ClassCastException, which ends parsing; tags from
											// batches that were already appended stay in tagList.
											String tagName = (String)elements.get("name");
											if (tagName.length() == 0) {
												Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() tagName lenght is 0");
												continue;
											}
											//コンテンツ数取得
											if (elements.get("content_count") == null) {
												Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() contentCount not found");
												continue;
											}
											//doubleがパース結果で入っているためintに変換
											int contentCount = ((Double)elements.get("content_count")).intValue();
											if (contentCount == 0) {
												Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() contentCount is 0");
												continue;
											}
											result.add(new TagGroupListConnect.TagGetItemInfo(tagName, contentCount));
										}
										tagList.addAll(result);
									}
								} finally {
									reader.endArray();
								}
							} else {
								reader.skipValue();
							}
						}
					} finally {
						reader.endObject();
					}
					// 全ページ数はパースが最後まで成功した場合のみ返す
					totalPage = pages;
				} catch (JsonSyntaxException e) {
					// Each of these exceptions leaves totalPage at 0, but control still reaches
					// onSuccess with the tags collected before the failure.
					e.printStackTrace();
				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// JSONのパースに失敗
					e.printStackTrace();
				} catch (IOException e) {
					// JSONのパースに失敗
					e.printStackTrace();
				} catch (ClassCastException e) {
					// 想定したタイプと異なっている
					e.printStackTrace();
				} finally {
					// The reader is closed on every path once it exists, and an IOException from
					// closing is only printed.
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							//stream読み込みの最後で発生しても無視
							e.printStackTrace();
						}
					}
				}
			}

			// 成功時
			if (this.listener != null) {
				// code is always 0 here, because nonzero codes returned earlier.
				this.listener.onSuccess(code, tagList, totalPage);
			}
		}
	}
}
