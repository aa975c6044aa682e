package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * EPUB (reflowable) を表示するビュー。描画とレイアウトは {@link ViewerCore} のネイティブ側が行い、
 * このビューはその表示面 (Surface) と、ページ位置の指定・問い合わせの窓口になる。
 * <p>
 * 書籍の読み込みが終わるまで ({@link #loadCompleted} が false の間) の問い合わせは
 * {@link #pendingActions} に積まれ、読み込み完了時に MarsView$2 が順に実行する。
 */
public class MarsView extends SurfaceView implements SurfaceHolder.Callback {

    /** ページめくりのアニメーション */
    public enum PageTransitionAnimation {
        CURL,
        FADE,
        SLIDE
    }

    /** ページめくりとして扱うジェスチャー */
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    /** spine のインデックスと、そのアイテム内の文字インデックス */
    public static class CharIndexContainer {
        public final int itemIndex;
        public final int charIndex;

        public CharIndexContainer(int itemIndex, int charIndex) {
            this.itemIndex = itemIndex;
            this.charIndex = charIndex;
        }
    }

    /** アイテムのパスと、アイテム内の割合 [0.0, 1.0) */
    public static class RateInItemContainer {
        @NonNull public final String itemId;
        public final float rate;

        public RateInItemContainer(@NonNull String itemId, float rate) {
            this.itemId = itemId;
            this.rate = rate;
        }
    }

    /** ページのインデックスと、そのページの位置を表す文字列 */
    public static class CssSelectorContainer {
        public final int pageIndex;
        @NonNull public final String selector;

        public CssSelectorContainer(int pageIndex, @NonNull String selector) {
            this.pageIndex = pageIndex;
            this.selector = selector;
        }
    }

    /**
     * 書籍を開いたときに最初に表示する位置。type に応じて、reference、charIndexContainer、
     * rateInItemContainer、cssSelectorContainer のいずれかを使う。
     */
    public static class InitialReference {
        public enum Type {
            UNSPECIFIED,
            CFI,
            ACS_POSITION,
            CHAR_INDEX,
            RATE_IN_ITEM,
            CSS_SELECTOR
        }

        @NonNull public final Type type;
        @Nullable public final String reference;
        @Nullable public final CharIndexContainer charIndexContainer;
        @Nullable public final RateInItemContainer rateInItemContainer;
        @Nullable public final CssSelectorContainer cssSelectorContainer;

        public InitialReference(@NonNull Type type, @Nullable String reference,
                                @Nullable CharIndexContainer charIndexContainer,
                                @Nullable RateInItemContainer rateInItemContainer,
                                @Nullable CssSelectorContainer cssSelectorContainer) {
            this.type = type;
            this.reference = reference;
            this.charIndexContainer = charIndexContainer;
            this.rateInItemContainer = rateInItemContainer;
            this.cssSelectorContainer = cssSelectorContainer;
        }
    }

    /** ページの並べ方 */
    public static class ContentViewStyle {
        /** 隣り合うページの間隔 (px) */
        public int pageSpacing;
    }

    /** 表示の設定 */
    public static class Settings {
        /** ページを縦に並べてスクロールする */
        public boolean verticalScroll;
    }

    /** 選択範囲の両端の位置 */
    public static class SelectionBoundsParams {
        @NonNull public final RectF startBounds;
        @NonNull public final RectF endBounds;
        /** 選択の始点が終点より後ろにある */
        public final boolean reversed;

        public SelectionBoundsParams(@NonNull RectF startBounds, @NonNull RectF endBounds, boolean reversed) {
            this.startBounds = startBounds;
            this.endBounds = endBounds;
            this.reversed = reversed;
        }
    }

    /** テキスト取得の結果を受け取る */
    public interface TextReceiveListener {
        void onGotText(@NonNull String text);

        void onFailGettingText();
    }

    /** テキスト選択の開始・変更・終了を受け取る */
    public interface SelectionEventListener {
        void onSelectionStarted();

        void onSelectionChanged(@NonNull SelectionBoundsParams boundsParams);

        void onSelectionFinished(@NonNull String cfi);
    }

    /** 選択中のタッチイベントを受け取る。イベントを消費した場合はtrueを返す */
    public interface TouchEventWithSelectingListener {
        boolean onTouchEventWithSelecting(@NonNull PointF point, int action);
    }

    /** 解析の開始と終了を受け取る */
    public interface OnAnalysisListener {
        void onAnalysisStarted(boolean isStartedSuccessfully);

        void onAnalysisFinished(boolean isFinishedSuccessfully);
    }

    /** ページの描画の完了を受け取る */
    public interface OnDrawListener {
        void onPageDrawFinished();

        void onPageDrawMiss();
    }

    /** コンテンツのスクリプトからのメッセージを受け取る */
    public interface JavaScriptMessageListener {
        void onReceivedJavaScriptMessage(int msgId, @NonNull String msgBodyText);
    }

    /** 既定の動画ポスター画像を与える */
    public interface DefaultVideoPosterProvider extends ViewerCore.ViewerClient {
    }

    /** タップを受け取る */
    public interface TapEventListener {
        enum TapType {
            SINGLE_TAP,
            DOUBLE_TAP
        }

        enum TargetType {
            NONE,
            MARKER,
            IMAGE,
            VIDEO,
            INTERNAL_LINK,
            EXTERNAL_LINK,
            UNKNOWN
        }

        /** タップの位置と対象 */
        class TapEvent {
            @NonNull public final TapType type;
            @NonNull public final TargetType target;
            public final float x;
            public final float y;
            /** コンテンツがタップを消費した */
            public final boolean consumed;
            @Nullable public final Uri uri;
            @Nullable public final String text;

            public TapEvent(@NonNull TapType type, @NonNull TargetType target, float x, float y,
                            boolean consumed, @Nullable Uri uri, @Nullable String text) {
                this.type = type;
                this.target = target;
                this.x = x;
                this.y = y;
                this.consumed = consumed;
                this.uri = uri;
                this.text = text;
            }
        }

        void onTap(@NonNull TapEvent event);
    }

    @NonNull public final ViewerCore viewerCore;
    @NonNull public final ContentViewStyle contentViewStyle = new ContentViewStyle();
    @NonNull public final Settings settings = new Settings();
    @NonNull public final SelectionManager selectionManager = new SelectionManager();
    /** 書籍の読み込みが終わるまでに要求された処理 */
    @NonNull public final ArrayList<Runnable> pendingActions = new ArrayList<>();
    /** 書籍の読み込みが終わった */
    public boolean loadCompleted;
    /** 読み込み後、初期位置を CFI から復元するのを待っている */
    public boolean awaitingCfiRecovery;
    /** 表示面が使える (surfaceCreated から surfaceDestroyed まで) */
    public boolean active;

    public MarsView(@NonNull Context context) {
        super(context);
        viewerCore = new ViewerCore(context.getApplicationContext());
        getHolder().addCallback(this);
    }

    /**
     * 初期位置へ移動する。位置の種類ごとにネイティブにページのインデックスを問い合わせ、
     * 見つかったページを表示する。UNSPECIFIED、または見つからなかった場合は書籍の先頭のまま。
     *
     * @param animated 移動をアニメーションで見せるかどうか（見せない場合はページオフセット0で表示する）
     */
    public static void applyInitialReference(@NonNull MarsView view, @NonNull InitialReference reference,
                                             boolean animated) {
        final ViewerCore core = view.viewerCore;
        final ResultCallback<Integer> showPage = new ResultCallback<Integer>() {
            @Override
            public void accept(Integer pageIndex) {
                if (pageIndex != null && pageIndex >= 0 && core.nativeContext != null) {
                    core.nativeShowPage(core.nativeContext, pageIndex, 0);
                }
            }
        };
        switch (reference.type) {
            case CFI:
                new MarsView$4(view, reference.reference, showPage).run();
                break;
            case ACS_POSITION:
                new MarsView$5(view, reference.reference, showPage).run();
                break;
            case CSS_SELECTOR:
                if (reference.cssSelectorContainer != null) {
                    showPage.accept(reference.cssSelectorContainer.pageIndex);
                }
                break;
            case CHAR_INDEX:
                if (reference.charIndexContainer != null) {
                    view.requestPageIndexAtCharIndex(reference.charIndexContainer.itemIndex,
                            reference.charIndexContainer.charIndex, showPage);
                }
                break;
            case RATE_IN_ITEM:
                if (reference.rateInItemContainer != null) {
                    // アイテム内の割合はページ単位では引けないため、アイテムの先頭ページを表示する
                    new MarsView$7(view, reference.rateInItemContainer.itemId, showPage).run();
                }
                break;
            case UNSPECIFIED:
            default:
                break;
        }
    }

    /**
     * spine のアイテム内の文字インデックスがあるページのインデックスを問い合わせる。
     * 読み込み前に呼ばれた場合は、読み込み完了後に問い合わせる。
     */
    public void requestPageIndexAtCharIndex(final int itemIndex, final int charIndex,
                                            @NonNull final ResultCallback<Integer> callback) {
        final Runnable request = new Runnable() {
            @Override
            public void run() {
                final int callbackId = ViewerCore.NavigationPointNotifier.register(
                        viewerCore.navigationPointNotifier, callback);
                viewerCore.mainHandler.post(new ViewerCore$27(viewerCore,
                        new ViewerCore$25(viewerCore, callbackId, itemIndex, charIndex)));
            }
        };
        if (loadCompleted) {
            request.run();
        } else {
            pendingActions.add(request);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        viewerCore.checkNotDestroyed();
        viewerCore.nativeAttachDisplay(viewerCore.nativeContext, holder.getSurface());
        active = true;
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        viewerCore.checkNotDestroyed();
        viewerCore.nativeResizeDisplay(viewerCore.nativeContext, width, height);
        if (viewerCore.renderer != null) {
            viewerCore.renderer.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        active = false;
        if (viewerCore.nativeContext != null) {
            viewerCore.nativeDetachDisplay(viewerCore.nativeContext);
        }
    }

    /**
     * 選択範囲と選択中のイベントの受け手を設定する。
     */
    public void setSelectionEventListener(@Nullable SelectionEventListener listener) {
        selectionManager.selectionListener = listener;
    }

    public void setTouchEventWithSelectingListener(@Nullable TouchEventWithSelectingListener listener) {
        selectionManager.touchEventListener = listener;
    }

    /**
     * 動画のポスター画像の提供元をネイティブに登録する。
     */
    public void setDefaultVideoPosterProvider(@Nullable DefaultVideoPosterProvider provider) {
        viewerCore.checkNotDestroyed();
        viewerCore.nativeSetViewerClient(viewerCore.nativeContext, provider);
    }

    public void setOpfErrorHandler(@Nullable OpfErrorHandler handler) {
        viewerCore.opfErrorHandler = handler;
    }

    public void setNavErrorHandler(@Nullable NavErrorHandler handler) {
        viewerCore.navErrorHandler = handler;
    }

    public void setPageCountsCacheChangeListener(@Nullable PageCountsCacheChangeListener listener) {
        viewerCore.pageCountsCacheListener = listener;
    }

    /**
     * 保存しておいたページ数キャッシュを、次に開く書籍のために渡す。
     */
    public void setPageCountCaches(@Nullable PageCountCache[] caches) {
        viewerCore.storedPageCountsCacheProvider.caches = caches;
    }

    public void setDisplayablePageRestrictor(@Nullable DisplayablePageProvider provider) {
        viewerCore.displayablePageProvider = provider;
    }

    public void setMarkers(@NonNull ArrayList<Marker> markers) {
        viewerCore.setMarkers(markers);
        viewerCore.flushCommands();
    }
}
