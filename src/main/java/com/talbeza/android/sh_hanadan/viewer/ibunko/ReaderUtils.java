/*
 * Prepares the content behind a content ID for reading and sorts file modes for the viewers. It
 * builds the paths of the encrypted file, the license and the temp file, and checks that content
 * is present and usable. Encrypted packages are decrypted into a shared tmp directory by native
 * calls. The result is then located by FileMode ordinal. validateContent, getFullPath2,
 * getEpubMainTextPath and decryptHtmlFile call one another. Once a temp file exists, later calls
 * reuse it instead of decrypting again. Several methods are synchronized on the class, so their
 * decrypt steps run one at a time.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils.FileMode;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerConfig;
import com.talbeza.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 *  EPUBファイルに関する処理を行う
 *
 */
public class ReaderUtils {

    /**
     * コンテンツの状態をチェックする.
     *
     * @param touchInsId    コンテンツID
     * @return 0 正常 <BR>
     *         -1 ファイルパスが取得できない <BR>
     *         -2 FileManagerがnull <BR>
     *         -3 コンテンツが利用できない <BR>
     *         -4 空き容量不足 <BR>
     *         -5 暗号化ファイルまたはライセンスファイルが存在しない
     */
    public static synchronized int validateContent(String touchInsId, MGFileManager fileManager,
            MGPurchaseContentsManager purchaseContentsManager, String drmPath, String param, FileMode fileMode) {
        // path is reused, first for the encrypted file and then for the license file.
        String  path;
        String  fullPath;
        boolean notFound = false;

        // A null file manager is rejected before any path is built, giving -2.
        if (fileManager == null) {
            return -2;
        }
        // Builds "<id>/<id>[.epub].enc" with the platform separator; for example, ID "123" in EPUB
        // mode gives "123/123.epub.enc" and in other modes "123/123.enc".
        StringBuilder sb = new StringBuilder(touchInsId);
        sb.append(File.separatorChar);
        sb.append(touchInsId);
        if (fileMode == FileMode.FILEMODE_EPUB) {
            sb.append(".epub");
        }
        String plainFilePath = sb.append(".enc").toString();
        // The size of the file at this full path is what the free-space check must fit into the
        // data area.
        String internalPath = MGFileManager.toFullPath(plainFilePath, true);
        // Returns -4 when the data area lacks room for a file of that size.
        if (!FileUtils.hasFreeSpaceInData(MGFileManager.fileSize(MGFileManager.toFile(internalPath)))) {
            return -4;
        }

        // 暗号化ファイルのチェック対象となるファイル形式以外はここで終了
        int ordinal = fileMode.ordinal();
        // Only ordinals 0, 3, 11 and 13 go on to the encrypted-file and license checks; every
        // other mode counts as valid here.
        if (ordinal != 0 && ordinal != 3 && ordinal != 11 && ordinal != 13) {
            return 0;
        }

        path = getEncFilePath(touchInsId, fileMode);
        boolean isExist = fileManager.exists(path);
        path = touchInsId + File.separatorChar + "license";
        path = MGFileManager.toFullPath(path, false);
        // Both the encrypted file and "<id>/license" must exist; if either is missing the result
        // is -5.
        isExist = isExist && fileManager.exists(path);
        if (!isExist) {
            return -5;
        }

        // An IOException from the availability check and a negative answer both end as -3.
        try {
            String path2 = getEncFilePath(touchInsId, fileMode);
            ContentCheckUtil ccUtil = new ContentCheckUtil(fileManager);
            isExist = ccUtil.isContentAvailable(path2);
            if (!isExist) {
                notFound = true;
            }
        } catch (IOException e) {
            return -3;
        }

        if (notFound)
            return -3;

        // For some modes getFullPath2 decrypts into tmp as a side effect; null maps to -1 and an
        // empty string maps to -3.
        fullPath = getFullPath2(touchInsId, fileManager, purchaseContentsManager, drmPath, param, fileMode);
        if (fullPath == null) {
            return -1;
        }
        if (fullPath.length() == 0) {
            return -3;
        }

        return 0;
    }

