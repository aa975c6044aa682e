/*
 * Builds an in-app settings screen from an XML resource and shows it either as a centered dialog
 * over a dim frame or full screen. onCreate turns each known tag into a widget (page, slider,
 * toggles, selector, initializer or checkbox), nests widgets under their enclosing SettingPage and
 * shows the outermost page. Opening a page adds its view to rootFrame and pushes it on pageStack;
 * back keys and popPage unwind the stack and finish the activity at the top page. Widgets read and
 * write values through the shared PublisPreferenceManager, either at once or as pending values
 * that applyPending flushes on back and on destroy.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_hanadan.widget.TapAreaIndicator;
import com.talbeza.android.sh_hanadan.widget.TempCustomListView;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The widget classes below are inner, non-static classes, so they reach prefManager, asDialog,
 * pageStack and the tap-area fields of the enclosing instance; they must be created after onCreate
 * has set prefManager.
 */
public class SettingViewerActivity extends CustomActivity {

    /** 表示する設定XMLのリソースID */
    public int settingsResId;

    /** 最上位の設定ページ */
    public SettingBaseWidget topPage;

    /**
     * Pages now on screen, in the order they were opened: the first entry is the top page and the
     * last is the page the user sees, and popPage, onKeyUp and setBrightnessSliderEnabled work on
     * that last entry.
     */
    public LinkedList<SettingBaseWidget> pageStack = null;
    /**
     * Shared preference store obtained in onCreate; every widget reads and writes its value
     * through it, and sliders register on it as observers.
     */
    public PublisPreferenceManager  prefManager    = null;

    /**
     *  今見てる本のモードを保持 AOZORA, OMF, EPUB
     */
    public BookInfoUtils.FileMode fileMode = null;

    // 別のアプリケーションに切り替わった場合true、ここに戻って来てonResume()が呼ばれたらfalseに戻す
    public boolean pausedForOtherApp = false;

    /** true: ダイアログ表示, false: 画面全体表示 */
    public boolean    asDialog        = false;

    /** プリファレンスの音に関わる項目を表示するかどうかを決めるフラグ。false：表示しない、true：表示する  */
    public boolean showSoundSettings = false;

    /** true: タッチを受け付けない */
    public static boolean touchBlocked = false;

    /** タッチ禁止を解除するまでの時間 */
    private static final int TOUCH_BLOCK_PERIOD_MILLIS = 500;

    /**
     * Clears touchBlocked; onCreate posts it on mainHandler after TOUCH_BLOCK_PERIOD_MILLIS and
     * removes any earlier post first, so only the latest rotation's timer counts.
     */
    public static final Runnable resetTouchBlockRunnable = new Runnable() {
        @Override
        public void run() {
            touchBlocked = false;
        }
    };

    /**
     * Created with the no-argument constructor when the class loads, so it posts to the looper of
     * the thread that first loads this class.
     */
    public static final Handler mainHandler = new Handler();

    /** ダイアログを開く対象の Activity */
    public static CustomActivity currentActivity = null;

    /** プログレスダイアログの表示・非表示を管理するクラス */
    public MGDialogManager dialogManager = null;

    /**
     * Root frame of the activity layout; showAsDialog adds every shown page view here, and a click
     * on the frame's own area finishes the activity.
     */
    public FrameLayout rootFrame = null;

    /**
     * Holds the tap area; it is brought to the front after each page is added so it stays above
     * the page views.
     */
    public FrameLayout tapAreaFrame = null;

    /**
     * タップ位置示す枠を表示するViewが配置されているLayout。
     */
    public LinearLayout tapAreaIndicatorLayout = null;

    /** タップ位置を示す枠を表示するView。 */
    public TapAreaIndicator tapAreaIndicator = null;

    //-------------------------------------------------------------------------
    // SettingPage
    //-------------------------------------------------------------------------

    public class SettingPage extends SettingBaseWidget implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener {

        /**
         * Full view of this page, set by showPage and reused by popPage when a child page closes;
         * null until shown and again after release.
         */
        public View                  pageView    = null;
        /**
         * Widgets listed on this page, filled by the XML parse in onCreate; release sets it to
         * null, which setBrightnessSliderEnabled checks for.
         */
        public SettingViewListAdapter viewAdapter = null;

        /**
         * Each widget builds its own row view, so this adapter only maps positions to widgets and
         * widget classes to view types.
         */
        public class SettingViewListAdapter extends BaseAdapter {
            public final ArrayList<SettingBaseWidget> widgets = new ArrayList<SettingBaseWidget>();

            @Override
            public int getCount() {
                return widgets.size();
            }

            @Override
            public Object getItem(int position) {
                return widgets.get(position);
            }

            /**
             * Mapping the class to a view type makes the ListView hand a recycled row only to a
             * widget of the same class; a SettingPage, or any class not listed, gets PAGE.
             */
            @Override
            public int getItemViewType(int position) {
                SettingBaseWidget widget = widgets.get(position);
                WidgetViewType viewType = WidgetViewType.PAGE;
                if (widget instanceof SettingSlider) {
                    viewType = WidgetViewType.SLIDER;
                } else if (widget instanceof SettingToggles) {
                    viewType = WidgetViewType.TOGGLES;
                } else if (widget instanceof SettingSelector) {
                    viewType = WidgetViewType.SELECTOR;
                } else if (widget instanceof SettingInitializer) {
                    viewType = WidgetViewType.INITIALIZER;
                } else if (widget instanceof SettingCheckbox) {
                    viewType = WidgetViewType.CHECKBOX;
                }
                return viewType.ordinal();
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                SettingBaseWidget widget = widgets.get(position);
                // A slider is given the list it sits in so its touch listener can set the list's
                // fitContent flag while dragging; the parent must be a TempCustomListView for this
                // cast.
                if (widget instanceof SettingSlider) {
                    ((SettingSlider) widget).listViewRef = new WeakReference<TempCustomListView>((TempCustomListView)parent);
                }
                return widget.createView(v);
            }

            /**
             * VIEWTYPE_MAX comes after the six real types, so its ordinal 6 equals the count of
             * types 0 to 5 that getItemViewType returns.
             */
            @Override
            public int getViewTypeCount() {
                return WidgetViewType.VIEWTYPE_MAX.ordinal();
            }

            /**
             * Rows of sliders, initializers and checkboxes report false, so a tap on the row does
             * nothing and their own controls take the input.
             */
            @Override
            public boolean isEnabled(int position) {
                return widgets.get(position).isSelectable();
            }

            /**
             * Returns false because enabled state differs per row; the ListView then asks
             * isEnabled for each position.
             */
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        }

        /**
         * The adapter starts empty; onCreate adds the widgets it parses between this page's start
         * and end tags.
         */
        public SettingPage(Context context, AttributeSet attrs) {
            super(context, attrs);
            viewAdapter = new SettingViewListAdapter();
        }

