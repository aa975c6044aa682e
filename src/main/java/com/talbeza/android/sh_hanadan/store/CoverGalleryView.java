/*
 * Shows a horizontally scrolling gallery of recommended content covers. When a contents list
 * arrives through contentsListener, the gallery hides itself if the list is empty. Otherwise it
 * compares the IDs with the adapter's current ones, and only when they differ does it build or
 * refill CoverGalleryAdapter, pick the initial selection and fade in. The adapter sizes each cell
 * from a template image or from the view's height. It shows a bitmap from a
 * LocalCoverBitmapLoader, or a loading cover while it requests one, and batches change
 * notifications through the shared handler. Attach and detach flip the detached flag and restart
 * or stop the loader, so a list that arrives after detach is ignored.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_hanadan.util.WeakSaveImageView;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * CoverGalleryView -- おすすめでスクロールするギャラリーウィジェット
 */
public class CoverGalleryView extends Gallery {

    /**
     * Bound to the looper of the thread that constructs the view. List updates, the selection
     * timeout and batched adapter notifications are all posted through it.
     */
    public final Handler handler = new Handler();
    public CoverGalleryAdapter adapter;
    /**
     * Set on each selection and cleared 450 ms after the last one, so it stays true while the
     * selection keeps moving.
     */
    public boolean selecting = false;				// アイテム選択中か否かを保持
    /**
     * Checked by the posted list update so that a list delivered after onDetachedFromWindow does
     * not touch the view or rebuild the adapter.
     */
    public boolean detached = false;

