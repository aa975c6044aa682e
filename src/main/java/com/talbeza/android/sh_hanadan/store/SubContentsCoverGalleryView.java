/*
 * Shows a grid of sub-content covers that measures itself to the full height of its rows and loads
 * cover bitmaps through a LocalCoverBitmapLoader. setManager has to run before setSubContents,
 * because the renderer and database manager it stores are built into each MGLightContentsListItem
 * created there; until then they are null. Each setSubContents call stops the previous adapter's
 * loader and installs a new SubContentsCoverAdapter. That adapter's loader calls back through
 * loaderListener to read the current position, cache size and items, and to trigger redraws.
 * Detaching from the window stops loading and resets the adapter's position.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.util.CoverRenderer;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_hanadan.util.WeakSaveImageView;

import java.util.ArrayList;
import java.util.List;

public class SubContentsCoverGalleryView extends GridView {

    /**
     * This field is null until setManager runs, and setManager replaces it with a new
     * CoverRenderer on every call.
     */
    public MGOnlineContentsListItem.CoverBitmapRendere coverRenderer;
    public SubContentsCoverAdapter adapter;
    public MGFileManager fileManager;
    public MGDatabaseManager databaseManager;

    public SubContentsCoverGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* ウィンドウから切り離される時に呼び出される */
    @Override
    public void onDetachedFromWindow() {
        // The adapter is null before the first setSubContents call. Resetting lastLoadedPosition
        // to 0 means the loader starts again from the top if the view is attached again, while
        // maxVisibleCount keeps its value.
        if(adapter != null) {
            adapter.imageView.recycle();
            adapter.lastLoadedPosition = 0;
            adapter.coverLoader.stopLoading();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高さは16777215にAT MOSTして測定し、
        // getMeasuredHeight()取得後LayoutParamsのheightに、取得した値を設定
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(16777215, MeasureSpec.AT_MOST);
        // The very large AT_MOST bound lets the grid report the full height of its rows, not just
        // the visible part.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        // Writing the measured height into LayoutParams requires the view to already have layout
        // params from its parent.
        getLayoutParams().height = measuredHeight;
    }

    public void setManager(MGDatabaseManager databaseManager, MGTaskManager taskManager,
                           MGPurchaseContentsManager purchaseContentsManager,
                           NetworkConnection networkConnection,
                           MGFileManager fileManager) {
        // Only fileManager and databaseManager are kept in fields. taskManager reaches only the
        // new CoverRenderer.
        this.fileManager = fileManager;
        this.databaseManager = databaseManager;
        this.coverRenderer
                = new CoverRenderer(getContext(), fileManager, taskManager, databaseManager);
    }

    public void setSubContents(MGOnlineContentsListItem.V2StyleSubContents[] subContents) {
        ArrayList<MGLightContentsListItem> list = new ArrayList<>();
        // Each V2StyleSubContents is mapped to a light item carrying its contentsId, title,
        // description, extra, size and number, plus the current renderer and database manager. The
        // remaining arguments are fixed empty strings, zeros, false or null. An empty array gives
        // an empty but visible grid.
        for (MGOnlineContentsListItem.V2StyleSubContents subContent : subContents) {
            list.add(new MGLightContentsListItem(subContent.contentsId, subContent.title, subContent.description, "", "",
                            0, null, null, subContent.extra, subContent.size, null,
                            "", 0, "", "", "", false, false, 0,
                            new ArrayList<MGOnlineContentsListItem.TagGroup>(),
                            null, null, null, null, subContent.number, false, coverRenderer, databaseManager,
                            null, null, "", "", false)
            );
        }
        // The old loader is stopped before its adapter is replaced, so its callbacks no longer
        // drive an adapter that is off screen.
        if(adapter != null) {
            adapter.coverLoader.stopLoading();
        }
        adapter = new SubContentsCoverAdapter(fileManager);
        adapter.items = list;
        setAdapter(adapter);
        // The grid is made visible on every call, even when the list is empty.
        setVisibility(GridView.VISIBLE);
    }

    /**
     * This is an inner class, so getContext and getFirstVisiblePosition/getLastVisiblePosition
     * refer to the enclosing grid.
     */
    public class SubContentsCoverAdapter extends BaseAdapter {

        public final MGFileManager fileManager;
        public final LocalCoverBitmapLoader coverLoader;
        public final LayoutInflater inflater;
        public final WeakSaveImageView imageView;
        public List<MGLightContentsListItem> items;
        /** これまでに表示された最大アイテム数(プリロード数) */
        public volatile int maxVisibleCount = 0;
        /**
         * This holds the highest position drawn so far and is reported to the loader through
         * getCurrentPosition. Both counters are volatile because the loader's listener reads them.
         */
        public volatile int lastLoadedPosition = 0;

        public SubContentsCoverAdapter(MGFileManager fileManager) {
            super();
            this.fileManager = fileManager;
            // loaderListener is already assigned at this point, because instance field
            // initializers run before the constructor body no matter where the field is declared.
            coverLoader = new LocalCoverBitmapLoader(fileManager, loaderListener);
            coverLoader.scaleType = CoverUtils.ScaleType.LARGE;
            // The loader thread starts before any getView call can request a cover.
            coverLoader.startThread();
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageView = new WeakSaveImageView();
        }

        /**
         * Restarts the loader thread and redraws, so covers are requested again through getView.
         */
        public static void refresh(SubContentsCoverAdapter adapter) {
            adapter.coverLoader.startThread();
            adapter.notifyDataSetChanged();
        }

        /**
         * 指定した位置の作品アイテムを取得する。
         * 指定された位置にアイテムがない場合、nullを返す。
         */
        public final MGOnlineContentsListItem getContentsItem(int position) {
            // This method and getItem share the same bounds check. For a list of 4, positions 4
            // and -1 both give null.
            if(items == null) {
                return null;
            }
            if(0 <= position && items.size() > position) {
                return items.get(position);
            }

            return null;
        }

        /**
         * カバー画像のプリロード数。これまでの最大表示数を返す。
         */
        public final int getPreloadCount() {
            final int CONTENT_COUNT_PER_COLUMN = 3;

            // For example, first visible 2 and last visible 6 give (6-2+1)*3 = 15. When no
            // positions are visible, the product is 0.
            final int visibleCount = (getLastVisiblePosition() - getFirstVisiblePosition() + 1) * CONTENT_COUNT_PER_COLUMN;
            // The value only ever grows, so scrolling to a shorter visible range never shrinks the
            // loader window.
            if (visibleCount > maxVisibleCount) {
                maxVisibleCount = visibleCount;
            }
            return maxVisibleCount;
        }

        @Override
        public int getCount() {
            if(items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if(items == null) {
                return null;
            } else if(0 <= position && items.size() > position) {
                return items.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false disables every cell, so AdapterView delivers no item clicks or
            // selection.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled cell already carries its ImageView in the tag, so the view is inflated
            // and looked up only the first time.
            if (view == null) {
                // LayoutInflater で各行のレイアウトをXMLから取り出しインスタンス化
                view = inflater.inflate(R.layout.sub_contents_cover_item, null);
                // ImageView を取り出す
                ImageView coverImageView = (ImageView)view.findViewById(R.id.sub_contents_cover_image);
                // ImageView を View にセットする
                view.setTag(coverImageView);
            }

            // The load window is refreshed on every bind, using the largest visible count seen so
            // far.
            coverLoader.setLoadWindow(getPreloadCount());
            MGOnlineContentsListItem array_list_item = getContentsItem(position);
            ImageView imageView2 = (ImageView)view.getTag();

            if(array_list_item != null) {
                if(imageView2 != null) {
                    // This records which ImageView currently shows this position in the adapter's
                    // WeakSaveImageView holder.
                    imageView.imageViews.put(position, imageView2);
                    Bitmap coverBitmap = coverLoader.getBitmap(position);
                    // On a cache miss the cell shows the loading cover and a load is queued. When
                    // the loader reports completion, onCoverLoaded calls notifyDataSetChanged, and
                    // this bind runs again with the real bitmap.
                    if(coverBitmap == null) {
                        coverBitmap = CoverUtils.getRecommendLoadingCover(getContext());

                        // キャッシュにヒットしなかったので読み込みリクエストを出す
                        coverLoader.requestLoad(position);
                    }

                    // For example, a parent 1080 wide with no padding gives (int)(1080/5.28f) =
                    // 204.
                    int coverWidth
                            = (int)((parent.getWidth() - parent.getPaddingRight()
                            - parent.getPaddingLeft()) / 5.28f);
                    // Height keeps the bitmap's aspect ratio; a 300x450 bitmap at width 204 gives
                    // 450/300*204 = 306. The placeholder's ratio applies until the real cover
                    // loads.
                    int coverHeight = (int)((float)coverBitmap.getHeight()/coverBitmap.getWidth()*coverWidth);
                    ViewGroup.LayoutParams layoutParams = imageView2.getLayoutParams();
                    layoutParams.width = coverWidth;
                    layoutParams.height = coverHeight;
                    imageView2.setLayoutParams(layoutParams);
                    imageView2.setImageBitmap(coverBitmap);
                    // Only increases, so getCurrentPosition reports the furthest position drawn,
                    // not the latest one.
                    if (lastLoadedPosition < position) {
                        lastLoadedPosition = position;
                    }
                }
            }
            return view;
        }

        // LocalCoverBitmapLoaderからの通知を受け取るリスナー
        public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface loaderListener = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {

            @Override
            public void onCoverLoaded(int position, LocalCoverBitmapLoader.CoverLoadResult result) {
                // An END_TASK result triggers no redraw; every other result refreshes the grid.
                if(result == LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                    return;
                }

                notifyDataSetChanged();
            }

            @Override
            public int getCurrentPosition() {
                return lastLoadedPosition;
            }

            @Override
            public int getCacheSize() {
                // When the preload count is 0, the whole item count is used as the cache size;
                // otherwise the preload count is used.
                if(getPreloadCount() == 0) {
                    return getCount();
                } else {
                    return getPreloadCount();
                }
            }

            @Override
            public MGOnlineContentsListItem getContent(int position) {
                // This uses getContentsItem, so the loader receives null for positions outside the
                // list.
                return getContentsItem(position);
            }
        };
    }

}
