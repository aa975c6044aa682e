/*
 * Wraps a FileSystemContainerUtils helper so that it can serve as a fixed-layout EPUB container.
 * The constructor builds the helper from the purchase manager, file manager, content key, target
 * expression, temp file extension and file mode, then attaches the download listener and the
 * content checker. Content reads, download notifications and current-target queries are all
 * forwarded to the helper. close() shuts the base container first and then detaches the listener
 * and the checker, so the helper holds neither after closing.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko.container;

import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_hanadan.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * パブリス形式のファイルから固定配置epubコンテンツを開くためのコンテナです。
 */
public class PublisFixedLayoutEpubContainer extends AbstractFixedLayoutEpubContainer implements FileSystemContainerUtils.PublisFileSystemContainerInterface {
    /**
     * Owns every file access and download callback for this container; it is created once per
     * instance.
     */
    public final FileSystemContainerUtils containerUtils;

    public PublisFixedLayoutEpubContainer(MGPurchaseContentsManager purchaseManager, MGFileManager fileManager,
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
        try {super.close();}
        catch (IOException e) {
            // An IOException from the base close is only logged, so the listener and checker below
            // are still detached.
            e.printStackTrace();
        }
        containerUtils.setNotifyDownloadTargetListener(null);
        containerUtils.setContentCheckUtil(null);
    }

    // オーバーライドされたメソッド
    @Override
    public InputStream openContent(String path) throws IOException {
        // Reads go through the helper, which resolves the path against the content it was built
        // with.
        return containerUtils.openInputStream(path);
    }
}
