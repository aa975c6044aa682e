/*
 * Shows a bottom-anchored dialog holding a horizontal gallery of page thumbnails for a
 * BookPageView, and jumps to the page the user taps. The layout is built only after the page view
 * reports its page progression direction. That direction decides how gallery positions map to
 * 1-based page numbers, reversed for right-to-left books. Thumbnails come from a soft-reference
 * cache keyed by zero-based index, or are requested from the page view at a size matched to the
 * display aspect ratio. Item views that still need a thumbnail wait in a small ring buffer drained
 * by a debounced task. Taps are ignored for 450 ms after each selection change.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko.epub;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.viewer.ibunko.PageSwitcherDialogInterface;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.util.WindowUtil;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.container.PageProgressionDirection;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class EpubPageSwitcherDialog extends Dialog implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory, PageSwitcherDialogInterface {
    public final Context context;
    public final BookPageView pageView;
    public Gallery gallery;
    public GalleryBitmapAdapter adapter;
    public PageProgressionDirection pageProgressionDirection;
    /**
     * While true, item clicks are ignored; onItemSelected sets it, and hideSelectionRunnable or a
     * failed post clears it.
     */
    public boolean selectionPending = false;
    /**
     * Starting at Integer.MAX_VALUE lets the Math.min loop in onCreate keep the smallest shown
     * number; getView also uses it to pick the bordered thumbnail.
     */
    public int firstPageNumber = Integer.MAX_VALUE;    ///< 起動時に表示しているページのうちの最小の通し番号
    public final int totalPageCount;                       ///< ページ数
    public final int thumbnailWidth;
    public final int thumbnailHeight;

    public Bitmap loadingThumbnail = null;         ///< サムネイルロード中に表示する画像（ローディング画像）
    public final ViewHolderQueue viewHolderQueue = new ViewHolderQueue();  ///< サムネイルの読み込みを待つビューホルダーのキュー

    /**
     * Keys are page number minus one. Soft references let the runtime reclaim bitmaps under memory
     * pressure, so a key can remain while its bitmap is gone.
     */
    public final ConcurrentHashMap<Integer, SoftReference<Bitmap>> thumbnailCache = new ConcurrentHashMap<>();

    /**
     * Static, so one handler is shared by every dialog; both the click-suppression timer and the
     * thumbnail batch are posted to it.
     */
    public static final Handler handler = new Handler();
    public final Runnable hideSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            selectionPending = false;
        }
    };

    @SuppressWarnings("deprecation")
    public EpubPageSwitcherDialog(ReaderActivity activity, BookPageView pageView) {
        super(activity);
        context = activity;
        this.pageView = pageView;
        totalPageCount = pageView.getTotalPageCount();
        MGDialogManager.trackDialog(this, activity);

        // サムネイル画像の幅、高さを、縦長方向での上限に押さえた形で、画面が横長の時はやや横長の、縦長の時はやや縦長の形で画像になるようにし、かつ画像のアスペクト比をディスプレイのアスペクト比と合致させます
        int dim = activity.getResources().getDimensionPixelSize(R.dimen.page_switcher_pdf_image_height);
        Display d = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int displayWidth = d.getWidth();
        int displayHeight = d.getHeight();
        // On a 1080x1920 portrait display with dim 200, width is round(200 / (1920/1080)) =
        // round(112.5) = 113 and height is 200; on 1920x1080 the two swap; a square display gives
        // dim for both.
        thumbnailWidth  = displayWidth >= displayHeight ? dim : (int)Math.round((double)dim / ((double)displayHeight / (double)displayWidth));
        thumbnailHeight = displayHeight >= displayWidth ? dim : (int)Math.round((double)dim / ((double)displayWidth  / (double)displayHeight));
    }

    /**
     * pageNumber is 1-based. A bitmap still in the cache is passed to the callback synchronously;
     * otherwise the page view is asked to render the page at thumbnail size and receives the same
     * callback, and the callers here store the result in the cache.
     */
    public static void loadThumbnail(EpubPageSwitcherDialog dialog, Integer pageNumber, ResultCallback result) {
        int thumbnailIndex = pageNumber - 1; // 0-indexed
        if (dialog.hasThumbnail(thumbnailIndex)) {
            Bitmap bitmap = dialog.thumbnailCache.get(thumbnailIndex).get();
            result.accept(bitmap);
        } else {
            dialog.pageView.requestPageThumbnailAtNumber(pageNumber, dialog.thumbnailWidth, dialog.thumbnailHeight, result);
        }
    }

    /**
     * A key whose soft reference has been cleared counts as missing, so that page is requested
     * again.
     */
    public final boolean hasThumbnail(int index) {
        return thumbnailCache.containsKey(index) && thumbnailCache.get(index).get() != null;
    }

    // ViewSwitcher.ViewFactory
    @Override
    public View makeView() {
        ImageView i = new ImageView(context);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return i;
    }

    // Dialog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the page view is still analyzing, the dialog closes before any layout is built, and
        // gallery stays null.
        if (pageView.isAnalyzing()) {
            dismiss();
            return;
        }

        // コンテンツが表示されている場合、起動時に表示しているページのうちの最小の通し番号を取得します
        int[] pages = pageView.getCurrentPageNumbers();
        // When no current page numbers are reported, firstPageNumber becomes 0 instead of staying
        // at Integer.MAX_VALUE.
        if (pages == null) {
            firstPageNumber = 0;
        } else {
            for (int pageNumber: pages) {
                firstPageNumber = Math.min(pageNumber, firstPageNumber);
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowUtil.setupWindow(getWindow(), true);
        // サムネイルダイアログの外側を包む背景を指定します
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // ダイアログのレイアウトパラメータを設定します
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.width = 0;
        params.horizontalWeight = 1.0f;
        params.verticalWeight = 1.0f;
        getWindow().setAttributes(params);

        setCanceledOnTouchOutside(true);

        // ディレクションを取得します
        pageView.requestPageProgressionDirection(new ResultCallback() {
            @Override
            public void accept(@Nullable Object v1) {
                pageProgressionDirection = (PageProgressionDirection) v1;

                // レイアウトを設定します
                setContentView(R.layout.page_switcher);

                // ビューを取得します
                gallery = (Gallery) findViewById(R.id.page_gallery);

                // Dialog の高さをを設定(サムネイル画像の高さ + (余白大きさ+外枠表示の幅) * 2) します
                int margin = (int) (2 * context.getResources().getDisplayMetrics().density);
                // margin is 2 dp in pixels and is added once above and once below, on top of the
                // gallery's own padding.
                gallery.setMinimumHeight(thumbnailHeight + gallery.getPaddingTop() + margin + gallery.getPaddingBottom() + margin);

                int orientation = context.getResources().getConfiguration().orientation;

                // アダプタを設定します(ギャラリー要素をもつアダプタです)
                adapter = new GalleryBitmapAdapter(context);
                gallery.setAdapter(adapter);

                // 初期表示位置を指定します
                gallery.setSelection(((pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) ?
                        adapter.getCount() - firstPageNumber + 1 : firstPageNumber) - 1);

                // リスナを設定します
                gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        // A tap that arrives while the selection is still pending does nothing,
                        // and the dialog stays open.
                        if (selectionPending) {
                            return;
                        }
                        // ページ番号を 1～N の範囲に制限します
                        int count = adapter.getCount();
                        int setPage = (pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) ?
                                adapter.getCount() - position : position + 1;
                        // The result is clamped to 1..count before navigation; for example,
                        // right-to-left position 0 with 10 pages gives page 10.
                        setPage = Math.max(1, Math.min(count, setPage));
                        pageView.goPageAtNumber(setPage, null);
                        dismiss();
                    }
                });
                // 選択アイテムの変更リスナを登録します
                gallery.setOnItemSelectedListener(EpubPageSwitcherDialog.this);
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        // Images are released only if the gallery was built. It is null when the dialog was
        // dismissed during analysis or before the direction callback ran.
        if (!pageView.isAnalyzing() && gallery != null) {
            ImageViewUtil.releaseImageViews(gallery);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void show() {
        super.show();
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int dashboardContainerWidth = d.getWidth();
        // The width is applied after super.show(), once the window exists; it is set to the full
        // display width with a MATCH_PARENT height.
        MGDialogManager.setWindowSize(getWindow(), dashboardContainerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // AdapterView.OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // 選択の変更直後しばらくはクリックを無視します
        handler.removeCallbacks(hideSelectionRunnable);
        selectionPending = true;
        if (!handler.postDelayed(hideSelectionRunnable, 450)){
            // If the post fails, the flag is cleared at once; otherwise no timer would ever
            // release it.
            selectionPending = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Fixed ring buffer in which head == tail means empty. One slot always stays unused, so at
     * most 20 holders wait at a time. poll advances head, and the adapter enqueues by writing at
     * tail and advancing it.
     */
    public static class ViewHolderQueue {
        public final ViewHolder[] holders = new ViewHolder[21];
        public int head;
        public int tail;
        public ViewHolderQueue() {
            head = 0;
            tail = 0;
        }
        public ViewHolder poll() {
            ViewHolder ret;
            // An empty queue returns null, which ends the drain loop in loadTask.
            if (tail != head) {
                ret = holders[head];
                head = (head + 1) % holders.length;
            } else {
                ret = null;
            }
            return ret;
        }
    }

    /**
     * Stored as the item view's tag so that a recycled view reuses its looked-up children.
     * pageNumber is rewritten each time the view is bound.
     */
    public class ViewHolder {
        public int pageNumber; // 1-indexed
        public FrameLayout frame;
        public ImageView image;
        public TextView pageNumberView;
    }

    public class GalleryBitmapAdapter extends BaseAdapter {
        public final LayoutInflater inflater;
        public final Runnable loadTask;
        public GalleryBitmapAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Drains every queued holder in one pass. A non-null bitmap is shown in that holder
            // and cached under page number minus one.
            loadTask = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        final ViewHolder holder = viewHolderQueue.poll();
                        if (holder == null) {
                            break;
                        }
                        loadThumbnail(EpubPageSwitcherDialog.this, holder.pageNumber, new ResultCallback() {
                            @Override
                            public void accept(@Nullable Object bitmap) {
                                if (bitmap != null) {
                                    holder.image.setImageBitmap((Bitmap)bitmap);
                                    int index = holder.pageNumber - 1;
                                    thumbnailCache.put(index, new SoftReference<>((Bitmap)bitmap));
                                }
                            }
                        });
                    }
                }
            };
        }

        @Override
        public synchronized int getCount() {
            return totalPageCount;
        }

        @Override
        public synchronized Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the gallery position, not the page number; for right-to-left books the two
            // run in opposite directions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View v;
            if (convertView == null) {
                v = inflater.inflate(R.layout.page_swicher_item_epub_and_pdf, null);
                holder = new ViewHolder();
                holder.frame = (FrameLayout) v.findViewById(R.id.page_swicher_frame);
                holder.image = (ImageView) v.findViewById(R.id.page_swicher_image);
                holder.image.setAdjustViewBounds(true);
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.pageNumberView = (TextView) v.findViewById(R.id.page_swicher_pagenum);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // The same mapping as the click handler. With 10 pages right-to-left, position 0 shows
            // page 10 and position 9 shows page 1; left-to-right, position 0 shows page 1.
            holder.pageNumber = (pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) ?
                    getCount() - position : position + 1;
            holder.pageNumberView.setText(String.valueOf(holder.pageNumber));

            final int index = holder.pageNumber - 1;
            if (!hasThumbnail(index)) {
                Bitmap loading;

                // ローディング画像
                if (loadingThumbnail == null) {
                    // The placeholder is decoded once, in RGB_565 with no density scaling, then
                    // scaled to the thumbnail size and shared by every item still waiting.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.viewer_loading_thumbnail, options);
                    loadingThumbnail = Bitmap.createScaledBitmap(bmp, thumbnailWidth, thumbnailHeight, true);
                }
                loading = loadingThumbnail;

                // 配列内に同じページのホルダーがなければキューに追加します（満杯の場合は最も古いものを取り除きます）
                ViewHolder[] holders = viewHolderQueue.holders;
                boolean queued = false;
                // The whole array is scanned, so a page already waiting is not queued a second
                // time.
                for (ViewHolder queuedHolder : holders) {
                    if (queuedHolder != null && queuedHolder.pageNumber == holder.pageNumber) {
                        queued = true;
                        break;
                    }
                }
                if (!queued) {
                    // When advancing tail would reach head, the buffer is full, and the oldest
                    // waiting holder is dropped to make room.
                    if ((viewHolderQueue.tail + 1) % holders.length == viewHolderQueue.head) {
                        viewHolderQueue.poll();
                    }
                    holders[viewHolderQueue.tail] = holder;
                    viewHolderQueue.tail = (viewHolderQueue.tail + 1) % holders.length;
                }

                // キューに溜まったサムネイルの読み込みをまとめて遅延実行します
                handler.removeCallbacks(loadTask);
                handler.postDelayed(loadTask, 500);

                if (loading != null) {
                    loading.setDensity(ScreenUtils.getDensityDpi(context));
                }
                holder.image.setImageBitmap(loading);
            } else {
                // Here the bitmap is cached, so loadThumbnail returns it synchronously; the
                // density is set before display, and the entry is stored again.
                loadThumbnail(EpubPageSwitcherDialog.this, holder.pageNumber, new ResultCallback() {
                    @Override
                    public void accept(@Nullable Object bitmap) {
                        if (bitmap != null) {
                            ((Bitmap)bitmap).setDensity(ScreenUtils.getDensityDpi(context));
                            holder.image.setImageBitmap((Bitmap)bitmap);
                            thumbnailCache.put(index, new SoftReference<>((Bitmap)bitmap));
                        }
                    }
                });
            }

            // The page number is read back from the label set above. Only the thumbnail for the
            // smallest page shown at startup gets the border, and recycled views have it cleared.
            if (firstPageNumber == Integer.parseInt(holder.pageNumberView.getText().toString())) {
                holder.frame.setBackgroundResource(R.drawable.page_swicher_border);
            } else {
                holder.frame.setBackgroundDrawable(null);
            }

            return v;
        }
    }
}
