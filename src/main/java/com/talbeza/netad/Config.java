/*
 * Process-wide settings table persisted with Java serialization. getInstance lazily reads it from
 * filePath, by default dataDir plus adconfig.plist. If that read fails, it deletes the file and
 * starts empty. store puts a value and then rewrites the whole table through save, which holds the
 * same Config.class lock as getInstance.
 */
package com.talbeza.netad;

import com.talbeza.android.sh_hanadan.common.SLIM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * 設定値クラス
 */
public class Config extends Hashtable {

	/**
	 * インスタンス
	 */
	public static Config instance;

	/**
	 * プロパティファイル パス
	 */
	public static String filePath;

	/**
	 * インスタンス取得
	 * @return instance
	 */
	public static Config getInstance() {

		synchronized(Config.class) {
			if (instance != null) {
				return instance;
			}

			// Another file is used only if filePath is assigned before the first getInstance call.
			if (filePath == null) {
				filePath = SLIM.dataDir + "adconfig.plist";
			}

			Config s = load();
			if (s == null) {
				new File(filePath).delete();
				instance = new Config();
			} else {
				instance = s;
			}
			return instance;
		}
	}

	/**
	 * 設定読み込み
	 * @return Config（失敗時は null）
	 */
	public static Config load() {

		Config s = null;
		ObjectInputStream ois = null;
		InputStream is = null;

		try {
			is = new FileInputStream(filePath);
			ois = new ObjectInputStream(is);
			// Any failure, such as a missing file or a wrong class, is printed and yields null. A
			// close failure also turns a good read into null.
			s = (Config)ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
					s = null;
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					s = null;
				}
			}
		}
		return s;
	}

	/**
	 * 設定保存
	 * @return true:成功
	 */
	public boolean save() throws IOException {

		boolean res = false;
		synchronized(Config.class) {
			OutputStream os = null;
			ObjectOutputStream oos = null;
			// Open and write exceptions reach the caller after the streams are closed, while close
			// failures only make the result false.
			try {
				os = new FileOutputStream(filePath);
				oos = new ObjectOutputStream(os);
				oos.writeObject(this);
				res = true;
			} finally {

				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
						res = false;
					}
				}

				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
						res = false;
					}
				}
			}

		}
		return res;
	}

	/**
	 * 設定情報を参照する
	 * @param key キー
	 * @param def デフォルト（使用されない）
	 * @return 設定値（未設定の場合は null）
	 */
	public Object lookup(String key, Object def) {

		Object obj = null;
		try {
			// def is ignored, and a null key yields null instead of throwing.
			obj = get(key);
		} catch (NullPointerException e) {} // Hashtable は null キーを受け付けない

		return obj;
	}

	/**
	 * 設定保存
	 * @param key キー
	 * @param value 保存するオブジェクト
	 * @return 保存成否
	 */
	public boolean store(String key, Object value) {

		boolean res = false;

		// Hashtable rejects null keys and values, so such calls return false and change nothing.
		if(key != null && value != null) {
			put(key, value);

			try {
				res = save();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Returns false when writing the file failed; the in-memory put still remains.
		}
		return res;
	}
}