    /**
     * 暗号化ファイルを復号化し作成する.
     * @param tgtPath 書き出し先のtmpファイルパス
     * @param touchInsId コンテンツID
     * @param fileManager FileManagerのインスタンス
     * @param purchaseMgr PurchaseContentsManagerのインスタンス
     */
    public synchronized static void decryptEpubFile(String tgtPath, String touchInsId, MGFileManager fileManager, MGPurchaseContentsManager purchaseMgr, String drmPath, String param, FileMode fileMode) {
        // 以前のtmpファイルがあれば削除する
        if (fileManager.exists(tgtPath)) {
            // Deletes any stale temp output, so the decrypt below writes a fresh file.
            MGFileManager.delete(tgtPath);
        }

        // 復号化用のライセンスを取得
        byte[] license = MGContentsManager.readLicenseBytes(touchInsId, fileManager);
        if (license == null) {
            Log.e("PUBLIS", "# decEPUBFile license is null");
            return;
        }

        // EPUBファイルを復号化し、tmpディレクトリに格納
        String encFilePath = getEncFilePath(touchInsId, fileMode);
        // The drmPath bytes are tried as the key first and param as a fallback; a failure is only
        // logged, so callers must check the target file themselves.
        boolean result = MGNativeManager.decryptWithKeys(license, drmPath.getBytes(), encFilePath, tgtPath);
        if (!result) {
            if (param != null){
                if (!MGNativeManager.decryptWithKeys(license, param.getBytes(), encFilePath, tgtPath)) {
                    Log.e("PUBLIS", "# decode is failed");
                }
            } else {
                Log.e("PUBLIS", "# decode is failed");
            }
        }
    }

    /**
     * コンテンツIDより暗号化ファイル名を取得
     * @param touchInsId コンテンツID
     */
    public static String getEncFilePath(String touchInsId, FileMode fileMode) {
        // Same "<id>/<id>[.epub].enc" layout as in validateContent, resolved with the false flag.
        StringBuilder sb = new StringBuilder(touchInsId);
        sb.append(File.separatorChar);
        sb.append(touchInsId);
        if (fileMode == FileMode.FILEMODE_EPUB) {
            sb.append(".epub");
        }
        sb.append(".enc");
        return MGFileManager.toFullPath(sb.toString(), false);
    }

    /**
     * コンテンツIDより一時ファイルパスを取得
     * @param touchInsId コンテンツID
     */
    public static String getTempFilePath(String touchInsId, FileMode fileMode) {
        // Gives "tmp/<id>_" plus ".epub" in EPUB mode, for example "tmp/123_.epub"; other modes
        // get no extension.
        StringBuilder sb = new StringBuilder("tmp");
        sb.append(File.separatorChar);
        sb.append(touchInsId + "_");
        if (fileMode == FileMode.FILEMODE_EPUB) {
            sb.append(".epub");
        }
        return MGFileManager.toFullPath(sb.toString(), true);
    }

    /**
     * コンテンツIDよりEPUBの本文ファイルパスを取得
     * @param touchInsId コンテンツID
     */
    public static String getEpubMainTextPath(String touchInsId, MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, String drmPath, String param, FileMode fileMode) throws IOException {
        // A null purchase manager yields the empty string, which getFullPath2 passes back and
        // validateContent reads as unusable.
        if (purchaseContentsManager == null) {
            return "";
        }

        String fullPath = "";
        String path = getTempFilePath(touchInsId, fileMode);
        // Decrypts only when no temp file exists yet; an existing one is opened as is.
        if (!fileManager.exists(path)) {
            String dirPath = "tmp";
            MGFileManager.checkDirectory(dirPath, true);

            // 復号化用のライセンスを取得
            byte[] license = MGContentsManager.readLicenseBytes(touchInsId, fileManager);

            // ファイルのステータスチェックを行う
            int sts = validateContent(touchInsId, fileManager, purchaseContentsManager, drmPath, param, fileMode);
            // -1 (no path obtained) is tolerated and decryption goes on; any other nonzero status
            // returns "".
            if (sts != 0 && sts != -1) {
                return fullPath;
            }

            // EPUBファイルを復号化し、tmpディレクトリに格納
            String encFilePath = getEncFilePath(touchInsId, fileMode);
            // Same key order as decryptEpubFile: the drmPath bytes first, then param; failing both
            // returns "".
            boolean result = MGNativeManager.decryptWithKeys(license, drmPath.getBytes(), encFilePath, path);
            if (!result) {
                if (param != null) {
                    if(!MGNativeManager.decryptWithKeys(license, param.getBytes(), encFilePath, path)) {
                        return fullPath;
                    }
                } else {
                    return fullPath;
                }
            }
        }
        // Opens the decrypted output as a zip archive with Apache Ant's ZipFile.
        ZipFile zipFile = new ZipFile(new File(path), null, true);
        try {
            String entryName;
            Enumeration<ZipEntry> enumEntries = zipFile.getEntries();
            while (enumEntries.hasMoreElements()) {
                ZipEntry zipEntry = enumEntries.nextElement();
                entryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // The first non-directory entry named exactly "main.txt" wins. The result joins
                // the archive path and the entry name, for example ".../tmp/123_.epub/main.txt",
                // which points inside the archive. If no such entry exists, "" is returned.
                if (entryName.equals("main.txt")) {
                    fullPath = path + File.separatorChar + entryName;
                    break;
                }
            }
        } finally {
            // Closed in finally, so the archive handle is released even if the enumeration throws.
            zipFile.close();
        }

        return fullPath;
    }