        /**
         * Builds this page's row in its parent's list. The arrow is added only when a new row is
         * inflated, so a recycled row, which already has one, does not get a second.
         */
        @Override
        public View createView(View v) {
            if (v == null) {
                v = inflateLayout(R.layout.setting_page_item);
                // 常にrightFrameに矢印イメージを入れておく。
                LinearLayout containerFrame = v.findViewById(R.id.setting_pageitem_frame);
                LinearLayout rightFrame = v.findViewById(R.id.setting_page_child_frame_right);
                if (rightFrame != null) {
                    ImageView iconArrow = new ImageView(context);
                    iconArrow.setBackgroundResource(R.drawable.productslist_arrow);
                    rightFrame.addView(iconArrow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            // Set again on every bind because a recycled row may still show another page's title.
            TextView titleLabel = v.findViewById(android.R.id.title);
            if (titleLabel != null) {
                titleLabel.setText(title);
            }
            return v;
        }

        /**
         * Releases child widgets first, with nested pages recursing the same way, then drops the
         * adapter and empties the contents frame so the list view is detached.
         */
        @Override
        public void release() {
            for (int i = 0; i < viewAdapter.getCount(); ++i) {
                ((SettingBaseWidget) viewAdapter.getItem(i)).release();
            }
            viewAdapter = null;
            if (pageView != null) {
                FrameLayout contentsFrame = pageView.findViewById(R.id.setting_preference_contents);
                contentsFrame.removeAllViews();
                pageView = null;
            }
            super.release();
        }

        /**
         * Flushes every child's pending value; nested SettingPage children recurse, so calling
         * this on the top page reaches every widget in the tree.
         */
        @Override
        public void applyPending() {
            for (int index = 0; index < viewAdapter.getCount(); ++index) {
                ((SettingBaseWidget) viewAdapter.getItem(index)).applyPending();
            }
        }

        /**
         * A click on this page's row in the parent list opens it as a new page on the stack.
         */
        @Override
        public void onClick(View v) {
            showPage();
        }

        /**
         * Only key-up events are handled; a back key-up closes the visible page through popPage,
         * and any other key-up is consumed without action.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }

            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                popPage();
                break;
            default:
                break;
            }
            return true;
        }

        /**
         * Returns false only when the page layout fails to inflate, and throws when it lacks the
         * contents frame or the list fails to inflate. On success the page is shown through
         * showAsDialog and pushed on pageStack.
         */
        public boolean showPage() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout pageLayout = (SizeChangeCatchableLinearLayout) inflater.inflate(R.layout.setting_preference_screen_on_viewer, null);
            if (pageLayout == null) {
                return false;
            }

            TextView titleLabel = pageLayout.findViewById(android.R.id.title);
            if (titleLabel != null) {
                titleLabel.setText(title);
            }

            FrameLayout contentsFrame = pageLayout.findViewById(R.id.setting_preference_contents);
            if (contentsFrame == null) {
                throw new RuntimeException("SettingViewerActivity : showView() couldn't find \"setting_preference_contents\"");
            }

            ListView listView = (ListView) inflater.inflate(R.layout.setting_listview, null);
            if (listView == null) {
                throw new RuntimeException("SettingViewerActivity : showView() couldn't inflate \"setting_listview\"");
            }
            listView.setDivider(null);

            // 項目が選択肢だけのページは、選択肢をそのままリスト表示する
            if (viewAdapter.getCount() == 1 && viewAdapter.getItem(0) instanceof SettingSelector) {
                SettingSelector selector = (SettingSelector) viewAdapter.getItem(0);
                listView.setAdapter(selector.itemAdapter);
                listView.setOnItemClickListener(selector);
                // The stored value becomes the row marked as selected. For the font key the stored
                // code and the row differ and depend on which settings XML is shown; other
                // selectors use the stored value as the row unchanged.
                int selectedIndex = selector.getPrefValue();
                if (selector.prefKeyRes == R.string.setting_key_font) {

                    // Rows here follow NovelFont: stored 0 or 1 marks row 0, stored 2 marks row 1
                    // (GOTHIC), and any other value falls back to row 0.
                    if (selector.outerActivity().settingsResId == R.xml.setting_viewer_top) {
                        switch (selectedIndex) {
                        case 0:
                            selectedIndex = NovelFont.MINCHO_OR_ASCONTENT.ordinal();
                            break;
                        case 1:
                            selectedIndex = NovelFont.MINCHO_OR_ASCONTENT.ordinal();
                            break;
                        case 2:
                            selectedIndex = NovelFont.GOTHIC.ordinal();
                            break;
                        default:
                            selectedIndex = NovelFont.MINCHO_OR_ASCONTENT.ordinal();
                            break;
                        }
                    } else if (selector.outerActivity().settingsResId == R.xml.setting_viewer_epub_novel_top) {
                        switch (selectedIndex) {
                        case 0:
                            selectedIndex = EpubNovelFont.ASCONTENT.ordinal();
                            break;
                        case 1:
                            selectedIndex = EpubNovelFont.MINCHO.ordinal();
                            break;
                        case 2:
                            selectedIndex = EpubNovelFont.GOTHIC.ordinal();
                            break;
                        default:
                            selectedIndex = EpubNovelFont.ASCONTENT.ordinal();
                            break;
                        }
                    } else if (selector.outerActivity().settingsResId == R.xml.setting_viewer_xmdf_novel_top) {
                        switch (selectedIndex) {
                        case 0:
                            selectedIndex = XmdfNovelFont.MINCHO.ordinal();
                            break;
                        case 1:
                            selectedIndex = XmdfNovelFont.MINCHO.ordinal();
                            break;
                        case 2:
                            selectedIndex = XmdfNovelFont.GOTHIC.ordinal();
                            break;
                        default:
                            selectedIndex = XmdfNovelFont.MINCHO.ordinal();
                            break;
                        }
                    }
                }
                // The selector's adapter reads selectedIndex to give the selected row its own view
                // type and a checked radio button.
                selector.selectedIndex = selectedIndex;
            } else {
                listView.setOnItemClickListener(this);
                listView.setAdapter(viewAdapter);
            }

            contentsFrame.addView(listView);

            // The back button calls the activity's onBackPressed rather than popPage.
            View backButton = pageLayout.findViewById(R.id.setting_preference_screen_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // Kept so popPage can re-add this page when a child closes, and so release can empty
            // its contents frame.
            pageView = pageLayout;
            showAsDialog(pageView);
            // Pushed after the view is shown, so the last entry of pageStack is always the page on
            // screen.
            pageStack.add(this);

            return true;
        }

        // ListView.OnItemClickListener
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hands the tap to the widget in that row; a nested SettingPage opens itself, while
            // the base widget's onClick does nothing.
            SettingBaseWidget selected = (SettingBaseWidget)parent.getItemAtPosition(position);
            selected.onClick(view);
        }
    }

    //-------------------------------------------------------------------------
    // SettingBaseWidget
    //-------------------------------------------------------------------------

    public class SettingBaseWidget{
        /**
         * The activity the widget was built with; release sets it to null, and setOrientationLock
         * casts it to CustomActivity.
         */
        public Context context = null;
        /**
         * String resource ID taken from android:key and passed to prefManager.get and set; 0 when
         * the tag has no key.
         */
        public int     prefKeyRes  = 0;

        /** xmlファイルから取得したTitleを保持 */
        public String title   = null;

        /** xmlファイルから取得したSummaryを保持*/
        public String summary = null;

        /**
         * The switch cases below are positions in the attributes array, not attribute IDs, so the
         * array order must match the case labels; android:text at position 0 is read but ignored.
         */
        public SettingBaseWidget(Context context, AttributeSet attrs) {
            this.context = context;

            int attributes[] = {
                    android.R.attr.text,    // 0
                    android.R.attr.title,   // 1
                    android.R.attr.key,     // 2
                    android.R.attr.summary, // 3
            };

            TypedArray typedArray = context.obtainStyledAttributes(attrs, attributes);

            final int attrNum = typedArray.getIndexCount();
            String val;
            int index;
            for (int i = 0; i < attrNum; i++) {
                index = typedArray.getIndex(i);
                val = typedArray.getString(index);
                switch (index) {
                case 1://TITLE
                    this.title = val;
                    break;
                case 2:// KEY : strings.xmlにあるStringのResId
                    this.prefKeyRes = typedArray.getResourceId(index, 0);
                    break;
                case 3://SUMMARY
                    this.summary = val;
                    break;
                case 0://TEXT
                default:
                    break;
                }
            }
            // recycle hands the TypedArray back to the system; it must not be read after this.
            typedArray.recycle();
        }

        /**
         * Subclasses that hold more references override this and call super last; after release
         * the context is null, so inflateLayout and saveValue can no longer run.
         */
        public void release() {
            context = null;
        }

        /**
         * 基本Widget.各メソッドは、WidgetViewType分継承先で実装されれば良い。
         */
        public View createView(View v) {
            return null;
        }

        public void applyPending() {
            // 各WidgetごとにPreferenceWidgetの実装が異なるため、
            // 設定対象のWidgetで処理を実装する
        }

        /**
         * Rows are tappable by default; SettingCheckbox is excluded here, and SettingSlider and
         * SettingInitializer override this to return false.
         */
        public boolean isSelectable() {
            if (this instanceof SettingCheckbox) {
                return false;
            }
            return true;
        }

        /**
         * Reads the stored value through its string form and parses it as an int, so an Integer 3
         * and a String "3" both give 3, while a non-numeric value throws NumberFormatException. A
         * negative key gives 0.
         */
        public int getPrefValue() {
            if (prefKeyRes < 0) {
                return 0;
            }
            return Integer.parseInt(prefManager.get(prefKeyRes).toString());
        }

        public void onClick(View view) {
            // nop
        }

        /**
         * Inflates with no parent, so the view gets no layout params from a container, and fills
         * any title and summary views in it from the tag's attributes.
         */
        public View inflateLayout(int layoutResId) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflated = inflater.inflate(layoutResId, null);
            TextView titleLabel = inflated.findViewById(android.R.id.title);
            if (titleLabel != null) {
                titleLabel.setText(title);
            }

            TextView summaryLabel = inflated.findViewById(android.R.id.summary);
            if (summaryLabel != null) {
                summaryLabel.setText(summary);
            }
            return inflated;
        }

        /**
         * Resources.parseBundleExtra reads the tag's android:name and android:value pair into the
         * Bundle, using TagName only in its error text; a tag without android:name makes it throw,
         * so null comes back and callers fall back to defaults.
         */
        public Bundle parseBundle(String TagName, AttributeSet attrs) {
            Bundle bundle = new Bundle();
            try {
                context.getResources().parseBundleExtra(TagName, attrs, bundle);
            } catch (XmlPullParserException exp) {
                return null;
            }
            return bundle;
        }

        /**
         * Locks to the orientation now in use, treating any non-landscape orientation as portrait,
         * or releases the lock; saveValue holds it while the font download dialog is up.
         */
        public final void setOrientationLock(boolean isLocked) {
            CustomActivity activity = (CustomActivity) context;
            if (isLocked) {
                Configuration config = activity.getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        /**
         * Stores a value under this widget's key and, when needNotification is set and
         * currentActivity is a ReaderActivity, sends message 10 to its uiHandler. In dialog mode
         * the font key is special: the font may need downloading first, and the value is then
         * stored only after a successful download, with no notification.
         */
        public void saveValue(final Object object, boolean needNotification) {
            // フォントのダウンロードが必要なら、ダウンロードダイアログを表示する。
            if (!asDialog || prefKeyRes != R.string.setting_key_font) {
                if (prefKeyRes >= 0) {
                    prefManager.set(prefKeyRes, object);
                }
            } else {
                // download font on demand.
                final int value = Integer.parseInt(object.toString());
                // Code 2 means gothic. Any other code, such as the 0 or 1 saved for mincho, means
                // mincho.
                DownloadFont.TYPE type = (value == 2 ? DownloadFont.TYPE.GOTHIC : DownloadFont.TYPE.MINCHO);
                DownloadFont font = new DownloadFont(context, type);
                // An installed font is stored at once and falls through to the notification below;
                // a missing one opens the download dialog and returns early.
                if (!font.isInstalled()) {
                    // The lock is taken before the dialog opens and released first thing in
                    // onResult, whatever the result.
                    setOrientationLock(true);
                    font.showDownloadDialog(new DownloadFont.OnDownloadListener() {
                        @Override
                        public void onResult(int result) {
                            setOrientationLock(false);
                            // Result 0 stores the value; results 1 and -101 leave the preference
                            // unchanged without a message; any other result shows the download
                            // error toast.
                            switch (result) {
                            case 0:
                                prefManager.set(prefKeyRes, value);
                                break;
                            case 1:
                            case -101:
                                break;
                            default:
                                // error handling.
                                Toast.makeText(context, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    });
                    return;
                } else {
                    prefManager.set(prefKeyRes, value);
                }
            }

            // currentActivity is static and set outside this class; when it is not a
            // ReaderActivity nothing is notified.
            CustomActivity activity = SettingViewerActivity.currentActivity;
            if (!(activity instanceof ReaderActivity)) {
                return;
            }

            if (needNotification) {
                ((ReaderActivity) activity).uiHandler.sendEmptyMessage(10);
            }
        }

        /**
         * 外側のアクティビティの this ポインタを取得する
         */
        final SettingViewerActivity outerActivity() {
            return SettingViewerActivity.this;
        }
    }

    //-------------------------------------------------------------------------
    // SettingSlider
    //-------------------------------------------------------------------------

    public class SettingSlider extends SettingBaseWidget implements SeekBar.OnSeekBarChangeListener , Observer {

        /** スライダーのUIを参照するためのオブジェクトを保存 */
        public WeakReference<SeekBar> seekBarRef = null;

        /** リストアイテムの左に表示されるアイコン*/
        public Drawable iconLeft  = null;

        /** リストアイテムの右に表示されるアイコン*/
        public Drawable iconRight = null;

        /** xmlファイルから取得したSlider表示に関する最大値*/
        public int     maxValue   = 100;

        /** 後でまとめて保存するためのプログレス値。未変更なら-1 */
        public int     pendingProgress = -1;

        /** プリファレンスの保存タイミングを保持　*/
        public int     applyMode  = 0;

        /** プログレスバーをいじった時に出力するテキストの単位 e.g. ページ(インデックス)、ポイント(フォントサイズ）、%(バックライト)、etc */
        public String unit;

        /** シークバー操作中にリストのタッチ処理を制御するための参照 */
        public WeakReference<TempCustomListView> listViewRef;

        /**
         * Works out the maximum, unit text, icons and apply mode, then registers for preference
         * changes; prefManager must already be set, which onCreate does before it parses.
         */
        public SettingSlider(Context context, AttributeSet attrs) {
            super(context, attrs);

            int[] attributes = {
                    android.R.attr.max,       // 0
                    android.R.attr.text,      // 1
                    android.R.attr.drawableLeft, // 2
                    android.R.attr.drawableRight // 3
            };

            TypedArray typedArray = context.obtainStyledAttributes(attrs, attributes);

            // Tap-area sliders take half the value from ScreenUtils.getScreenSize, truncated, so
            // 1080 gives 540. The font size slider is fixed at 70 steps, shown as 70 to 140
            // through a +70 offset; other sliders use android:max with 100 as default.
            if (prefKeyRes == R.string.setting_key_novel_tap_page_move_area || prefKeyRes == R.string.setting_key_comic_tap_page_move_area) {
                maxValue = (int)(ScreenUtils.getScreenSize(prefManager.context) * 0.5f);
            } else if (prefKeyRes == R.string.setting_key_fontsize_percent) {
                maxValue = 70;
            } else {
                maxValue = typedArray.getInt(0, 100);
            }

            if (typedArray.hasValue(1)) {
                unit = typedArray.getString(1);
            }
            if (typedArray.hasValue(2)) {
                iconLeft = typedArray.getDrawable(2);
            }
            if (typedArray.hasValue(3)) {
                iconRight = typedArray.getDrawable(3);
            }
            typedArray.recycle();

            // Mode 4 keeps changes pending until applyPending. An android:name="applyChange" pair
            // on the tag picks mode 1, save on each drag step, for "onProgressChanged", or mode 2,
            // save when the drag ends, for "onStopTrackingTouch"; any other value keeps 4.
            this.applyMode = 4;// onProgressChanged,onStopTrackingTouch
            Bundle bundle = parseBundle("SettingSlider", attrs);
            if(bundle != null)
            {
                String applyMode = bundle.getString("applyChange");
                if(applyMode != null)
                {
                    if (applyMode.equals("onProgressChanged"))
                        this.applyMode = 1;
                    else if (applyMode.equals("onStopTrackingTouch"))
                        this.applyMode = 2;
                }
            }
            // Registered so update can refresh the bar when this key changes elsewhere; release
            // removes it so prefManager no longer holds the widget once the page is gone.
            prefManager.addObserver(this);
        }

        @Override
        public void release() {
            iconLeft = null;
            iconRight = null;
            prefManager.deleteObserver(this);
            super.release();
        }

        /**
         * Runs on each bind, new or recycled, so every setting below is reapplied and the touch
         * listener and seekBarRef point at the view now in use.
         */
        @Override
        public View createView(View v) {
            if (v == null) {
                v = inflateLayout(R.layout.setting_seekbar);
            }

            TextView titleLabel = v.findViewById(android.R.id.title);
            if(titleLabel != null)
                titleLabel.setText(title);

            TextView summaryLabel = v.findViewById(android.R.id.summary);
            if(summaryLabel != null) {
                // Tap-area sliders show no number; the others show the stored value followed by
                // unit, so 12 with unit "pt" shows "12pt".
                if (prefKeyRes == R.string.setting_key_novel_tap_page_move_area || prefKeyRes == R.string.setting_key_comic_tap_page_move_area) {
                    summaryLabel.setText("");
                } else {
                    summaryLabel.setText(getPrefValue() + unit);
                }
            }

            SeekBar seekbar = v.findViewById(R.id.setting_seekbar);
            if (seekbar == null)
                throw new Resources.NotFoundException("Not found SeekBar widget");

            // The listener is set before setMax and setProgress; those calls reach
            // onProgressChanged with fromUser false and are ignored there.
            seekbar.setOnSeekBarChangeListener(this);

            seekbar.setMax(maxValue);
            if (prefKeyRes == R.string.setting_key_fontsize_percent) {
                // Font size progress is the stored percent minus 70, so a stored 100 gives
                // progress 30.
                seekbar.setProgress(getPrefValue() - 70);
            } else {
                seekbar.setProgress(getPrefValue());

                // Brightness bars are disabled while the follow-system-brightness value is 1; that
                // value is read as an Integer, so it must be stored as one.
                if ((prefKeyRes == R.string.setting_key_comic_brightness || prefKeyRes == R.string.setting_key_novel_brightness) && ((Integer)prefManager.get(R.string.setting_key_follow_system_brightness)).intValue() == 1) {
                    seekbar.setEnabled(false);
                } else {
                    seekbar.setEnabled(true);
                }
            }

            // The list's fitContent flag is set when a drag starts and cleared when it ends;
            // returning false lets the seek bar still handle the touch.
            seekbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TempCustomListView listView = listViewRef.get();
                    if (listView != null) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            listView.fitContent = true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            listView.fitContent = false;
                        }
                    }
                    return false;
                }
            });

            // Held weakly so a recycled or released row view is not kept alive; update and
            // setBrightnessSliderEnabled skip a cleared reference.
            seekBarRef = new WeakReference<SeekBar>(seekbar);

            ImageView iconView = v.findViewById(android.R.id.icon1);
            if (iconView != null) {
                iconView.setBackgroundDrawable(iconLeft);
            }

            iconView = v.findViewById(android.R.id.icon2);
            if (iconView != null) {
                iconView.setBackgroundDrawable(iconRight);
            }
            return v;
        }

        /**
         * Only mode 4 keeps pending values, and a pendingProgress of -1 means the bar has not been
         * moved, so nothing is saved; font size adds the 70 offset back.
         */
        @Override
        public void applyPending() {
            if (this.applyMode == 4 && pendingProgress != -1) {
                if (prefKeyRes == R.string.setting_key_fontsize_percent) {
                    saveValue(pendingProgress + 70, true);
                } else {
                    saveValue(pendingProgress, true);
                }
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        //-------------------------------------------------------
        // Implement OnSeekBarChangeListener
        //-------------------------------------------------------

        @Override
        public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
            // Skips changes from setProgress in createView and update, so only the user's drags
            // refresh the summary or save.
            if (!fromUser) {
                return;
            }
            // Tap-area sliders show the indicator over the screen instead of a number, creating it
            // on first use.
            if (prefKeyRes == R.string.setting_key_novel_tap_page_move_area || prefKeyRes == R.string.setting_key_comic_tap_page_move_area) {
                if (tapAreaIndicator == null) {
                    tapAreaIndicator = createTapAreaIndicator(SettingViewerActivity.this);
                }
                tapAreaIndicator.show(context);
            } else {
                // The summary is looked up from the bar's grandparent, so the row layout must keep
                // the bar two levels below a LinearLayout that holds the summary.
                LinearLayout parentLayout = (LinearLayout) v.getParent().getParent();
                TextView summaryLabel = parentLayout.findViewById(android.R.id.summary);
                if (summaryLabel != null) {
                    if (prefKeyRes == R.string.setting_key_fontsize_percent) {
                        // Font size shows progress plus 70, so progress 30 shows 100 with the
                        // unit.
                        summaryLabel.setText(Integer.toString(progress + 70) + unit);
                    } else {
                        summaryLabel.setText(Integer.toString(progress) + unit);
                    }
                }
            }

            // Mode 1 saves on every step without notifying the reader; font size progress 30
            // stores 100.
            if (this.applyMode == 1) {// onProgressChanged
                if (prefKeyRes == R.string.setting_key_fontsize_percent) {
                    saveValue(v.getProgress() + 70, false);
                } else {
                    saveValue(v.getProgress(), false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The tap-area indicator appears as soon as a drag starts, before any progress change.
            if (prefKeyRes == R.string.setting_key_novel_tap_page_move_area || prefKeyRes == R.string.setting_key_comic_tap_page_move_area) {
                if (tapAreaIndicator == null) {
                    tapAreaIndicator = createTapAreaIndicator(SettingViewerActivity.this);
                }
                tapAreaIndicator.show(context);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Mode 2 saves once, with notification; modes 1 and 4 record the final position, which
            // applyPending saves only in mode 4.
            if (this.applyMode == 2) {// onStopTrackingTouch
                if (prefKeyRes == R.string.setting_key_fontsize_percent) {
                    saveValue(seekBar.getProgress() + 70, true);
                } else {
                    saveValue(seekBar.getProgress(), true);
                }
            } else {
                pendingProgress = seekBar.getProgress();
            }

            // After release the widget has no context, so the indicator is left as it is.
            if (context == null)
                return;

            if (prefKeyRes == R.string.setting_key_novel_tap_page_move_area || prefKeyRes == R.string.setting_key_comic_tap_page_move_area) {
                if (tapAreaIndicator == null) {
                    tapAreaIndicator = createTapAreaIndicator(SettingViewerActivity.this);
                }
                // Once the drag ends the indicator gets hideAfterAnimation(false), created first
                // if needed.
                tapAreaIndicator.hideAfterAnimation(false);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Only notifications from a PublisPreferenceManager whose data equals this slider's
            // key are handled; equals compares a boxed Integer key by value.
            if(!(observable instanceof PublisPreferenceManager))
                return;

            if(data.equals(prefKeyRes))
            {
                if(seekBarRef != null)
                {
                    SeekBar seekbar = seekBarRef.get();
                    if (seekbar != null)
                    {
                        // Reapplies the stored value to a bar still on screen with the same -70
                        // offset for font size; a reference never set or already cleared is
                        // skipped.
                        if (prefKeyRes == R.string.setting_key_fontsize_percent) {
                            seekbar.setProgress(getPrefValue() - 70);
                        } else {
                            seekbar.setProgress(getPrefValue());
                        }

                        if (prefKeyRes == R.string.setting_key_novel_tap_page_move_area || prefKeyRes == R.string.setting_key_comic_tap_page_move_area) {
                            // いまのところ表示しないことにする。
                        } else {
                            // Same grandparent lookup as in onProgressChanged.
                            LinearLayout parentLayout = (LinearLayout) seekbar.getParent().getParent();
                            TextView summaryLabel = parentLayout.findViewById(android.R.id.summary);
                            if(summaryLabel != null)
                                summaryLabel.setText(getPrefValue() + unit);
                        }
                    }
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    // SettingToggles
    //-------------------------------------------------------------------------

    public class SettingToggles extends SettingBaseWidget implements CompoundButton.OnCheckedChangeListener {
        /**
         * Weak reference to the checked toggle; it starts empty rather than null, and
         * onCheckedChanged replaces it.
         */
        public WeakReference<ToggleButton> checkedToggle   = new WeakReference<ToggleButton>(null); // 現在選択状態にあるオブジェクトを持つ
        /**
         * Items in XML order; a button's child index in the toggle frame equals its item's index.
         */
        public ArrayList<ToggleItem>   toggleItems     = null;
        /**
         * Set by any user tap on a toggle; applyPending saves only when it is set, so the check
         * made in createView is never saved on its own.
         */
        public boolean                 toggleClicked   = false; // toggleが選択されたときのイベントを識別

        /**
         * Reads the tag's own attributes, then moves the parser through the item tags up to the
         * SettingToggles end tag and leaves it there for onCreate's loop. A parse error is logged
         * and stops reading, keeping the items read so far.
         */
        public SettingToggles(Context context, XmlResourceParser parser) {
            super(context, Xml.asAttributeSet(parser));
            toggleItems = new ArrayList<ToggleItem>();

            try {
                while (true) {
                    int eventtype = parser.getEventType();
                    String tag = parser.getName();
                    if (tag.equals("SettingToggles")) {
                        if (eventtype == XmlResourceParser.END_TAG) {
                            break;
                        }
                    } else if (tag.equals("item")) {
                        // Each item start tag adds one entry; the extra next() steps over the
                        // item's end tag before the loop's own next().
                        addToggleItem(Xml.asAttributeSet(parser), toggleItems);
                        parser.next();
                    }
                    parser.next();
                }
            } catch (XmlPullParserException exp) {
                Log.e("PUBLIS", "XmlPullParserException :" + exp.getMessage());
            } catch (IOException exp) {
                Log.e("PUBLIS", "XmlPullParserException :" + exp.getMessage());
            }
        }

        @Override
        public View createView(View v) {

            // A recycled LinearLayout whose child count differs from the number of items is
            // replaced by a fresh inflate rather than reused.
            boolean isNeedRecreatingView = false;
            if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() != toggleItems.size()) {
                isNeedRecreatingView = true;
            }

            LinearLayout toggleFrame = null;
            if (v == null || isNeedRecreatingView) {
                v = inflateLayout(R.layout.setting_toggles);
                toggleFrame = v.findViewById(R.id.setting_toggles_toggleframe);
                if (toggleFrame != null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ToggleButton tb = null;
                    // One button per item, each given an equal share of the frame through weight
                    // 1.
                    for (int i = 0; i < toggleItems.size(); ++i) {
                        tb = (ToggleButton) inflater.inflate(R.layout.setting_toggle_item, null);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                android.view.ViewGroup.LayoutParams.FILL_PARENT, 1);
                        toggleFrame.addView(tb, lp);
                    }
                }
            }

            if (toggleFrame == null) {
                toggleFrame = v.findViewById(R.id.setting_toggles_toggleframe);
            }

            // The stored value is matched against item values, not positions.
            int currentPrefValue = getPrefValue();

            // In XMDF novel settings only none and slide are offered, so any stored value other
            // than none is shown as slide.
            if (prefKeyRes == R.string.setting_key_page_animation) {
                if (outerActivity().settingsResId == R.xml.setting_viewer_xmdf_novel_top) {
                    if (currentPrefValue != R.id.btn_set_oper_pa_none) {
                        currentPrefValue = R.id.btn_set_oper_pa_slide;
                    } else {
                        currentPrefValue = R.id.btn_set_oper_pa_none;
                    }
                }
            }

            for (int index = 0; index < toggleItems.size(); ++index) {
                ToggleItem item = toggleItems.get(index);
                ToggleButton toggle = (ToggleButton) toggleFrame.getChildAt(index);
                // The listener is set before setChecked, so checking the matching button below
                // runs onCheckedChanged and records it in checkedToggle.
                toggle.setOnCheckedChangeListener(this);

                // toggleをクリックしたらtoggleClickedフラグを立てる
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleClicked = true;
                    }
                });

                toggle.setTextOff(item.label);
                toggle.setTextOn(item.label);
                toggle.setText(item.label);
                // The item value is kept on the button under the setting_view_tag_key tag, where
                // applyPending reads it back.
                toggle.setTag(R.string.setting_view_tag_key, item.value); // itemの値をトグルに登録

                // Only the button whose value equals the stored value is checked, and not while
                // the activity is finishing.
                if (item.value == currentPrefValue) {
                    if (!isFinishing()) {
                        toggle.setChecked(true);
                    }
                }
            }

            if (checkedToggle == null) {
                ((ToggleButton) toggleFrame.getChildAt(0)).setChecked(true); // 定義された項目の中に、現在選択になっている項目がなければ、0番目を選択状態に
            }

            return v;
        }

        /**
         * Saves the value tagged on the checked button, but only after a user tap.
         */
        @Override
        public void applyPending() {
            ToggleButton tb = checkedToggle.get();
            if (tb != null && toggleClicked) {
                saveValue(tb.getTag(R.string.setting_view_tag_key), true);
            }
        }

        /**
         * ToggleButton用のValueを設定する。
         *
         * @param attrs トグルボタンの情報
         * @param items 追加先のリスト
         */
        public void addToggleItem(AttributeSet attrs, final ArrayList<ToggleItem> items) {
            // An android:name="integer" pair on the item gives its value; without one, a resource
            // reference in android:value is used, and otherwise the item's index, so a third item
            // with neither gets 2.
            int[] attributes = {
                    android.R.attr.value, // 0
                    android.R.attr.text,  // 1
            };

            TypedArray typedArray = context.obtainStyledAttributes(attrs, attributes);
            String label = typedArray.getString(1);
            // A missing label becomes an empty string so toggle texts are never null.
            if (label == null) {
                label = "";
            }

            Bundle bundle = parseBundle("item", attrs);
            int value;
            if (bundle != null) {
                value = bundle.getInt("integer", items.size());
            } else {
                value = typedArray.getResourceId(0, items.size());
            }
            items.add(new ToggleItem(label, value));
            typedArray.recycle();
        }

        //-------------------------------------------------------
        // Implement OnCheckedChangeListener
        //-------------------------------------------------------

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // 以前選択状態にあったToggleButtonにはクリック可能状態を戻し、自身はクリック不可能に。
            ToggleButton tb = checkedToggle.get();
            // Unchecking the previous toggle re-enters this method for it; when that inner call
            // returns, this call makes the previous toggle clickable again and this one
            // unclickable, so a checked toggle cannot be unchecked by tapping it.
            if (tb != null) {
                tb.setChecked(false);
                tb.setClickable(true);
            }

            ((ToggleButton) buttonView).setClickable(false);

            // clear only empties the old weak reference; the new one points at the button just
            // checked.
            checkedToggle.clear();
            checkedToggle = new WeakReference<ToggleButton>((ToggleButton) buttonView);
        }

        /**
         * Label and value of one toggle; createView compares value with the stored preference.
         */
        public class ToggleItem {
            public String  label; // itemlabel
            public int     value; // Itemの値

            public ToggleItem(String label, int fontValue) {
                this.label = label;
                value = fontValue;
            }
        }
    }

    //-------------------------------------------------------------------------
    // SettingSelector
    //-------------------------------------------------------------------------

    public class SettingSelector extends SettingBaseWidget implements AdapterView.OnItemClickListener {

        /**
         * Lists this selector's items; showPage also uses it as the list adapter when the selector
         * is alone on its page.
         */
        public SelectorItemAdapter itemAdapter     = null;
        /**
         * Row layout from android:layout on the SettingSelector tag; 0 or less means
         * setting_page_item.
         */
        public int             layoutRes       = 0;
        /**
         * Row shown as selected; SettingPage.showPage sets it from the stored value, and it stays
         * -1 until then.
         */
        public int             selectedIndex   = -1;

        /**
         * One choice read from an item tag: its label, an optional icon resource, and flag bit 1
         * for choices that pick an image from another app.
         */
        public class SelectorItem {
            public String title;
            public int    iconRes;
            public int    flags;
            public SelectorItem(AttributeSet attrs) {
                int[] attributes = {
                        android.R.attr.background, //0
                        android.R.attr.text,       //1
                };

                TypedArray typedArray = attrs != null ? context.obtainStyledAttributes(attrs, attributes) : null;

                Bundle bundle = parseBundle("item", attrs);
                title = typedArray.getString(1);
                iconRes = typedArray.getResourceId(0, 0);

                // An item without android:text throws Resources.NotFoundException, which neither
                // the selector constructor nor onCreate catches.
                if (title == null) {
                    throw new Resources.NotFoundException("SettingSelector.addItem() \"itemname\" couldn't be found");
                }

                // Bit 1 is set by an android:name="loadImageFromOtherApp" pair whose value is
                // true; any other pair leaves flags at 0.
                flags = 0;
                if(bundle != null) {
                    if(bundle.getBoolean("loadImageFromOtherApp",false)) {
                        // 他のアプリから画像を取得する項目
                        flags |= 1;
                    }
                }
                // アイコンが指定されていない場合はID=0が戻ってくる
                typedArray.recycle();
            }
        }

        /**
         * Two view types keep the selected row apart from the rest: the radio button is added only
         * when a row view is first built, so its checked state is fixed then, and a recycled view
         * must come from a row in the same state.
         */
        public class SelectorItemAdapter extends BaseAdapter {
            public final LayoutInflater        inflater;
            public final ArrayList<SelectorItem> items;
            public final Context               context;

            public SelectorItemAdapter(Context context) {
                inflater = LayoutInflater.from(context);
                items = new ArrayList<SelectorItem>();
                this.context = context;
            }
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                if (selectedIndex == position) {
                    return 1;
                }
                return 0;
            }

            public boolean isEnabled(int position) {
                return true;
            }

            public int getCount() {
                return items.size();
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                SelectorItem item = items.get(position);

                if (convertView == null) {
                    // layoutRes of 0 or less falls back to setting_page_item.
                    int itemLayoutRes = layoutRes <= 0 ? R.layout.setting_page_item : layoutRes;
                    convertView  = inflater.inflate(itemLayoutRes, null);
                    if (convertView == null) {
                        return null;
                    }
                }

                TextView titleLabel = convertView.findViewById(android.R.id.title);
                if(titleLabel != null)
                    titleLabel.setText(item.title);
                // Only items with an icon ID above 0 get an icon; an ImageView already in the left
                // frame is reused so recycled rows do not stack icons, and a new one is 30 by 30
                // pixels with 5 pixels of left padding.
                if (item.iconRes > 0) {
                    LinearLayout leftFrame = convertView.findViewById(R.id.setting_page_child_frame_left);
                    if (leftFrame != null) {
                        ImageView icon = null;
                        if (leftFrame.getChildCount() > 0 && leftFrame.getChildAt(0) instanceof ImageView) {
                            icon = (ImageView) leftFrame.getChildAt(0);
                        }
                        if (icon == null) {
                            icon = new ImageView(context);
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(30, 30);
                            leftFrame.addView(icon, lp);
                        }
                        icon.setBackgroundResource(item.iconRes);
                        icon.setPadding(5, 0, 0, 0);
                    }
                }

                LinearLayout rightFrame = convertView.findViewById(R.id.setting_page_child_frame_right);

                // The radio button is added only to an empty right frame and is neither clickable
                // nor focusable, so taps go to the list's item click handler.
                if (rightFrame.getChildCount() == 0) {
                    RadioButton rb = new RadioButton(context);
                    rb.setClickable(false);
                    rb.setFocusable(false);
                    if (selectedIndex == position) {
                        rb.setChecked(true);
                    } else {
                        rb.setChecked(false);
                    }
                    rightFrame.addView(rb);
                }
                return convertView;
            }
        };

        /**
         * Reads android:layout from the opening SettingSelector tag and one SelectorItem per item
         * tag, stopping on the SettingSelector end tag where onCreate's loop resumes. A parse
         * error is logged and ends reading with the items read so far.
         */
        public SettingSelector(Context context, XmlPullParser parser) {
            super(context, Xml.asAttributeSet(parser));
            itemAdapter = new SelectorItemAdapter(context);
            try {
                while (true) {
                    int     eventtype   =   parser.getEventType();
                    String  tag         =   parser.getName();
                    if (tag.equals("SettingSelector")) {
                        if (eventtype == XmlPullParser.END_TAG) {
                            break;
                        } else {
                            AttributeSet attrs = Xml.asAttributeSet(parser);
                            if (attrs != null) {
                                int    resIds[]     = {android.R.attr.layout};
                                TypedArray typedArray   = context.obtainStyledAttributes(attrs, resIds);

                                layoutRes       = typedArray.getResourceId(0, 0);
                                typedArray.recycle();
                             }
                        }
                    } else if (tag.equals("item")) {
                        itemAdapter.items.add(new SelectorItem(Xml.asAttributeSet(parser)));
                        parser.next();
                    }
                    parser.next();
                }
            } catch (XmlPullParserException exp) {
                Log.e("PUBLIS", "XmlPullParserException :" + exp.getMessage());
            } catch (IOException exp) {
                Log.e("PUBLIS", "IOException :" + exp.getMessage());
            }
        }

        @Override
        public View createView(View v) {
            if (v == null) {
                v = inflateLayout(R.layout.setting_listview);
            }
            return v;
        }

        //------------------------------------------------------------
        // Implement OnItemClickListener
        //------------------------------------------------------------

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes this selector's own items, since this listener is attached only
            // when its adapter is the list's adapter.
            SelectorItem item =  (SelectorItem) itemAdapter.getItem(position);

            if(item == null)
                return;

            // Image items start a picker for any image type; onActivityResult gets request code
            // 4352, saves the chosen path and closes the page.
            if ((item.flags & 1) > 0) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 4352);
            } else {
                // By default the row number is stored; for the font key the row is turned into a
                // font code that depends on which settings XML is shown.
                int indexToSave = position;

                // フォントの設定Viewだけは処理を変える
                if (prefKeyRes == R.string.setting_key_font) {

                    // NovelFont rows: row 1 (GOTHIC) saves 2, while row 0 and any unmatched row
                    // save 0.
                    if (outerActivity().settingsResId == R.xml.setting_viewer_top) {
                        NovelFont fontId = NovelFont.NONE;
                        NovelFont[] fontIds = NovelFont.values();

                        for (NovelFont iterated : fontIds) {
                            if (iterated.ordinal() == indexToSave) {
                                fontId = iterated;
                                break;
                            }
                        }
                        switch (fontId) {
                        case GOTHIC:
                            indexToSave = 2;
                            break;
                        case MINCHO_OR_ASCONTENT:
                        case NONE:
                        default:
                            indexToSave = 0;
                            break;
                        }
                    } else if (outerActivity().settingsResId == R.xml.setting_viewer_epub_novel_top) {
                        // EPUB rows 0, 1 and 2 save 0, 1 and 2; anything else saves 0.
                        EpubNovelFont fontId = EpubNovelFont.NONE;
                        EpubNovelFont[] fontIds = EpubNovelFont.values();

                        for (EpubNovelFont iterated : fontIds) {
                            if (iterated.ordinal() == indexToSave) {
                                fontId = iterated;
                                break;
                            }
                        }

                        switch (fontId) {
                        case ASCONTENT:
                            indexToSave = 0;
                            break;
                        case MINCHO:
                            indexToSave = 1;
                            break;
                        case GOTHIC:
                            indexToSave = 2;
                            break;
                        case NONE:
                        default:
                            indexToSave = 0;
                            break;
                        }
                    } else if (outerActivity().settingsResId == R.xml.setting_viewer_xmdf_novel_top) {
                        // XMDF rows: row 0 (MINCHO) saves 1, row 1 (GOTHIC) saves 2, anything else
                        // 1; this is the reverse of the mapping in SettingPage.showPage, so the
                        // saved code and the marked row stay in step.
                        XmdfNovelFont fontId = XmdfNovelFont.NONE;
                        XmdfNovelFont[] fontIds = XmdfNovelFont.values();

                        for (XmdfNovelFont iterated : fontIds) {
                            if (iterated.ordinal() == indexToSave) {
                                fontId = iterated;
                                break;
                            }
                        }

                        switch (fontId) {
                        case MINCHO:
                            indexToSave = 1;
                            break;
                        case GOTHIC:
                            indexToSave = 2;
                            break;
                        case NONE:
                        default:
                            indexToSave = 1;
                            break;
                        }
                    }
                }
                // Saved with notification so the reader takes up the choice; in dialog mode the
                // font key may first open the download dialog inside saveValue.
                saveValue(indexToSave, true);

                // 戻るキーを送って前のページに戻る
                outerActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
    }

    //-------------------------------------------------------------------------
    // SettingInitializer
    //-------------------------------------------------------------------------

    public class SettingInitializer extends SettingBaseWidget {

        /**
         * Preference key resource IDs this button resets, in the order read from the tag.
         */
        public ArrayList<Integer> initValues   = null;
        public Button             initButton   = null;

        /**
         * Reads attributes initialize1, initialize2 and so on, without namespace, as resource IDs
         * until the first missing one, so a tag with initialize1 and initialize2 but no
         * initialize3 yields two keys. android:title is then read as a string resource, replacing
         * the base constructor's title.
         */
        public SettingInitializer(Context context, XmlPullParser parser) {
            super(context, Xml.asAttributeSet(parser));
            initValues = new ArrayList<Integer>();

            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int index = 0;; ++index) {
                int id = attrs.getAttributeResourceValue(null, "initialize" + Integer.toString(index + 1), -1);
                if (id == -1) {
                    int res = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", -1);
                    if (res != -1) {
                        title = getString(res);
                    }
                    break;
                } else {
                    initValues.add(id);
                }
            }
        }

        @Override
        public View createView(View v) {
            if (v == null) {
                v = inflateLayout(R.layout.setting_initializer);
            }

            // Looked up on every bind so initButton refers to the view now shown.
            initButton = v.findViewById(R.id.setting_initializer_button);
            if (initButton != null) {
                if (title != null)
                    initButton.setText(title);
                initButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while the loading dialog opened by dialogReceiver is
                        // up.
                        if (dialogManager != null) {
                            return;
                        }
                        for (int index = 0; index < initValues.size(); ++index) {
                            int value = initValues.get(index);
                            // Each key goes to prefManager.notifyIfChanged in XML order.
                            prefManager.notifyIfChanged(value);

                            // タップ領域の設定を初期化したら、その枠を表示する
                            if (value == R.string.setting_key_novel_tap_page_move_area
                                    || value == R.string.setting_key_comic_tap_page_move_area) {
                                if (tapAreaIndicator == null) {
                                    tapAreaIndicator = createTapAreaIndicator(SettingViewerActivity.this);
                                }
                                // Resetting a tap area shows the indicator and then gives it
                                // hideAfterAnimation(false), the same call a slider makes when its
                                // drag ends.
                                outerActivity().tapAreaIndicator.show(context);
                                outerActivity().tapAreaIndicator.hideAfterAnimation(false);
                            }
                        }
                    }
                });
            }
            return v;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    //-------------------------------------------------------------------------
    // SettingCheckbox
    //-------------------------------------------------------------------------

