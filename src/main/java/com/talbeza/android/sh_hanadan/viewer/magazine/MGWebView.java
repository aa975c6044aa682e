/*
 * Drives one sliding panel that shows a page's HTML text in a WebView, with close, font-size and
 * left/right buttons. loadPage turns a page index into a file path, tries the candidate names from
 * fileNameGenerators in order, decrypts names containing ".enc" natively and loads the first text
 * it finds. show and hide slide or fade the container and keep activity.webViewShown in step with
 * it. Sizes from updateSize are only stored and marked pending. resetLayout applies them on the
 * next loadPage, placing the panel by position 0, 1 or 2.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;

import java.io.IOException;
import java.util.ArrayList;

/** WebViewの制御を担うクラス。（＞コメントモード） */
public class MGWebView implements View.OnClickListener {

    /** View */
    public final View view;

    /** WebView */
    public final WebView webView;

    /** WebViewのフレーム */
    public final LinearLayout frame;

    /** コンテナ */
    public final LinearLayout container;

    /** 閉じるボタン */
    public final ImageView closeButton;

    /** コメントのフォントサイズ変更ボタン */
    public final ImageView fontButton;

    /** コメントのページ左へのボタン */
    public final ImageView leftButton;

    /** コメントのページ右へのボタン */
    public final ImageView rightButton;

    /** Context */
    public final MGViewerActivity activity;

    /** コメントのページ */
    public int currentPage;

    /** Widget幅 */
    public int width;

    /** Widget高さ */
    public int height;

    /** Inner Widget幅 */
    public int innerWidth;

    /** Widgetの位置 */
    public int position;

    /** フォントサイズ */
    public WebSettings.TextSize textSize;

    /**
     * This is read from the activity when the panel is built. The font button uses it to reach
     * both panels.
     */
    public final MGViewManager viewManager;

    /**
     * updateSize sets this flag and resetLayout clears it. loadPage checks it so that a new size
     * is applied before any content is loaded.
     */
    public boolean pendingLayout = false;

    /**
     * A name is loadable only if the purchase contents manager has the file and the activity also
     * accepts it as a valid content file.
     */
    public final boolean isLoadable(String fileName) {
        MGContentsManager cm = activity.purchaseContentsManager;

        if (false == cm.hasFile(fileName)) {
            return false;
        }

        if (false == activity.isValidContentFile(fileName)) {
            return false;
        }

        return true;
    }

    /** コンテンツを読み込む際にファイル名を生成するためのインターフェースです。 */
    public interface LoadFileNameGenerater {
        /**
         * ファイル名を生成します。
         * @param fileName 基準となるファイル名
         * @return 生成されたファイル名
         */
        public String generateFileName(final String fileName);
    }

    /** コンテンツをロードするためのファイル候補を保持するListです。 */
    public final ArrayList<LoadFileNameGenerater> fileNameGenerators = new ArrayList<LoadFileNameGenerater>();

