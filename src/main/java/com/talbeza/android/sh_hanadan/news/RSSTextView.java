/*
 * Shows the cached news feed as a vertically flipping ticker, with one TextView per wrapped line.
 * cacheObserver copies RSSItemCache items into this view's own list and calls updateView, which
 * shows a failure text when the list is empty. Otherwise layoutItems measures each article with
 * measureLines, splits its text into per-line TextViews with splitLines, and posts message 0.
 * RssTextViewHandler then swaps those views in as children and starts flipping. Only items of type
 * article or get_coin are laid out, flipped or clickable. Layout waits for onSizeChanged while the
 * width is still 0, and detaching clears both this view and the shared cache.
 */
package com.talbeza.android.sh_hanadan.news;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talbeza.android.sh_hanadan.BrowserStarter;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RSSTextView extends ViewFlipper {
    public static final int INITIAL_INDEX = 0;

    /**
     * This view's own copy of the cache items, refreshed by cacheObserver and guarded by this
     * view's monitor.
     */
    public final ArrayList<RssItem> items = new ArrayList<RssItem>();
    /**
     * Created along with the view, so its messages run on the looper of the thread that constructs
     * the view.
     */
    public final RssTextViewHandler handler = new RssTextViewHandler();
    public final float textSize;
    public final ColorStateList textColors;
    /**
     * Holds every line view of every article in display order. layoutItems rebuilds it, and
     * RssTextViewHandler adds its contents as the children.
     */
    public final ArrayList<TextView> textViews;
    /**
     * Taken from the first TextView, which is built from the XML attributes, and reused for every
     * created line view.
     */
    public final FrameLayout.LayoutParams childLayoutParams;
    public final Paint paint;
    public final RssNotification notification = new RssNotification();

    public OnClickListener clickListener = null;

    public Context context;

    /**
     * The width measureLines divides by. A value of 0 means it is not known yet, and layoutItems
     * then waits for onSizeChanged.
     */
    public int viewWidth = 0;

    /**
     * Set when layoutItems had to wait for a width; onSizeChanged then runs layoutItems again.
     */
    public boolean needsLayout = false;

    // RSSの読み込みが終了するか、保持しておいたデータに変化があれば通知されるObserverクラス
    public final Observer cacheObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The data is the parser status code that RSSItemCache passes, so it must be an
            // Integer.
            int statusCode = (Integer)data;

            synchronized(RSSTextView.this)
            {
                // The first delivery always copies the items. After that, a 304 keeps the current
                // views, and any other code copies and redraws.
                if (items.size() == 0) {
                    ArrayList<RssItem> ri = RSSItemCache.getItems();
                    items.clear();
                    items.addAll(ri);
                    updateView();
                }
                else if (304 != statusCode) {
                    ArrayList<RssItem> ri = RSSItemCache.getItems();
                    items.clear();
                    items.addAll(ri);
                    updateView();
                }
            }

            // Called outside the lock on every delivery, whatever the status.
            notification.showNotification(getContext(), null);
        }
    };

    /**
     * RSSTextViewを生成します。<br>
     * XMLから読み込んだ属性を元に最初のTextViewを作成します。<br>
     *
     * @param context 親ビューのコンテキスト
     * @param attrs XMLから読み込んだAttributeSet
     */
    public RSSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TextView textView = new TextView(context, attrs);

        textView.setId(-1);
        // This TextView shows text until items arrive and serves as the template for layout params
        // and colors.
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT));
        super.addView(textView);

        childLayoutParams = (FrameLayout.LayoutParams)textView.getLayoutParams();
        textColors = textView.getTextColors();

        // Registered at construction, so the view receives feed results until onDetachedFromWindow
        // removes it.
        RSSItemCache.addObserver(cacheObserver);
        textViews = new ArrayList<TextView>();
        textViews.add(textView);
        // The text size is fixed at 16 whatever the XML says. The paint then takes the TextView's
        // resulting size in pixels, so measurements match rendering.
        textSize = 16;
        textView.setTextSize(16);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textView.getTextSize());

        // Before the first layout pass getWidth returns 0, which makes the first layoutItems call
        // wait for onSizeChanged.
        viewWidth = getWidth();

        setupAnimations();
    }

    /**
     * 指定されたテキストが `ViewFlipper` の表示領域内に確実に収まるための `TextView` の個数を計算します。<br>
     * 使用フォントのサイズと `ViewFlipper` の表示領域の幅をもとに計算します。<br>
     *
     * @param text 計算の元になるテキスト
     * @return `ViewFlipper` の表示領域内に確実に収まるための `TextView` の個数
     */
    public final int measureLines(String text) {
        // Gives a ceiling of text width / (viewWidth - padding) for each line. Example: width 250,
        // padding 10 + 10, viewWidth 100 gives 250 / 80 = 3 plus a remainder, so 4. viewWidth
        // must be larger than the padding.
        float innerWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        int index = text.indexOf("\n");
        if(index != -1) {
            // String.split drops trailing empty segments, so a trailing line break adds no line.
            String[] lines = text.split("\n");
            int lineCount = 0;
            for(int i = 0; i < lines.length; i++) {
                float width = paint.measureText(lines[i]);
                // A width that is an exact multiple of innerWidth needs no extra line. With
                // innerWidth 80, width 160 gives 2 lines, while 170 gives 2 + 1 = 3.
                int remain = (width != 0 && width % innerWidth == 0) ? 0 : 1;
                lineCount += (int)(width / innerWidth) + remain;
            }
            return (int)lineCount;
        }

        float width = paint.measureText(text);
        if(width == 0.0f) {
            // Only a single-line text can give 0. An empty line inside multi-line text still
            // counts 1.
            return 0;
        }
        int remain = width % innerWidth == 0 ? 0 : 1;
        return (int)(width / innerWidth) + remain;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // Trackball moves with a non-zero raw X are consumed. Every other trackball event returns
        // false without reaching super or the children.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (Float.compare(0.0f, ev.getRawX()) != 0) {
                return true;
            }
        }
        return false;
    }

    // 最初に割り当てたインデックス値と現在フォーカスが当たっているインデックス値から、どこのリソースにフォーカスが当たっているか特定
    public final synchronized void syncDisplayedChild() {
        if (items.isEmpty()) {
            return;
        }

        // When the ticker stopped on a continuation line of an article, this rewinds to that
        // article's first line view. Example: an article whose views are children 4, 5 and 6,
        // shown at child 6 (i = 2), is set back to child 4.
        int index = getDisplayedChild();
        boolean isFounded = false;
        TextView targetView = (TextView)getChildAt(index);
        for (RssItem item : items) {
            if (!item.type.equals("article") && !item.type.equals("get_coin")) {
                continue;
            }

            if (null == item.textViews || 0 == item.textViews.size()) {
                continue;
            }

            for (int i = 0;i < item.textViews.size();i++) {
                if (item.textViews.get(i).equals(targetView)) {
                    isFounded = true;
                    if (i != 0) {
                        index = getDisplayedChild() - i;
                        setDisplayedChild(index);
                        invalidate();
                    }
                    break;
                }
            }

            if (isFounded) {
                break;
            }
        }

    }

    /**
     * RSSの各行に対応した `TextView` のリストを作成します。<br>
     * 1行ではRSSのテキストを表示しきれない場合、 `TextView` を合計行数だけ作成して返します。<br>
     *
     * @param item RSSの各行に対応した `TextView` に表示するテキスト情報を持つオブジェクト
     * @return RSSの各行に対応した `TextView` のリスト
     */
    public final ArrayList<TextView> createViews(RssItem item) {
        ArrayList<TextView> array = new ArrayList<TextView>();
        // 行ごとのテキストの配列を作成
        String[] firstTexts = splitLines(item.firstText, item.firstLineCount);
        String[] secondTexts = splitLines(item.secondText, item.secondLineCount);

        // それぞれの行に対応したViewを作成
        for(String text: firstTexts) {
            array.add(createTextView(text));
        }
        for(String text: secondTexts) {
            array.add(createTextView(text));
        }
        return array;
    }

    /**
     * テキストをViewの幅に収まるように分割します。<br>
     *
     * @param msg 分割の元になるテキスト
     * @param from テキストを分割した後の行数
     * @return テキストを分割した時の `TextView` に表示するテキストの配列
     */
    public final String[] splitLines(String msg, int from) {
        String[] lines = new String[from];
        int index = 0;
        // Uses the current getWidth rather than viewWidth, so the split matches the measured count
        // only when both widths agree.
        float width = getWidth() - getPaddingLeft()- getPaddingRight();
        for(int i = 0; i < from; i++) {
            StringBuilder sb = new StringBuilder();
            float checkWidth = 0;
            // Appends characters until the next one would push the line past width, a line break
            // ends the line and is consumed, or the text runs out. index carries over between
            // lines, so from must match the count measureLines gave for the same text. Example:
            // with width 80 and characters 10 wide, a line holds 8 characters.
            while(checkWidth <= width) {
                // 改行で行を区切る
                if (msg.charAt(index) == '\n')
                {
                    index++;
                    break;
                }

                sb.append(msg.charAt(index++));
                if(msg.length() <= index) {
                    break;
                }
                checkWidth = paint.measureText(sb.toString()) + paint.measureText("" + msg.charAt(index));

            }
            lines[i] = sb.toString();
        }
        return lines;
    }

    /**
     * 各記事の行数を計算して表示用の `TextView` を作成し、ハンドラに表示の更新を依頼します。<br>
     * 表示領域の幅が取得できない場合はサイズ変更時まで保留します。<br>
     *
     */
    public final synchronized void layoutItems(){
        // 現在のリソース幅が取得できなかった場合、レイアウトのサイズ変更イベントまで保留
        if (viewWidth == 0)
        {
            viewWidth = getWidth();

            if (viewWidth == 0)
            {
                needsLayout = true;
                return;
            }
        }

        needsLayout = false;

        // Here isFounded marks the first article. textViews is cleared only once an article
        // exists, so with no articles the current views are kept.
        boolean isFounded = true;
        for (RssItem item : items) {
            if (!item.type.equals("article") && !item.type.equals("get_coin")) {
                continue;
            }

            int firstSize = 0;
            int secondSize = 0;

            firstSize = measureLines(item.firstText);
            secondSize = measureLines(item.secondText);

            item.firstLineCount = firstSize;
            item.secondLineCount = secondSize;

            if (isFounded) {
                if (0 != textViews.size()) {
                    textViews.clear();
                }
                isFounded = false;
            }

            ArrayList<TextView> views = null;
            views = createViews(item);
            // Each article keeps its own line views so that syncDisplayedChild and onTouchEvent
            // can map a displayed child back to the article.
            item.textViews = new ArrayList<TextView>(views);
            for (TextView textView : item.textViews) {
                textViews.add(textView);
            }
        }

        // The handler swaps the children rather than this method. Any pending rebuild is dropped,
        // so only the latest list is applied.
        Message mes = new Message();
        mes.what = 0;
        if(handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendMessageDelayed(mes, 0);
    }

    /**
     * 表示するテキストを更新します。<br>
     * 項目がない場合は取得失敗のメッセージを表示します。<br>
     *
     */
    public final synchronized void updateView() {
        TextView txtView = null;

        // With no items, the first TextView child shows the failure string and the cached views
        // stay as they are.
        if(items.isEmpty()) {
            // 取得失敗のメッセージを表示する
            int count = getChildCount();

            int findex = 0;
            for (;findex < count; ++findex) {
                View view = getChildAt(findex);
                if (view instanceof TextView) {
                    txtView = (TextView)view;
                    break;
                }
            }

            if (null != txtView) {
                String str = getContext().getResources().getString(R.string.news_terop_fail);
                txtView.setText(str);
            }
            return ;
        }

        // Re-splits the shared cache items; the layout below works on this view's own items list.
        RSSItemCache.splitItems();

        layoutItems();
    }

    /* コードから単一の`TextView`を作成します。 */
    public final TextView createTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(childLayoutParams);
        textView.setText(text);
        textView.setTextColor(textColors);
        textView.setTextSize(textSize);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        return textView;
    }

    /* `ViewFlipper`のトランジションアニメーションを生成します。 */
    public final void setupAnimations() {
        setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in));
        setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out));
        
        // リピート設定
        getInAnimation().setRepeatMode(Animation.RESTART);
        getInAnimation().setRepeatCount(Animation.INFINITE);
        getOutAnimation().setRepeatMode(Animation.RESTART);
        getOutAnimation().setRepeatCount(Animation.INFINITE);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopFlipping();

        // Unregisters this view and then clears the whole shared cache. Other views lose their
        // observer registrations too, and a running parse is cancelled.
        RSSItemCache.removeObserver(cacheObserver);
        RSSItemCache.clear();

        // Item fields and line-view lists are nulled so the detached items hold no views or
        // strings.
        for (RssItem item : items) {
            item.firstText = null;
            item.secondText = null;
            item.link = null;
            item.thumbnailUrl = null;
            item.date = null;
            item.guid = null;
            item.type = null;
            if (null != item.textViews) {
                item.textViews.clear();
                item.textViews = null;
            }
        }

        items.clear();
        textViews.clear();

        clickListener = null;

        ViewUtil.releaseView(this);
        ImageViewUtil.releaseImageViews(this);

        removeAllViews();
    }

    @Override
    public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every width change is recorded, but layout only reruns when an earlier layoutItems call
        // was waiting for a width.
        viewWidth = w;
        if (needsLayout)
        {
            layoutItems();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN acts, and every touch event is reported as handled. A listener set
        // through setOnClickListener takes precedence over opening the article's link.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if (clickListener != null) {
                clickListener.onClick(this);
                return true;
            }

            String link = null;
            // The lock covers only the lookup; the browser is started after the lock is released.
            synchronized(this)
            {
                boolean isFounded = false;

                if(items.size() == 0) {
                    return true;
                }

                int index = getDisplayedChild();
                // The displayed child is matched against each article's line views, so any line of
                // a wrapped article opens the same link.
                TextView targetView = (TextView)this.getChildAt(index);
                // どのリソースがフォーカスされているか特定する
                for (RssItem item : items) {
                    if (!item.type.equals("article") && !item.type.equals("get_coin")) {
                        continue;
                    }

                    if (null == item.textViews || 0 == item.textViews.size()) {
                        continue;
                    }

                    for (TextView txtView : item.textViews) {
                        if (txtView.equals(targetView)) {
                            link = item.link;
                            isFounded = true;
                            break;
                        }
                    }

                    if (isFounded) {
                        break;
                    }
                }
            }

            if(link != null) {
                // ブラウザで表示
                Bundle requestBundle = new Bundle();
                requestBundle.putBoolean("useExtInterface", true);
                BrowserStarter.start(getContext(),link, BrowserStarter.BrowserType.DEFAULT, requestBundle);
            }
        }
        return true;
    }

    /**
     * メインウィンドウへのフォーカスが変わった場合に、`ViewFlipper`のアニメーションの開始と停止を行います。<br>
     */
    @Override
    public synchronized void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // 項目がある場合のみフリップを開始する
        if ((hasWindowFocus && !isFlipping() && !items.isEmpty())) {
            syncDisplayedChild();
            if(textViews.size() > 1) {
                startFlipping();
            }
        } else if(!hasWindowFocus && isFlipping()) {
            stopFlipping();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public class RssTextViewHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is posted by layoutItems. The rebuild happens only when at least one
            // article exists; otherwise the current children stay.
            if(msg.what == 0) {
                int size = 0;
                synchronized(RSSTextView.this)
                {
                    for (RssItem item : items) {
                        if (item.type.equals("article") || item.type.equals("get_coin")) {
                            size++;
                        }
                    }
                }

                if(size >= 1) {
                    if(isFlipping()) {
                        stopFlipping();
                    }
                    // All children, including the initial XML TextView, are replaced by the line
                    // views.
                    removeAllViews();

                    for(TextView view: textViews) {
                        addView(view);
                    }

                    invalidate();
                    // The animations are loaded again after the child swap and before flipping
                    // restarts.
                    setupAnimations();
                    if(textViews.size() > 1) {
                        startFlipping();
                    }
                    
                    // Applies the same rule to view focus as onWindowFocusChanged applies to
                    // window focus: gaining focus rewinds and restarts flipping, and losing it
                    // stops flipping.
                    setOnFocusChangeListener(new OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View view, boolean hasFocus) {
						       if (hasFocus && !isFlipping() ) {
					                syncDisplayedChild();
					                if(textViews.size() > 1) {
					                    startFlipping();
					                }
					        } else if(!hasFocus && isFlipping()) {
					            stopFlipping();
					        }
						}
					});
                }
            }
        }
    }

    /* RSSTextViewで使用するデータクラス */
    public static class RssItem {
        /**
         * firstText and secondText are laid out one after the other as the article's lines, and
         * link is what a tap opens.
         */
        public String firstText = null;
        public String secondText = null;
        public String link = null;
        public String thumbnailUrl = null;
        public String date = null;
        public String guid = null;
        public String type = null;

        /* 1行目・2行目に属するテキストビューの数 */
        public int firstLineCount = 0;
        public int secondLineCount = 0;

        /* 表示用のテキストビュー */
        public ArrayList<TextView> textViews;

        /**
         * 先頭の"[]"を取り除きます。<br>
         *
         * @param origText 先頭の"[]"を取り除くテキスト
         * @return 先頭の"[]"を取り除いたテキスト
         */
        public String removeBracketPrefix(String origText) {
            // Splits on ']' and keeps what follows the first one. Example: "[News] Hello" splits
            // into ["[News", " Hello"], and leading spaces are stripped to give "Hello". Text with
            // no ']', or with only a trailing one, yields an empty string.
            String strs[] = origText.split("]");

            String result = "";
            if (strs.length <= 1) {
                return result;
            }
            else if (strs.length == 2) {
                int index = 0;
                for (int i = 0;i < strs[1].length();i++) {
                    if (strs[1].charAt(i) != ' ')
                        break;
                    index++;
                }

                result = strs[1].substring(index,strs[1].length());
            }
            else {
                // With more than one ']', the later pieces are rejoined with ']' and leading
                // spaces are kept. Example: "[A] x]y" gives " x]y".
                StringBuilder strBuf = new StringBuilder(strs[1]);
                for (int i = 2;i < strs.length;i++) {
                    strBuf.append("]");
                    strBuf.append(strs[i]);
                }
                result = strBuf.toString();
            }
            return result;
        }
    }
}