    public class SettingCheckbox extends SettingBaseWidget {
        /**
         * Weak reference to the shown box, renewed on each bind.
         */
        public WeakReference<CheckBox>  checkBoxRef  = null;
        /**
         * Last value the user chose, 1 checked or 0 unchecked; -1 means untouched, and
         * applyPending then saves nothing.
         */
        public int               checkedValue = -1;

        /**
         * createWidget passes the XML parser itself as the AttributeSet.
         */
        public SettingCheckbox(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public View createView(View v) {

            if (v == null) {
                v = inflateLayout(R.layout.setting_preference);
            }

            TextView titleLabel = v.findViewById(R.id.pref_title);
            if (titleLabel != null) {
                titleLabel.setText(title);
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckBox cb = null;
            ViewGroup parent = v.findViewById(R.id.pref_widget_frame);
            if (parent != null) {
                // The checkbox layout is inflated into the widget frame only once, so a recycled
                // row does not get a second box.
                if (parent.findViewById(R.id.preference_checkbox) == null) {
                    inflater.inflate(R.layout.setting_preference_checkbox, parent);
                }
                cb = v.findViewById(R.id.preference_checkbox);

                checkBoxRef = new WeakReference<CheckBox>(cb);
                if (cb != null) {
                    // Any stored value above 0 shows as checked.
                    cb.setChecked(getPrefValue() > 0);
                    cb.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v;
                            // Other keys only record the choice here and save it in applyPending;
                            // the follow-system-brightness key is applied and saved at once.
                            checkedValue = checkBox.isChecked() ? 1 : 0;
                            if (prefKeyRes == R.string.setting_key_follow_system_brightness) {
                                // 明るさは表示中のアクティビティのウィンドウに反映する
                                WindowManager.LayoutParams lp;
                                // The reader's window is used when currentActivity is set, so the
                                // change is visible behind the settings.
                                Window window = currentActivity != null ? currentActivity.getWindow() : outerActivity().getWindow();

                                if (window == null) {
                                    return;
                                }

                                lp = window.getAttributes();

                                // Following the system: automatic mode hands brightness back to
                                // the system; any other mode uses the system level scaled from
                                // 0..255, so 128 gives about 0.502 and 0 is raised to 0.01.
                                if (SettingCheckbox.this.checkedValue == 1) {
                                    int brightnessROM = 0;
                                    int brightnessMode = 0;
                                    try {
                                        if (currentActivity != null) {
                                            brightnessROM = Settings.System.getInt(currentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                            brightnessMode = Settings.System.getInt(currentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                                        } else {
                                            brightnessROM = Settings.System.getInt(outerActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                            brightnessMode = Settings.System.getInt(SettingViewerActivity.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                                        }
                                    } catch (Settings.SettingNotFoundException exp) {
                                        // Values that could not be read stay 0; a mode of 0 is
                                        // manual, so a missing level gives 0, raised to 0.01.
                                        Log.e("PUBLIS", "no such setting found.");
                                    }

                                    switch (brightnessMode) {
                                    case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:// 自動輝度調節モード
                                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                                        break;
                                    case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:// 手動輝度調節モード(Systemで設定されたものを利用)
                                    default:
                                        if (brightnessROM >= 0) {
                                            lp.screenBrightness = (float)brightnessROM / 255;
                                            if (lp.screenBrightness <= 0) {
                                                lp.screenBrightness = 0.01f;
                                            }
                                        }
                                        break;
                                    }
                                    // Brightness sliders on the visible page are disabled while
                                    // the system level is followed.
                                    setBrightnessSliderEnabled(false);
                                } else {
                                    // Not following: the app's own brightness is used, the comic
                                    // key for comic, fixed-layout EPUB, advanced OMF and PDF
                                    // settings and the novel key otherwise, scaled from 0..100, so
                                    // 40 gives 0.4 and 0 is raised to 0.01.
                                    float brightnessROM = 0;
                                    final SettingViewerActivity outerActivity = outerActivity();
                                    if (outerActivity.settingsResId ==  R.xml.setting_comic_top ||
                                            outerActivity.settingsResId ==  R.xml.setting_viewer_epub_fixedlayout_top ||
                                            outerActivity.settingsResId == R.xml.setting_viewer_omf_advanced_top ||
                                            outerActivity.settingsResId == R.xml.setting_viewer_pdf_top) {
                                        brightnessROM = ((Integer)outerActivity.prefManager.get(R.string.setting_key_comic_brightness)).intValue();
                                    } else {
                                        brightnessROM = ((Integer)outerActivity.prefManager.get(R.string.setting_key_novel_brightness)).intValue();
                                    }

                                    lp.screenBrightness = (float)brightnessROM / 100;
                                    if (lp.screenBrightness <= 0) {
                                        lp.screenBrightness = 0.01f;
                                    }
                                    setBrightnessSliderEnabled(true);
                                }
                                // The window change takes effect before the value is saved with
                                // notification.
                                window.setAttributes(lp);

                                SettingCheckbox.this.saveValue(SettingCheckbox.this.checkedValue, true);
                            }
                        }
                    });
                }
            }
            return v;
        }

        /**
         * Saves the user's last choice if there is one; the brightness key, already saved on
         * click, is saved again here.
         */
        @Override
        public void applyPending() {
            if (checkedValue != -1) {
                saveValue(checkedValue, true);
            }
        }
    }

    //-------------------------------------------------------------------------
    // SettingViewerActivity
    //-------------------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While blocked after a rotation, every touch is consumed before it reaches any view.
        if (touchBlocked) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The dialog width is 80% of the shorter screen side, since the scaledDensity factors cancel,
     * so 1080 by 1920 pixels gives 864. A view already in a parent is detached first, so calling
     * this on a shown page re-adds it on top with a fresh width.
     */
    public final void showAsDialog(View root) {
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dialogWidth = Math.min(dm.widthPixels, dm.heightPixels) * dm.scaledDensity * 0.8f / dm.scaledDensity;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.setLayoutParams(lp);

        // すべてのタッチを WindowSize よりも小さい Dialog 内で処理してしまい背後にまわさない
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true also keeps taps inside the page from reaching rootFrame's click
                // listener, which would finish the activity.
                return true;
            }
        });

