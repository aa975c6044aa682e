/*
 * Shows the magazine viewer's page switcher: a bottom-anchored dialog with a Gallery of page
 * thumbnails, where tapping an item asks the viewer to move to that page and closes the dialog.
 * The adapter builds each item view. When a thumbnail is not cached, it shows a placeholder and
 * queues the page index for a background loader thread. That thread reads and unpacks the page
 * file through the activity's helpers, decodes a downsampled RGB_565 bitmap into a size-capped
 * cache, and posts RELOAD_MSG to the handler. The handler calls notifyDataSetChanged on its own
 * looper once the load queue is empty. Gallery positions map to page indices one to one, or
 * doubled in two-page mode, which applies when landscape scroll is off and the native display mode
 * is not 0. onStop depends on onCreate having built the adapter, because the adapter starts the
 * loader thread; onStop stops and joins that thread and clears the cache.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.WindowUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * マガジンビューア用ページスイッチャダイアログクラス
 * ページスイッチャの機能を提供する
 */
public class PageSwitcherDialog extends Dialog implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	/**
	 * ギャラリービュー用のアダプタ。
	 * 各ページの番号/サムネイルビットマップ、等のデータを保持する。
	 */
	public class GalleryBitmapAdapter extends BaseAdapter {
        /** サムネイルアイテムのクラス */
        public class ThumbnailItem {
            /** ページ番号 */
            public final int pageNo;
            /** ページのサムネイルビットマップ */
            public final Bitmap bitmap;
            /**
             * Pairs a page index (not a gallery position) with its decoded thumbnail; getItem
             * searches the cache by this index.
             */
            public ThumbnailItem(int pageNo, Bitmap thumbnailBitmap) {
                this.pageNo = pageNo;
                bitmap = thumbnailBitmap;
            }
        }
		/**
		 * ページサムネイル読み込み用のクラス
		 */
		public class ThumbnailLoaderItem {
	        /**
	         * Page index to load, as produced by getPageIndex, so in two-page mode it is twice the
	         * gallery position, plus one for the right page.
	         */
	        public final int pageNo;
	        public ThumbnailLoaderItem(int pageNo) {
	            this.pageNo = pageNo;
	        }
		}

		/**
		 * ページサムネイル読み込み用のスレッドクラス
		 */
        public final class ThumbnailLoaderThread extends Thread {

            /**
             * Pending loads, newest first; guarded by this thread object's monitor, which enqueue,
             * run and refresh all lock.
             */
            public final ArrayList<ThumbnailLoaderItem> queue = new ArrayList<ThumbnailLoaderItem>();
            /** stopフラグ */
            public volatile boolean stopped = false;
            /** 表示されているアイテム数 */
            public volatile int visibleCount = thumbnailCount;

            /**
             * 読み込み要求をキューの先頭に追加する。
             * キューが一杯の場合は選択位置から最も遠い要求を捨てる
             */
            public synchronized void enqueue(ThumbnailLoaderItem loaderItem, int display_mode) {
                // すでにあるアイテムのロードは無視する
                for (ThumbnailLoaderItem item: queue) {
                    if (item.pageNo == loaderItem.pageNo) {
                        return;
                    }
                }
                // The queue is trimmed only when it holds more than visibleCount entries, so with
                // a constant visibleCount of 5 it settles at 6: at size 5 nothing is dropped and
                // the add makes 6; at size 6 one is dropped and one added.
                if (visibleCount < queue.size()) {
                    // キューの中に優先度の一番低い項目を捨てる
                    int selectedPosition = getDialog().gallery.getSelectedItemPosition();
                    // Converts the gallery position to a page index the same way getPageIndex
                    // does, so that distances compare like with like.
                    if (!useLandscapeScroll && display_mode != 0) {
                        selectedPosition *= 2;
                    }
                    // Evicts the queued page farthest from the selection; on ties the earliest
                    // (newest) one found is kept as farthest. Example: selection 4 in two-page
                    // mode gives 8; among queued pages 2, 9 and 15, page 15 (distance 7) is
                    // removed.
                    ThumbnailLoaderItem farthest = queue.get(0);
                    int maxDist = Math.abs(farthest.pageNo - selectedPosition);
                    for (ThumbnailLoaderItem item : queue) {
                        int dist = Math.abs(item.pageNo - selectedPosition);
                        if (dist> maxDist) {
                            maxDist = Math.abs(item.pageNo - selectedPosition);
                            farthest = item;
                        }
                    }
                    queue.remove(farthest);
                }
                // キューの先頭に優先的にロードする
                queue.add(0, loaderItem);
                // Wakes the loader thread if it is blocked in wait() on an empty queue.
                notifyAll();
            }

            /**
             * バイト列からサムネイル用に縮小したビットマップをデコードする
             */
            public final Bitmap decodeBitmap(byte[] buff) {
                // 画像サイズのみ取得する
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // First pass reads only the image bounds (inJustDecodeBounds), so no pixel memory
                // is allocated.
                opt.inScaled = false;
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(buff), null, opt);

                // 縦横の大きい方がサムネイルの高さに近づくよう2のべき乗で縮小する
                int scale = (int)Math.pow(2, Math.round(Math.log((double) (imageHeight)/Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));
                // Second pass decodes with inSampleSize; a fresh Options object drops
                // inJustDecodeBounds from the first pass.
                ByteArrayInputStream bs = new ByteArrayInputStream(buff);
                opt = new BitmapFactory.Options();
                opt.inSampleSize = scale;
                opt.inScaled = false;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeStream(new BitmapUtils.PatchInputStream(bs), null, opt);
            }

            /** サムネイルビットマップデコードメインループ */
            @Override
            public void run() {
                // Loops until stopped: take the newest request, read and unpack the page, decode
                // it, store it in the cache, then ask for a refresh.
                ThumbnailLoaderItem loaderItem = null;

                while (true) {
                    // The display mode is read once per iteration, before blocking, and is reused
                    // below to find the cache's centre page.
                    int display_mode = getDialog().activity.glView.nativeGetDisplayMode();
                    // Control thread execution.
                    synchronized (this) {
                        // Takes the head of the queue if there is one; otherwise it waits.
                        // Interrupts are ignored, and only the stopped flag ends the wait with no
                        // item.
                        while (true) {
                            if (!queue.isEmpty()) {
                                loaderItem = queue.get(0);
                                queue.remove(loaderItem);
                                break;
                            } else {
                                try {
                                    wait();
                                } catch (InterruptedException ie) {
                                    //nothing
                                }
                                if (stopped) {
                                    loaderItem = null;
                                    break;
                                }
                            }
                        }
                    }
                    // Also covers the case where an item was taken but onStop has set stopped in
                    // the meantime; that item is then dropped.
                    if (stopped) {
                        break;
                    }

                    //読み込んだサムネイルのピットマップを取得する
                	byte[] buff = null;
                    try {
						// A null result (file not accepted, or no key combination worked) or an
						// IOException drops this page without caching it or refreshing.
						buff = GalleryBitmapAdapter.this.loadDecryptedPage(GalleryBitmapAdapter.this, loaderItem.pageNo);
                        if (buff == null) {
                            continue;
                        }
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
                    //バッファからサムネイルのピットマップを読み込む
                    Bitmap bitmap = decodeBitmap(buff);
                    //新しく読み込んだサムネイルのピットマップをキャッシュに追加する
                    ThumbnailItem thumbnailItem = new ThumbnailItem(loaderItem.pageNo, bitmap);
                    // The cache is written under the adapter's lock, which is the same lock that
                    // getItem and getCount hold while the UI thread reads it.
                    synchronized (GalleryBitmapAdapter.this) {
                        // When the cache is full, the entry farthest from the selected page is
                        // evicted before the new one is added, so the size stays at cacheSize.
                        // Example: centre 10, cached pages 3, 12 and 18; page 18 (distance 8) is
                        // evicted.
                        if (thumbnails.size() >= cacheSize) {
                            // キャッシュの上限に達していればキャッシュの一番遠いものを削除する
                            int center = getPageIndex(getDialog().gallery.getSelectedItemPosition(), display_mode);
                            ThumbnailItem farthest = thumbnails.get(0);
                            int maxDist = Math.abs(farthest.pageNo - center);
                            for (ThumbnailItem item : thumbnails) {
                                int dist = Math.abs(item.pageNo - center);
                                if (dist> maxDist) {
                                    maxDist = Math.abs(item.pageNo - center);
                                    farthest = item;
                                }
                            }
                            thumbnails.remove(farthest);
                        }
                        thumbnails.add(thumbnailItem);
                    }
                    // Rechecked after the slow load, so that a stop requested meanwhile does not
                    // post a refresh.
                    if (stopped) {
                        break;
                    }
                    // ページの読み込みが完了したのでリフレッシュ
                    requestRefresh();
                }
            }

            /** start()をオーバライドして、起動前にstopフラグをリセットする */
            @Override
            public void start() {
                // Clears the stop flag before the thread begins running.
                stopped = false;
                super.start();
            }
        }
		/** サムネイル読み込み用のスレッドインスタンス */
		public final ThumbnailLoaderThread loaderThread;
		/** 現在のコンテキスト */
        public final Context context;
        /** inflater */
        public final LayoutInflater inflater;
        /** サムネイルItemのリスト */
        public final List<ThumbnailItem> thumbnails;
        /** 最大表示数 */
        public int thumbnailCount = 5;
        /** 最大キャッシュサイズ */
        public int cacheSize = 20;
        /** 読み込み中に表示するビットマップ */
        public Bitmap loadingBitmap = null;
        /** 1ページ分の枠用ビットマップ */
        public Bitmap emptyBitmap = null;
        /** 2ページ分の枠用ビットマップ */
        public Bitmap emptyDoubleBitmap = null;
        /**
         * Starts the loader thread at minimum priority as soon as the adapter exists. Its
         * visibleCount starts at thumbnailCount's initial 5, because field initializers run before
         * this body.
         */
        public GalleryBitmapAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            thumbnails = new ArrayList<ThumbnailItem>();
            loaderThread = new ThumbnailLoaderThread();
            loaderThread.setPriority(Thread.MIN_PRIORITY);
            loaderThread.start();
        }

        /**
         * Returns the unpacked page bytes or null. It throws IOException when there is no page
         * path or the file reads as null, and returns null without reading when addRecentFile or
         * isValidContentFile is false. Decryption is tried in a fixed order: an empty third
         * argument, then the getDid bytes, then the app device id bytes if that id is non-null.
         * The first non-null result wins.
         */
        public byte[] loadDecryptedPage(GalleryBitmapAdapter galAdapter, int pageNo) throws IOException
        {
			byte[] page_buffer;
    		byte[] decContentBuf = null;
    		ContentsInfo contentsInfo = galAdapter.getDialog().activity.purchaseContentsManager.getCurrentContentsInfo();
    		//復号化に必要なパラメ－タを取得する
    		byte[] pw = null;
    		byte[] pw2 = null;

    		//ﾊﾟｽﾜｰﾄﾞ付き書籍の場合
    		pw = ((PBApplication)(galAdapter.getDialog().activity.getApplication())).getDid().getBytes();
        	if(galAdapter.getDialog().activity.getAppDeviceId() != null)
        	{
        		pw2 = galAdapter.getDialog().activity.getAppDeviceId().getBytes();
        	}

    		//解凍ｷｰ
    		byte[] unzip_pwd1 = galAdapter.getDialog().activity.purchaseContentsManager.getLicenseBytes(contentsInfo.contentId);

    		// The second argument 2 selects which page file variant getPageFilePath returns; the
    		// value is passed through unchanged.
    		String enc_fname =  galAdapter.getDialog().activity.purchaseContentsManager.getPageFilePath(pageNo, 2);
    		if( enc_fname == null )
    		{
    		    throw new IOException(new String("cannot read encfile"));
    		}
    		if(galAdapter.getDialog().activity.addRecentFile(enc_fname) && galAdapter.getDialog().activity.isValidContentFile(enc_fname) )
            {
        		page_buffer = galAdapter.getDialog().activity.fileManager.readFile(enc_fname);
        		if (page_buffer == null){
        			throw new IOException(String.format("cannot load encfile",page_buffer));
        		}
        		//まず空のパスワードで試す
                decContentBuf = MGNativeManager.decryptContent(page_buffer, unzip_pwd1, new byte[0]);
                //個人ﾊﾟｽﾜｰﾄﾞをためす
                if(decContentBuf == null)
                {
                    decContentBuf = MGNativeManager.decryptContent(page_buffer, unzip_pwd1, pw);
                }
                //OC付き書籍
                if(decContentBuf == null)
                {
                    if(pw2 != null)
                    {
                        decContentBuf = MGNativeManager.decryptContent(page_buffer, unzip_pwd1, pw2);
                    }
                }

            }
        	return decContentBuf;
        }

		/** ギャラリー位置に対応するページインデックスを返す */
        public final int getPageIndex(int pageNum, int display_mode) {
            int retPos;
            if (useLandscapeScroll || display_mode==0) {
                retPos = pageNum;
            } else {
                // 2ページずつ表示
                retPos = pageNum * 2;
            }
            return retPos;
        }

        /** ギャラリー位置に対応する表示用ページ番号を返す */
        public final int getPageNumber(int pagePos, int display_mode) {
            // Returns 0 when no content is open.
            int retPageNum = 0;
            int dispPageNumAppearFirst = 0;
            ContentsInfo contentsInfo = getDialog().activity.purchaseContentsManager.getCurrentContentsInfo();
            if (contentsInfo == null) {
                return retPageNum;
            }

            // Example, single page: bindingType 0 with coverType 0 turns position 3 into 4. With
            // bindingType not 0, 20 pages and coverType 1, numbering counts down: 19 − 3 = 16. In
            // two-page mode position 3 gives 6 (7 with coverType 0), or 20 − 6 = 14 counting down.
            if (useLandscapeScroll || display_mode==0) {
                // 1ページずつ表示
                if (contentsInfo.bindingType == 0) {
                    retPageNum = pagePos;
                    if (contentsInfo.coverType == 0) {
                        retPageNum++;
                    }
                } else {
                    dispPageNumAppearFirst = contentsInfo.pageCount;
                    if (contentsInfo.coverType != 0) {
                        dispPageNumAppearFirst--;
                    }
                    retPageNum = dispPageNumAppearFirst - pagePos;
                }
            } else {
                // 2ページずつ表示
                if (contentsInfo.bindingType == 0) {
                    retPageNum = pagePos * 2;
                    if (contentsInfo.coverType == 0) {
                        retPageNum++;
                    }
                } else {
                    dispPageNumAppearFirst = contentsInfo.pageCount;
                    if (contentsInfo.coverType != 0) {
                        dispPageNumAppearFirst--;
                    }
                    retPageNum = dispPageNumAppearFirst - pagePos * 2;
                }
            }

            return retPageNum;
        }

		/** PageSwitcherDialogクラスへのアクセサ */
        private final PageSwitcherDialog getDialog() {
            return PageSwitcherDialog.this;
        }

		/** アイテムのリフレッシュ */
        public void refresh(boolean force) {
            /*ページ更新が完了するまでnotifyDataSetChangedも呼び出さないでおく*/
            if (!force) {
                boolean empty;
                synchronized (loaderThread) {
                    empty = loaderThread.queue.isEmpty();
                }
                if (!empty) {
                    return;
                }
            }
            super.notifyDataSetChanged();
        }

		/** アイテムのリフレッシュ要求をする */
        public void requestRefresh() {
            /*ページ更新が完了するまでnotifyDataSetChangedも呼び出さないでおく*/
            boolean empty;
            synchronized (loaderThread) {
                empty = loaderThread.queue.isEmpty();
            }
            if (!empty) {
                return;
            }
            PageSwicherHandler handler = PageSwitcherDialog.this.handler;
            // Any pending reload message is removed before a new one is posted, so at most one
            // waits in the handler at a time.
            handler.removeMessagesIfExist(PageSwicherHandler.RELOAD_MSG);
            Message msg = new Message();
            msg.what = PageSwicherHandler.RELOAD_MSG;
            handler.sendMessage(msg);
        }

        /**
         * ページの数量を返す。(現在開かれている書誌作品のページ数)
         * @return ページの数量
         */
        @Override
        public synchronized int getCount() {
            // Example: 21 pages in two-page mode gives 21 / 2 = 10 items. In single-page mode a
            // coverType other than 0 removes one page from the count.
            int ret;
            ContentsInfo contentsInfo = getDialog().activity.purchaseContentsManager.getCurrentContentsInfo();
            if (contentsInfo == null) {
                return 0;
            }
            if (useLandscapeScroll || getDialog().activity.glView.nativeGetDisplayMode() == 0) {
                if (contentsInfo.coverType == 0) {
                    ret = contentsInfo.pageCount;
                } else {
                    ret = contentsInfo.pageCount - 1;
                }
            } else {
                // 2ページずつ表示
                ret = contentsInfo.pageCount / 2;
            }
            return ret;
        }

        /**
         * 指定した位置で、ページのリソースを返す。
         * @param position 指定位置
         * @return ページのリソース
         */
        @Override
        public synchronized Object getItem(int position) {
            // Takes a page index, not a gallery position; null means not cached yet, which getView
            // treats as loading.
            Object retObj = null;
            for (ThumbnailItem item : thumbnails) {
                if (item.pageNo == position) {
                    retObj = item.bitmap;
                    break;
                }
            }
            return retObj;
        }

        /**
         * 指定した位置で、ページのIDを返す。
         * @param position 指定位置
         * @return 指定位置のページID
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 指定した位置で、ページ用ビューを作成して返す。
         * @param position 指定位置
         * @return 作成したビュー
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// Fills one gallery item: the left card always, and the right card too in two-page
			// mode. Missing thumbnails get the shared placeholder and a load request. The method
			// also sets the current-page frame, the padding and the page numbers, and grows
			// thumbnailCount and cacheSize to fit the gallery's visible children.
			ImageView page_card1;
			TextView page_num1;
			ContentsInfo contentsInfo = getDialog().activity.purchaseContentsManager.getCurrentContentsInfo();

			if (convertView == null)
			{
				// Recycled views are reused as they are, so every visibility and padding set below
				// stays on the view until a later call changes it.
				convertView = inflater.inflate(R.layout.page_swicher_item, null);
			}

			//すでにactivityの終了処理に入っている場合は画像のロードを実施させない
			if(getDialog().activity.isFinishing() || contentsInfo == null)
			{
				return convertView;
			}

			//１ページ目
			ImageView page_card0 = (ImageView)convertView.findViewById(R.id.page_swicher_image0);
			page_card1 = (ImageView)convertView.findViewById(R.id.page_swicher_image1);
			ImageView frame_card0 = (ImageView)convertView.findViewById(R.id.page_swicher_image_frame);
			TextView page_num0 = (TextView)convertView.findViewById(R.id.page_swicher_pagenum0);
			page_num1 = (TextView)convertView.findViewById(R.id.page_swicher_pagenum1);

			int display_mode = getDialog().activity.glView.nativeGetDisplayMode();
			//右ページのパーツを非表示に設定
			if((useLandscapeScroll || display_mode == 0) && page_card1 != null && page_num1 != null) {
                page_card1.setVisibility(View.GONE);
                page_num1.setVisibility(View.GONE);
                page_card1 = null;
                page_num1 = null;
            }

			// One factor for the placeholder and the masks below: decodeBitmap's, but based on the
			// page size from ContentsInfo rather than the decoded image.
			int scale = Math.max(1, (int)Math.pow(2, Math.round(Math.log((double) (imageHeight)/Math.max(contentsInfo.mediumImageHeight, contentsInfo.mediumImageWidth)) / Math.log(0.5))));

			// A cache miss shows the placeholder, which is decoded once and scaled to the page
			// size divided by scale, and queues that page for the loader thread.
			Bitmap bitmap0 = (Bitmap)getItem(getPageIndex(position, display_mode));
			if (bitmap0 == null) {
                if(loadingBitmap == null) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inScaled = false;
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.viewer_loading_thumbnail, opt);
                    loadingBitmap = Bitmap.createScaledBitmap(bmp, contentsInfo.mediumImageWidth / scale, contentsInfo.mediumImageHeight / scale, true);
                }
                bitmap0 = loadingBitmap;
				loaderThread.enqueue(new ThumbnailLoaderItem(getPageIndex(position, display_mode)), display_mode);
            }
			//画像イメージの設定
			page_card0.setAdjustViewBounds(true);	// img view が自動的に画像アスペクト比を調整するよう指示
			page_card0.setScaleType(ImageView.ScaleType.FIT_CENTER);	// 渡すbitmap縦または横のサイズに合わせて、コンテンツ縦横比維持したままimg viewがスケールおよび中央揃えするように指示
            bitmap0.setDensity(loadingBitmap.getDensity());         // tweak image density
			page_card0.setImageBitmap(bitmap0);
            // In single-page layout with coverType 2 or 3, the first position's card is hidden.
            if ((contentsInfo.coverType == 3 || contentsInfo.coverType == 2)
                    && page_card1 == null && position == 0) {
                page_card0.setVisibility(View.GONE);
            }

	        //２ページ目の作成
            boolean isFullScreen = false;
			if(page_card1 != null)
			{
                // The right card shows page index + 1 and follows the same placeholder and
                // queueing rule as the left card.
                Bitmap bitmap1 = (Bitmap)getItem(getPageIndex(position, display_mode)+1);
                if (bitmap1 == null) {
                    if(loadingBitmap == null) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inScaled = false;
                        opt.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.viewer_loading_thumbnail, opt);
                        loadingBitmap = Bitmap.createScaledBitmap(bmp, contentsInfo.mediumImageWidth / scale, contentsInfo.mediumImageHeight / scale, true);
                    }
                    bitmap1 = loadingBitmap;
                    loaderThread.enqueue(new ThumbnailLoaderItem(getPageIndex(position, display_mode)+1), display_mode);
                }
                //画像イメージの設定
                page_card1.setAdjustViewBounds(true);	// img view が自動的に画像アスペクト比を調整するよう指示
                page_card1.setScaleType(ImageView.ScaleType.FIT_CENTER);	// 渡すbitmap縦または横のサイズに合わせて、コンテンツ縦横比維持したままimg viewがスケールおよび中央揃えするように指示
                bitmap1.setDensity(loadingBitmap.getDensity());         // tweak image density
                page_card1.setImageBitmap(bitmap1);
                // isDisablePage is checked for index + 2 and then for index; only the first match
                // applies. It hides the right or the left card and marks the item as a
                // single-width spread, so the frame below uses the single-page mask.
                if (getDialog().activity.pageManager.isDisablePage(getPageIndex(position, display_mode)+1+1)) {
                    isFullScreen = true;
                    page_card1.setVisibility(View.GONE);
                    page_num1.setVisibility(View.GONE);
                } else if (getDialog().activity.pageManager.isDisablePage(getPageIndex(position, display_mode)+1-1)) {
                    isFullScreen = true;
                    page_card0.setVisibility(View.GONE);
                    page_num0.setVisibility(View.GONE);
                }
	        }

            // mask images
            if (page_card1 == null) {
                // Transparent ALPHA_8 frames are created once and reused. They are one pixel
                // larger than the scaled page in each dimension, and the two-page one is twice as
                // wide; they are given the placeholder's density so both scale alike.
                if(emptyBitmap == null) {
                    emptyBitmap = Bitmap.createBitmap(contentsInfo.mediumImageWidth / scale + 1, contentsInfo.mediumImageHeight / scale + 1, Bitmap.Config.ALPHA_8);
                    emptyBitmap.setDensity(loadingBitmap.getDensity());         // tweak image density to prevent scaling
                }
            } else {
                if(emptyDoubleBitmap == null) {
                    emptyDoubleBitmap = Bitmap.createBitmap((contentsInfo.mediumImageWidth / scale + 1) * 2, contentsInfo.mediumImageHeight / scale + 1, Bitmap.Config.ALPHA_8);
                    emptyDoubleBitmap.setDensity(loadingBitmap.getDensity());  // tweak image density to prevent scaling
                }
            }
            frame_card0.setAdjustViewBounds(true);
            frame_card0.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (page_card1 == null) {
                frame_card0.setImageBitmap(emptyBitmap);
            } else if (isFullScreen) {
                if (emptyBitmap == null) {
                    emptyBitmap = Bitmap.createBitmap(contentsInfo.mediumImageWidth / scale + 1, contentsInfo.mediumImageHeight / scale + 1, Bitmap.Config.ALPHA_8);
                    emptyBitmap.setDensity(loadingBitmap.getDensity());         // tweak image density to prevent scaling
                }
                frame_card0.setImageBitmap(emptyBitmap);
            } else {
                frame_card0.setImageBitmap(emptyDoubleBitmap);
            }
            // 選択された際に表示するアイコン
            if (getPageIndex(position, display_mode) == MGNativeManager.nativeGetCurrentPage()) {
                frame_card0.setVisibility(View.VISIBLE);
            } else {
                frame_card0.setVisibility(View.GONE);
            }

            // 偶数ページは左側にpaddingを入れる
            if (page_card1 == null) {
                // Single-page layout pads even page indices on the left; two-page items are always
                // padded.
                if (getPageIndex(position, display_mode) % 2 == 0) {
                    convertView.setPadding((int)context.getResources().getDimension(R.dimen.page_swicher_left_padding), 0, 0, 0);
                } else {
                    convertView.setPadding(0, 0, 0, 0);
                }
            } else {
                convertView.setPadding((int)context.getResources().getDimension(R.dimen.page_swicher_left_padding), 0, 0, 0);
            }
            int curPageNum = getPageNumber(position, display_mode);
            page_num0.setText(Integer.toString(curPageNum));
            if (page_card1 != null && page_num1 != null) {
                if (contentsInfo.bindingType == 0) {
                    // The right card's number follows the reading direction: one more for
                    // bindingType 0, one less otherwise.
                    page_num1.setText(Integer.toString(curPageNum+1));
                } else {
                    page_num1.setText(Integer.toString(curPageNum-1));
                }
            }

            // 最大表示数の更新
            int tempCount = getDialog().gallery.getChildCount();
            if (page_card1 != null) {
                tempCount *= 2;
            }
            if (thumbnailCount < tempCount) {
                thumbnailCount = tempCount;
                loaderThread.visibleCount = thumbnailCount;
                // キャッシュサイズの更新
                tempCount = thumbnailCount * 2;
                if (page_card1 != null) {
                    tempCount *= 2;
                }
                if (cacheSize < tempCount) {
                    cacheSize = tempCount;
                }
            }

			return convertView;
        }
    }

	/** PageSwitcherDialogを画面に表示するためのアクティビティ */
    public final MGViewerActivity activity;
    /** 現在のコンテキスト */
    public final Context context;
    /** 表示要するサムネイル画像のサイズ最大値 */
    public final int imageHeight;
    /** ページスイッチャＵＩ*/
    public Gallery gallery;
    /** ページスイッチャのアダプタ */
    public GalleryBitmapAdapter adapter;
	/** データ変更時にサムネイルを再読み込みするためのオブザーバ **/
    public DataSetObserver observer =null;

    /**
     * データ変更時にサムネイルを再読み込みするためのオブザーバを作る
     */
    public DataSetObserver newStreamingObserver() {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                // Builds the same kind of observer that onCreate creates inline for streaming
                // content: each data change requests a coalesced reload.
                adapter.requestRefresh();
            }
        };
    }
	/** 最後に選択されたページ位置 */
    public int lastSelectedPosition = -1;
	/** ページを選択中かどうか */
    public boolean selectionPending = false;
    /** 現在が横スクロールかどうかの標識*/
	public boolean useLandscapeScroll = false;
    /** ハンドラ */
	public final PageSwicherHandler handler = new PageSwicherHandler();
	/** 再選択用のrunnable */
	public final Runnable resetSelectionRunnable = new Runnable(){
		// Runs 450 ms after a selection (see onItemSelected) to allow item clicks again.
		@Override
		public void run(){
			selectionPending = false;
		}
	};

    /**
     * コンストラクタ<br>
     * @param activity ページ送り機能を提供するアクティビティ
     * @param theme ダイアログの背景テーマ
     */
    public PageSwitcherDialog(MGViewerActivity activity, int theme) {
    	// imageHeight is the target size for the larger side of each thumbnail in both decode
    	// paths.
    	super(activity, theme);
    	this.activity = activity;
        this.context = activity;
        imageHeight = activity.getResources().getDimensionPixelSize(R.dimen.page_switcher_image_height);

        // Registers the dialog with MGDialogManager against its activity.
        MGDialogManager.trackDialog(this, activity);
    }

    /**
     * Dialogの幅を画面幅に合わせるメソッド
     */
    public final void updateDialogWidth() {
    	// Sets the window width to the default display's width; the height argument is
    	// MATCH_PARENT.
    	WindowManager mgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display disp = mgr.getDefaultDisplay();
    	MGDialogManager.setWindowSize(getWindow(), disp.getWidth(), WindowManager.LayoutParams.MATCH_PARENT);
    }

    /** {@inheritDoc} */
    @Override
    public View makeView() {
        // ViewSwitcher.ViewFactory product: a plain FIT_CENTER ImageView.
        ImageView i = new ImageView(context);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return i;
    }

    /**
     * Handlerクラス: 定数の定義と、受け取るメッセージの処理
     */
    public class PageSwicherHandler extends Handler {
        /** ページサムネールリロード用のメッセージ */
        static final int RELOAD_MSG = 1;
        /** ページ設定用のメッセージ */
        static final int JUMP_PAGE_MSG = 2;

        /**
         * 指定したメッセージが存在する場合に削除する
         * @param flag 削除すべきメッセージ番号
         */
        public void removeMessagesIfExist(int flag) {
    	  // Removes queued messages with this what code only when some are present.
    	  if (hasMessages(flag)) {
    		  removeMessages(flag);
    	  }
        }

        /**
         * メッセージを処理する。
         * <p>RELOAD_MSGの場合はリロード処理を行い、
         * <p>JUMP_PAGE_MSGの場合はページ移動処理を行う。
         */
        @Override
        public void handleMessage(Message msg) {
        	// Runs on the looper of the thread that constructed the dialog, because the handler is
        	// created in a field initializer with the no-argument constructor.
        	if (msg == null) {
        		return;
        	}
        	switch (msg.what) {
        	case RELOAD_MSG:
                adapter.refresh(false);
        		break;
        	case JUMP_PAGE_MSG:
        		// Forces a refresh so the count matches the current display mode, then converts
        		// the old selection. In mode 0, position 0 becomes 1 and any other p becomes 2p;
        		// otherwise p becomes p / 2. Landscape scroll keeps the position.
        		lastSelectedPosition = gallery.getSelectedItemPosition();
                adapter.refresh(true);
                if (!useLandscapeScroll) {
                    if (activity.glView.nativeGetDisplayMode() == 0) {
                        if (lastSelectedPosition == 0) {
                            gallery.setSelection(1, false);
                        } else {
                            gallery.setSelection(lastSelectedPosition*2, false);
                        }
                    } else {
                        gallery.setSelection(lastSelectedPosition / 2, false);
                    }
                }
                updateDialogWidth();
        		break;
			default:
				break;
        	}
        }
    }

    /**
     * ダイアログのウィンドウとギャラリーを初期化する
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is anchored at the bottom with a transparent background, and touching outside
        // the dialog cancels it. Its width stays 0 here until updateDialogWidth runs.
        WindowUtil.setupWindow(this.getWindow(), true);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = 0;
        params.horizontalWeight = 1;
        params.verticalWeight = 1;
        getWindow().setAttributes(params);
        this.setCanceledOnTouchOutside(true);
        
        setContentView(R.layout.page_switcher);

        gallery = (Gallery)findViewById(R.id.page_gallery);
        // The landscape setting is read once here; every later mapping uses this snapshot, while
        // the display mode is read again at each use.
        useLandscapeScroll = activity.preference.mUseLandscapeScroll;
        int display_mode = activity.glView.nativeGetDisplayMode();

    	adapter = new GalleryBitmapAdapter(context);
    	gallery.setAdapter(adapter);
    	int currentPage = MGNativeManager.nativeGetCurrentPage();
		// The native current page is a page index, so in two-page mode it is halved to a gallery
		// position; for example, page 7 selects item 3.
		gallery.setSelection(!useLandscapeScroll && display_mode != 0 ? currentPage / 2 : currentPage);
    	gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks arriving within 450 ms of a selection change are ignored, so a fling that
                // settles onto an item does not jump straight there.
                if(selectionPending){
                    return;
                }
                int display_mode = activity.glView.nativeGetDisplayMode();
                if (!useLandscapeScroll && display_mode != 0) {
                	position = position * 2;
                }
    			// The gallery position is turned back into a page index before the transition is
    			// requested; the dialog then closes.
    			activity.glView.glHandler.requestPageTransition(position, true);
    			dismiss();
    		}
    	});
        // データ変更時にサムネイルを再読み込みするためのオブザーバ
        if(activity.streaming){
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    adapter.requestRefresh();
                }
            };
            // Streaming content notifies this observer as data changes; onStop unregisters it.
            activity.streamingObserver.registerObserver(observer);
        }
    	gallery.setOnItemSelectedListener(this);
    }

    /**
     * ダイアログをデタッチする
     */
    @Override
    public void onDetachedFromWindow() {
    	// Releases the gallery's image views before the detach proceeds.
    	ImageViewUtil.releaseImageViews(gallery);
    	super.onDetachedFromWindow();
    }

    /**
     * 指定位置が選択された時の処理を行う
     * @param parent 選択位置を変更できるViewGroupのインスタンス
     * @param view ギャラリービューのインスタンス
     * @param position 選択された位置
     * @param id id
     */
    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	// 選択直後の一定時間はクリックによるページ移動を受け付けない
    	handler.removeCallbacks(this.resetSelectionRunnable);
    	// Any earlier reset is cancelled, so the 450 ms (4500 / 10) window restarts on every
    	// selection change.
    	selectionPending = true;
    	// postDelayed returns false when the message cannot be queued; the flag is then cleared at
    	// once so clicks are not blocked.
    	if (!handler.postDelayed(this.resetSelectionRunnable, 4500/10)) {
    		selectionPending = false;
    	}
    }

	/** {@inheritDoc} */
    @Override
	public void onNothingSelected(AdapterView<?> parent) {
		//nothing
	}

    /**
     * サムネイル読み込みを停止し、リソースを解放する
     */
    @Override
    public void onStop() {
        // Stops the loader in order: set the flag and notify under its lock to wake a waiting run
        // loop, join until it exits, drop pending messages so no reload follows, unregister the
        // observer, and clear the cache under the adapter lock.
        super.onStop();
        synchronized (adapter.loaderThread) {
        	adapter.loaderThread.stopped = true;
        	adapter.loaderThread.notifyAll();
        }

		try {
			adapter.loaderThread.join();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}

        handler.removeMessagesIfExist(PageSwicherHandler.RELOAD_MSG);
        handler.removeMessagesIfExist(PageSwicherHandler.JUMP_PAGE_MSG);

        if(observer != null)
        {
            activity.streamingObserver.unregisterObserver(observer);
        }

        synchronized (adapter) {
            adapter.thumbnails.clear();
        }
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
    	super.onWindowAttributesChanged(params);
    }

    /**
     * ダイアログを画面に表示する
     */
    @Override
    public void show() {
    	// The width is applied after super.show(), once the window has been created and onCreate
    	// has run.
    	super.show();
    	updateDialogWidth();
    }

}
