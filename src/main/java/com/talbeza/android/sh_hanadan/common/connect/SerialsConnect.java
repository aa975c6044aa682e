/*
 * Fetches a paged list of serials from a web API on a background thread and hands the result to a
 * listener. getSerialsList builds the query URL from its arguments, makes a blocking request,
 * checks the result code and stream-parses the JSON body into item objects. Parsing relies on the
 * static tools field for gson, mapType and parseSerialGetItemInfo, and this class never assigns
 * that field. getSerialsListForAuthors is a narrower entry point into the same path.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.util.GeneralWebApiParamCreater;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SerialsConnect
{
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	public static SerialsConnect instance = null;
	public static SerialsConnectTools tools;

	/**
	 * Both callbacks run on the worker thread started by getSerialsList, not on the caller's
	 * thread.
	 */
	public interface GetSerialsListener
	{
		void onSerialsLoaded(int code, List<SerialsConnectTools.SerialsGetItemInfo> list, int totalPages);

		/**
		 * Called with -4 when no response arrives, or with the nonzero code from getResultCode.
		 */
		void onError(int code);
	}

	public static SerialsConnect getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		instance = new SerialsConnect();
		return instance;
	}

	/**
	 * Returns at once and does its work on a new thread. Passing -1 for page or perPage leaves
	 * that parameter out of the URL.
	 */
	public final void getSerialsList(final String aid, final LinkedHashMap<String, String> checkMap, final String query, final List<String> authors,
								 final int page, final int perPage, final String head, final GetSerialsListener serialsListener)
	{
		Thread getSerialsThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String tagsParam = GeneralWebApiParamCreater.createTagsParam(checkMap);

				StringBuilder apiUrl = new StringBuilder(MGConnectionManager.SERIALS_LIST_URL);

				apiUrl.append("?AID=");
				apiUrl.append(aid);
				if(tagsParam != null) {
					apiUrl.append("&tags=");
					apiUrl.append(tagsParam);
				}
				// query and authors are exclusive: q is sent only when authors is null, and
				// authors only when query is null. If both are non-null, neither is sent. If
				// encoding fails, that parameter is dropped and the request still goes out.
				if (query != null && authors == null) {
					try {
						String urlEncode = StringUtils.urlEncode(query);
						apiUrl.append("&q=");
						apiUrl.append(urlEncode);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
				if (query == null && authors != null) {
					try {
						String authorsJson = MGConnectionManager.createJsonArrayString(authors);
						String urlEncode = StringUtils.urlEncode(authorsJson);
						apiUrl.append("&authors=");
						apiUrl.append(urlEncode);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (head != null) {
					try {
						String urlEncode = StringUtils.urlEncode(head);
						apiUrl.append("&first_character=");
						apiUrl.append(urlEncode);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if(page != -1) {
					apiUrl.append("&PAGE=");
					apiUrl.append(Integer.toString(page));
				}
				if(perPage != -1) {
					apiUrl.append("&PER_PAGE=");
					apiUrl.append(Integer.toString(perPage));
				}

				// A blocking call, which is why the whole method body runs on its own thread.
				MGConnectionManager.MGResponse response = MGConnectionManager.request(apiUrl.toString(), null, null,
						true, true, null, null, null, MGConnectionManager.DEFAULT_CONNECT_TIMEOUT, MGConnectionManager.DEFAULT_READ_TIMEOUT, null);
				int errorCode = 0;
				int totalPages = 0;
				List<SerialsConnectTools.SerialsGetItemInfo> serialsGetItemInfoList = new ArrayList<SerialsConnectTools.SerialsGetItemInfo>();
				if (response == null) {
					Log.e("PUBLIS",
							"SerialsConnect::getSerialsList() failed to get serial error");
					errorCode = -4;
					if (serialsListener != null) {
						serialsListener.onError(errorCode);
					}
					return;
				}
				// Zero means success; any other value ends the call through onError.
				errorCode = MGConnectionManager.getResultCode(response.resultCode);
				if (errorCode != 0) {
					Log.w("PUBLIS",
							"SerialsConnect::getSerialsList() failed to get serial code="
									+ Integer.toString(errorCode));
					if (serialsListener != null) {
						serialsListener.onError(errorCode);
					}
					return;
				}

				byte[] data = response.body;
				// With no body, nothing is parsed, and onSerialsLoaded still fires with code 0, an
				// empty list and 0 pages.
				if (data == null) {
					Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() param error");
				} else {
					JsonReader reader = null;
					try {
						reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data)));
						reader.beginObject();
						// pages is copied to totalPages only after the whole object is read. A
						// parse failure therefore reports 0 pages, while the list keeps any items
						// already added.
						int pages = 0;
						try {
							while (reader.hasNext()) {
								String name = reader.nextName();
								if (name.equals("total_entries")) {
									reader.skipValue();
								} else if (name.equals("total_pages")) {
									pages = reader.nextInt();
								} else if (name.equals("serials")) {
									// Keys other than total_pages and serials are skipped, so
									// their order in the object does not matter.
									SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
									reader.beginArray();
									try {
										ArrayList<SerialsConnectTools.SerialsGetItemInfo> convertedList = new ArrayList<>();
										while (reader.hasNext()) {
											// read the array in batches of up to 20 entries
											ArrayList rawItems = new ArrayList<>();
											// A 45-entry array is read in batches of 20, 20 and 5,
											// and each batch is converted separately.
											for (int i = 0; i < 20 && reader.hasNext(); i++) {
												rawItems.add(tools.gson.fromJson(reader, tools.mapType));
											}
											// Cleared before each batch so that addAll appends
											// only that batch's converted items.
											convertedList.clear();
											tools.parseSerialGetItemInfo(rawItems, dateFormat, convertedList);
											serialsGetItemInfoList.addAll(convertedList);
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
						totalPages = pages;
					} catch (JsonSyntaxException e) {
						Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() JsonSyntaxException parse error");
						e.printStackTrace();
					} catch (JsonIOException e) {
						Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() JsonIOException parse error");
						e.printStackTrace();
					} catch (IllegalStateException e) {
						Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() IllegalStateException parse error");
						e.printStackTrace();
					} catch (IOException e) {
						Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() IOException parse error");
						e.printStackTrace();
					} catch (ClassCastException e) {
						Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() ClassCastException parse error");
						e.printStackTrace();
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() reader close error");
								e.printStackTrace();
							}
						}
					}
				}

				// Reached only after a successful result code, whether or not the body parsed.
				if (serialsListener != null) {
					serialsListener.onSerialsLoaded(errorCode,
							serialsGetItemInfoList, totalPages);
				}
			}
		});
		// The fetch runs at the lowest thread priority.
		getSerialsThread.setPriority(Thread.MIN_PRIORITY);
		getSerialsThread.start();
	}

	/**
	 * 著者に紐づく単行本一覧を取得する
	 */
	public void getSerialsListForAuthors(String aid,
										  LinkedHashMap<String, String> checkMap,
										  List<String> authors,
										  int page,
										  int perPage,
										  GetSerialsListener listener) {

		// Passes null for query and head, so the authors list is always the filter that gets sent.
		this.getSerialsList(aid, checkMap, null, authors, page, perPage, null, listener);
	}

}
