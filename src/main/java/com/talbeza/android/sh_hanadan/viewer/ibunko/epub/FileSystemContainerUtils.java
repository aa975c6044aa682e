/*
 * Decrypts ".enc" files stored under one content directory and keeps a queue of files that still
 * need downloading, reporting the oldest pending name to a listener. openInputStream calls
 * decryptFile, which asks the listener whether the file is present, verifies it with the content
 * checker, reads it and tries up to three keys. When nothing comes back, openInputStream queues
 * the ".enc" name through pushTarget. handleDownloadNotify reacts to connection and download
 * events by removing finished entries and announcing the queue's tail again. openInputStream,
 * handleDownloadNotify, getCurrentTarget and both setters take stateLock, which is reentrant, so
 * the locked methods can call pushTarget and isDownloadTarget while holding it.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko.epub;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * コンテント内の暗号化ファイルを復号して提供し、<br>
 * 未ダウンロードのファイルをダウンロード対象として通知する
 */
public class FileSystemContainerUtils {

    /** Epub3かどうかを表す：<br> */
    public final transient boolean isEpub3;

    /** コンテントのディレクトリ：<br> */
    public final transient String directory;

    /** コンテントキー：<br> */
    public final transient String contentKey;

    /** fallbackHexKey：<br> */
    public final transient String fallbackKey;

    /** ディレクトリに対応する鍵データ */
    public final transient byte[] containerKeyData;

    /** MGFileManager：<br> */
    public final transient MGFileManager fileManager;

    /**
     * Supplies the per-directory license bytes, which the constructor reads once into
     * containerKeyData.
     */
    public final transient MGPurchaseContentsManager purchaseContentsManager;

    /** ContentCheckUtil:<br> */
    public transient volatile ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;

    /** 状態ロック：<br> */
    public final transient ReentrantLock stateLock = new ReentrantLock();

    /** NotifyDownloadTargetListener：<br> */
    public transient volatile NotifyDownloadTargetInterface notifyDownloadTargetListener = null;

    /** ダウンロード対象キュー：<br> */
    public final transient LinkedList<String> targetQueue = new LinkedList<String>();

    /** 最後に指定されたダウンロード対象：<br> */
    public transient volatile String lastTarget = null;


    /**
     *
     * @param contentKey コンテントキー
     * @param fallbackKey フォールバックキー
     * @param directory コンテントディレクトリ
     */
    public FileSystemContainerUtils(final MGPurchaseContentsManager financeManager, final MGFileManager fileManager,
                               final String contentKey,
                               final String fallbackKey, final String directory,final BookInfoUtils.FileMode mode){
        // This assignment must stay ahead of the license lookup at the end of the constructor,
        // because that lookup reads the field rather than the parameter.
        this.purchaseContentsManager = financeManager;
        this.fileManager = fileManager;
        this.contentKey   = contentKey;
        this.fallbackKey  = fallbackKey;
        this.directory    = directory;
        // Any mode other than FILEMODE_EPUB3 sends decryptFile down the decryptContent path
        // instead of decryptAesContent.
        this.isEpub3 = mode == BookInfoUtils.FileMode.FILEMODE_EPUB3;
        // The key data is fetched once from directory, so an instance serves a single content
        // directory for its whole lifetime.
        this.containerKeyData = purchaseContentsManager.getLicenseBytes(directory);

    }