    /**
     * Decrypts into the temp path and returns that path itself, not an entry inside it. It returns
     * "" on a null manager, a null drmPath, a null license, a failed status or a failed decrypt.
     */
    public static final String decryptHtmlFile(String touchInsId, MGFileManager fileMgr, MGPurchaseContentsManager purchaseMgr, String drmPath, String param, FileMode fileMode) {
        if ((purchaseMgr == null) || (drmPath == null)) {
            return "";
        }
        String dstPath = getTempFilePath(touchInsId, fileMode);
        if (!fileMgr.exists(dstPath)) {
            // 復号化用のライセンスを取得
            byte[] license = MGContentsManager.readLicenseBytes(touchInsId, fileMgr);
            if(license == null){
                Log.e("PUBLIS","decHTMLFile() license is null");
                return "";
            }

            // ファイルのステータスチェックを行う
            int sts = validateContent(touchInsId, fileMgr, purchaseMgr, drmPath, param,fileMode);
            // As in getEpubMainTextPath, only status 0 or -1 lets decryption go on.
            if (sts != 0 && sts != -1) {
                Log.e("PUBLIS","decHTMLFile() condision is bud");
                return "";
            }

            // EPUBファイルを復号化し、tmpディレクトリに格納
            String encFilePath = getEncFilePath(touchInsId,fileMode);
            boolean result = MGNativeManager.decryptWithKeys(license, drmPath.getBytes(), encFilePath, dstPath);
            if (!result) {
                if (param != null) {
                    if(!MGNativeManager.decryptWithKeys(license, param.getBytes(), encFilePath, dstPath)){
                        Log.e("PUBLIS","decHTMLFile() decode is failed");
                        return "";
                    }
                }else{
                    Log.e("PUBLIS","decHTMLFile() decode is failed");
                    return "";
                }
            }
	    }
        // An existing temp file is returned without being validated or decrypted again.
        return dstPath;
    }

    /**
     * コンテンツIDよりファイルパスを取得
     * @param touchInsId コンテンツID
     * @param purchaseContentsManager コンテンツマネージャ
     * @return String ファイルパス
     */
    public static String getFullPath2(String touchInsId, MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, String drmPath, String param, FileMode fileMode) {
        // Dispatches on the ordinal. 0 and 13 give the main.txt path inside the decrypted archive,
        // 3 gives the temp path without decrypting, 1 and 2 give the raw ID, and 4 to 10 resolve
        // the ID as a full path. 11 gives the decrypted temp file. Any other ordinal gives "".
        switch (fileMode.ordinal()) {
        case 0:
        case 13:
            try {
                return getEpubMainTextPath(touchInsId, fileManager, purchaseContentsManager, drmPath, param, fileMode);
            } catch (IOException e) {
                Log.e("PUBLIS", "getFullPath() " + e.getMessage());
            }
            // After a logged IOException, control falls through to the empty-string return.
            break;

        case 3:
            return getTempFilePath(touchInsId, fileMode);

        case 1:
        case 2:
            return touchInsId;

        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            return MGFileManager.toFullPath(touchInsId, false);

        case 11:
            return decryptHtmlFile(touchInsId, fileManager, purchaseContentsManager, drmPath, param, fileMode);

        default:
            Log.e("PUBLIS","getFullPath() Unsupported file type.");
            break;
        }
        return "";
    }