        // Each call adds the page on top. popPage removes the child page's view from rootFrame
        // and re-adds the parent page here.
        rootFrame.addView(root);

        // タップ領域を最前面に表示する
        tapAreaFrame.bringToFront();
    }

    /**
     * Returns null for unknown tags, for a font size selector, and for the sound checkbox unless
     * sound settings are shown; onCreate skips nulls. Toggles, selectors and initializers get the
     * parser itself, and the first two move it to their own end tag.
     */
    public final SettingBaseWidget createWidget(String TagName, XmlResourceParser XmlParser) {
        SettingBaseWidget widget = null;
        AttributeSet attrs = Xml.asAttributeSet(XmlParser);
        if (TagName.equals("SettingPage")) {
            widget = new SettingPage(this, attrs);
        } else if (TagName.equals("SettingSlider")) {
            widget = new SettingSlider(this, attrs);
        } else if (TagName.equals("SettingToggles")) {
            widget = new SettingToggles(this, XmlParser);
        } else if (TagName.equals("SettingSelector")) {
            widget = new SettingSelector(this, XmlParser);
            // 文字サイズの選択肢は表示しない
            if(widget.prefKeyRes == R.string.setting_key_fontsize_percent){
                widget = null;
            }
        } else if (TagName.equals("SettingInitializer")) {
            widget = new SettingInitializer(this, XmlParser);
        } else if (TagName.equals("SettingCheckbox")) {
            widget = new SettingCheckbox(this, XmlParser);
            // 音の項目は表示フラグが立っているときだけ表示する
            if(widget.prefKeyRes == R.string.setting_key_sound && !showSoundSettings){
                widget = null;
            }
        }
        return widget;
    }

