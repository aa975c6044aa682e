/*
 * Shows the cover of contentsItem, loaded on CoverUtils.threadPool by a CoverLoadTask whose
 * listener posts the result back through handler. Callers set contentsItem, and optionally a
 * scroll listener and animation settings, then call loadCover. With a scroll listener, the shared
 * CoverImageCache is checked first and filled by loads, and both starting a load and showing a
 * result are skipped while scrolling. Without one, every call loads anew. A result is shown only
 * if contentsItem still has the same contentsId, and it may fade in or run a custom animator.
 */
package com.talbeza.android.sh_hanadan.store.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.util.CoverImageCache;
import com.talbeza.android.sh_hanadan.util.CoverLoadTask;
import com.talbeza.android.sh_hanadan.util.CoverUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

/**
 * 表紙画像のバックグランドスレッドでのロード、メモリキャッシュへの保持、自動アニメーションの機能を持つImageView
 */
public class CoverImageView extends ImageView {

    /**
     * Its contentsId is compared with each async result, so results for a previously bound item
     * are dropped.
     */
    public MGOnlineContentsListItem contentsItem;
    /**
     * When set, it turns on the memory cache and suppresses loading and display while
     * isScrolling() is true.
     */
    public ListViewScrollListener scrollListener = null;
    public final CoverUtils.CoverType coverType;
    public boolean animationEnabled = false;
    public Animator customAnimator = null;
    /**
     * Created on the constructing thread, normally the UI thread, so posted runnables touch the
     * view there.
     */
    public final Handler handler = new Handler();