    public final StoreContentsArrayListCreater.ContentsListCreatedListener contentsListener = new StoreContentsArrayListCreater.ContentsListCreatedListener() {
        @Override
        public void onContentsListCreated(
                StoreContentsArrayListCreater.ListCreateType type, Object result, final List<StoreListViewAdapter.ContentIdWithIndex> list) {
            // Posting runs every view and adapter change on the handler's thread rather than on
            // the caller's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (detached) {
                        return;
                    }
                    // An empty list hides the gallery but leaves the adapter and its IDs as they
                    // were.
                    if (list.isEmpty()) {
                        // おすすめが無い場合は非表示
                        setVisibility(View.GONE);
                        return;
                    }
                    // リスト更新が必要か判定
                    if (adapter != null) {
                        List<String> gotSet = adapter.getContentIdList();
                        boolean hasDiff = false;
                        if (gotSet.isEmpty()) {
                            // 現在のリストが空の場合
                            // リストを更新する
                            hasDiff = true;
                        } else if (list.size() != gotSet.size()) {
                            // 現在のリストとサイズが異なる場合
                            // リストを更新する
                            hasDiff = true;
                        } else {
                            // With equal sizes, each non-null new ID only has to be present
                            // somewhere in the current list. Current [a,b,c] and new [c,a,b] count
                            // as unchanged, so reordering alone does not refresh; new [a,b,d]
                            // differs at d.
                            for (StoreListViewAdapter.ContentIdWithIndex contentIdWithIndex : list) {
                                if (contentIdWithIndex.contentId == null || gotSet.contains(contentIdWithIndex.contentId)) {
                                    continue;
                                }
                                // 現在のリストと異なるIDが取得された
                                // リストを更新する
                                hasDiff = true;
                                break;
                            }
                        }

                        if (!hasDiff) {
                            // リストに変更が無い場合は
                            // 更新処理を行わない
                            return;
                        }
                    }
                    // アダプタを更新する
                    if (adapter == null) {
                        // The first list creates the adapter, whose constructor starts the loader
                        // thread.
                        adapter = new CoverGalleryAdapter(null);
                    } else {
                        // An existing adapter drops its cached image views and stops loading
                        // before the loader is restarted and the gallery is notified, so bitmaps
                        // bound to old positions are not reused for new IDs.
                        adapter.releaseResources();
                        adapter.resetAndNotify();
                    }
                    // おすすめギャラリーリストを設定する
                    List<String> loadIds = new ArrayList<String>();
                    if (StoreContentsArrayListCreater.ListCreateType.NONE == null) {
                        loadIds.addAll((List<String>) null);
                    } else {
                        // Null IDs are skipped, so the adapter can have fewer positions than the
                        // list has entries: five entries with one null give four positions.
                        for (StoreListViewAdapter.ContentIdWithIndex contentIdWithIndex : list) {
                            if (contentIdWithIndex.contentId == null) {
                                continue;
                            }
                            loadIds.add(contentIdWithIndex.contentId);
                        }
                    }

                    // Replaces the IDs under the adapter's lock, so getCount and getItem never see
                    // a half-filled list.
                    adapter.setContentIds(loadIds);

                    // Setting the adapter, even the same instance, makes the gallery lay out again
                    // before setSelection picks the start item.
                    setAdapter(adapter);
                    setSelection(getInitialPosition());
                    setVisibility(View.VISIBLE);
                    // アイテム更新時にフェードイン
                    Animation anim = getAnimation();
                    // Resetting any running animation makes the fade start again from transparent
                    // instead of continuing a previous one.
                    if (anim != null) {
                        anim.reset();
                    }
                    AnimationUtils.fadeIn(CoverGalleryView.this, 1000, null);
                }
            });
        }
    };
    public final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        }
    };

    /**
     * Posted with a delay from onItemSelected; it ends the selecting period.
     */
    public final Runnable clearSelectingTask = new Runnable() {
        @Override
        public void run() {
            selecting = false;
        }
    };
    public final OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // とりあえず単にアイテム選択中フラグを操作
            handler.removeCallbacks(clearSelectingTask);
            // Removing the pending clear first restarts the 450 ms timer on each selection.
            selecting = true;
            // postDelayed returns false when the message cannot be queued; the flag is then
            // cleared at once so it is not left true.
            if (!handler.postDelayed(clearSelectingTask, 450L)) {
                selecting = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // 何もしない
        }
    };
    public final Observer contentsObserver = new Observer() {
        @Override
        public void update(Observable host, Object hint) {
            if (((ObserverNotificationInfo)hint).type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                throw new NullPointerException();
            }
        }
    };

    /**
     * Backed by a list of content ID strings guarded by the adapter's own monitor; a position is
     * both the list index and the item id.
     */
    public class CoverGalleryAdapter extends BaseAdapter {
        /**
         * High-water mark of three times the visible item count; it only grows, and it is read by
         * the loader as its window and cache size.
         */
        public volatile int maxVisibleCount = 0;
        public final ArrayList<String> contentIds = new ArrayList<String>();
        /**
         * Highest position bound with content by getView; releaseResources sets it back to 0.
         */
        public volatile int maxLoadedPosition = 0;
        public final WeakSaveImageView imageCache;
        public final LayoutInflater inflater;
        // おすすめ画像のサイズ計算のためのイメージビュー
        public ImageView sizingImage = null;
        public final LocalCoverBitmapLoader bitmapLoader;
        /**
         * Runs the base-class notification; notifyDataSetChanged posts it with a delay instead of
         * notifying directly.
         */
        public Runnable dataChangedTask = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChangedDirect();
            }
        };

        public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface bitmapLoaderCallback =
                new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
                    @Override
                    public void onCoverLoaded(int position, LocalCoverBitmapLoader.CoverLoadResult result) {
                        // END_TASK triggers no refresh. Every other result asks for a batched
                        // refresh, so covers that finish close together cause one redraw.
                        if (result == LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                            return;
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public MGOnlineContentsListItem getContent(int position) {
                        return MGContentsManager.getOnlineItem((String)getItem(position));
                    }

                    @Override
                    public int getCacheSize() {
                        // Before any item has been measured, the high-water mark is 0 and the
                        // whole list is the cache size. With 10 IDs, nothing visible gives 10;
                        // with 3 visible, it gives 9.
                        if (getMaxVisibleCount() == 0) {
                            return getCount();
                        }
                        return getMaxVisibleCount();
                    }

                    @Override
                    public int getCurrentPosition() {
                        // Reports the gallery's selected position, which the outer view supplies.
                        return getSelectedItemPosition();
                    }
                };
        public final MGFileManager fileManager;

        /**
         * Needs the outer view's context for the layout inflater, so it can only be created from
         * the view; creating it starts the loader thread.
         */
        public CoverGalleryAdapter(MGFileManager fileMan) {
            fileManager = null;
            bitmapLoader = new LocalCoverBitmapLoader(null, bitmapLoaderCallback);
            bitmapLoader.startThread();
            Context context = getContext();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageCache = new WeakSaveImageView();
        }

        /**
         * 表示内容に使用するcontentIdsをセットするメソッド
         * @param ids
         */
        public void setContentIds(List<String> ids){
            synchronized (this) {
                this.contentIds.clear();
                this.contentIds.addAll(ids);
            }
        }

        /**
         * contentIdsを返す
         */
        public List<String> getContentIdList() {
            synchronized (this) {
                // Returns the adapter's own list rather than a copy, so a later setContentIds
                // changes what the caller holds.
                return contentIds;
            }
        }

        /**
         * Restarts the loader thread and notifies straight away, bypassing the 400 ms batching of
         * notifyDataSetChanged.
         */
        public void resetAndNotify() {
            bitmapLoader.startThread();
            super.notifyDataSetChanged();
        }

        /**
         * Recycles the cached image views, resets the loaded mark and stops loading;
         * resetAndNotify is the matching restart on reattach or on a new list.
         */
        public void releaseResources() {
            imageCache.recycle();
            maxLoadedPosition = 0;
            bitmapLoader.stopLoading();
        }

        /**
         * 表示数の3倍を、これまでの最大値を下回らないように返す
         */
        public final int getMaxVisibleCount() {
            CoverGalleryView thisRef = CoverGalleryView.this;
            int localMaxVisibleCount;

            // With first visible 2 and last visible 6, five items show, giving 15; if 18 was seen
            // earlier, 18 is kept.
            localMaxVisibleCount = (thisRef.getLastVisiblePosition() - thisRef.getFirstVisiblePosition() + 1)*3;
            if (localMaxVisibleCount > maxVisibleCount) {
                maxVisibleCount = localMaxVisibleCount;
            }
            CoverGalleryAdapter thisRef2 = CoverGalleryAdapter.this;
            return thisRef2.maxVisibleCount;
        }

        @Override
        public int getCount() {
            synchronized(CoverGalleryAdapter.this) {
                return contentIds.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized(CoverGalleryAdapter.this) {
                return contentIds.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not stay with a content ID when the list changes.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView image;
            MGOnlineContentsListItem content;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cover_gallery_item, null);
            }

            // The loader window follows the current high-water mark on every bind.
            bitmapLoader.setLoadWindow(getMaxVisibleCount());

            content = MGContentsManager.getOnlineItem((String)getItem(position));

            image = (ImageView)convertView.findViewById(R.id.cover_gallery_image);
            // 画像のサイズを設定する
            ViewGroup.LayoutParams prms = image.getLayoutParams();
            // Every cell takes the same computed size, whatever size the inflated layout gave it.
            prms.height = getItemHeight(getDisplayMetrics());
            prms.width = getItemWidth(getDisplayMetrics());
            image.setLayoutParams(prms);
            // Items with no online record get no bitmap and are not put into the image cache.
            if (content != null) {
                // Store the view with its content position
                imageCache.imageViews.put(position, image);

                // A ready bitmap is shown at once. Otherwise a loading cover is shown and a load
                // is requested; its completion triggers the batched refresh that binds this
                // position again.
                Bitmap bitmap = bitmapLoader.getBitmap(position);
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    Context context = getContext();
                    image.setImageBitmap(CoverUtils.getRecommendLoadingCover(context));
                    bitmapLoader.requestLoad(position);
                }
                if (maxLoadedPosition < position) {
                    maxLoadedPosition = position;
                }
            }
            return convertView;
        }

        public void notifyDataSetChangedDirect() {
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // 通知はまとめて遅延実行する
            handler.removeCallbacks(dataChangedTask);
            // Each call cancels the pending notification and posts a new one 400 ms later. Calls
            // at 0, 100 and 300 ms produce one notification at about 700 ms.
            handler.postDelayed(dataChangedTask, 400L);
        }

        /**
         * Uses the template width if positive, else 71% of the height: a height of 200 gives 142.
         */
        public final int getItemWidth(DisplayMetrics dm) {
            if (getSizingImage().getLayoutParams().width > 0) {
                return getSizingImage().getLayoutParams().width;
            }
            return (int)(0.71F * (float)getItemHeight(dm));
        }

        /**
         * Uses the template height if positive. Otherwise it uses the gallery's height minus
         * vertical padding, skipped when the height is 0 or only padding. Next comes the gallery's
         * layout height, and last a fifth of the screen height: 1920 pixels give 384. getHeight
         * here is the outer view's height.
         */
        public final int getItemHeight(DisplayMetrics dm) {
            if (getSizingImage().getLayoutParams().height > 0) {
                return getSizingImage().getLayoutParams().height;
            }
            int maxHeight;
            if (getHeight() > 0 && getHeight() != ViewUtil.getVerticalPadding(CoverGalleryView.this)) {
                maxHeight = getHeight() - ViewUtil.getVerticalPadding(CoverGalleryView.this);
            } else if (CoverGalleryView.this.getLayoutParams().height > 0) {
                // 自身のレイアウトパラメータからサイジングする
                maxHeight = getLayoutParams().height;
            } else {
                maxHeight = dm.heightPixels / 5;
            }
            return maxHeight;
        }

        /**
         * Inflated once, lazily; only its layout parameters are read, for sizing.
         */
        public final ImageView getSizingImage() {
            if (sizingImage == null) {
                sizingImage = (ImageView)inflater.inflate(R.layout.cover_gallery_item, null).findViewById(R.id.cover_gallery_image);
            }
            return sizingImage;
        }
    }

    public interface CoverGalleryTouchListener {
    }

    /**
     * Only the listeners are wired here; the adapter is created when the first non-empty list
     * arrives.
     */
    public CoverGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(itemClickListener);
        setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * 表示幅に収まるアイテム数から中央のアイテムまでのオフセットを返す
     */
    public final int getCenterViewPosOffset() {
        int width = getWidth();
        // Before layout, the width is 0 or only padding, so the declared layout width is tried
        // instead.
        if (width == 0 || width == ViewUtil.getHorizontalPadding(this)) {
            width = getLayoutParams().width;
        }
        // A layout width of MATCH_PARENT or WRAP_CONTENT is negative, so the offset falls back to
        // 0.
        if (width <= 0) {
            Log.w("PUBLIS",
                    "CoverGalleryView:getCenterViewPosOffset return default pos due to faile to get view width. width="
                    + width);
            return 0;
        }
        int spacing = getContext().getResources().getDimensionPixelSize(R.dimen.cover_gallery_spacing);
        int contentWidth = width - ViewUtil.getHorizontalPadding(this);
        // Visible slots minus one, halved. Content width 1000, item width 142 and spacing 10 give
        // 1000/152 = 6 and (6-1)/2 = 2. It reads the adapter, which is checked non-null by
        // getInitialPosition, its only caller here.
        return (contentWidth / (adapter.getItemWidth(getDisplayMetrics()) + spacing) - 1) / 2;
    }

    public final DisplayMetrics getDisplayMetrics() {
        // Casts the context to Activity, so the view must be created with an Activity context.
        Display defaultDisplay = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        return metrics;
    }

    /**
     * リソースの指定に従って初期選択位置を返す
     */
    public final int getInitialPosition() {
        // The string resource picks the start: ITEM_TOP gives 0, FIT_START the center offset, and
        // ITEM_CENTER the middle. FIT_END with 10 items and offset 2 gives 7. A negative end
        // position or an unknown value gives 0.
        int position = 0;
        if (adapter != null && adapter.getCount() != 0) {
            String initialPosition = getContext().getString(R.string.recommend_initial_position);
            if (initialPosition.equals("ITEM_TOP")) {
                return 0;
            }
            if (initialPosition.equals("FIT_START")) {
                return getCenterViewPosOffset();
            }
            if (initialPosition.equals("ITEM_CENTER")) {
                return adapter.getCount() / 2;
            }
            if (initialPosition.equals("FIT_END")) {
                int endPosition = adapter.getCount() - 1 - getCenterViewPosOffset();
                if (endPosition >= 0) {
                    position = endPosition;
                }
            }
        }
        return position;
    }

    @Override
    public void onAttachedToWindow() {
        // Cleared before the super call so list updates posted from now on are applied; an
        // existing adapter restarts its loader.
        detached = false;
        super.onAttachedToWindow();
        if (adapter != null) {
            adapter.resetAndNotify();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before releasing resources, so list updates already queued return without rebuilding
        // the adapter.
        detached = true;
        if (adapter != null) {
            adapter.releaseResources();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a visible gallery fades in again and reselects, because the center offset depends
        // on the new width.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        Animation anim = getAnimation();
        if (anim != null) {
            anim.reset();
        }
        AnimationUtils.fadeIn(this, 1000, null);
        setSelection(getInitialPosition());
    }
}
