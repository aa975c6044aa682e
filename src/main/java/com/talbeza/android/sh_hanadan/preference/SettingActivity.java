/*
 * Builds a multi-level settings UI from an XML resource and shows it as a stack of pages inside
 * one FrameLayout. onCreate walks the XML named by the launching intent's "data" extra and turns
 * each start tag into a PublisPreference through inflatePreference. Entries are nested under the
 * innermost open PreferenceScreen, and the outermost screen becomes topPreference, which is shown
 * first. Each screen lists its children through a PublisPreferenceListAdapter; a tap dispatches to
 * the row's onClick, which may push a page with pushView, and the back key pops viewStack again.
 * Preferences carry process objects of type 1 (run while inflating), 2 (run on click) or 3 (re-run
 * when MGAccountManager notifies), and onDestroy calls release to detach those observers.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.firebase.PublusFirebaseMessagingService;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owns the page stack and the parsed preference tree. The inner preference and process classes are
 * non-static so they can call startActivity, getApplication, getPackageManager and getResources on
 * this activity.
 */
public class SettingActivity extends CustomActivity
{
    /**
     * View管理Stack
     */
    public ArrayList<View> viewStack = null;
    /**
     * ViewStack表示用FrameLayout
     */
    public FrameLayout     contentsFrame = null;
    /**
     * 初期表示Preference
     */
    public PublisPreferenceScreen topPreference = null;
    /**
     * Application managers are cached at the end of onCreate and used by onStart, onResume and
     * onPause, so those callbacks rely on onCreate having run first.
     */
    public MGPurchaseContentsManager purchaseContentsManager;
    public NetworkConnection networkConnection6 = null;
    public SyncManager syncManager;
    public boolean mCanceled;
    /**
     * <code>PublisPreference</code>作成
     *
     * <code>PublisPreference</code>はXMLで定義されているためPreferenceのインスタンスに変換する
     * 処理を行う。
     *
     * @param  xmlParser
     *   XmlPullParserのインスタンス
     * @return
     *   新規作成インスタンス。
     *   失敗時はIOExceptionを投げる
     */
    public final PublisPreference inflatePreference(XmlResourceParser xmlParser) throws IOException
    {
        // The element name gets "Publis" prefixed before matching. PreferenceScreen, Preference,
        // PreferenceCategory, CheckBoxPreference and PurchaseHistoryScreen are recognised; any
        // other name leaves newPreference null and ends in the IOException below. Only a
        // Preference element has its child tags read here, while the others are built from their
        // attributes alone.
        PublisPreference newPreference = null;
        // The AttributeSet is bound to the parser's current position, so it must be taken while
        // the parser still sits on the start tag being inflated.
        AttributeSet as = Xml.asAttributeSet(xmlParser);
        // タグ名にPublisをつける
        String tag = "Publis" + xmlParser.getName();
        // PublisPreferenceScreen
        if ( tag.equals( "PublisPreferenceScreen" ) ) {
            newPreference = new PublisPreferenceScreen(this, as);
        }
        // PublisPreference
        else if ( tag.equals( "PublisPreference" ) ) {
            newPreference = new PublisPreference(this, as);
            // XMLはProcessDefineを持っているかもしれないので
            // 一項目ずつ解析する
            try {
                // PreferenceタグのはずだからXmlPullParser.START_TAG
                if ( xmlParser.getEventType() == XmlPullParser.START_TAG) {
                    // StartTagの名前取得
                    String xmlStartTagName = xmlParser.getName();
                    // Consumes events up to this element's own end tag, so when inflatePreference
                    // returns the parser is on that end tag and onCreate never sees the process
                    // children. Nested tags other than process are skipped.
                    do {
                        // 次のタグを読み取る
                        int nextXmlType = xmlParser.next();
                        // getName is null for text events, which is why name is only compared
                        // after the event type shows a start or end tag.
                        String name = xmlParser.getName();
                        // StartTagの場合
                        if ( nextXmlType == XmlPullParser.START_TAG ) {
                            if ( name.equals("process") ) {
                                int[] processAttrs = new int[] {
                                        android.R.attr.process,
                                };
                                as = Xml.asAttributeSet(xmlParser);
                                // Reads android:process from the process tag. A missing value
                                // throws Resources.NotFoundException, which neither this method
                                // nor onCreate catches, so it propagates out of onCreate.
                                TypedArray array = obtainStyledAttributes(as, processAttrs);
                                String process = array.getString(0);
                                if ( process == null ) {
                                    // 例外で通知
                                    throw new Resources.NotFoundException("SettingActivity:\"process\"tag must have \"process\" attribute" );
                                }
                                else {
                                    // Each recognised process name gets its own handler object.
                                    // The AttributeSet is retaken from the process tag, so
                                    // handlers such as launchIntent read the process tag's
                                    // attributes (targetPackage, data and so on) rather than the
                                    // preference's.
                                    PublisPreferenceProcessInterface gp = null;
                                    if ( process.equals("intent") ) {
                                        // Intent(Attribute=targetPackage,data,targetClass,title)
                                        as = Xml.asAttributeSet(xmlParser);
                                        gp = new launchIntent(this, as);
                                    }
                                    else if ( process.equals("initializeSetting") ) {
                                        // 設定初期化
                                        as = Xml.asAttributeSet(xmlParser);
                                        gp = new initializeSetting(this);
                                    }
                                    else if ( process.equals("get_version_number") ) {
                                        // VersionNumber取得
                                        as = Xml.asAttributeSet(xmlParser);
                                        gp = new getVersionNumber(this);
                                    }
                                    else if ( process.equals("checkaccountavailable") ) {
                                        as = Xml.asAttributeSet(xmlParser);
                                        gp = new checkAccountAvailable(this, as);
                                    }
                                    else if ( process.equals("observeaccount") ) {
                                        as = Xml.asAttributeSet(xmlParser);
                                        gp = new observeAccount(this, as);
                                    }
                                    else {
                                        Log.w( "PUBLIS", "SettingActivity:createPreferenceData() Invalid \"process\" attribute found" );
                                        // An unknown process name is only logged. continue
                                        // re-tests the constant true condition, so parsing goes on
                                        // with the next event.
                                        continue;
                                    }

                                    // タイプを取得して
                                    if ( gp.getType() == 1 ) {
                                        // PREPROCESSの場合は直ぐに実行
                                        ( (PreProcess)gp ).process( newPreference, null);
                                    }
                                    else {
                                        // それ以外はListに登録
                                        newPreference.processes.add(gp);
                                    }
                                }
                            }
                        }
                        // 対応するEndTag
                        else if ( ( nextXmlType == XmlPullParser.END_TAG ) &&
                                ( name.equals( xmlStartTagName ) ) ) {
                            // 終了
                            break;
                        }
                    } while ( true );
                }
            }
            catch (XmlPullParserException e) {
                // 例外をコンソールに表示
                logException(e);
            }
            catch (IOException e) {
                // 例外をコンソールに表示
                logException(e);
            }
        }
        else if ( tag.equals( "PublisPreferenceCategory" ) ) {
            newPreference = new PublisPreferenceCategory(this, as);
        }
        else if ( tag.equals( "PublisCheckBoxPreference" ) ) {
            newPreference = new PublisPreferenceCheckBox(this, as);
        }
        else if ( tag.equals( "PublisPurchaseHistoryScreen" ) ) {
            newPreference = new PublisPurchaseHistoryScreen(this, as);
        }
        // Preferenceを作れないxmlの場合は例外を投げる
        if ( newPreference == null ) {
            // Reached for any element name without a matching class. onCreate catches this
            // IOException around its whole loop, so parsing stops there and the screens built so
            // far are kept.
            throw new IOException( "SettingActivity:Can't create" + tag );
        }
        return newPreference;
    }
    /**
     * 例外をCatLogに表示
     * @param e Exception
     */
    public final void logException(Exception e) {
        // 例外をコンソールに表示
        StringBuilder sb = new StringBuilder("SettingActivity:");
        // Produces one log line of the form "SettingActivity:<exception class>:<message>", with a
        // null message written as empty. For example, an IOException without a message logs
        // "SettingActivity:java.io.IOException:". The stack trace is printed separately.
        sb.append(e.getClass().getName()).append(":");
        String msg = e.getMessage();
        if ( msg == null ) {
            msg = "";
        }
        sb.append(msg);
        Log.e( "PUBLIS", sb.toString() );
        e.printStackTrace();
    }
    /**
     * <code>PublisPreferenceProcessInterface</code>
     *
     * 付属処理用インターフェース。
     * <code>PublisPreference</code>に対して以下の処理を行う。
     * launchIntent,initializeSetting,getVersionNumber,checkAccountAvailable,observeAccount
     */
    public interface PublisPreferenceProcessInterface {
        /**
         * Receives the owning preference. arg is null for click and pre processes, and for observe
         * processes it is the Observable's notification argument. The result tells
         * PublisPreferenceScreen.update whether the list must be redrawn.
         */
        public boolean process(PublisPreference newPreference,Object arg);
        /**
         * 1 means run once while inflating, 2 means run on click and 3 means re-run on Observable
         * updates. These numbers are compared directly in inflatePreference,
         * PublisPreference.onClick, addPreference and update.
         */
        public int getType();
    }

