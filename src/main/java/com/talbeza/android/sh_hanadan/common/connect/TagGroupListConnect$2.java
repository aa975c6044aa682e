package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * タググループ取得のAPIをコールし、結果をリスナーに返す処理です。
 */
public class TagGroupListConnect$2 implements Runnable {
	public final TagGroupListConnect this$0;
	public final int val$page;
	public final int val$perPage;
	public final TagGroupListConnect.GetTagGroupListener val$listener;
	public final String val$aid;
	public final String val$aver;
	public final String val$tagGroupId;
	public final String val$order;

	public TagGroupListConnect$2(TagGroupListConnect connect, String aid, String aver, String tagGroupId, String order, int page, int perPage, TagGroupListConnect.GetTagGroupListener listener) {
		this.this$0 = connect;
		this.val$aid = aid;
		this.val$aver = aver;
		this.val$tagGroupId = tagGroupId;
		this.val$order = order;
		this.val$page = page;
		this.val$perPage = perPage;
		this.val$listener = listener;
	}

	@Override
	public void run() {
		// API実行
		String aidStr = this.val$aid;
		String averStr = this.val$aver;
		String tagGroupIdStr = this.val$tagGroupId;
		String orderStr = this.val$order;
		int pageInt = this.val$page;
		int perPageInt = this.val$perPage;
		// The tag group ID is inserted into the path by the format string. Only ORDER is
		// URL-encoded; AID and AVER are appended as given.
		String url = String.format(MGConnectionManager.TAG_GROUP_URL_FORMAT, tagGroupIdStr);
		StringBuilder sb = new StringBuilder(url);
		sb.append("?AID=").append(aidStr).append("&AVER=").append(averStr);
		// A null order leaves ORDER out. If encoding fails, the parameter is dropped and the
		// request is still sent.
		if (orderStr != null) {
			try {
				String encodedOrder = StringUtils.urlEncode(orderStr);
				sb.append("&ORDER=").append(encodedOrder);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// -1 means not specified, and the parameter is omitted. For example, page 2 and perPage 30
		// add "&PAGE=2&PER_PAGE=30".
		if (pageInt != -1) {
			sb.append("&PAGE=").append(pageInt);
		}
		if (perPageInt != -1) {
			sb.append("&PER_PAGE=").append(perPageInt);
		}

		// Connect and read timeouts are 10000 and 60000 ms. A null response is reported as failure
		// code -4.
		MGConnectionManager.MGResponse response =
				MGConnectionManager.request(sb.toString(), null, null, true, true, null, null, null, 10000, 60000, null);

		if (response == null) {
			Log.e("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup error");
			if (this.val$listener != null) {
				this.val$listener.onFailure(-4);
			}
			return;
		}

		// Any nonzero converted code goes to onFailure with that code; only 0 goes on to parsing.
		int code = MGConnectionManager.getResultCode(response.resultCode);
		if (code != 0) {
			Log.w("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup code=" + code);
			if (this.val$listener != null) {
				this.val$listener.onFailure(code);
			}
			return;
		}

		// From here on the listener always gets onSuccess, even when the body is missing or
		// parsing fails. It then receives the tags collected so far and totalPage 0.
		ArrayList<TagGroupListConnect.TagGetItemInfo> tagList = new ArrayList<>();
		int totalPage = 0;

		//JSONがない場合
		if (response.body == null) {
			Log.e("PUBLIS", "TagGroupListConnect::parseTagGroupJson() param error");
		} else {
			JsonReader reader = null;
			try {
				reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.body)));
				reader.beginObject();
				int pages = 0;

				try {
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
									// Tags are read in batches of at most 20. With 45 tags the
									// batches are 20, 20 and 5. The array is cleared per batch, so
									// only the current batch is filtered.
									for (int i = 0; i < 20 && reader.hasNext(); i++) {
										Map<String, Object> element = this.this$0.gson.fromJson(reader, this.this$0.mapType);
										array.add(element);
									}
									ArrayList<TagGroupListConnect.TagGetItemInfo> result = new ArrayList<>();
									for (Map<String, Object> elements : array) {
										// Entries with no name, an empty name, no content_count,
										// or a content_count of 0 are skipped with a warning and
										// do not stop the parse.
										if (elements.get("name") == null) {
											Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() tagName not found");
											continue;
										}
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
									// Tags from earlier batches stay in tagList even if a later
									// element fails to parse.
									tagList.addAll(result);
								}
							} finally {
								// This runs even after a parse error; any exception it throws is
								// handled by the outer catch blocks.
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
		if (this.val$listener != null) {
			this.val$listener.onSuccess(code, tagList, totalPage);
		}
	}
}
