/*
 * Holds stateless static helpers that split slash-separated paths into name, base name and
 * extension, sort file names into type codes by suffix, and build File and Uri values; isImageZip
 * combines getFileType and isHiddenFile to decide whether a zip archive holds images rather than
 * text.
 */
package org.openintents.filemanager.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileUtils {

	public static final int FILE_TYPE_OTHER = 0;

	public static final int FILE_TYPE_TEXT = 1;
	public static final int FILE_TYPE_IMAGE = 2;
	public static final int FILE_TYPE_PDF = 3;
	public static final int FILE_TYPE_ZIP = 4;
	public static final int FILE_TYPE_JSON = 5;
	public static final int FILE_TYPE_HTML = 6;
	public static final int FILE_TYPE_EPUB = 7;

	/**
	 * Returns true only for a .zip path whose visible, non-directory entries include at least one
	 * image and no .txt entry before the scan ends; e.g. entries "a.jpg", "b.png" give true, while
	 * "a.jpg", "notes.txt" give false.
	 */
	public static boolean isImageZip(String path){
		if (getFileType(path) != FileUtils.FILE_TYPE_ZIP) {
			return false;
		}
		// 画像があればtrue
		int count = 0;
		ZipFile zipFile = null;
		try {
			// Entry names are decoded as Shift_JIS, so the suffix checks below see correctly
			// decoded names.
			zipFile = new ZipFile(new File(path), "shift_jis", true);
			Enumeration<?> enumeration = zipFile.getEntries();
			while (enumeration.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) enumeration.nextElement();
				if (entry.isDirectory()){
					continue;
				}
				String entryName = entry.getName();
				if(isHiddenFile(entryName)){
					continue; // 隠しファイルはスキップ
				}
				int filetype = getFileType(entryName);
				if (filetype == FILE_TYPE_IMAGE) {
					count++;
				} else if (filetype == FILE_TYPE_TEXT) {
					// The finally block below still closes the archive on this early return.
					return false;
				}
			}
		} catch (IOException e) {
			// After an I/O failure, the images counted so far still decide the result, so an
			// unreadable zip gives false.
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(count > 0) {
			return true;
		}
		return false;
	}

	/*
	* Return the filename portion of a path, or null if the path is null
	*/
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}

		int slashindex;
		// Backslashes count as separators too, so "dir\\a.txt" gives "a.txt", and a trailing slash
		// gives "".
		path=path.replace('\\', '/');
		slashindex=path.lastIndexOf("/");
		if (slashindex==-1) slashindex=0;
		else slashindex++;
		return path.substring(slashindex,path.length());
	}

	/*
	* Return the filename portion of a path, without the extension. Return null if the path is null
	*/
	public static String getBaseName(String path) {
		if (path == null) {
			return null;
		}

		int slashindex;
		int dotindex;
		path=path.replace('\\', '/');
		slashindex=path.lastIndexOf("/");
		if (slashindex==-1) slashindex=0;
		else slashindex++;
		dotindex=path.lastIndexOf(".");
		// A dot before the last separator belongs to a directory, so "a.b/c" yields "c" rather
		// than a cut name.
		if (dotindex==-1 || dotindex<slashindex) dotindex=path.length();
		return path.substring(slashindex, dotindex);
	}

	/*
	* Return the extension portion of a file name, INCLUDING THE DOT: ("a.bc"->".bc"). Return null if the path is null
	*/
	public static String getExtension(String path) {
		if (path == null) {
			return null;
		}

		int dotindex;
		// Slashes are not considered here, so "a.b/c" gives ".b/c", and a name without a dot gives
		// "".
		dotindex=path.lastIndexOf(".");
		if (dotindex>=0) return path.substring(dotindex);
		else return "";
	}

	/*
	* Return the child file with name child from the file parent
	*/
	public static File getChildFile(File parent, String child) {
		return getChildFileFromPath(parent.getAbsolutePath(), child);
	}
	public static File getChildFileFromPath(String parent, String child) {
		// A separator is added only when parent lacks a trailing '/', so "/sd/" and "/sd" both
		// give "/sd/x".
		return new File(parent + ((parent.endsWith("/")) ? "" : "/") + child);
	}

	/*
	* Return the type of file
	*/
	public static int getFileType(final String filename) {
		// Matching ignores case, so "A.JPG" is an image; a null filename throws
		// NullPointerException.
		String fileNameLowerCase = filename.toLowerCase();
		if(fileNameLowerCase.endsWith(".jpg") || fileNameLowerCase.endsWith(".jpeg") || fileNameLowerCase.endsWith(".png")) {
			return FILE_TYPE_IMAGE;
		} else if(fileNameLowerCase.endsWith(".zip")) {
			return FILE_TYPE_ZIP;
		} else if(fileNameLowerCase.endsWith(".pdf")) {
			return FILE_TYPE_PDF;
		} else if(fileNameLowerCase.endsWith(".txt")) {
			return FILE_TYPE_TEXT;
		} else if(fileNameLowerCase.endsWith(".json")) {
			return FILE_TYPE_JSON;
		} else if(fileNameLowerCase.endsWith(".epub")) {
			return FILE_TYPE_EPUB;
		} else if(fileNameLowerCase.endsWith(".html") || fileNameLowerCase.endsWith(".htm") || fileNameLowerCase.endsWith(".xhtml")) {
			return FILE_TYPE_HTML;
		} else {
			return FILE_TYPE_OTHER;
		}
	}

	/*
	 * Return a Uri
	 */
	public static Uri getUri(File file) {
		if (file != null) {
			return Uri.fromFile(file);
		}
		return null;
	}

	public static boolean isHiddenFile(String filePath){
		// Only the final path segment is tested, so "dir/.hidden" counts as hidden while "dir"
		// itself does not.
		int slashIndex = filePath.lastIndexOf('/');
		if(slashIndex >= 0){
			filePath = filePath.substring(slashIndex + 1);
		}
		if(filePath.startsWith(".") || filePath.indexOf("__MACOSX") >= 0 || filePath.equals("LOST.DIR")) {
			return true;
		}
		return false;
	}
}