    /**
     * PublisPreferenceProcess.process()前処理
     *
     * 項目を表示する前に実行しておくPreProcess処理。
     * getVersionNumber,checkAccountAvailableがこの処理。
     */
    public abstract class PreProcess implements PublisPreferenceProcessInterface {
        /**
         * Type 1 makes inflatePreference call process at once instead of storing the object in the
         * preference's processes list.
         */
        public int getType() {
            return 1;
        }
    }
    /**
     * PublisPreferenceProcess.process()OnClick処理
     *
     * Preferenceクリックで呼ばれる処理。
     * Intent実行用のlaunchIntentはこの処理を行う。
     */
    public abstract class OnClickProcess implements PublisPreferenceProcessInterface {
        /**
         * Type 2 is the type PublisPreference.onClick looks for when a row is tapped.
         */
        public int getType() {
            return 2;
        }
    }
    /**
     * PublisPreferenceProcess.process()Observer処理
     *
     * 監視用の処理で、設定項目の更新を行う。
     * ボタンの活性ON/OFF処理はこの処理で行う。
     */
    public abstract class ObserveProcess implements PublisPreferenceProcessInterface {
        /**
         * Type 3 makes addPreference subscribe the screen and lets update re-run process.
         */
        public int getType() {
            return 3;
        }
        /**
         * Compared with == against a class. addPreference subscribes only when the result is
         * MGAccountManager.class, and update runs the process only when the notifier's runtime
         * class is identical to it.
         */
        public abstract Class<?> getObservedClass();
    }
    /**
     * PublisIntentLauncher
     *
     * Intentを作成し実行する処理。XMLからはintent名で呼ばれる
     */
    public class launchIntent extends OnClickProcess {
        /**
         * Built once at inflation time and reused on every click, so extras added in process land
         * on the same Intent each time.
         */
        public Intent intent = null;
        public launchIntent(Context context, AttributeSet attrs) {
            super();
            intent = new Intent();
            int[] intentAttrs = new int[] {
                    android.R.attr.targetPackage,
                    android.R.attr.data,
                    android.R.attr.targetClass,
                    android.R.attr.title,
                    android.R.attr.targetActivity,
                    android.R.attr.action,
            };
            TypedArray array = context.obtainStyledAttributes( attrs, intentAttrs );
            String value;
            int idReference;
            // getIndexCount covers only attributes present on the tag, and getIndex returns the
            // position within intentAttrs. So case 0 is targetPackage, 1 is data, 2 is
            // targetClass, 3 is title and 5 is action.
            final int cnt = array.getIndexCount();
            for ( int i = 0 ; i < cnt ; ++i ) {
                int attr = array.getIndex(i);
                value = array.getString(attr);
                switch (attr) {
                case 0: {
                    // targetPackage
                    intent.setPackage(value);
                    break;
                }
                case 1: {
                    // data
                    // リソース参照の場合はリソースIDを渡す
                    idReference = array.getResourceId(1, -1);
                    Serializable seri = value;
                    if ( idReference > 0 ) {
                        seri = idReference;
                    }
                    intent.putExtra("data", seri);
                    // The string value is also set as the Intent's data URI, whether or not it was
                    // a resource reference.
                    intent.setData( Uri.parse(value) );
                    break;
                }
                case 2: {
                    // targetClass
                    String pkg = intent.getPackage();
                    if ( pkg != null ) {
                        intent.setClassName(pkg, value);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    break;
                }
                case 3: {
                    // title
                    intent.putExtra("title", value);
                    break;
                }
                case 5: {
                    // action
                    intent.setAction(value);
                    break;
                }
                }

            }
        }
        /**
         * Marks the launch as coming from settings with the "Setting" extra, then starts the
         * stored Intent with the enclosing activity's startActivity.
         */
        public boolean process(PublisPreference newPreference,Object arg) {
            // 設定画面からの起動であることを渡す
            intent.putExtra( "Setting", Boolean.valueOf(true) );
            // Intentをキック
            startActivity( intent );
            return true;
        }
    }
    /**
     * initializeSetting
     *
     * 設定初期化実行Intent
     */
    public class initializeSetting extends OnClickProcess {
        public Context context = null;
        public initializeSetting(Context context) {
            super();
            this.context = context;
        }
        /**
         * Asks for confirmation first. Only the positive button resets anything; the negative
         * button just dismisses the dialog.
         */
        public boolean process(PublisPreference newPreference,Object arg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // メッセージの文字列設定
            builder.setMessage(R.string.setting_initsetting_message);
            // negative buttonの文字列設定
            builder.setNegativeButton(R.string.setting_initsetting_no,
                new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();	// ダイアログを閉じる
                }
            });
            // positive buttonの文字列設定
            builder.setPositiveButton(R.string.setting_initsetting_yes,
                new AlertDialog.OnClickListener() {
                // If PublisPreferenceManager has no instance, both the reset and the completion
                // toast are skipped.
                public void onClick(DialogInterface dialog, int whichButton) {
                    PublisPreferenceManager prefMgr = PublisPreferenceManager.getInstance();
                    if (prefMgr == null) {
                        return;
                    }
                    prefMgr.resetAll();
                    // 300ms後に完了を通知
                    final Context mContext = context;
                    // The Handler binds to the thread running this click listener. The toast
                    // therefore shows on that thread's looper 300 ms after resetAll returns.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                mContext,
                                R.string.setting_initsetting_completed,
                                Toast.LENGTH_SHORT).show();
                        }
                    }, 300);
                }
            });
            // ダイアログ表示中のキー操作
            builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the key, so keys accepted by
                    // MGDialogManager.isBlockingKey have no effect while the dialog is open.
                    return MGDialogManager.isBlockingKey(keyCode);
                }
            });
            AlertDialog dialog = builder.show();
            // ダイアログを登録
            MGDialogManager.trackDialog(dialog, context);
            return true;
        }
    }
    /**
     * getVersionNumber
     *
     * Version取得処理
     * Package managerからバージョン文字列を取得して表示タイトルに追記する
     */
    public class getVersionNumber extends PreProcess {
        /**
         * Captured at construction so that process can look up this app's PackageInfo later.
         */
        public final String packageName;
        public getVersionNumber(Context context) {
            super();
            packageName = context.getPackageName();
        }
        public boolean process(PublisPreference newPreference,Object arg) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_META_DATA);
                // Appends the version name after a space; for example, title "App" with
                // versionName "V" becomes "App V". As a PreProcess this runs during inflation, so
                // the first createView already shows the extended title.
                newPreference.title = String.format("%s %s", newPreference.title, info.versionName);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    }
    /**
     * checkAccountAvailable
     *
     * Account接続状況確認
     * Keyに対してAccountの接続状況の設定を行う。
     */
    public class checkAccountAvailable extends PreProcess {
        /**
         * Holds the android:data value of the process tag, or null; applyEnabledState interprets
         * it.
         */
        public String key = null;
        public checkAccountAvailable(Context context, AttributeSet attrs) {
            super();
            key = readDataAttribute(SettingActivity.this, context, attrs);
        }
        public boolean process(PublisPreference newPreference,Object arg) {
            // Accountの接続状況が未
            if ( ((PBApplication)getApplication()).getMGAccountManager().getSavedAccount() == null ) {
                applyEnabledState(SettingActivity.this, newPreference, key, Boolean.valueOf(false));
            }
            else {
                applyEnabledState(SettingActivity.this, newPreference, key, Boolean.valueOf(true));
            }
            return true;
        }
    }
    /**
     * observeAccount
     *
     * Account接続状況確認インターフェース
     * Accountの接続状況をWatch対象にする。
     */
    public class observeAccount extends ObserveProcess {
        public String key = null;
        public observeAccount(Context context, AttributeSet attrs) {
            super();
            key = readDataAttribute(SettingActivity.this, context, attrs);
        }
        public boolean process(PublisPreference newPreference,Object arg) {
            // Only an Integer argument is handled: 1 applies the signed-in branch of
            // applyEnabledState and 2 the signed-out branch. Any other Integer returns true
            // without changing anything, which still causes a list refresh. A non-Integer argument
            // returns false.
            if ( arg instanceof Integer ) {
                switch ( Integer.parseInt( arg.toString() ) ) {
                case 1: {
                    applyEnabledState(SettingActivity.this, newPreference, key, Boolean.valueOf(true));
                    break;
                }
                case 2: {
                    applyEnabledState(SettingActivity.this, newPreference, key, Boolean.valueOf(false));
                    break;
                }
                }
            }
            else {
                // argがInteger型ではない場合変化なし
                return false;
            }
            return true;
        }
        @Override
        public Class<?> getObservedClass() {
            // addPreference recognises this class and subscribes the screen to the application's
            // MGAccountManager.
            return MGAccountManager.class;
        }
    }
    /**
     * applyEnabledState
     *
     * Accountの接続状況に応じてPreferenceのEnable/Disableを設定する。
     */
    public static void applyEnabledState(SettingActivity activity, PublisPreference newPreference, String key, Boolean value) {
        // Worked cases: a null key makes enabled follow value directly. Key "disable_if_signin" is
        // disabled when value is true and enabled when it is false. Key "disable_if_signout" is
        // enabled when value is true and disabled when it is false. Any other key is enabled
        // either way.
        if ( key == null ) {
            // keyがない場合はそのまま設定
            newPreference.enabled = value.booleanValue();
        }
        else if ( value.booleanValue() == true ) {
            // サインイン時
            if ( key.equals( "disable_if_signin" ) ) {
                // サインイン時に無効になるPreferenceなのでdisableにする
                newPreference.enabled = false;
            }
            else {
                newPreference.enabled = true;
            }
        }
        else {
            // サインアウト時
            if ( key.equals( "disable_if_signout" ) ) {
                // サインアウト時に無効になるPreferenceなのでdisableにする
                newPreference.enabled = false;
            }
            else {
                newPreference.enabled = true;
            }
        }
    }
    /**
     * readDataAttribute
     *
     * ProcessDefineからdata Attributeを読む。
     */
    public static String readDataAttribute(SettingActivity activity, Context context, AttributeSet attrs) {
        // getIndex(i) is a position in attr, so 0 means android:data. The method returns that
        // string at the first match, or null when the attribute is absent.
        String key = null;
        int[] attr = new int[] {
                android.R.attr.data,
        };
        TypedArray array = context.obtainStyledAttributes(attrs, attr);
        final int cnt = array.getIndexCount();
        for ( int i = 0 ; i < cnt ; ++i ) {
            int typeID = array.getIndex(i);
            if ( typeID == 0 ) {
                key = array.getString(typeID);
                return key;
            }
        }
        return key;

    }

    /**
     * <code>PublisPreferenceCategory</code>
     *
     * Category表示用
     */
    public class PublisPreferenceCategory extends PublisPreference {
        public PublisPreferenceCategory(Context context, AttributeSet atrs) {
            super(context, atrs);
            // Type 1 gives categories their own adapter view type; the adapter also reports them
            // as disabled, so they cannot be tapped.
            type = 1;
        }
        /**
         * createView
         *
         * <code>PublisPreference</code>を画面表示対応
         *
         * @return  View Object
         */
        public View createView() {
            return inflateLayout(R.layout.setting_preference_category);
        }
    }
    /**
     * <code>PublisPreferenceCheckBox</code>
     *
     * CheckBox表示用
     */
    public class PublisPreferenceCheckBox extends PublisPreference {
        public PublisPreferenceCheckBox(Context context, AttributeSet atrs) {
            super(context, atrs);
            // Type 2 selects the checkbox row's view type in the adapter.
            type = 2;
        }
        /**
         * createView
         *
         * クリックは項目側で受けるためCheckBoxはクリック不可にする
         *
         * @return  View Object
         */
        public View createView() {
            // Inflates the generic row, then places the checkbox layout inside its widget frame.
            View view = inflateLayout(R.layout.setting_preference);
            LayoutInflater li = (LayoutInflater)context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup frame =view.findViewById(R.id.pref_widget_frame);
            if (frame != null) {
                li.inflate(R.layout.setting_preference_checkbox, frame);
            }
            CheckBox widget = view.findViewById(R.id.preference_checkbox);
            // Making the checkbox unclickable lets the list row receive the tap. The row then
            // calls onClick, which toggles the box.
            widget.setClickable(false);
            // データクエリ
            int value = (Integer)PublisPreferenceManager.getInstance().get(titleResId);
            if ( value == 1 ) {
                widget.setChecked(true);
            }
            else {
                widget.setChecked(false);
            }
            return view;
        }

        /**
         * Toggles the checkbox in the tapped row and writes 1 for checked or 0 for unchecked under
         * titleResId. It saves at once, so the change persists without leaving the screen. A row
         * without the checkbox is ignored.
         */
        public void onClick(View atachedView) {
            CheckBox checkBox = atachedView.findViewById(R.id.preference_checkbox);
            if (checkBox == null) {
                return;
            }

            if ( checkBox.isChecked() ) {
                checkBox.setChecked(false);
                PublisPreferenceManager.getInstance().set(titleResId, 0);
            }
            else {
                checkBox.setChecked(true);
                PublisPreferenceManager.getInstance().set(titleResId, 1);
            }
            PublisPreferenceManager.getInstance().save();
            return;
        }
    }
    /**
     * <code>PublisPreferenceScreen</code>
     *
     * View表示用
     */
    public class PublisPreferenceScreen extends PublisPreference implements AdapterView.OnItemClickListener, Observer {
        /**
         * Created on the thread that builds the screen during onCreate. update posts through it,
         * so observer callbacks touch the adapter on that thread.
         */
        public Handler handler = new Handler();
        /**
         * Holds the child preferences in XML order and is shared by the ListView of every showView
         * call for this screen.
         */
        public final PublisPreferenceListAdapter adapter = new PublisPreferenceListAdapter();
        /**
         * Records each Observable this screen registered with, so release can unsubscribe.
         * addPreference adds one entry per matching observe process, so the same manager can
         * appear more than once.
         */
        public ArrayList<Observable> observables = new ArrayList<Observable>();

        public PublisPreferenceScreen(Context context, AttributeSet atrs) {
            super(context, atrs);
            type = 0;
        }
        @Override
        public void release() {
            final int obsCount = observables.size();
            for ( int i = 0 ; i < obsCount ; ++i ) {
                observables.get(i).deleteObserver(this);
            }
            observables = null;
            final int adapterCount = adapter.getCount();
            for ( int i = 0 ; i < adapterCount ; ++i ) {
                adapter.getPreference(i).release();
            }
            handler = null;
            processes.clear();
            processes = null;
        }
        /**
         * createView
         *
         * Screenへ移動するPreference用のViewを作成する。
         *
         * @return  View Object
         */
        public View createView() {
            // Builds the row for a sub-screen: the generic row plus an arrow image that fills the
            // widget frame's height. Without that frame, the plain row is returned.
            View view = inflateLayout(R.layout.setting_preference);
            //スクリーン移動（＞マーク）
            LinearLayout frame =view.findViewById(R.id.pref_widget_frame);
            if (frame == null) {
                return view;
            }
            ImageView arrow = new ImageView(context);
            arrow.setBackgroundResource(R.drawable.productslist_arrow);
            ViewGroup.LayoutParams lparam = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT);
            frame.addView(arrow, lparam);
            return view;
        }

        /**
         * Tapping a screen row opens that screen's own list on top of the stack.
         */
        public void onClick(View atachedView) {
            showView();
        }
        /**
         * addPreference
         *
         * 子PublisPreferenceの追加。
         * 同時にObserver登録が必要か否かのチェックも行う。
         */
        public void addPreference(PublisPreference preference) {

            // Besides storing the child, scans its processes for observe type 3. For account
            // observers, the screen subscribes to the application's MGAccountManager so update can
            // refresh this child later. Other observed classes are not subscribed.
            adapter.preferences.add(preference);
            final int processCnt = preference.processes.size();
            for ( int i = 0 ; i < processCnt ; ++i) {
                PublisPreferenceProcessInterface gp = preference.processes.get(i);
                // プロセスタイプがObserveの場合
                if (gp.getType() == 3 ) {
                    Class<?> cls = ((ObserveProcess)gp).getObservedClass();
                    if ( cls == MGAccountManager.class ) {
                        SettingActivity activity = (SettingActivity)context;
                        PBApplication app = (PBApplication)activity.getApplication();
                        observables.add(app.getMGAccountManager());
                        app.getMGAccountManager().addObserver(this);
                    }
                }
            }
        }

        /**
         * 次の階層のメニューに遷移
         * @return false: 処理失敗
         *         true: 処理成功
         */
        public boolean showView() {
            // Builds a fresh page on each call: a title bar, a ListView bound to the shared
            // adapter, and a back button. pushView then makes it the visible child of
            // contentsFrame. Returns false only if the page layout did not inflate; a missing
            // content frame or list throws.
            LayoutInflater li = (LayoutInflater)context.getSystemService(
                                                            Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout newView = (SizeChangeCatchableLinearLayout) li.inflate(
                                        R.layout.setting_preference_screen, null);
            if (newView == null) {
                return false;
            }
            // タイトルを設定し表示
            TextView textView = newView.findViewById(android.R.id.title);
            if ( textView != null ) {
                textView.setText(title);
                // A title equal to the sign-in/out string resource sends an analytics screen event
                // every time this screen is opened.
                if (title.equals(getResources().getString(R.string.setting_signing))) {
                    //「サインイン/アウト」が選択されたことを記録
                    AnalyticsConfig.action.trackScreen("sign_in_out");
                }
            }

            // コンテンツ用のFrame取得
            FrameLayout frame = newView.findViewById(R.id.setting_preference_contents);
            if (frame == null) {
                throw new RuntimeException("PublisPreferenceScreen : showView() couldn't find \"setting_preference_contents\"");
            }
            ListView listView = (ListView)li.inflate(R.layout.setting_listview, null);
            if (listView == null) {
                throw new RuntimeException("PublisPreferenceScreen : showView() couldn't inflate \"setting_listview\"");
            }
            // ListViewのDividerの設定
            listView.setDivider(null);
            // FrameにListViewを追加
            frame.addView(listView);
            listView.setOnItemClickListener(this);
            // ストックしているPreferenceはAdapterで渡す
            listView.setAdapter(adapter);
            // Focus moves to the content frame so key events reach the new page.
            frame.setFocusable(true);
            frame.setFocusableInTouchMode(true);
            frame.requestFocus();
            View backButton = newView.findViewById(R.id.setting_preference_screen_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingActivity.this.onBackPressed();
                }
            });
            // Stackに積んで表示
            pushView(SettingActivity.this, newView);

            return true;
        }
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PublisPreference obj = (PublisPreference)parent.getItemAtPosition(position);
            // Dispatches to the row's onClick. A screen row opens its list, a purchase history
            // row pushes its view, a checkbox toggles, and a plain preference runs its click
            // processes.
            obj.onClick(view);
        }
        /**
         * Observable callbacks may arrive on any thread, so the work is posted to handler. Only
         * this screen's direct children are checked, and only type 3 processes whose observed
         * class equals the notifier's class run. If any of them returns true, the adapter rebuilds
         * its rows, which re-reads each enabled flag.
         */
        public void update(Observable o, Object arg) {
            handler.post(new Runnable() {
                public void run() {
                    // SettingActivityが終了中の場合は何もしない
                    if ( SettingActivity.this.isFinishing() ) {
                        return;
                    }
                    boolean needUpdate = false;
                    final int adapterCount = adapter.getCount();
                    for ( int i = 0 ; i < adapterCount ; ++i ) {
                        PublisPreference preference = adapter.getPreference(i);
                        final int processCount = preference.processes.size();
                        for (int j = 0 ; j < processCount ; ++j) {
                            PublisPreferenceProcessInterface gp = preference.processes.get(j);
                            if (gp.getType() == 3 ) {
                                ObserveProcess observeProcess = (ObserveProcess)gp;
                                if (observeProcess.getObservedClass() == o.getClass()) {
                                    if ( observeProcess.process(preference, arg) ) {
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                    if (needUpdate == true) {
                        // PublisPreferenceのEnable/DisableがObserver処理で変更される場合
                        // があるのでUpdate呼出
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    /**
     * <code>PublisPurchaseHistoryScreen</code>
     *
     * 購入履歴用処理
     */
    public class PublisPurchaseHistoryScreen extends PublisPreference {
        public PublisPurchaseHistoryScreen(Context context, AttributeSet atrs) {
            super(context, atrs);
            // Type 3 is the adapter's fourth view type; the row itself keeps the default generic
            // layout.
            type = 3;
        }

        /**
         * Builds a new PurchaseHistoryView on every tap and wires it with the application's
         * managers before pushing it. onKeyDown, onResume and onStop treat this view type
         * specially when it is on top.
         */
        public void onClick(View atachedView) {
            PurchaseHistoryView newView = new PurchaseHistoryView(context);
            PBApplication app = (PBApplication)getApplication();
            newView.attachManagers(
                app.getMGPurchaseContentsManager(),
                app.getMGDatabaseManager(),
                app.getMGFileManager(),
                app.getMGDownloadServiceManager(),
                app.getSyncManager(),
                app.getCoinManager());
            newView.buildViewInfo = new StoreViewBuilder.BuildViewInfo(
                context,
                app.getMGDownloadManager(),
                app.getMGFileManager(),
                app.getMGDatabaseManager(),
                app.getMGPurchaseContentsManager(),
                app.getMGDownloadServiceManager(),
                app.getMGTaskManager(),
                app.getNetworkConnection(),
                app.getMGAccountManager(),
                app.getSyncManager(),
                app.getCoinManager());

            // Stackに積んで表示
            pushView(SettingActivity.this, newView);
        }

    }
    /**
     * pushView
     *
     * Stackへ表示中View位置を登録
     */
    public static void pushView(SettingActivity activity, View view) {
        // Shows only the newest page: the previous top is removed before the new one is added,
        // while the stack keeps the earlier pages so onKeyDown can restore them. For example, with
        // stack [A] the frame shows A; pushing B removes A, adds B and makes the stack [A, B].
        View top = null;
        if ( activity.viewStack.size() > 0 ) {
            top = activity.viewStack.get( activity.viewStack.size() - 1);
        }
        if (top != null) {
            activity.contentsFrame.removeView(top);
        }
        activity.contentsFrame.addView(view);
        // 遷移のStack登録
        activity.viewStack.add(view);
    }
    @Override
    public void closeActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mCanceled = false;

        viewStack = new ArrayList<View>();
        //ViewStack表示用FrameLayout作成
        contentsFrame = new FrameLayout(this);
        // 入力されたxmlファイルの取得
        Intent intent = getIntent();
        // The XML resource id comes from the launching intent's "data" int extra, as launchIntent
        // puts it for a resource reference. Without that extra, R.xml.preference is parsed.
        int xmlid=intent.getIntExtra("data", R.xml.preference);
        XmlResourceParser xmlParser = getResources().getXml( xmlid );
        //設定項目群を解析してメモリに保持
        PublisPreferenceScreen parent = null;
        String tag;
        // screens is a stack of open PreferenceScreen elements, and parent is the innermost one,
        // which receives each other element. Example with A containing B: A opens ([A], parent A);
        // B opens ([A,B], A gets B, parent B); B closes ([A], parent A); A closes ([], parent
        // still A). So topPreference ends as A.
        ArrayList<PublisPreferenceScreen> screens = new ArrayList<PublisPreferenceScreen>();
        int nextXmlType;
        try {
            while ( true ) {
                nextXmlType = xmlParser.next();
                tag = xmlParser.getName();
                if ( nextXmlType == XmlPullParser.END_DOCUMENT ) {
                    break;
                }
                if ( nextXmlType == XmlPullParser.START_TAG ) {
                    // For a Preference element this also consumes its process children up to its
                    // end tag, so the next iteration continues after it.
                    PublisPreference newPreference = inflatePreference(xmlParser);
                    // ここに来た時点でnewPreferenceは有効に作成済
                    if ( tag.equals( "PreferenceScreen" ) ) {
                        screens.add((PublisPreferenceScreen) newPreference);
                        if ( parent != null ) {
                            // 親Screenへ登録
                            parent.addPreference(newPreference);
                        }
                        parent = (PublisPreferenceScreen) newPreference;
                    }
                    else if ( parent != null ) {
                        // A preference whose key resource is setting_key_takeover is added only
                        // while no account is saved; other preferences are added regardless.
                        // Elements before the first PreferenceScreen have no parent and are
                        // dropped.
                        if ( ( newPreference.titleResId != R.string.setting_key_takeover ) ||
                                ( ( (PBApplication)getApplication() ).getMGAccountManager().getSavedAccount() == null ) ) {
                            parent.addPreference(newPreference);
                        }
                    }
                }
                else if ( ( nextXmlType == XmlPullParser.END_TAG ) && ( tag.equals( "PreferenceScreen" ) ) ) {
                    screens.remove(screens.size() - 1);
                    // 最上位のScreenを閉じた後はそのScreenを保持したままにする
                    int screenNum = screens.size();
                    if (screenNum > 0 ) {
                        parent = screens.get(screenNum - 1);
                    }
                }
            }
        }
        catch (XmlPullParserException e) {
            // Parse errors are only logged. The tree built so far is still used, and if no screen
            // was opened, the null check below aborts creation.
            Log.w( "PUBLIS", "SettingActivity:XmlPullParserException :"+ e.getMessage() );
        }
        catch (IOException e) {
            Log.w( "PUBLIS", "SettingActivity:IOException :"+ e.getMessage() );
        }
        finally {
            xmlParser.close();
        }
        topPreference = parent;
        if (topPreference == null) {
            throw new NullPointerException("mTopPreference is null.");
        }
        // viewStack and contentsFrame must exist, and the content view must be set, before
        // showView pushes the first screen into them.
        setContentView(contentsFrame);
        // 最上位の画面を表示
        topPreference.showView();
        PBApplication application = (PBApplication)getApplication();
        purchaseContentsManager = application.getMGPurchaseContentsManager();
        networkConnection6 = application.getNetworkConnection();
        syncManager = application.getSyncManager();
    }

    @Override
    public void onDestroy()
    {
        // Releasing the top screen recursively unsubscribes every screen from MGAccountManager, so
        // that manager stops calling into this destroyed activity.
        super.onDestroy();
        // Observerを解除
        topPreference.release();
        topPreference = null;
    }

    /**
     * Stackを手動でハンドルする
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops one page only while at least two are stacked; with a single page, the key goes
        // to the default handling. Example: stack [A,B] removes B from the frame, re-adds A and
        // leaves [A].
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                viewStack.size() >= 2) {
            int topIndex = viewStack.size();
            if ( topIndex > 1 ) {
                View under = null;
                if (topIndex >= 2) {
                    under = viewStack.get(topIndex - 2);
                }
                View top = viewStack.get(topIndex - 1);
                // 特殊なViewの場合はそちらに戻り操作を任せる
                boolean backKeyNeeded = false;
                // A PurchaseHistoryView on top may handle back itself. In that case the stack is
                // left unchanged and the key is still consumed.
                if (top instanceof PurchaseHistoryView) {
                    backKeyNeeded = ((PurchaseHistoryView)top).checkBackKeyNeeded();
                }

                if (backKeyNeeded) {
                    ((PurchaseHistoryView)top).onBackKey();
                }
                else {
                    if (top != null) {
                        contentsFrame.removeView(top);
                    }
                    if (under != null) {
                        contentsFrame.addView(under);
                    }
                    // 一番上をStackから削除
                    viewStack.remove(top);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sync work is paused whenever the screen leaves the foreground and resumed in onResume.
        // The GCM settings are saved only when the activity is actually finishing.
        syncManager.paused = true;
        networkConnection6.pauseSync();
        if (isFinishing()) {
            PublusFirebaseMessagingService.saveGcmSettings(this);
        }
    }


    @Override
    public void onResume()
    {
        // The last child of contentsFrame is the page on top, because pushView and onKeyDown swap
        // pages in place. A purchase history page refreshes its top detail before the activity
        // resumes.
        View top = contentsFrame.getChildAt(contentsFrame.getChildCount() - 1);
        if (top instanceof PurchaseHistoryView) {
            ((PurchaseHistoryView)top).refreshTopDetail();
        }

        super.onResume();
        purchaseContentsManager.setCurrentContentsInfo(null);

        networkConnection6.resumeSync();
        syncManager.resume();
    }

    @Override
    public void onStart() {
        // Unblocks the network connection and starts the purchase manager's handler threads. These
        // fields are set at the end of onCreate, which runs before onStart.
        super.onStart();
        networkConnection6.unblock();
        purchaseContentsManager.initHandlerThreads();
    }

    @Override
    public void onStop() {
        // Repeats the top-page refresh from onResume before the activity stops.
        View top = contentsFrame.getChildAt(contentsFrame.getChildCount() - 1);
        if (top instanceof PurchaseHistoryView) {
            ((PurchaseHistoryView)top).refreshTopDetail();
        }
        super.onStop();
    }

    /**
     * Base row holding the title, key resource id, enabled flag, adapter view type and stored
     * processes. Subclasses override createView and onClick; this base version shows the generic
     * row and runs type 2 processes on click.
     */
    public class PublisPreference {
        public Context context = null;
        public String title = null;         // textual title of this particular preference
        /**
         * Resource id of the android:key attribute, or 0 when that attribute is absent. The
         * checkbox stores its value under this id, and onCreate compares it with
         * setting_key_takeover.
         */
        public int titleResId;
        public ArrayList<PublisPreferenceProcessInterface> processes
                    = new ArrayList<PublisPreferenceProcessInterface>();   // ArrayList of PublisPreferenceProcess
        public boolean enabled = true;      // true if enabled
        public int type = 0;                // view type used by the list adapter
        /**
         * <code>PublisPreference</code>コンストラクタ
         * @param context Context
         * @param attrs   AttributeSet Object
         */
        public PublisPreference(Context context, AttributeSet attrs) {
            this.context = context;
            int[] attr = new int[] {
                    android.R.attr.title,
                    android.R.attr.key,
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attr);
            // getIndex yields the position in attr, so 0 is title and 1 is key. Attributes missing
            // from the XML are skipped, leaving title null and titleResId 0.
            final int cnt = array.getIndexCount();
            for ( int i = 0 ; i < cnt ; ++i ) {
                int typeID = array.getIndex(i);
                switch (typeID) {
                case 0: {
                    title = array.getString(typeID);
                    break;
                }
                case 1: {
                    titleResId = array.getResourceId(typeID, 0);
                    break;
                }
                }
            }
        }
        /**
         * Drops the processes; a released preference must not be clicked or released again.
         */
        public void release() {
            processes.clear();
            processes = null;
        }

        /**
         * 継承しているクラスで画面表示対応に使われる
         * @return
         * 表示に使用されるView
         */
        public View createView() {
            return inflateLayout(R.layout.setting_preference);
        }
        /**
         * 継承しているクラスで画面表示時のレイアウト作成に使われる
         * @return
         * 表示に使用されるView
         */
        public View inflateLayout(final int layout) {
            LayoutInflater li = (LayoutInflater)context
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE );
            View view;
            // Inflated without a parent, so the inflater does not apply the layout root's layout
            // params.
            view = li.inflate( layout, null);
            if (title != null) {
                TextView textView = view.findViewById(R.id.pref_title);
                if (textView != null) {
                    textView.setText(title);
                    // Disabled rows keep their title but get the setting_disable colour; the
                    // adapter's isEnabled also blocks taps on them.
                    if (!enabled) {
                        textView.setTextColor(getResources().getColor(R.color.setting_disable));
                    }
                }
            }
            return view;
        }
        public void onClick(View atachedView) {
            // OnClickProcessを実行する
            final int processesCount = processes.size();
            // Only type 2 processes run here. Pre processes already ran during inflation and were
            // never stored, and observe processes wait for update.
            for ( int i = 0 ; i < processesCount ; ++i) {
                PublisPreferenceProcessInterface gp = processes.get(i);
                if (gp.getType() == 2 ) {
                    gp.process(this, null);
                }
            }
        }
    }
    // Screen用ListViewのADAPTER
    public class PublisPreferenceListAdapter extends BaseAdapter {
        public final ArrayList<PublisPreference> preferences = new ArrayList<PublisPreference>();
        public PublisPreference getPreference(int index) {
            return preferences.get(index);
        }
        public int getCount() {
            return preferences.size();
        }
        public Object getItem(int position) {
            return preferences.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Returns the preference's type, 0 to 3, so the list keeps separate recycling pools; this
         * matches getViewTypeCount of 4.
         */
        public int getItemViewType(int position) {
            return preferences.get(position).type;
        }
        public int getViewTypeCount() {
            return 4;
        }
        /**
         * A false result makes the ListView ignore taps on the row, so onItemClick never reaches
         * category or disabled rows.
         */
        public boolean isEnabled(int position) {
            PublisPreference pref = preferences.get(position);
            // Categoryに関しては手動でDisableで返す
            if ( pref instanceof PublisPreferenceCategory ) {
                return false;
            }
            // CategoryじゃないPreferenceはEnableな状態を返す
            return pref.enabled;
        }
        /**
         * convertView is ignored and a new row is inflated each time, so enabled, title and
         * checkbox state are read fresh after notifyDataSetChanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // 状態が変わりやすいので毎回作成する
            return preferences.get(position).createView();
        }
    }
}