    /**
     * Viewer(ReaderView)で表示可能なコンテンツか否かをファイル形式とカテゴリーで判断する。
     * @param lItem コンテンツアイテム
     * @return true･･･表示可能、false・・・表示不可
     */
    public static final boolean isViewableInViewer(final MGOnlineContentsListItem lItem) {
        // The mode is derived from the item together with its renewableCount.
        final FileMode fileMode = BookInfoUtils.getFileMode(lItem, lItem.renewableCount);
        // Ordinals 4, 6, 7, 9 and 10 are viewable here. 8 is viewable unless its category is
        // NOVEL, the opposite of the ordinal 8 rule in isPaginatedFormat.
        switch (fileMode.ordinal()) {
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                return true;
            case 8:
                // カテゴリーが小説のものはここでは閲覧できない
                return BookInfoUtils.getCategory(lItem) != BookInfoUtils.Category.NOVEL;
            default:
                return false;
        }
    }

    /**
     * ファイル形式とカテゴリーよりページ形式のコンテンツか否かを判定する
     * @param lItem コンテンツアイテム
     * @return true･･･ページ形式のコンテンツ、false・・・上記以外の形式のコンテンツ
     */
    public static final boolean isPaginatedFormat(final MGOnlineContentsListItem lItem) {
        final FileMode fileMode = BookInfoUtils.getFileMode(lItem, lItem.renewableCount);
        // Ordinals 0, 3, 5 and 13 are paginated. 8 counts as paginated only for NOVEL items, so
        // each ordinal 8 item matches exactly one of the two methods.
        switch (fileMode.ordinal()) {
            case 0:
            case 3:
            case 5:
            case 13:
                return true;
            case 8:
                // カテゴリーが小説ならtrue
                return BookInfoUtils.getCategory(lItem) == BookInfoUtils.Category.NOVEL;
            default:
                return false;
        }
    }


    public static boolean isSupportedForCategory(final FileMode fileMode, final BookInfoUtils.Category category) {
        // Works from the mode and the category directly, not from a list item, so callers can
        // check support before an item exists.
        switch (fileMode.ordinal()) {
            // どのカテゴリーでも閲覧できるもの
            case 0:
            case 1:
            case 3:
            case 5:
            case 7:
            case 11:
            case 13:
                return true;

            // カテゴリーが小説のコンテンツのみ閲覧できるもの
            case 8:
                // For ordinal 8 only NOVEL is supported, while isViewableInViewer accepts ordinal
                // 8 only for non-NOVEL items.
                return category == BookInfoUtils.Category.NOVEL;

            default:
                return false;
        }
    }

    public static boolean isHorizontalScroll(final MGOnlineContentsListItem lItem) {
        // Every item that is not vertical counts as horizontal, including every mode other than
        // ordinals 9 and 10.
        return !ReaderUtils.isVerticalScroll(lItem);
    }

    public static boolean isVerticalScroll(final MGOnlineContentsListItem lItem) {
        // Only ordinals 9 and 10 can scroll vertically; all other modes return false.
        if (!ReaderUtils.isEpub3OrJpegFormat(lItem)) {
            return false;
        }
        // The first page-alignment-direction tag is upper-cased and matched to an enum constant;
        // for example, "vertical" becomes VERTICAL. A missing tag uses the default direction.
        final String verticalDirKey = lItem.getFirstTagName(SLIM_CONFIG.TagGroupType.PAGE_ALIGNMENT_DIRECTION);
        final ViewerConfig.ScrollDirectionType directionType;
        if (verticalDirKey == null) {
            directionType = ViewerConfig.DEFAULT_SCROLL_DIRECTION;
        } else {
            ViewerConfig.ScrollDirectionType directionTypeTmp = ViewerConfig.DEFAULT_SCROLL_DIRECTION;
            try {
                // An unknown tag value throws IllegalArgumentException, which is swallowed so the
                // default direction stays.
                directionTypeTmp = ViewerConfig.ScrollDirectionType.valueOf(verticalDirKey.toUpperCase());
            } catch (IllegalArgumentException e) {
            }
            directionType = directionTypeTmp;
        }
        return directionType == ViewerConfig.ScrollDirectionType.VERTICAL;
    }

    public static boolean isEpub3OrJpegFormat(final MGOnlineContentsListItem lItem) {
        final FileMode fileMode = BookInfoUtils.getFileMode(lItem, lItem.renewableCount);
        final int ordinal = fileMode.ordinal();
        // Only ordinals 9 and 10 qualify.
        return ordinal == 9 || ordinal == 10;
    }

}
