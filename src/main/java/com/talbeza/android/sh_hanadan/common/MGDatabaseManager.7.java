package com.talbeza.android.sh_hanadan.common;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.AccountAuthEventObserver;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.ibunko.DownloadFont;
import com.talbeza.android.util.DateUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DBアクセスのマネージャーコンポーネント
 */
public class MGDatabaseManager {

	public final MGContentListDatabaseManager contentListDatabaseManager;

	public final Context appContext;

	//DBアクセス情報
	public volatile MGDatabaseHelper databaseHelper;
	public final ReentrantLock lock = new ReentrantLock();

	//コンテンツ管理マネージャー
	public volatile MGContentsManager contentsManager = null;

	public final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;

	/**
	 * データベースアクセス用ヘルパークラス
	 */
	public class MGDatabaseHelper extends SQLiteOpenHelper {
		public final Context context;
		public boolean migrationDone = false;

        /**
         * DBバージョンアップ時に呼び出されるコールバック
         * 
         * 移行元のバージョンから順にフォールスルーして最新の定義まで更新します。
         * 
         * @param db          SQLiteDatabaseのインスタンス
         * @param oldVersion  移行元のDBバージョン
         * @param newVersion  移行先のDBバージョン
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

          // Versions 1282 and above have no steps here, and returning early avoids the default
          // case throwing for them.
          if (1282 <= oldVersion) {
              return;
          }

          // All steps share one transaction. If any statement or helper throws, endTransaction
          // runs without setTransactionSuccessful and every schema change rolls back.
          // SharedPreferences, Config-derived settings and the font file move are outside the
          // database and are not rolled back.
          db.beginTransaction();
          try {
		  // Every case deliberately falls through to the next, so a database at any listed version
		  // runs each later step in order up to the newest. Only the 1281 block breaks. A new
		  // schema step goes as a new case just before default, and the break moves into it.
		  switch(oldVersion){
			  case 13: {
				  db.execSQL("CREATE TABLE IF NOT EXISTS CONTENTS_LIST2 (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER text, TAGS text, SERIES text, VOLUME integer, AUTHOR text, AUTHOR2 text, RATING integer, GENRE text, PREVIEW text, PURCHASED_DAY text, FREEPERIOD_START text, FREEPERIOD_END text, LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO (UUID text primary key not null, NAME text not null, DESCRIPTION text, SORT_TYPE integer default 0);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_CONTENT_LIST (ID integer primary key autoincrement, UUID text not null, CID text not null);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS SHELF_CONTENT_INFO (CID text primary key, DOWNLOAD_DATE long, LAST_OPEN_DATE long, FINISH_READING integer default 0);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_STORE_FRONT (ID integer primary key autoincrement, CID text, STORE_FRONT text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_CONTENT_TYPE (ID integer primary key autoincrement, CID text, CONTENT_TYPE text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SERIES (ID integer primary key autoincrement, CID text, SERIES text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_GENRE (ID integer primary key autoincrement, CID text, GENRE text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SORT50ON (ID integer primary key autoincrement, CID text, SORT50ON text, SORT_CODE integer);");
				  // These ALTERs are unguarded, so a version-13 database must not already have
				  // these columns or the upgrade throws.
				  db.execSQL("ALTER TABLE CONTENTS_LIST ADD DELIVER_START text;");
				  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PID text;");
				  db.execSQL("ALTER TABLE DOWNLOAD_LIST ADD DOWNLOADED_DATE text;");
				  db.execSQL("ALTER TABLE RESUME_PAGE ADD EX3 integer;");
				  // SQLite cannot rename or retype columns here, so the table is rebuilt: renamed,
				  // recreated, copied and dropped. STARTLINE moves to EX1 and STARTWORD to EX2.
				  // EX3 is left null for copied rows.
				  db.execSQL("ALTER TABLE BOOKMARK_PAGE RENAME TO BOOKMARK_PAGE_OLD;");
				  db.execSQL("CREATE TABLE BOOKMARK_PAGE (BID text primary key, CID text, PAGE integer, EX1 integer, EX2 integer, EX3 integer, BOOKMARK_DESCRIPTION text, BOOKMARK_DATE text);");
				  db.execSQL("INSERT INTO BOOKMARK_PAGE (BID, CID, PAGE, EX1, EX2, BOOKMARK_DESCRIPTION, BOOKMARK_DATE) SELECT BID, CID, PAGE, STARTLINE, STARTWORD, BOOKMARK_DESCRIPTION, BOOKMARK_DATE FROM BOOKMARK_PAGE_OLD;");
				  db.execSQL("DROP TABLE BOOKMARK_PAGE_OLD;");
			  }
			  case 14: {
				  // Each ADD column is guarded by hasColumn because SQLite fails ALTER TABLE ADD
				  // on an existing column, which would abort and roll back the whole upgrade.
				  if (!hasColumn(db, "CONTENTS_LIST", "AVAILABLE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD AVAILABLE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "AVAILABLE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD AVAILABLE integer;");
				  }
			  }
			  case 15: {
				  db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO_CHANGED (UUID text primary key not null, CHANGED integer default 1);");
				  if (!hasColumn(db, "SHELF_CONTENT_INFO", "CHANGED")) {
					  db.execSQL("ALTER TABLE SHELF_CONTENT_INFO ADD CHANGED integer default 1;");
				  }
				  // Both content lists are emptied again in several later blocks, so a very old
				  // database is cleared more than once on the way up.
				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");
			  }
			  case 16: {
				  // A database starting at 16 runs migrateResumePages here and again in the 17 to
				  // 29 block. Both calls receive the original oldVersion, not the version of the
				  // block.
				  migrateResumePages(db, oldVersion);
				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");
			  }
			  case 17: case 18: case 19: case 20: case 21: case 22: case 23:
			  case 24: case 25: case 26: case 27: case 28: case 29: {
				  migrateResumePages(db, oldVersion);
				  upgradeSchemaForVersion17(db);
				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");
			  }
			  case 30: case 31: case 32: case 33: case 34:
			  case 35: case 36: case 37: case 38: case 39: {
				  if (!hasColumn(db, "CONTENTS_LIST", "CONTENT_FORMAT")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD CONTENT_FORMAT integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "CONTENT_FORMAT")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD CONTENT_FORMAT integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST", "V1PAGE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD V1PAGE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "V1PAGE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD V1PAGE integer;");
				  }
				  if (!hasColumn(db, "BOOKSHELF_INFO", "SHELF_TYPE")) {
					  db.execSQL("ALTER TABLE BOOKSHELF_INFO ADD SHELF_TYPE integer;");
				  }

				  migrateBookshelfType(db);

				  migrateBookshelfSeries(db);

				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");

				  ArrayList<BookMarkListItem> bookMarkListItems = new ArrayList<>();
				  // The open db is passed in because calling getWritableDatabase from inside
				  // onUpgrade fails as a recursive open. Bookmarks are rewritten only when the
				  // query returns a nonzero result.
				  int result = MGDatabaseManager.this.queryBookMarks(db, bookMarkListItems, null);
				  if (result != 0) {
					  for (BookMarkListItem item: bookMarkListItems) {
						  ViewerUtil.truncateBookMarkTime(item);
					  }
					  MGDatabaseManager.this.replaceBookmarks(db, bookMarkListItems);
				  }
			  }
			  case 40: case 41: case 42: case 43: case 44:
			  case 45: case 46: case 47: case 48: case 49: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "COVER_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD COVER_TIMESTAMP integer default 0;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "COVER_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD COVER_TIMESTAMP integer default 0;");
				  }

				  db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_COVER_TIMESTAMP (CID text primary key, COVER_TIMESTAMP integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS SUB_CONTENTS_INFO (ID integer primary key autoincrement, CID text, SUB_CONTENT_ID text);");

				  if (!hasColumn(db, "CONTENTS_LIST", "PARENT_ID")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PARENT_ID text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "PARENT_ID")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PARENT_ID text;");
				  }

				  if (!hasColumn(db, "CONTENTS_LIST", "PURCHASED_IN_EXT_STORE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PURCHASED_IN_EXT_STORE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "PURCHASED_IN_EXT_STORE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PURCHASED_IN_EXT_STORE integer;");
				  }
			  }
			  case 50: case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58: case 59:
			  case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68: case 69: {
				  // Almost every block calls migrateBookshelfSeries. A database starting at 50
				  // crosses many blocks and runs it once per block, so it must give the same
				  // result when repeated.
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 70: case 71: case 72: case 73: case 74: case 75: case 76: case 77: case 78: case 79:
			  case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87: case 88: case 89: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  upgradeSchemaForVersion70(db);
				  db.execSQL("CREATE TABLE IF NOT EXISTS PREVIOUS_CONTENTS_INFO (ID integer primary key autoincrement, CID text, PREVIOUS_CONTENT_ID text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS NEXT_CONTENTS_INFO (ID integer primary key autoincrement, CID text, NEXT_CONTENT_ID text);");
			  }
			  case 90: case 91: case 92: case 93: case 94: case 95: case 96: case 97: case 98: case 99:
			  case 100: case 101: case 102: case 103: case 104: case 105: case 106: case 107: case 108: case 109: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 110: case 111: case 112: case 113: case 114: case 115: case 116: case 117: case 118: case 119:
			  case 120: case 121: case 122: case 123: case 124: case 125: case 126: case 127: case 128: case 129: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "ITUNES_PRODUCT_TYPE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD ITUNES_PRODUCT_TYPE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "ITUNES_PRODUCT_TYPE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD ITUNES_PRODUCT_TYPE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST", "DELIVERED_BY_SUBSCRIPTION")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD DELIVERED_BY_SUBSCRIPTION integer default 0;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "DELIVERED_BY_SUBSCRIPTION")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD DELIVERED_BY_SUBSCRIPTION integer default 0;");
				  }
				  db.execSQL("CREATE TABLE IF NOT EXISTS PURCHASED_SUBSCRIPTION_INFO (CID text primary key, START_DATE text, EXPIRE_DATE text);");
				  // A database starting below 130 runs refreshSubscriptionInfo here and again in
				  // the 130 to 134 block.
				  refreshSubscriptionInfo(db);
			  }
			  case 130: case 131: case 132: case 133: case 134: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "CUSTOM_IMAGE2_URL")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD CUSTOM_IMAGE2_URL text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "CUSTOM_IMAGE2_URL")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD CUSTOM_IMAGE2_URL text;");
				  }
				  if (!hasColumn(db, "DOWNLOADED_COVER_TIMESTAMP", "CUSTOM_IMAGE_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE DOWNLOADED_COVER_TIMESTAMP ADD CUSTOM_IMAGE_TIMESTAMP integer default 0;");
				  }
				  if (!hasColumn(db, "DOWNLOADED_COVER_TIMESTAMP", "CUSTOM_IMAGE2_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE DOWNLOADED_COVER_TIMESTAMP ADD CUSTOM_IMAGE2_TIMESTAMP integer default 0;");
				  }
				  refreshSubscriptionInfo(db);
			  }
			  case 135: case 136: case 137: case 138: case 139: case 140: case 141: case 142:
			  case 143: case 144: case 145: case 146: case 147: case 148: case 149: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  db.execSQL("DROP TABLE IF EXISTS APPDATA;");
				  // 未購入のコンテンツ情報を削除する
				  String[] notPurchased = {String.valueOf(0)};
				  db.delete("CONTENTS_LIST", "PURCHASED = ? ", notPurchased);
				  db.delete("CONTENTS_LIST2", "PURCHASED = ? ", notPurchased);
				  // Orphan removal runs after the unpurchased rows are deleted, so it checks
				  // against the reduced content lists.
				  removeOrphanedContents(db, "CONTENTS_LIST");
				  removeOrphanedContents(db, "CONTENTS_LIST2");
				  removeOrphanedDownloads(db);
				  removeOrphanedShelfContentInfo(db);
				  removeOrphanedBookshelfContents(db);
				  removeOrphanedTagGroups(db);
			  }
			  case 1000: case 1001: case 1002: case 1003: case 1004: case 1005: case 1006: case 1007: case 1008: case 1009:
			  case 1010: case 1011: case 1012: case 1013: case 1014: case 1015: case 1016: case 1017: case 1018: case 1019: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1020: case 1021: case 1022: case 1023: case 1024: case 1025: case 1026: case 1027: case 1028: case 1029:
			  case 1030: case 1031: case 1032: case 1033: case 1034: case 1035: case 1036: case 1037: case 1038: case 1039: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "COIN_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD COIN_PRICE text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "COIN_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD COIN_PRICE text;");
				  }

				  db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_EPISODE_SETTING (WORK_ID_TOKEN text primary key, START_DATE text, START_EPISODE integer, CURRENT_DOWNLOADABLE_EPISODE text, DELIVERY_STATE text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_EPISODE_SERIES (INDIVIDUAL_SEQUENTIAL_DELIVERY_ID text primary key, WORK_ID_TOKEN text, TITLE text, LATEST_SERIES_EPISODE integer, COVER_URL text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS READ_RSS_GUID_LIST (CID integer primary key autoincrement, GUID text);");
				  if (!hasColumn(db, "CONTENTS_LIST", "PPV_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PPV_PRICE text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST", "EPISODE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD EPISODE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "PPV_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PPV_PRICE text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "EPISODE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD EPISODE integer;");
				  }
				  // The composite key keeps at most one row per WORK_ID and CONTENT_KIND pair.
				  db.execSQL("CREATE TABLE IF NOT EXISTS LAST_READ_CONTENTS (WORK_ID text not null ,CONTENT_KIND text not null ,CONTENT_ID text not null ,IS_LAST_PAGE bool not null ,NEXT_CONTENT_ID text ,primary key (WORK_ID,CONTENT_KIND));");
			  }
			  case 1040: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "READING_BONUS_COIN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD READING_BONUS_COIN text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "READING_BONUS_COIN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD READING_BONUS_COIN text;");
				  }
			  }
			  case 1041: case 1042: case 1043: case 1044: case 1045: case 1046: case 1047: case 1048: case 1049:
			  case 1050: case 1051: case 1052: case 1053: case 1054: case 1055: case 1056: case 1057: case 1058: case 1059: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1060: case 1061: case 1062: case 1063: case 1064: case 1065: case 1066: case 1067: case 1068: case 1069:
			  case 1070: case 1071: case 1072: case 1073: case 1074: case 1075: case 1076: case 1077: case 1078: case 1079: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1080: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "WORK_ID_TOKEN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD WORK_ID_TOKEN text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "WORK_ID_TOKEN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD WORK_ID_TOKEN text;");
				  }
			  }
			  case 1081: case 1082: case 1083: case 1084: case 1085: case 1086: case 1087: case 1088: case 1089:
			  case 1090: case 1091: case 1092: case 1093: case 1094: case 1095: case 1096: case 1097: case 1098: case 1099: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1100: case 1101: case 1102: case 1103: case 1104: case 1105: case 1106: case 1107: case 1108: case 1109:
			  case 1110: case 1111: case 1112: case 1113: case 1114: case 1115: case 1116: case 1117: case 1118: case 1119: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // This receives the original oldVersion, so the delegate can decide for itself
				  // which of its own steps apply.
				  MGDatabaseManager.this.contentListDatabaseManager.onUpgrade(db, oldVersion);
			  }
			  case 1200: case 1201: case 1202: case 1203: case 1204: case 1205: case 1206: case 1207: case 1208: case 1209:
			  case 1210: case 1211: case 1212: case 1213: case 1214: case 1215: case 1216: case 1217: case 1218: case 1219:
			  case 1220: case 1221: case 1222: case 1223: case 1224: case 1225: case 1226: case 1227: case 1228: case 1229:
			  case 1230: case 1231: case 1232: case 1233: case 1234: case 1235: case 1236: case 1237: case 1238: case 1239: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1240: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "ALREADY_READ_CONTENTS_LIST", "WORK_ID")) {
					  db.execSQL("ALTER TABLE ALREADY_READ_CONTENTS_LIST ADD WORK_ID text;");
				  }
			  }
			  case 1241: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "PURCHASED_SUBSCRIPTION_INFO", "IS_HOLD_ACCOUNT")) {
					  db.execSQL("ALTER TABLE PURCHASED_SUBSCRIPTION_INFO ADD IS_HOLD_ACCOUNT text;");
				  }
			  }
			  case 1242: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1243: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  db.execSQL("CREATE TABLE IF NOT EXISTS RENTAL_OF_CONTENTS_LIST_USING_COIN (CID text primary key, WORK_ID text, PPV_RENTAL_RIGHTS_ID integer);");
			  }
			  case 1244: {
				  if (!hasColumn(db, "RENTAL_OF_CONTENTS_LIST_USING_COIN", "RENTAL_START_DATE")) {
					  db.execSQL("ALTER TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN ADD RENTAL_START_DATE text;");
				  }
				  if (!hasColumn(db, "RENTAL_OF_CONTENTS_LIST_USING_COIN", "RENTAL_STOP_DATE")) {
					  db.execSQL("ALTER TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN ADD RENTAL_STOP_DATE text;");
				  }
			  }
			  case 1245: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // フォントファイルをフォント用ディレクトリへ移動する
				  String fromFile = DownloadFont.gothicFontFile;
				  File from = new File(fromFile);
				  if(from.exists()){
					  File toDir = DownloadFont.getFontDir(context);
					  File to = new File(toDir, "libOTFShinGo.otf.enc");
					  from.renameTo(to);
				  }
				  // 旧設定のフォント名を設定値へ移行する
				  Object font = Config.getInstance().getWithDefault("fontname", null);
				  // instanceof also excludes null. "Serif" maps to 1 and "Sansserif" maps to 2.
				  // Any other string maps to 0. If the value is absent or not a String, the font
				  // setting is left unchanged.
				  if (font != null && font instanceof String) {
					  String fname = (String) font;
					  PublisPreferenceManager spman = PublisPreferenceManager.getInstance();
					  if(fname.equals("Serif")){
						  spman.set(R.string.setting_key_font, 1);
					  }else if(fname.equals("Sansserif")){
						  spman.set(R.string.setting_key_font, 2);
					  }else {
						  spman.set(R.string.setting_key_font, 0);
					  }
				  }
			  }
			  case 1246: case 1247: case 1248: case 1249: case 1250: case 1251: case 1252: case 1253: case 1254: case 1255:
			  case 1256: case 1257: case 1258: case 1259: case 1260: case 1261: case 1262: case 1263: case 1264: case 1265:
			  case 1266: case 1267: case 1268: case 1269: case 1270: case 1271: case 1272: case 1273: case 1274: case 1275:
			  case 1276: case 1277: case 1278: case 1279: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1280: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // This only sets a flag for later use. It is not undone if a later step in this
				  // upgrade throws.
				  SharedPreferences sharedPreferences = MGDatabaseManager.this.appContext.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
				  SharedPreferences.Editor edit = sharedPreferences.edit();
				  edit.putBoolean("IS_FORCE_GET_FCM_TOKEN", true);
				  edit.apply();
			  }
			  case 1281: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // Config に保存していた値を DB へ移行する
				  Integer processState = Config.getInstance().getIntegerWithDefault("AccountAuthProcessMediatorState",
						  AccountAuthEventObserver.ProcessState.FINISHED_SIGNOUT_PROCESS.ordinal());
				  MGDatabaseManager.this.putSetting("AccountAuthProcessMediatorState", String.valueOf(processState));
				  // If no id was saved, 1 is stored.
				  Integer lastNotifyId = Config.getInstance().getIntegerWithDefault("LAST_NOTIFY_ID", 1);
				  MGDatabaseManager.this.putSetting("LAST_NOTIFY_ID", String.valueOf(lastNotifyId));
				  Config config = Config.getInstance();
				  ArrayList notifications = null;
				  try {
					  // The catch covers only the cast to ArrayList. If a stored value of another
					  // type fails that cast, notifications stays null and the set is not
					  // migrated.
					  notifications = (ArrayList) config.getWithDefault("MGDownloadService.NOTIFICATIONS_KEY", null);
				  } catch (ClassCastException e) {
					  // 想定外の型で保存されている場合は移行しない
				  }
				  if (notifications != null) {
					  HashSet<String> notificationIds = new HashSet<>();
					  // The elements are not checked. Every element must be an Integer, or this
					  // loop throws and the whole upgrade rolls back.
					  for (Integer notificationId : (ArrayList<Integer>) notifications) {
						  notificationIds.add(String.valueOf(notificationId));
					  }
					  // A HashSet is used, so duplicate ids collapse into one entry.
					  MGDatabaseManager.this.putSettingSet("MGDownloadService.NOTIFICATIONS_KEY", notificationIds);
				  }
				  break;
			  }
			  // Reached for any oldVersion without a case, for example 1 to 12, 150 to 999 or 1120
			  // to 1199. The exception leaves the transaction unmarked, so nothing above is
			  // committed.
			  default: {
				  Log.e("PUBLIS", "MGDatabaseManager:onUpgrade() this database version is nothing.");
				  String message = "Database migration process is missing version " + oldVersion + " .";
				  RuntimeException runtimeException = new RuntimeException(message);
				  // The trace is printed before the throw, so it reaches the log even if a caller
				  // swallows the exception.
				  runtimeException.printStackTrace();
				  throw runtimeException;
			  }
		  }

		  // Reached only when the switch completes without throwing. This commits every step run
		  // above as one unit.
		  db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
	}
	}


	/**
	 * LAST_READ_CONTENTS テーブルのカラム
	 */
	public static final String[] CONTENT_LIST_COLUMNS = {
			  "WORK_ID",
			  "CONTENT_KIND",
			  "CONTENT_ID",
			  "IS_LAST_PAGE",
			  "NEXT_CONTENT_ID",
	  };

}
