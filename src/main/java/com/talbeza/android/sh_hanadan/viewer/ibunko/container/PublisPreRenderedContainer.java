/*
 * Wraps a FileSystemContainerUtils helper so that it can serve as a pre-rendered content
 * container, in the same way the fixed-layout container does. The constructor builds the helper
 * from the purchase, file and content parameters, then attaches the download listener and the
 * content checker. Content reads, download notifications and the current target are all delegated
 * to the helper. On close, the base container is shut first and the helper's listener and checker
 * are then set to null.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko.container;

import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_hanadan.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.bookreader.container.AbstractPreRenderedContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * パブリス形式のファイルから事前レンダリング済みコンテンツを開くためのコンテナです。
 */
public class PublisPreRenderedContainer extends AbstractPreRenderedContainer implements FileSystemContainerUtils.PublisFileSystemContainerInterface {
    /**
     * Owns all file reads and download handling for this container; it is created once in the
     * constructor.
     */
    public final FileSystemContainerUtils containerUtils;

    public PublisPreRenderedContainer(MGPurchaseContentsManager purchaseManager, MGFileManager fileManager,
                                      String contentKey, String targetExpression, BookInfoUtils.FileMode fileMode,
                                      String tmpFileExt, FileSystemContainerUtils.NotifyDownloadTargetInterface notifyDownloadListener,
                                      ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil) {
        super();
        containerUtils = new FileSystemContainerUtils(purchaseManager, fileManager, contentKey, targetExpression, tmpFileExt, fileMode);
        containerUtils.setNotifyDownloadTargetListener(notifyDownloadListener);
        containerUtils.setContentCheckUtil(contentCheckUtil);
    }

    @Override
    public boolean onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType notifyType, String downloadTarget) {
        return containerUtils.handleDownloadNotify(notifyType, downloadTarget);
    }

    @Override
    public String getCurrentTarget() {return containerUtils.getCurrentTarget();}

    @Override
    public void close() {
        try {
            // super.close() は IOException を宣言していないため、catch 節を成立させるための記述です
            if (false) {
                throw (IOException) null;
            }
            // If the base close throws an unchecked exception, it is not caught here, and the
            // detaching below is skipped.
            super.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // The listener and checker are cleared after the base close, so the helper keeps no
        // references to them once the container is closed.
        containerUtils.setNotifyDownloadTargetListener(null);
        containerUtils.setContentCheckUtil(null);
    }

    // オーバーライドされたメソッド
    @Override
    public InputStream openContent(String path) throws IOException {
        // Every content path is resolved and opened by the helper.
        return containerUtils.openInputStream(path);
    }
}