    /** コントロールの表示アニメーション完了を待つリスナです。 */
    public final AnimationListener showAnimationListener = new AnimationListener() {

        @Override
        public void onAnimationEnd(final Animation animation) {
            // The flag is set only when the fade-in ends, so during the animation the view is
            // VISIBLE but not yet marked shown.
            activity.webViewShown = true;
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {}

        @Override
        public void onAnimationStart(final Animation animation) {
        }

    };

    /** コントロールの非表示アニメーション完了を待つリスナです。 */
    public final AnimationListener hideAnimationListener = new AnimationListener() {

        @Override
        public void onAnimationEnd(final Animation animation) {
            // アニメーション完了
            view.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            // The GL view is asked to load a page once the panel is gone, whether the hide was
            // animated or not.
            activity.glView.glHandler.requestLoadPage(0, false);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }

        @Override
        public void onAnimationStart(final Animation animation) {

        }
    };

    /**
     * 拡張子を".html"に置き換えたファイル名を生成します。
     */
    public final LoadFileNameGenerater htmlNameGenerator = new LoadFileNameGenerater() {

        @Override
        public String generateFileName(final String fileName) {
            StringBuilder sb = new StringBuilder();
            // The name must contain a dot, otherwise lastIndexOf returns -1 and substring throws.
            // For example, "p/12.jpg" gives "p/12.html".
            sb.append(fileName.substring(0, fileName.lastIndexOf(".")));
            sb.append(".html");
            return sb.toString();
        }
    };

    /**
     * 拡張子を".enc"(暗号化ファイル)に置き換えたファイル名を生成します。
     */
    public final LoadFileNameGenerater encNameGenerator = new LoadFileNameGenerater() {

        @Override
        public String generateFileName(final String fileName) {
            StringBuilder sb = new StringBuilder();
            sb.append(fileName.substring(0, fileName.lastIndexOf(".")));
            sb.append(".").append("enc");
            return sb.toString();
        }
    };

    /**
     * ファイル名の末尾に".html"を付けたファイル名を生成します。
     */
    public final LoadFileNameGenerater appendHtmlGenerator = new LoadFileNameGenerater() {
        @Override
        public String generateFileName(final String fileName) {
            // The existing extension is kept, so "p/12.jpg" gives "p/12.jpg.html".
            // encNameGenerator and appendEncGenerator follow the same two patterns with ".enc".
            StringBuilder sb = new StringBuilder(fileName);
            sb.append(".").append("html");
            return sb.toString();
        }
    };

    /**
     * ファイル名の末尾に".enc"を付けたファイル名を生成します。
     */
    public final LoadFileNameGenerater appendEncGenerator = new LoadFileNameGenerater() {
        @Override
        public String generateFileName(final String fileName) {
            StringBuilder sb = new StringBuilder(fileName);
            sb.append(".").append("enc");
            return sb.toString();
        }
    };


    /**
     * 指定されたpathからファイルをロードします。 複数の候補から該当するファイルをロードする際に使用します。
     *
     * @param path ロード対象のファイルPath
     */
    public final String loadContent(final String path) {
        String tmpContent = null;

        // Candidates are tried in list order and the first one that yields text wins. With the
        // constructor's order, "x.dat" tries "x.enc", "x.html", "x.dat.enc" and then "x.dat.html".
        for (LoadFileNameGenerater fileFilter : fileNameGenerators) {

            String fileName = fileFilter.generateFileName(path);

            // Any name that contains ".enc" anywhere takes the decrypt branch, not only names that
            // end with it.
            if (-1 != fileName.lastIndexOf(".enc")) {
                if (isLoadable(fileName)) {

                    MGContentsManager cm = activity.purchaseContentsManager;
                    byte[] buffer = null;

                    // バイト配列を読み込む
                    try {
                        // A read error is printed and treated like a missing file, so the loop
                        // moves on to the next candidate.
                        buffer = cm.readFile(fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (buffer != null) {
                        // 復号
                        byte[] b = MGNativeManager.decryptSingleContent(buffer);
                        if (b != null) {
                            // new String(byte[]) decodes with the platform default charset, both
                            // here and for plain files below.
                            tmpContent = new String(b);
                        }
                    }
                } else {
                    tmpContent = null;
                }
                if (null == tmpContent) {
                    continue;
                }
                return tmpContent;
            }

            if (isLoadable(fileName)) {

                MGContentsManager cm = activity.purchaseContentsManager;
                byte[] buffer = null;

                // バイト配列を読み込む
                try {
                    buffer = cm.readFile(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (buffer != null) {
                    tmpContent = new String(buffer);
                }
            } else {
                tmpContent = null;
            }
            if (null == tmpContent) {
                continue;
            }

            return tmpContent;
        }

        // null means no candidate existed, was valid and could be read or decrypted.
        return null;
    }

    /**
     * このビューを表示します。
     *
     * @param animationReq アニメーション表示を行う場合はtrue、行わない場合はfalse
     */
    public void show(final boolean animationReq) {

        // A running fade-out is ended at once, so the view is GONE before the check below.
        Animation fading = container.getAnimation();
        // Only the plain AlphaAnimation started by hide matches this check. The show animation is
        // an AnimationSet, so a running slide-in is left alone.
        if (fading instanceof AlphaAnimation && !fading.hasEnded()) {
            // The listener is detached and the end-of-hide steps are then run directly, which
            // leaves view and container GONE.
            fading.setAnimationListener(null);
            container.clearAnimation();
            hideAnimationListener.onAnimationEnd(fading);
        }

        // The expression reduces to "not marked shown and view not VISIBLE", so a second show
        // during a fade-in does nothing.
        boolean takeActionReq = (!activity.webViewShown
                && (activity.webViewShown || view.getVisibility() != View.VISIBLE));

        if (!takeActionReq) {
            // 既にshow済み、show中の場合は処理しない
            return;
        }

        view.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        if (animationReq) {

            int startOffsetX = 0;
            int startOffsetY = 0;

            if (2 == this.position) {
                // Position 2 slides in from the left by innerWidth, position 1 from the right, and
                // position 0 from the left by the full width. In position 0 innerWidth is
                // FILL_PARENT rather than a pixel size.
                startOffsetX = -this.innerWidth;
            } else if (1 == this.position) {
                startOffsetX = this.innerWidth;
            } else {
                startOffsetX = -this.width;
            }

            // The true argument makes the slide and the fade share one interpolator. Both last 500
            // ms, and fill-after keeps the end state once they finish.
            AnimationSet animationSet = new AnimationSet(true);
            TranslateAnimation animation = new TranslateAnimation(startOffsetX, 0, startOffsetY, 0);
            animation.setDuration(500);
            animationSet.addAnimation(animation);
            AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
            animation2.setDuration(500);
            animationSet.addAnimation(animation2);
            animationSet.setFillAfter(true);

            animationSet.setAnimationListener(this.showAnimationListener);
            container.startAnimation(animationSet);
        } else {
            // With no animation the view is visible at once, so the flag is set here instead of in
            // showAnimationListener.
            activity.webViewShown = true;
        }
    }

    /**
     * このビューを非表示にします。
     *
     * @param animationReq アニメーション表示を行う場合はtrue、行わない場合はfalse
     */
    public void hide(final boolean animationReq) {

        // This reduces to "view VISIBLE and marked shown", so a hide that arrives during a
        // fade-in, before the flag is set, does nothing.
        boolean takeActionReq = (view.getVisibility() == View.VISIBLE
                && (activity.webViewShown || view.getVisibility() != View.VISIBLE));

        if (!takeActionReq) {
            return;
        }

        if (animationReq) {
            AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
            animation2.setDuration(500);
            animation2.setFillAfter(true);

            animation2.setAnimationListener(this.hideAnimationListener);

            container.startAnimation(animation2);
        } else {
            // アニメーション完了
            view.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            activity.glView.glHandler.requestLoadPage(0, false);
        }
        // The flag clears at once, even when animated. A show() during the fade-out first ends the
        // fade-out and then shows the view.
        activity.webViewShown = false;
    }

    /**
     * キーイベントを処理します。
     *
     * @param keyCode キーコード
     * @param event キーイベント
     * @return キーイベントを処理できたらtrue
     */
    public boolean handleKey(final int keyCode, final KeyEvent event) {
        // Every key counts as handled. Back hides with animation, Menu is swallowed, and any other
        // key goes to view.onKeyUp.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            hide(true);
            return true;
        }

        if (KeyEvent.KEYCODE_MENU == keyCode) {
            // メニューキーは処理済みとして扱う
            return true;
        }

        view.onKeyUp(keyCode, event);
        return true;
    }

    /**
     * テキストの大きさを大⇔小切り替えます。
     */
    public void toggleTextSize() {
        WebSettings settings = webView.getSettings();
        // The current size is read from the WebView's settings, not from the textSize field. Any
        // size other than NORMAL switches back to NORMAL.
        if (WebSettings.TextSize.NORMAL == settings.getTextSize()) {
            textSize = WebSettings.TextSize.LARGEST;
        } else {
            textSize = WebSettings.TextSize.NORMAL;
        }
        settings.setTextSize(textSize);
    }

    /**
     * ページをロードします。
     *
     */
    public void loadPage(final int pageIndex) {

        // A layout left pending by updateSize is applied before the page is loaded.
        if (pendingLayout) {
            resetLayout();
        }

        final String path = activity.purchaseContentsManager.getPageFilePath(pageIndex, 4);

        final String cont = loadContent(path);

        if (null == cont) {
            // If no candidate loads, an empty document replaces the old one and currentPage is
            // left unchanged.
            webView.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
            return;
        }

        // currentPage is one-based: pageIndex 0 is stored as 1.
        this.currentPage = pageIndex + 1;

        // The old rendering is cleared and the scroll is reset so that the new page starts at its
        // top.
        webView.clearView();
        webView.scrollTo(0, 0);
        webView.loadDataWithBaseURL("", cont, "text/html", "utf-8", "");
    }

    /**
     * コンテナのレイアウトを変更します。
     */
    public void resetLayout() {

        if (2 == this.position) {
            // Side positions use 80% of the panel width. For example, a stored width of 1080 gives
            // an innerWidth of 864. Position 2 aligns the frame to the right and uses the
            // highlighted left button image, while position 1 uses the highlighted right button
            // image.
            this.innerWidth = (int) (this.width * 0.8);
            this.frame.setGravity(Gravity.RIGHT);
            this.leftButton.setImageResource(R.drawable.hud_bottomleft_btn);
            this.rightButton.setImageResource(R.drawable.hud_bottomright);
        } else if (1 == this.position) {
            this.innerWidth = (int) (this.width * 0.8);
            this.frame.setGravity(Gravity.LEFT);
            this.leftButton.setImageResource(R.drawable.hud_bottomleft);
            this.rightButton.setImageResource(R.drawable.hud_bottomright_btn);
        } else {
            this.innerWidth = LayoutParams.FILL_PARENT;
            this.frame.setGravity(Gravity.LEFT);
            this.leftButton.setImageResource(R.drawable.hud_bottomleft);
            this.rightButton.setImageResource(R.drawable.hud_bottomright);
        }

        // The frame takes the stored width and height, and the container inside it takes
        // innerWidth at full height.
        this.frame.setLayoutParams(new LayoutParams(this.width, this.height));
        this.container.setLayoutParams(new LayoutParams(this.innerWidth, LayoutParams.FILL_PARENT));

        view.requestLayout();
        pendingLayout = false;
    }

    /**
     * 可視な場合はtrue、そうでない場合はfalseを返します。
     *
     * @return 可視な場合はtrue、そうでない場合はfalse
     */
    public boolean isVisible() {
        // isShown is false if this view or any of its ancestors is not visible, not only when this
        // view itself is hidden.
        return view.isShown();
    }

    /**
     * サイズを更新します。 ただ、内部に設定するだけであるため、反映させるには{@link MGWebView#resetLayout()}を呼ぶ必要があります。
     *
     * @param width 幅
     * @param height 高さ
     * @param position 位置
     */
    public void updateSize(final int width, final int height, final int position) {

        // Both sides are scaled to 90% and truncated, so 1200 × 800 becomes 1080 × 720.
        this.width = (int) (width * 0.9);
        this.height = (int) (height * 0.9);
        this.position = position;
        pendingLayout = true;
    }

    /**
     * コンストラクタ、インスタンスを生成します。
     *
     * @param context コンテキスト
     * @param v ビュー
     * @param widgetPosition Widgetの位置
     */
    public MGWebView(final Context context, final View v, final int widgetPosition) {

        // The context must be an MGViewerActivity, or this cast throws.
        this.activity = (MGViewerActivity) context;
        this.viewManager = activity.viewManager;

        this.view = v;
        this.currentPage = -1;

        // ロードの際に検索するファイル候補は追加された順番に試す
        this.fileNameGenerators.add(encNameGenerator);
        this.fileNameGenerators.add(htmlNameGenerator);
        this.fileNameGenerators.add(appendEncGenerator);
        this.fileNameGenerators.add(appendHtmlGenerator);

        // The starting size comes from the screen, not from the simple view size. MGViewManager
        // calls updateSize right after it creates a panel.
        this.width = (int) (activity.getScreenWidth() * 0.9);
        this.height = (int) (activity.getScreenHeight() * 0.9);
        this.position = widgetPosition;

        if (0 == this.position) {
            this.innerWidth = LayoutParams.FILL_PARENT;
        } else {
            // This width is the field set above, already scaled to 90% of the screen.
            this.innerWidth = (int) (width * 0.8);
        }
        this.textSize = WebSettings.TextSize.NORMAL;

        this.webView = (WebView) this.view.findViewById(R.id.text_web);
        this.frame = (LinearLayout) this.view.findViewById(R.id.text_frame);
        this.container = (LinearLayout) this.view.findViewById(R.id.text_container);

        // The panel starts GONE, so the first show() passes its visibility check.
        this.view.setVisibility(View.GONE);
        this.container.setVisibility(View.GONE);

        if (2 == this.position) {
            this.frame.setGravity(Gravity.RIGHT);
        } else {
            this.frame.setGravity(Gravity.LEFT);
        }

        this.closeButton = (ImageView) this.view.findViewById(R.id.text_closebtn);
        this.fontButton = (ImageView) this.view.findViewById(R.id.text_fontbtn);
        this.leftButton = (ImageView) this.view.findViewById(R.id.text_leftbtn);
        this.rightButton = (ImageView) this.view.findViewById(R.id.text_rightbtn);

        // All four buttons share the single onClick below, which tells them apart by identity.
        this.closeButton.setOnClickListener(this);
        this.fontButton.setOnClickListener(this);

        if (2 == this.position) {
            this.leftButton.setImageResource(R.drawable.hud_bottomleft_btn);
        } else {
            this.leftButton.setImageResource(R.drawable.hud_bottomleft);
        }
        this.leftButton.setOnClickListener(this);

        if (1 == this.position) {
            this.rightButton.setImageResource(R.drawable.hud_bottomright_btn);
        } else {
            this.rightButton.setImageResource(R.drawable.hud_bottomright);
        }
        this.rightButton.setOnClickListener(this);

        this.webView.setHorizontalScrollbarOverlay(false);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setBackgroundResource(R.drawable.hud_center);
        this.webView.getSettings().setTextSize(this.textSize);

        this.frame.setLayoutParams(new LayoutParams(this.width, this.height));
        this.container.setLayoutParams(new LayoutParams(this.innerWidth, LayoutParams.FILL_PARENT));

        this.hide(false);
    }

    @Override
    public void onClick(final View action) {
        // 閉じる
        if (action == this.closeButton) {
            hide(true);
        } else if (action == this.fontButton) {
            // 文字サイズ
            viewManager.getFirstWebView().toggleTextSize();
            viewManager.getSecondWebView().toggleTextSize();
        } else if (action == this.rightButton) {
            // 右ページ
        } else if (action == this.leftButton) {
            // 左ページ
        }
    }
}