    /**
     * At the top page, or with an empty stack, the activity finishes. Otherwise the child's view
     * is removed, the parent's view is re-added through showAsDialog, its list is scrolled to the
     * first row, and the child is dropped from the stack.
     */
    public final void popPage() {
        int stackSize = pageStack.size();
        if (stackSize <= 1) {
            pausedForOtherApp = false;
            finish();
        } else {
            FrameLayout contentsFrame = null;
            View pageView = null;
            SettingPage currentPage = (SettingPage) pageStack.get(stackSize - 2);
            SettingBaseWidget child = pageStack.get(stackSize - 1);
            rootFrame.removeView(((SettingPage) child).pageView);
            pageView = currentPage.pageView;
            // The parent's view stayed in rootFrame while the child was open; showAsDialog
            // detaches and re-adds it so it ends up above the other views again.
            showAsDialog(pageView);
            contentsFrame = pageView.findViewById(R.id.setting_preference_contents);
            for (int index = 0; index < contentsFrame.getChildCount(); ++index) {
                View view = contentsFrame.getChildAt(index);
                if (view instanceof ListView) {
                    ListView listView = (ListView)view;
                    listView.setSelection(0);
                }
            }

            // The child stays in its parent's adapter, and showPage builds a new view for it if it
            // is opened again.
            pageStack.remove(child);
        }
    }