    public CoverImageView(Context context) {
        this(context, null);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CoverImageView);
        // Index 0 of R.styleable.CoverImageView is read as a string and matched case-insensitively
        // against the enum names. A missing or unknown value, including when attrs is null, falls
        // back to COVER.
        String coverTypeStr = styledAttrs.getString(0);
        if(CoverUtils.CoverType.CUSTOM_IMAGE1.toString().equalsIgnoreCase(coverTypeStr)){
            coverType = CoverUtils.CoverType.CUSTOM_IMAGE1;
        } else if (CoverUtils.CoverType.CUSTOM_IMAGE2.toString().equalsIgnoreCase(coverTypeStr)){
            coverType = CoverUtils.CoverType.CUSTOM_IMAGE2;
        } else {
            coverType = CoverUtils.CoverType.COVER;
        }
        styledAttrs.recycle();
    }

    /**
     * contentsItem must be set first. With no item, this returns and leaves the current image.
     */
    public void loadCover(){

        if(contentsItem == null) {
            return;
        }

        //一瞬前まで表示されていた表紙のキャッシュを表示しないようにいったんnullを設定
        setImageDrawable(null);

        // リストビュースクロールリスナがセットされてないか、画像のメモリキャッシュがヒットした場合は
        // 非同期ロード時のサムネイル表紙表示が不要なのでローディング画像が表示されてしまうのを避ける為
        // 先にメモリキャッシュを参照する
        if(scrollListener == null) {
            // Without a scroll listener, cacheResult is false and the cache is never read, so
            // every call starts a new background load.
            setImageDrawable(CoverUtils.getLoadingDrawable(getContext()));
            loadBitmapAsync(false, false);
        } else {

            Bitmap cachedCover = null;
            CoverImageCache cache = CoverImageCache.instance;
            String contentsId = contentsItem.contentsId;
            CoverUtils.CoverType type = coverType;
            // Locks the cache instance, which is the same lock onBitmapLoaded takes for put, so
            // lookups and stores from loader threads do not interleave.
            synchronized (cache) {
                if (cache.cache == null) {
                    Log.e("PUBLIS", "CoverImageCache::get() cache is not initalized.");
                } else {
                    String key = cache.createKey(contentsId, type);
                    if (key == null) {
                        Log.e("PUBLIS", "CoverImageCache::get() fail to create key");
                    } else {
                        cachedCover = cache.cache.get(key);
                    }
                }
            }

            if(cachedCover != null){ //メモリキャッシュヒット時
                setImageBitmap(cachedCover);
                // ScrollListenerがセットされていてキャッシュがヒットした場合はアニメーションさせない
                return;
            }
            //キャッシュヒットしなかった場合ローディング画像を表示
            setImageDrawable(CoverUtils.getLoadingDrawable(getContext()));

            // ScrollListenerがセットされていて既にスクロール中の場合は非同期ロードしない
            if(scrollListener.isScrolling()){
                // The loading drawable stays until loadCover runs again after scrolling stops.
                return;
            }
            loadBitmapAsync(true, false);
        }
    }

    /** スクロールリスナ非同期ロードアダプタ共通処理
     *  @param cacheResult 生成したbitmapをキャッシュに保存するか否か
     *  @param adjustHeight コンテンツ画像のアスペクト比に合わせてViewの高さを変更するか否か
     * */
    public final void loadBitmapAsync(final boolean cacheResult, final boolean adjustHeight){

        // item and type are captured now, so the task loads the item bound at this call even if
        // contentsItem changes before it finishes.
        MGOnlineContentsListItem item = contentsItem;
        final CoverUtils.CoverType type = coverType;

        CoverUtils.OnLoadBitmapListener loadBitmapListener = new CoverUtils.OnLoadBitmapListener(){

            @Override
            public void onBitmapLoaded(final String contentsId, final Bitmap result){

                // The bitmap is cached before the staleness check below, so a result for an item
                // that is no longer bound is still stored for reuse.
                if(cacheResult){
                    CoverImageCache cache = CoverImageCache.instance;
                    synchronized (cache) {
                        if (cache.cache == null) {
                            Log.e("PUBLIS", "CoverImageCache::put() cache is not initalized.");
                        } else {
                            String key = cache.createKey(contentsId, coverType);
                            if (key == null) {
                                Log.e("PUBLIS", "CoverImageCache::put() fail to create key");
                            } else {
                                cache.cache.put(key, result);
                            }
                        }
                    }
                }

                // Display is posted to the handler's thread because these callbacks may arrive on
                // a pool thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result that arrives during scrolling is discarded, not queued. If it
                        // was cached, the next loadCover shows it from memory.
                        if(scrollListener != null && scrollListener.isScrolling()){
                            //スクロール中は表示しない
                            return;
                        }

                        CoverImageView view = (CoverImageView) CoverImageView.this;

                        //コンテンツIDのチェック：古いバインドに対する非同期処理の結果を表示しないためのチェック
                        if(view.contentsItem.getContentsId().equals(contentsId)){
                            if (adjustHeight) {
                                int preDefinedWidth = view.getWidth();
                                // Keeps the bitmap's aspect ratio at the current width. A 300 px
                                // wide view with a 600x900 bitmap gets height 300*900/600 = 450.
                                // It uses getWidth(), so the view must already be laid out, and a
                                // width of 0 gives height 0.
                                int resultHeight = (int) ((float) preDefinedWidth * result.getHeight() / result.getWidth());
                                ViewGroup.LayoutParams lp = view.getLayoutParams();
                                lp.height = resultHeight;
                                view.setLayoutParams(lp);
                            }
                            view.setImageBitmap(result);
                            view.invalidate();

                            // アニメーション処理
                            if (view.animationEnabled) {
                                Animator animator = view.customAnimator;
                                if (animator != null) {
                                    // 独自アニメータが設定されている場合は優先して適用
                                    animator.start();
                                } else {
                                    // デフォルト
                                    ObjectAnimator animator1 = ObjectAnimator.ofFloat(view, View.ALPHA, 0.2f, 1.0f);
                                    animator1.setDuration(500);
                                    animator1.start();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onBitmapLoadFailed(final String contentsId){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(scrollListener != null && scrollListener.isScrolling()){
                            //スクロール中は表示しない
                            return;
                        }

                        View view = (View) CoverImageView.this;
                        // The loading drawable doubles as the error image.
                        Drawable loading_error = CoverUtils.getLoadingDrawable(view.getContext());

                        MGOnlineContentsListItem targetItem = ((CoverImageView) view).contentsItem;
                        //表示中のコンテンツと異なる場合は何もしない
                        if(targetItem == null || !targetItem.contentsId.equals(contentsId)){
                            return;
                        }
                        //以前設定されたコンテンツの画像が表示されないようにいったんnull
                        ((ImageView) view).setImageDrawable(null);
                        ((ImageView) view).setImageDrawable(loading_error);
                    }
                });
            }
        };

        WeakReference<Bitmap> coverBitmapRef = CoverUtils.coverBitmapRef;
        if (item != null) {
            try {
                CoverUtils.threadPool.execute(
                        new CoverLoadTask(type, item, loadBitmapListener)
                );
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                // A saturated or shut-down pool rejects the task, so failure is reported at once.
                // The failure callback still posts its display work to the handler.
                loadBitmapListener.onBitmapLoadFailed(item.contentsId);
            }
        } else {
            Log.e("PUBLIS", "CoverUtilts:::loadBitmapAsync some parameters are null");
        }
    }

    @Override
    public void onDraw(Canvas canvas){
        try {
            super.onDraw(canvas);
        } catch( RuntimeException e){
            //描画に失敗した場合は表紙を再セットする
            e.printStackTrace();
            // A RuntimeException while drawing restarts the load through loadCover, which first
            // clears the image, instead of propagating.
            this.loadCover();
        }
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public void setCustomAnimator(Animator customAnimator) {
        this.customAnimator = customAnimator;
    }

    public void setListViewScrollListener(ListViewScrollListener scrollListener){
        this.scrollListener = scrollListener;
    }

    /**
     * Queried when a load starts and again when each result is posted, so it should report the
     * current scroll state every time.
     */
    public interface ListViewScrollListener {
        boolean isScrolling();
    }

}
