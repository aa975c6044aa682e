/*
 * Plays a video referenced from book content in a layout handed to a listener for display, and
 * resolves the content's relative URIs. The constructor registers the EPUB container with
 * OcfContentProvider and keeps the returned UriConverter, and destroy unregisters it. play does
 * nothing until setCustomViewListener has been called. It builds a FrameLayout holding a VideoView
 * and an optional loading view, then passes the layout to the listener together with a hidden
 * callback. onPrepared removes the loading view, onCompletion asks the listener to hide, and the
 * hidden callback stops playback and releases the views; mVideoView, mLayout and mLoadingView are
 * shared across these steps.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import jp.welvimex.android.mars.core.util.MarsLog;

/**
 * MARSへの動画再生処理の受け渡しを担当するクラス。
 */
public class VideoViewProxy implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * ローディングビューを提供するクラス。
     */
    public interface LoadingViewProvider {
        /**
         * ローディングビューを返す。
         * @return ローディングビュー
         */
        @Nullable View getVideoLoadingProgressView();
    }

    /**
     * The registration is keyed by package name, and the returned converter is needed both for
     * absolutizing URIs and for unregistering in destroy.
     */
    public VideoViewProxy(Context context, AbstractReflowableEpubContainer container) {
        mContext = context;
        mUriConverter = OcfContentProvider.registerReflowableEpubContainer(context.getPackageName(), container);
    }

    /**
     * インスタンスを破棄する。
     */
    public void destroy() {
        OcfContentProvider.unregisterReflowableEpubContainer(mContext.getPackageName(), mUriConverter);
    }

    /**
     * 動画再生に用いるカスタムビューを画面表示するためのリスナを登録する。
     * 本クラスは{@link CustomViewListener#onShowCustomView(View, CustomViewHiddenCallback)}および
     * {@link CustomViewListener#onHideCustomView()}を使って、再生用カスタムビューの表示及び非表示を指示する。
     *
     * @param listener 動画再生に用いるカスタムビューを画面表示するためのリスナ
     */
    public void setCustomViewListener(CustomViewListener listener) {
        mCustomViewListener = listener;
    }

    /**
     * 再生の開始。{@link VideoView}を作成して再生し、カスタムビューの表示指示をリスナに発行する。
     * @param uriString 再生ファイルのURI文字列
     */
    public void play(@NonNull String uriString) {
        // Without a listener the layout could never be shown, so the method returns before
        // creating any view.
        if (mCustomViewListener == null) {
            return; // リスナが未登録
        }

        String uriStringAbsolutized;
        try {
            // A relative URI from the content is resolved through the registered converter. A
            // syntax error is logged and ends play before any view exists.
            URI uriAbsolutized = mUriConverter.absolutize(new URI(uriString));
            uriStringAbsolutized = uriAbsolutized.toString();
        } catch (URISyntaxException e) {
            MarsLog.logException(e);
            return;
        }

        mVideoView = new VideoView(mContext);
        // The overlay z-order is set only outside edit mode, so layout-editor previews skip it.
        if (!mVideoView.isInEditMode()) {
            mVideoView.setZOrderMediaOverlay(true);
        }
        // VideoView is a SurfaceView, which by default skips its own drawing. Clearing this flag
        // lets the view draw.
        mVideoView.setWillNotDraw(false);

        // コントローラーを表示
        MediaController controller = new MediaController(mContext);
        mVideoView.setMediaController(controller);

        // 再生リソースの設定。Cookieがあればヘッダに付与する。
        String cookie = CookieManager.getInstance().getCookie(uriStringAbsolutized);
        // The header map exists only when a cookie is found for the absolutized URI. Otherwise
        // null is passed and no extra headers are sent.
        HashMap<String, String> headers = cookie != null ? new HashMap<String, String>() : null;
        if (headers != null) {
            headers.put(COOKIE, cookie);
        }
        mVideoView.setVideoURI(Uri.parse(uriStringAbsolutized), headers);

        // Each play builds a fresh white layout. The hidden callback later sets the reference to
        // null.
        mLayout = new FrameLayout(mContext);
        mLayout.setBackgroundColor(Color.WHITE);

        // The same parameters are reused for the loading view, so it fills the same area. Because
        // it is added after the video, it is drawn on top of it.
        FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Both listeners are attached before start, so the prepared and completion events reach
        // this object.
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);

        mLayout.addView(mVideoView, videoViewLayoutParams);

        if (mLoadingViewProvider != null) {
            // The provider may return null, in which case no loading view is shown.
            mLoadingView = mLoadingViewProvider.getVideoLoadingProgressView();
            if (mLoadingView != null) {
                mLayout.addView(mLoadingView, videoViewLayoutParams);
                mLoadingView.setVisibility(View.VISIBLE);
            }
        }

        // Playback is requested first, then the listener is asked to show the layout. The listener
        // receives mCustomViewHiddenCallback to tear the views down later.
        mVideoView.start();
        mCustomViewListener.onShowCustomView(mLayout, mCustomViewHiddenCallback);
    }

    /**
     * VideoView再生終了処理
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // リスナに対して、カスタムビューの終了を指示する。
        mCustomViewListener.onHideCustomView();
    }

    /**
     * Video再生準備完了。覆い隠しているローディングビューを除去する。
     * @param mp {@code MediaPlayer}
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // There is nothing to remove if no provider supplied a view, if it was already removed, or
        // if the hidden callback has already cleared the layout.
        if (mLoadingView == null || mLayout == null) {
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mLayout.removeView(mLoadingView);
        // Clearing the reference stops the hidden callback from removing the same view a second
        // time.
        mLoadingView = null;
    }

    /**
     * The provider is consulted only inside play, so it must be set before play to take effect.
     */
    public void setLoadingViewProvider(@NonNull LoadingViewProvider provider) {
        mLoadingViewProvider = provider;
    }

    /**
     * Used for the package-name registration key and as the context for every view this class
     * creates.
     */
    private Context mContext;
    /**
     * Non-null from play until the hidden callback releases it.
     */
    private VideoView mVideoView;
    private FrameLayout mLayout;
    private CustomViewListener mCustomViewListener;
    /**
     * Present only from play until onPrepared or the hidden callback removes it.
     */
    private @Nullable View mLoadingView = null;
    private @Nullable LoadingViewProvider mLoadingViewProvider = null;

    /**
     * Obtained in the constructor, and shared by play and getAbsolutizedUri for resolving relative
     * URIs.
     */
    private OcfContentProvider.UriConverter mUriConverter;

    // onCustomViewHidden()は、動画再生に使っているビューを画面から除去する仕事を担う。
    private CustomViewHiddenCallback mCustomViewHiddenCallback = new CustomViewHiddenCallback() {

        // 動画再生を停止し、利用したビューをレイアウトから除去する。
        @Override
        public void onCustomViewHidden() {
            // The callback can run after the video was already released, so each view is checked
            // before use.
            if (mVideoView != null) {
                // 再生中ならば停止する。
                if (mVideoView.isPlaying()) {
                    // Playback is stopped only while it is still running. A finished video is
                    // simply removed.
                    mVideoView.stopPlayback();
                }

                // カスタムビューをレイアウトから除去
                mLayout.removeView(mVideoView);
                mVideoView = null;
            }

            if (mLoadingView != null) {
                mLayout.removeView(mLoadingView);
                mLoadingView = null;
            }

            // A null layout makes a later onPrepared return early instead of touching released
            // views.
            mLayout = null;
        }
    };

    /**
     * {@link MediaPlayer}に渡すHTTPヘッダ名
     */
    private static final String COOKIE = "Cookie";

    /**
     * URIの相対指定を絶対パスに変換する。
     * @param uriString URIの（相対）文字列
     * @return 絶対パスに変換されたURI（相対文字列が不当である場合、{@code null}）
     */
    public @Nullable URI getAbsolutizedUri(@NonNull String uriString) {
        URI uri = null;
        try {
            // Resolution works the same way as in play. Only a syntax error in the string produces
            // null, and it is logged first.
            uri = new URI(uriString);
            uri = mUriConverter.absolutize(uri);
        } catch (URISyntaxException e) {
            MarsLog.logException(e);
            return null;
        }
        return uri;
    }
}
