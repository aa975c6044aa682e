package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import com.talbeza.android.sh_hanadan.news.RSSTextView;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MGDatabaseManager {

	public static final String[] CONTENT_LIST_COLUMNS = new String[] { "WORK_ID", "CONTENT_KIND", "CONTENT_ID",
		"IS_LAST_PAGE", "NEXT_CONTENT_ID", };

	public final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
	public volatile MGDatabaseHelper databaseHelper;
	public volatile MGContentsManager contentsManager = null;
	public final ReentrantLock lock = new ReentrantLock();

	public static class TimeStamps {
		public final long coverTimestamp;
		public final long customImageTimestamp;
		public final long accessTime;

		/**
		 * All three timestamps default to 0, the same value a NULL column is read as.
		 */
		public TimeStamps() {
			this.coverTimestamp = 0;
			this.customImageTimestamp = 0;
			this.accessTime = 0;
		}

		public TimeStamps(final long coverTimestamp, final long customImageTimestamp, final long accessTime) {
			this.coverTimestamp = coverTimestamp;
			this.customImageTimestamp = customImageTimestamp;
			this.accessTime = accessTime;
		}
	}

	public static class ResumePageData {
		public final int page;
		public final int ex1;
		public final int ex2;
		public final int ex3;
		public final String pageRef;

		public ResumePageData(final int page, final int ex1, final int ex2, final int ex3, final String pageRef) {
			this.page = page;
			this.ex1 = ex1;
			this.ex2 = ex2;
			this.ex3 = ex3;
			this.pageRef = pageRef;
		}
	}

	/**
	 * Update-then-insert: a row is inserted only when no row has this CID. CHANGED is set to 1 on
	 * every save. Returns false and rolls back on SQLException.
	 */
	public boolean saveFinishReading(final String contentId, final boolean finishReading) {
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result = false;
			try {
				final ContentValues values = new ContentValues();
				values.put("CID", contentId);
				if (finishReading) {
					values.put("FINISH_READING", 1);
				} else {
					values.put("FINISH_READING", 0);
				}
				values.put("CHANGED", 1);

				if (db.update("SHELF_CONTENT_INFO", values, "CID=?", new String[] { String.valueOf(contentId) }) == 0) {
					db.insert("SHELF_CONTENT_INFO", null, values);
				}

				db.setTransactionSuccessful();
				result = true;
			} catch (final SQLException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Appends to the caller's list and never clears it. When no JSON is stored, the list is left
	 * untouched. After a parse error, the batches already converted stay in the list.
	 */
	public final void parseCurrentDownloadableEpisodes(final ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> outDownloadableEpisodeList) {
		final String episodeJson = (String) this.queryScalar("CURRENT_DOWNLOADABLE_EPISODE", "DAILY_EPISODE_SETTING", null, null, true);
		if (episodeJson == null) {
			return;
		}
		final byte[] dataSrc = episodeJson.getBytes();
		final Gson gson = DailyEpisodeConnectTools.gson;
		if (dataSrc == null) {
			Log.e("PUBLIS",
					"DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() paramError. dataSrc is null.");
		}
		JsonReader reader = null;
		final ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> convertedList = new ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo>();
		try {
			reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(dataSrc)));
			reader.beginArray();
			try {
				while (reader.hasNext()) {
					// Entries are read in batches of up to 20 and converted batch by batch
					final ArrayList batch = new ArrayList();
					for (int i = 0; i < 20 && reader.hasNext(); i++) {
						batch.add(gson.fromJson(reader, DailyEpisodeConnectTools.episodeType));
					}
					// Cleared per batch so each addAll adds only this batch's converted entries.
					convertedList.clear();
					DailyEpisodeConnectTools.convertEpisodes(batch, convertedList);
					outDownloadableEpisodeList.addAll(convertedList);
				}
			} finally {
				reader.endArray();
			}
		} catch (final JsonSyntaxException | JsonIOException | IllegalStateException | IOException | ClassCastException e) {
			Log.e("PUBLIS",
					"DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() JsonSyntaxException parse error.");
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() reader close error.");
				}
			}
		}
	}

	/**
	 * Uses the caller's database and takes no lock or transaction. replace() inserts the row or
	 * replaces one that conflicts. A null start or expire date is stored as NULL.
	 */
	public boolean setPurchasedSubscriptionInfo2(final SQLiteDatabase db, final PurchasedSubscriptionInfo data) {
		if (db == null) {
			Log.e("PUBLIS", "MGDatabaseManager:setPurchasedSubscriptionInfo() Bad condition");
			return false;
		} else {
			final long ret;
			final String contentId = data.contentId;
			final Date startDate = data.startDate;
			final Date expireDate = data.expireDate;
			final boolean holdAccount = data.holdAccount;
			final ContentValues values = new ContentValues();
			values.put("CID", contentId);
			values.put("START_DATE", startDate != null ? this.dateFormat.format(startDate) : null);
			values.put("EXPIRE_DATE", expireDate != null ? this.dateFormat.format(expireDate) : null);
			values.put("IS_HOLD_ACCOUNT", holdAccount);
			ret = db.replace("PURCHASED_SUBSCRIPTION_INFO", null, values);
			// replace() returns -1 on failure, otherwise the row id.
			return (int) ret != -1;
		}
	}

	/**
	 * Built from parseCurrentDownloadableEpisodes, so parse failures yield a shorter or empty list
	 * instead of an exception.
	 */
	public List<String> getCurrentDownloadableContentIds() {
		ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> episodeList = new ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo>();
		this.parseCurrentDownloadableEpisodes(episodeList);

		ArrayList<String> contentIds = new ArrayList<String>();
		for (DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo cdc : episodeList) {
			contentIds.add(cdc.contentId);
		}
		return contentIds;
	}

	/**
	 * Same scheme as saveRssItems: READ_RSS_GUID_LIST is replaced with the copied list, and an
	 * SQLException restores the previous rows.
	 */
	public boolean saveReadRssGuids(final ArrayList<String> guidList) {
		ArrayList<String> deepCopy = new ArrayList<String>(guidList);
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result = true;
			try {
				db.delete("READ_RSS_GUID_LIST", null, null);
				Iterator i = deepCopy.iterator();

				while (true) {
					if (!i.hasNext()) {
						db.setTransactionSuccessful();
						break;
					}

					String guid = (String) i.next();
					ContentValues values = new ContentValues();
					values.put("GUID", guid);
					long id = db.insert("READ_RSS_GUID_LIST", (String) null, values);
					if (-1L == id) {
						// Stop at the first failed insert but keep what was written so far
						result = false;
						db.setTransactionSuccessful();
						break;
					}
				}
			} catch (SQLException e) {
				result = false;
			} finally {
				db.endTransaction();
			}

			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Returns the number of rows put into the map. A row is skipped when its CID is NULL or all
	 * three timestamps are NULL. Each remaining NULL timestamp becomes 0.
	 */
	public int loadDownloadedCoverTimestamps(final HashMap<String, TimeStamps> coverUpdatedTimes) {
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = null;
			int count = 0;
			try {
				cursor = db.rawQuery("SELECT CID, COVER_TIMESTAMP, CUSTOM_IMAGE_TIMESTAMP, CUSTOM_IMAGE2_TIMESTAMP FROM DOWNLOADED_COVER_TIMESTAMP", null);
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() != 0) {
					do {
						if (!cursor.isNull(0) && (!cursor.isNull(1) || !cursor.isNull(2) || !cursor.isNull(3))) {
							String cid = cursor.getString(0);
							long coverTimestamp = cursor.isNull(1) ? 0 : cursor.getLong(1);
							long customImageTimestamp = cursor.isNull(2) ? 0 : cursor.getLong(2);
							// The fourth column, CUSTOM_IMAGE2_TIMESTAMP, fills the accessTime
							// field.
							long accessTime = cursor.isNull(3) ? 0 : cursor.getLong(3);
							coverUpdatedTimes.put(cid, new TimeStamps(coverTimestamp, customImageTimestamp, accessTime));
							++count;
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return count;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Takes no lock and opens no transaction, so the caller must hold both. Updates the row for
	 * this CID, or inserts one when none matched.
	 */
	public void saveResumePageData(final SQLiteDatabase db, final String cid, final ResumePageData data) {
		ContentValues values = new ContentValues();
		values.put("CID", cid);
		values.put("PAGE", data.page);
		values.put("EX1", data.ex1);
		values.put("EX2", data.ex2);
		values.put("EX3", data.ex3);
		values.put("PAGEREF", data.pageRef);
		if (db.update("RESUME_PAGE", values, "CID=?", new String[] { String.valueOf(cid) }) == 0) {
			db.insert("RESUME_PAGE", "", values);
		}

	}

	/**
	 * Only rows whose FINISH_READING is exactly 1 are returned. NULL values are skipped.
	 */
	public List<String> getFinishedReadingContentIds() {
		this.acquireDatabase();
		try {
			ArrayList<String> result = new ArrayList<String>();
			SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
			String query = new String("SELECT CID,FINISH_READING FROM SHELF_CONTENT_INFO");
			Cursor cursor = sqliteDatabase.rawQuery(query, null);
			try {
				if (cursor.getCount() <= 0) {
					return result;
				}
				cursor.moveToFirst();
				do {
					if (!cursor.isNull(0) && !cursor.isNull(1)
							&& cursor.getInt(1) == 1) {
						result.add(cursor.getString(0));
					}
				} while (cursor.moveToNext());
				return result;
			} finally {
				cursor.close();
			}
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * All records are written in one transaction. Any SQLException rolls back the whole list and
	 * returns false.
	 */
	public boolean saveResumePageDataList(final List<Pair<String, ResumePageData>> recordList) {
		this.acquireDatabase();
		try {
			boolean result = false;
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				for (final Pair<String, ResumePageData> record : recordList) {
					this.saveResumePageData(db, record.first, record.second);
				}
				db.setTransactionSuccessful();
				result = true;
			} catch (final SQLException ex) {} finally {
				db.endTransaction();
			}
			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Returns null when no row matches the CID or the stored value is NULL.
	 */
	public final String getLastModifiedValue(final String contentId, final String column) {
		this.acquireDatabase();
		try {
			String lastModified = null;
			final SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
			// The column name is placed into the SQL text as given, so it must name a
			// LAST_MODIFIED column. Only contentId is bound as an argument.
			final String query = "SELECT " + column + " FROM LAST_MODIFIED WHERE CID=?";
			final Cursor cur = sqliteDatabase.rawQuery(query, new String[] { String.valueOf(contentId) });
			cur.moveToFirst();
			if (cur.getCount() > 0 && !cur.isNull(0)) {
				lastModified = cur.getString(0);
			}
			cur.close();
			return lastModified;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * The list is copied before the lock is taken, and the copy is what gets written. The table is
	 * cleared and refilled in one transaction, so an SQLException rolls back the delete as well
	 * and the old rows stay.
	 */
	public boolean saveRssItems(final ArrayList<RSSTextView.RssItem> rssList) {
		ArrayList<RSSTextView.RssItem> deepCopy = new ArrayList<RSSTextView.RssItem>(rssList);
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result = true;
			try {
				db.delete("RSS_LIST", null, null);
				Iterator i = deepCopy.iterator();

				while (true) {
					if (!i.hasNext()) {
						db.setTransactionSuccessful();
						break;
					}
					RSSTextView.RssItem item = (RSSTextView.RssItem) i.next();
					ContentValues values = new ContentValues();
					values.put("TITLE", item.firstText);
					values.put("DESCRIPTION", item.secondText);
					values.put("URL", item.link);
					values.put("PUBDATE", item.thumbnailUrl);
					values.put("AUTHOR", item.date);
					values.put("GUID", item.guid);
					values.put("CATEGORY", item.type);
					long id = db.insert("RSS_LIST", (String) null, values);
					if (-1L == id) {
						// Stop at the first failed insert but keep what was written so far
						result = false;
						db.setTransactionSuccessful();
						break;
					}
				}
			} catch (SQLException e) {
				// The transaction is not marked successful here, so the delete and all inserts are
				// undone.
				result = false;
			} finally {
				db.endTransaction();
			}

			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	public Date getLastOpenDate(final String contentId) {
		return this.getShelfDate(contentId, "LAST_OPEN_DATE");
	}

	/**
	 * Upserts RSSLMD for this CID. Returns false and rolls back on SQLException.
	 */
	public boolean saveLastModified(final String contentId, final String rssLastModified) {
		this.acquireDatabase();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result;
			try {
				ContentValues values = new ContentValues();
				values.put("CID", contentId);
				values.put("RSSLMD", rssLastModified);
				if (db.update("LAST_MODIFIED", values, "CID=?", new String[] { String.valueOf(contentId) }) == 0) {
					db.insert("LAST_MODIFIED", "", values);
				}
				db.setTransactionSuccessful();
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
				result = false;
			} finally {
				db.endTransaction();
			}
			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * A NULL LAST_OPEN_DATE maps to new Date(0), i.e. the epoch, so every non-null CID gets an
	 * entry.
	 */
	public Map<String, Date> getLastOpenDates() {
		this.acquireDatabase();
		try {
			Map<String, Date> valueMap = new HashMap<String, Date>();
			SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
			String query = new String("SELECT CID,LAST_OPEN_DATE FROM SHELF_CONTENT_INFO");
			Cursor cursor = sqliteDatabase.rawQuery(query, null);
			try {
				if (cursor.moveToFirst() && cursor.getCount() > 0) {
					do {
						if (!cursor.isNull(0)) {
							Date openDate;
							if (cursor.isNull(1)) {
								openDate = new Date(0L);
							} else {
								long ts = cursor.getLong(1);
								openDate = new Date(ts);
							}
							valueMap.put(cursor.getString(0), openDate);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			return valueMap;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Stores date.getTime() in milliseconds, so date must not be null. The caller supplies the
	 * database and any lock or transaction. Returns true whatever update or insert did.
	 */
	public final boolean saveDateColumn(final SQLiteDatabase db, final String cid, final String column, final Date date) {
		ContentValues values = new ContentValues();
		values.put("CID", cid);
		values.put(column, date.getTime());
		// The download date alone does not mark the record as changed
		if (!column.equals("DOWNLOAD_DATE")) {
			values.put("CHANGED", 1);
		}
		if (db.update("SHELF_CONTENT_INFO", values, "CID=?", new String[] { String.valueOf(cid) }) == 0) {
			db.insert("SHELF_CONTENT_INFO", null, values);
		}
		return true;
	}
}