    /**
     * Touches only brightness sliders on the visible page; skipped when that page has been
     * released or the stack is empty.
     */
    private void setBrightnessSliderEnabled(boolean enabled) {
        SettingBaseWidget last = pageStack.isEmpty() ? null : pageStack.getLast();
        if (!(last instanceof SettingPage) || ((SettingPage) last).viewAdapter == null) {
            return;
        }
        for (SettingBaseWidget widget : ((SettingPage) last).viewAdapter.widgets) {
            if (widget instanceof SettingSlider && (widget.prefKeyRes == R.string.setting_key_comic_brightness || widget.prefKeyRes == R.string.setting_key_novel_brightness)) {
                WeakReference<SeekBar> ref = ((SettingSlider) widget).seekBarRef;
                SeekBar bar = ref != null ? ref.get() : null;
                if (bar != null) {
                    bar.setEnabled(enabled);
                }
            }
        }
    }

    // 背景に使う画像が選ばれたら、そのパスを保存する
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK stores nothing, but the page is still closed below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 4352:
                try {
                    Uri uri = data.getData();
                    // ContentProviderから画像のPathを取得
                    String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
                    // managedQuery ties the cursor to this activity's lifecycle; the path is
                    // column 0, the DATA column, of the first row.
                    Cursor cursor = managedQuery(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        prefManager.set(R.string.setting_key_background, path);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
        // Closes the page the picker was opened from, whatever the request or result.
        popPage();
    }

    /**
     * Order matters here: window features are requested before super.onCreate and setContentView,
     * and prefManager is set before the XML is parsed because slider constructors use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SettingPageへ登録されているResourceを取得
        settingsResId = getIntent().getExtras().getInt("data");
        asDialog      = getIntent().getExtras().getBoolean("asDialog", false);
        showSoundSettings = getIntent().getExtras().getBoolean("SHOW_SOUND_SETTINGS", false);
        // Without a FILE_MODE extra the mode defaults to FILEMODE_AOZORA.
        fileMode      = (BookInfoUtils.FileMode)getIntent().getSerializableExtra("FILE_MODE");
        if (fileMode == null) {
            fileMode = BookInfoUtils.FileMode.FILEMODE_AOZORA;
        }
        if (asDialog) {
            // 枠表示なし
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // 半透明にしてステータスバーを隠す。
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.alpha = 0.9f;
            getWindow().setAttributes(attr);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else {
            // 全画面表示では音の項目も表示する。
            showSoundSettings = true;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_viewer_activity);

        rootFrame = findViewById(R.id.setting_viewer_activity);
        tapAreaFrame = findViewById(R.id.reader_tap_area);
        tapAreaIndicatorLayout = findViewById(R.id.tap_area_indicator);

        // FrameLayout部分（薄黒く効果があたっているところ）に触ると画面が閉じるようにする。
        rootFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 画面回転直後はしばらくタッチを受け付けない
        if (savedInstanceState != null) {
            // The flag left by onSaveInstanceState during a rotation blocks touches for 500 ms,
            // but only when currentActivity is a ReaderActivity.
            if (savedInstanceState.containsKey("orientation_changed") &&
                currentActivity instanceof ReaderActivity) {
                touchBlocked = true;

                mainHandler.removeCallbacks(resetTouchBlockRunnable);
                mainHandler.postDelayed(resetTouchBlockRunnable, TOUCH_BLOCK_PERIOD_MILLIS);
            }
            // Restores whether the screen was left for another app, so onResume can ask the reader
            // to restart rendering.
            pausedForOtherApp = savedInstanceState.getBoolean("changed_to_other_app", false);
        }

        // 履歴Stackの生成
        pageStack = new LinkedList<SettingBaseWidget>();

        prefManager = PublisPreferenceManager.getInstance();
        if (prefManager == null) {
            throw new RuntimeException("SettingViewerActivity:PublisPreferenceManager couldn't create");
        }
        // prefManager is handed the reader's window when there is one, otherwise this activity's;
        // onDestroy clears it again.
        if (currentActivity != null) {
            prefManager.window = currentActivity.getWindow();
        } else {
            prefManager.window = getWindow();
        }

        // セッティングファイルを解析
        {
            // A stack of open SettingPage widgets tracks nesting, and each new widget joins the
            // innermost open page. For <SettingPage A><SettingSlider/><SettingPage
            // B/></SettingPage> the slider and B go into A's adapter; when A closes the stack is
            // empty, A stays in currentPage and becomes topPage.
            XmlResourceParser xmlParser = getResources().getXml(settingsResId);

            SettingBaseWidget currentPage   = null;
            Stack<SettingBaseWidget> pageDepth = new Stack<SettingBaseWidget>();

            try {
                while (true) {
                    int eventType = xmlParser.next();
                    String tagName = xmlParser.getName();

                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }

                    switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        // Unknown or hidden tags give null and are skipped; a widget found before
                        // any page opens is created but attached nowhere.
                        SettingBaseWidget widget = createWidget(tagName, xmlParser);
                        if (widget == null) {
                            break;
                        }
                        if (currentPage != null) {
                            ((SettingPage) currentPage).viewAdapter.widgets.add(widget);
                        }

                        if (tagName.equals("SettingPage")) {
                            currentPage = pageDepth.push(widget);
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        if (tagName.equals("SettingPage")) {
                            // After a pop the innermost page still open becomes current; popping
                            // the last one keeps it, and that is the outermost page.
                            currentPage = (SettingBaseWidget) pageDepth.pop();
                            currentPage = pageDepth.empty() ? currentPage : (SettingBaseWidget) pageDepth.peek();
                        }
                        break;
                    case XmlPullParser.START_DOCUMENT:
                    default:
                        break;
                    }
                }
            } catch (XmlPullParserException exp1) {
                Log.e("PUBLIS", "XmlPullParserException :" + exp1.getMessage());
            } catch (IOException exp2) {
                Log.e("PUBLIS", "IOException :" + exp2.getMessage());
            } finally {
                // The parser is closed whether or not parsing succeeded.
                xmlParser.close();
            }

            // topPage is the last page closed, or the innermost open page if parsing stopped
            // early; it is null when the XML has no page.
            topPage = (SettingPage) currentPage;
        }

        ((SettingPage) topPage).showPage();

        // Only the comic, fixed-layout EPUB, advanced OMF and PDF settings re-run showAsDialog on
        // the top page when its size changes.
        if (asDialog) {
            // ビューのサイズが変わると再レイアウトすることで画面の向きにあうようにする
            switch (settingsResId) {
            case R.xml.setting_viewer_pdf_top:
            case R.xml.setting_viewer_omf_advanced_top:
            case R.xml.setting_viewer_epub_fixedlayout_top:
            case R.xml.setting_comic_top:
                ((SizeChangeCatchableLinearLayout) ((SettingPage)topPage).pageView).setOnSizeChangedListener(new SizeChangeCatchableLinearLayout.OnSizeChangedListener() {

                    @Override
                    public void onSizeChanged() {
                        showAsDialog(((SettingPage)topPage).pageView);
                    }
                });
                break;
            default:
                break;
            }
        }

        // The receiver follows reader broadcasts for the loading dialog, closing and errors;
        // onDestroy unregisters it.
        IntentFilter filter = ReaderActivity.createIntentFilter();
        registerReceiver(dialogReceiver, filter);
    }

    /**
     * Flushes every page's pending values, saves preferences, then releases the widget tree;
     * pageStack and topPage are null afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        topPage.applyPending();
        prefManager.save();
        pageStack.clear();
        pageStack = null;
        topPage.release();
        topPage = null;
        prefManager.window = null;

        if (dialogReceiver != null) {
            unregisterReceiver(dialogReceiver);
            dialogReceiver = null;
        }

        if (dialogManager != null) {
            dialogManager.dismissProgressDialog();
            dialogManager = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * メニューを抜けるようにする。
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is ignored while the reader's book page is not ready. Otherwise the visible page
        // handles the key, which closes it, and that page's pending values are applied after the
        // close; other keys get the default handling.
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // コンテンツが開かれていない場合には戻るボタンを無視する
            if(currentActivity instanceof ReaderActivity) {
                if(!((ReaderActivity)currentActivity).isBookPageViewReady()) {
                    return true;
                }
            }
            // 作成しているビューを非表示かスタックの解除
            if(pageStack.peek() instanceof SettingPage )
            {
                SettingPage currentTemp = (SettingPage)pageStack.getLast();
                boolean returnVal = currentTemp.onKey(currentTemp.pageView, keyCode, event);
                currentTemp.applyPending();
                return returnVal;
            }
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Dismisses the tap indicator, then, unless the pause comes from a rotation or from finishing,
     * tells the reader the screen went to another app and remembers that for onResume.
     */
    @Override
    public void onPause() {
        // タップ位置の枠を閉じる
        if (tapAreaIndicator != null) {
            tapAreaIndicator.dismiss();
            tapAreaIndicator = null;
        }
        super.onPause();
        // getChangingConfigurations has the orientation bit set only when the pause is part of a
        // rotation.
        if ((getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) <= 0 && !isFinishing()) {
            ViewerUtil.sendOtherAppChangeBroadcast(this);
            pausedForOtherApp = true;
        }
    }

    /**
     * After a return from another app the reader is asked once to restart rendering.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pausedForOtherApp) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            pausedForOtherApp = false;
        }
    }

    /**
     * Marks a rotation so the next onCreate blocks touches briefly; any save not caused by
     * rotation counts as leaving for another app, and that flag is stored for onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!isFinishing() && (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) > 0) {
            outState.putBoolean("orientation_changed", true);
        } else {
            outState.remove("orientation_changed");
        }

        if ((getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) <= 0) {
            pausedForOtherApp = true;
        }

        outState.putBoolean("changed_to_other_app", pausedForOtherApp);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * ダイアログ表示の漫画設定では、フォーカスが変わるたびに配置し直す。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only comic settings in dialog mode re-place the page on screen, the last one on the
        // stack.
        if (asDialog) {
            switch (settingsResId) {
            case R.xml.setting_comic_top:
                showAsDialog(((SettingPage)pageStack.getLast()).pageView);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Row view types of SettingViewListAdapter; VIEWTYPE_MAX is not a type but the count returned
     * by getViewTypeCount, so new types go before it.
     */
    public enum WidgetViewType {
        PAGE,
        SLIDER,
        TOGGLES,
        SELECTOR,
        INITIALIZER,
        CHECKBOX,
        VIEWTYPE_MAX,
    }

    /**
     * Font rows of the setting_viewer_top selector: each ordinal is a row, and NONE is the
     * fallback when no row matches.
     */
    public enum NovelFont {
        MINCHO_OR_ASCONTENT,
        GOTHIC,
        NONE,
    }

    /**
     * Font rows for EPUB novel settings, ordinals 0 to 2, with NONE as fallback.
     */
    public enum EpubNovelFont {
        ASCONTENT,
        MINCHO,
        GOTHIC,
        NONE,
    }

    /**
     * Font rows for XMDF novel settings; ordinal 0 is saved as code 1 and ordinal 1 as code 2.
     */
    public enum XmdfNovelFont {
        MINCHO,
        GOTHIC,
        NONE,
    }

    /**
     * ReaderActivity からのブロードキャストを受け取り処理する BroadcastReceiver.
     */
    public BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while finishing, or after onDestroy has unregistered the
            // receiver, are ignored.
            if (isFinishing()) {
                return;
            }

            if (dialogReceiver == null) {
                return;
            }

            // A show request creates at most one loading dialog; if showing it fails with an
            // out-of-memory, null, missing-resource or inflate error, the activity exits through
            // exitAfterCleanup.
            if (intent.getAction().equals(ReaderActivity.SHOW_LOADING_DIALOG_ACTION)) {
                if (dialogManager != null) {
                    return;
                }
                dialogManager = new MGDialogManager(context);

                try {
                    dialogManager.showProgressDialog(null, getResources().getString(R.string.MSG_LOADING), false);
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    exitAfterCleanup(SettingViewerActivity.this);
                    return;
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    exitAfterCleanup(SettingViewerActivity.this);
                    return;
                } catch (Resources.NotFoundException nfe) {
                    nfe.printStackTrace();
                    exitAfterCleanup(SettingViewerActivity.this);
                    return;
                } catch (InflateException ie){
                    ie.printStackTrace();
                    exitAfterCleanup(SettingViewerActivity.this);
                    return;
                }
            } else if (intent.getAction().equals(ReaderActivity.DISMISS_LOADING_DIALOG_ACTION)) {
                if (dialogManager != null) {
                    dialogManager.dismissProgressDialog();
                    dialogManager = null;
                }
            }
            else if (intent.getAction().equals(ReaderActivity.CLOSE_ACTIVITY_ACTION) ||
                ReaderActivity.isErrorAction(intent)) {
                // Close and error actions dismiss any loading dialog and then finish this
                // activity.
                if (dialogManager != null) {
                    dialogManager.dismissProgressDialog();
                    dialogManager = null;
                }
                finish();
            }
        }
    };

    /**
     * Builds the indicator inside this activity's indicator layout. An MGViewerActivity gets the
     * fixed arguments true and false; any other current activity is cast to ReaderActivity, and
     * its content item supplies both flags through ReaderUtils.isHorizontalScroll and
     * isPaginatedFormat.
     */
    public static TapAreaIndicator createTapAreaIndicator(SettingViewerActivity activity) {
        final TapAreaIndicator indicator;
        if (currentActivity instanceof MGViewerActivity) {
            indicator = new TapAreaIndicator(true, false, activity.tapAreaIndicatorLayout);
        } else {
            final ReaderActivity readerActivity = (ReaderActivity)currentActivity;
            MGOnlineContentsListItem contentsItem = readerActivity.contentsItem;
            indicator = new TapAreaIndicator(ReaderUtils.isHorizontalScroll(contentsItem), ReaderUtils.isPaginatedFormat(contentsItem),
                    activity.tapAreaIndicatorLayout);
        }

        return indicator;
    }

    /**
     * Calls startProcessing on the application object, then finishes the activity.
     */
    public static void exitAfterCleanup(SettingViewerActivity activity) {
        ((PBApplication)activity.getApplication()).startProcessing();
        activity.finish();
    }
}