    /**
     *  ダウンロード要求指定呼び出し<br>
     * @param target コンテント内ファイル名
     * @return ダウンロードできる状態の場合<br>
     */
    public final boolean isDownloadTarget(final String target) {
        if (target == null || target.length() == 0) {
            return false;
        }
        // With no listener every name is reported as not downloadable, so handleDownloadNotify
        // also ignores FINISH_DOWNLOAD.
        if (notifyDownloadTargetListener == null) {
            Log.w("PUBLIS", "FileSystemContainerUtils::mNotifyDownloadTargetListener is null");
            return false;
        }else if (notifyDownloadTargetListener.isTargetDownloadable(target)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Encファイルを復号する<br>
     * @param target encファイルのコンテント内ファイル名
     * @return 復号済みデータバイト列(復号ができない場合はnull)
     * @throws IOException IO処理失敗
     */
    public final byte[] decryptFile(final String target) throws IOException {

        // 対象ファイルのパスを組み立てる
        final String fileName = new StringBuilder(directory).append(File.separatorChar).append(target)
                .append(".enc").toString();

        // 対象ファイルがダウンロード済みかチェック
        if (notifyDownloadTargetListener == null
                || !notifyDownloadTargetListener.isTargetDownloadable(target + ".enc")) {
            // ダウンロード未済なのでnullを返す
            return null;
        }

        // 正規コンテントかチェック
        boolean isVerify = false;
        // Verification uses the full path. For example, directory "/data/book" and target
        // "text/p1.xhtml" give "/data/book/text/p1.xhtml.enc" when the separator is '/'. A missing
        // checker leaves isVerify false, so nothing decrypts until setContentCheckUtil has been
        // called.
        if (contentCheckUtil == null) {
            Log.w("PUBLIS", "FileSystemContainerUtils::mContentCheckUtil is null");
        } else {
            try {
                // An IOException from the checker is printed and treated as a failed check, so the
                // method returns null rather than throwing.
                isVerify = contentCheckUtil.verifyContent(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                isVerify = false;
            }
        }
        // A file that fails verification returns null just like one that is not downloaded;
        // openInputStream then queues it only if the listener reports it as not downloadable.
        if (!isVerify){
            return null;
        }

        //ファイルの読込
        byte[] encdata = fileManager.readFile(fileName);
        // Unlike the earlier checks, a read failure on a verified file is an error and propagates
        // as IOException.
        if (encdata == null ) {
            throw new IOException(String.format("FileSystemContainerUtils::# cannot load encfile",encdata));
        }
        //復号化
        byte[] decryptdata = null;

        // コンテントキーで復号する
        if(isEpub3) {
            // Keys are tried in a fixed order: contentKey, then a zero-length key, then
            // fallbackKey. The first non-null result wins, and a null result moves on to the next
            // key. contentKey must be non-null because getBytes is called on it unconditionally;
            // getBytes uses the default charset.
            decryptdata = MGNativeManager.decryptAesContent(encdata, containerKeyData, contentKey.getBytes());
        } else {
            decryptdata = MGNativeManager.decryptContent(encdata, containerKeyData, contentKey.getBytes());
        }
        if (decryptdata != null) {
            return decryptdata;
        }

        // 空のデータで復号する
        final byte[] empty = new byte[0];
        if(isEpub3) {
            decryptdata = MGNativeManager.decryptAesContent(encdata, containerKeyData, empty);
        } else {
            decryptdata = MGNativeManager.decryptContent(encdata, containerKeyData, empty);
        }
        if (decryptdata != null) {
            return decryptdata;
        }

        // フォールバックキーで復号する
        if(fallbackKey != null) {
            // When fallbackKey is null, decryptdata is still null from the zero-length attempt, so
            // the method throws below.
            if(isEpub3) {
                decryptdata = MGNativeManager.decryptAesContent(encdata, containerKeyData, fallbackKey.getBytes());
            } else {
                decryptdata = MGNativeManager.decryptContent(encdata, containerKeyData, fallbackKey.getBytes());
            }
        }
        // Reached with null only after every attempted key failed; this IOException reaches
        // openInputStream's caller without anything being queued.
        if (decryptdata == null) {
            // 復号できなかった
            throw new IOException(String.format("FileSystemContainerUtils::# cannot decrypt encfile",decryptdata));
        }
        return decryptdata;
    }

    /**
     * 現在のダウンロード対象を返す
     *
     * @return 現在のダウンロード対象。存在しない場合には<code>null</code>
     */
    public String getCurrentTarget() {
        String ret = null;
        stateLock.lock();
        try {
            // pushTarget adds new names at the front, so the last element is the oldest name still
            // pending. For example, pushing "a.enc" and then "b.enc" gives [b.enc, a.enc], and
            // this returns "a.enc".
            ret = targetQueue.isEmpty() ? null : targetQueue.getLast();
        } finally {
            stateLock.unlock();
        }
        return ret;
    }

    /**
     * ダウンロード状態の変化を処理する
     *
     * @param type 通知タイプ
     * @param target 通知内容
     * @return ダウンロード完了した対象をキューから削除できた場合は<code>true</code>
     */
    public boolean handleDownloadNotify(final DownloadNotifyType type, final String target) {
        boolean ret = false;
        stateLock.lock();
        try {
            switch (type) {

                // Clearing lastTarget lets the next pushTarget announce the current tail again,
                // even if the tail has not changed.
                case DISCONNECT: // 接続が切れた
                    // 最後に要求した対象をリセットする
                    resetLastTarget();
                    break;
                case CONNECTED:// 接続された
                    // Announces the tail after a connection, but only if it differs from
                    // lastTarget; a preceding DISCONNECT clears lastTarget, so the pending name is
                    // sent again.
                    pushTarget(null);
                    break;
                case FAIL_CHANGE_REQUEST:// 最後に送った要求を削除
                    resetLastTarget();
                    break;
                case FINISH_DOWNLOAD:// ダウンロードが完了
                    // Only a name the listener now reports as downloadable is removed, and ret is
                    // true only if it was actually queued. Pushing null then announces the next
                    // entry: [b.enc, a.enc] with "a.enc" finished leaves [b.enc] and notifies
                    // "b.enc".
                    if (isDownloadTarget(target) && targetQueue!=null) {
                        ret = targetQueue.remove(target);
                        pushTarget(null);
                    }
                    break;
                default:
                    break;
            }

        } finally {
            stateLock.unlock();
        }
        return ret;
    }

    /**
     * lastTargetの指定をリセットする(再び要求可能となる)
     */
    public final void resetLastTarget() {
        // Takes no lock itself; lastTarget is volatile, and the calls inside handleDownloadNotify
        // already hold stateLock.
        lastTarget = null;
    }



    /**
     * コンテント内のファイルを復号して開くストリームを返す。<br>
     * ファイルが無い場合はダウンロード対象に追加し IOException を投げる
     */
    public InputStream openInputStream(final String target) throws IOException {

        // The decrypt-and-queue sequence runs under stateLock, so a download notification cannot
        // change the queue between the availability check and the push.
        stateLock.lock();
        try {
            // targetを復号する
            final byte[] decryptData = decryptFile(target);
            // Null here means the file is not downloadable yet or failed verification; read and
            // key failures have already thrown.
            if (decryptData == null) {
                // ファイルが無いのでダウンロード対象キューに入れてIOExceptionを投げる
                if (target == null || target.length() == 0) {

                } else if (!isDownloadTarget(target + ".enc")) {
                    // Queues the ".enc" name, for example "text/p1.xhtml.enc" for "text/p1.xhtml",
                    // matching the names the listener is asked about. A name the listener already
                    // reports as downloadable is not queued.
                    pushTarget(target + ".enc");
                }
                // Thrown in every null case, including a null or empty target, for which nothing
                // is queued.
                throw new IOException("not exist open target file");
            } else {
                return new ByteArrayInputStream(decryptData);
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Puts target at the front of the queue unless it is null or already present, then tells the
     * listener about the tail if it differs from lastTarget. It returns true whenever a listener
     * exists and the queue is non-empty, even if no callback fired. The name is enqueued before
     * the listener check, so it stays queued when no listener is set. The method takes no lock;
     * the callers shown hold stateLock.
     */
    public final boolean pushTarget(final String target) {
        if(targetQueue == null){
            return false;
        }

        // The contains check skips duplicates, so requesting a queued file again neither moves it
        // nor adds a second entry.
        if (target != null && !targetQueue.contains(target)) {
            targetQueue.addFirst(target);
        }

        if (notifyDownloadTargetListener == null) {
            Log.w("PUBLIS", "FileSystemContainerUtils::NotifyDownloadTargetListener is null");
            return false;
        }

        if (targetQueue.isEmpty()) {
            return false;
        }

        boolean ret = false;
        try {
            final String lastElement = targetQueue.getLast();
            // Example: with lastTarget "a.enc" and queue [b.enc, a.enc], no callback fires. Once
            // "a.enc" is removed, the tail "b.enc" differs, so lastTarget becomes "b.enc" and
            // onTargetChanged("b.enc") fires once.
            if (!lastElement.equals(lastTarget)) {
                //対象ファイルに変化があったのでリスナーへ通知
                lastTarget = lastElement;
                notifyDownloadTargetListener.onTargetChanged(lastElement);
            }
            ret = true;
        } catch (NoSuchElementException e) {
            // targetQueueがemptyなもの
        }
        return ret;
    }

    /**
     * @param contentCheckUtil セットしたいContentCheckUtil
     */
    public void setContentCheckUtil(final ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil){
        // Set under stateLock so the swap cannot land in the middle of a locked decrypt; the field
        // is also volatile for reads outside the lock.
        stateLock.lock();
        try {
            this.contentCheckUtil = contentCheckUtil;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * @param listener セットする listener
     */
    public void setNotifyDownloadTargetListener(final NotifyDownloadTargetInterface listener){
        // Locked like setContentCheckUtil, so the listener cannot change while a locked call is
        // consulting it.
        stateLock.lock();
        try {
            notifyDownloadTargetListener = listener;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * PublisFileSystemContainerの変化通知タイプ
     */
    public enum DownloadNotifyType {
        /**
         * handleDownloadNotify acts on each constant. DISCONNECT and FAIL_CHANGE_REQUEST clear
         * lastTarget, CONNECTED re-announces the tail, and FINISH_DOWNLOAD dequeues a finished
         * file.
         */
        FINISH_DOWNLOAD, DISCONNECT, CONNECTED, FAIL_CHANGE_REQUEST
    }
    /**
     * PublisFileSystemContainerの要求定義
     */

    public interface PublisFileSystemContainerInterface {

        /**
         * 現在のダウンロード対象を返す
         *
         * @return 現在のダウンロード対象。存在しない場合には<code>null</code>
         */
        String getCurrentTarget();

        /**
         * ダウンロード状態の変化を通知する
         *
         * @param type 通知タイプ
         * @param target 通知内容
         * @return 処理を実行できた場合は<code>true</code>、その他の場合は<code>false</code>
         */
        boolean onDownloadNotify(DownloadNotifyType type, String target);

    }

    /**
     * PublisFileSystemが、ダウンロード対象のダウンロード完了を待つためのリスナー
     */

    public interface NotifyDownloadTargetInterface {

        /**
         * ダウンロード対象に変化があったことを通知する
         *
         * @param target ダウンロード対象
         */
        void onTargetChanged(String target);

        /**
         * ダウンロード要求指定呼び出し
         *
         * @param target コンテント内ファイル名
         * @return ダウンロードできる状態の場合<code>true</code>
         */
        boolean isTargetDownloadable(String target);
    }
}
