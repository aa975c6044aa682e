/*
 * Drives the account screens of an auth activity as scene handlers: normal and forced sign-in,
 * normal and forced sign-out, account deletion, the registered-device list, registration, password
 * reminder and email change. Form scenes inflate their layout in start and send requests through
 * AccountAuthConnection with integer-keyed parameter maps. Results arrive in an onResult switch on
 * the error code, which picks a dialog or opens the next scene through sceneController.showScene.
 * Several success paths end in requestUserSession, whose listener dismisses the progress dialog
 * and shows the closing alert. Failures go through showErrorDialog, which finishes the activity,
 * stays, or sends codes -103 and -119 to ForceSignIn. Scenes pass data through showScene's
 * argument: an email string, a message type, a launch mode, a credentials list, or a map read by
 * RegisteredDeviceList.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.WebViewWithFooter;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.PurchasedSubscriptionInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds no state of its own; it groups the scene handler classes with the static helpers they
 * share for creating a user session and for closing error dialogs.
 */
public class AccountAuthStdScene {

    /**
     * Decides what happens after a result dialog closes: handleDialogResult finishes the activity
     * for EXIT_ACTIVITY and does nothing for STAY_ACTIVITY.
     */
    public enum DialogResultBehavior {
      STAY_ACTIVITY,
      EXIT_ACTIVITY
    }

    // ダイアログを閉じた後、指定に応じてActivityを終了する
    public static void handleDialogResult(DialogResultBehavior behavior, AccountAuthActivity activity) {
      // Any value other than EXIT_ACTIVITY, including null, leaves the activity running.
      if(behavior == DialogResultBehavior.EXIT_ACTIVITY) {
        activity.finish();
      }
    }

    // ユーザーセッションを作成し、結果をlistenerに通知する
    public static void requestUserSession(final AccountAuthActivity activity, final String email, final String password,
                                          final UserSessionCreateSuccededListener listener, final DialogResultBehavior behavior) {
      // The callback branches on errCode alone and ignores the success flag: codes 0 and -110
      // count as a session created, and every other code counts as a failure.
      activity.accountManager.requestAuth(email, password, new MGAccountManager.AccountManagerAuthListener() {
        @Override
        public void onResult(boolean success, int errCode, String method) {
          // On failure the progress dialog is dismissed here, before onFailure runs, so listeners
          // with an empty onFailure still leave no spinner up. The error dialog then applies
          // behavior when it closes.
          if(errCode != -110 && errCode != 0) {
            activity.dismissProgressDialog();
            if(listener != null) {
              listener.onFailure();
            }
            showErrorDialog(activity, MGConnectionManager.getErrorDetail(errCode), errCode, behavior);
          } else {
            // The success path does not dismiss the progress dialog; each onSuccess in this file
            // calls dismissProgressDialog itself before showing its own alert.
            if(listener != null) {
              listener.onSuccess(email, password);
            }
            PBApplication application = (PBApplication)activity.getApplication();
            application.getMGDatabaseManager();
            application.getMGPurchaseContentsManager();
          }
        }

        @Override
        public boolean onError(int errCode, String method) {
          return true;
        }
      });
    }

    /**
     * A null activity returns before any dialog is shown. The method argument goes straight to
     * handleErrorCode: requestUserSession fills it with the detail text from
     * MGConnectionManager.getErrorDetail, and the other callers fill it with the request method
     * name.
     */
    public static void showErrorDialog(final AccountAuthActivity activity, String method, final int errCode,
                                       final DialogResultBehavior behavior) {
      if(activity == null) {
        return;
      }
      // Confirm and cancel both route to onDialogClosed, so dismissing the dialog has the same
      // effect as pressing its button.
      activity.handleErrorCode(method, errCode, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
        @Override
        public void onConfirm() {
          onDialogClosed(errCode, behavior, activity);
        }

        // 特定のエラーではサインイン画面へ遷移させる
        public final void onDialogClosed(int code, DialogResultBehavior resultBehavior, AccountAuthActivity target) {
          // Codes -103 and -119 replace the usual close behavior with ForceSignIn in
          // SIGNIN_DIRECTLY mode. That mode sets errorMessageId to -1, so ForceSignIn.start skips
          // its leading alert and shows the form at once. Every other code applies resultBehavior;
          // for example, EXIT_ACTIVITY finishes the activity.
          if(code != -103 && code != -119) {
            AccountAuthStdScene.handleDialogResult(resultBehavior, target);
          } else {
            ForceSignIn.BegginingMsgType msgType = ForceSignIn.BegginingMsgType.SIGNIN_DIRECTLY;
            target.sceneController.showScene(ForceSignIn.class, msgType);
          }
        }

        @Override
        public void onCancel() {
          onDialogClosed(errCode, behavior, activity);
        }
      });
    }

    /**
     * Callback for requestUserSession. onSuccess gets back the email and password it was given,
     * which in the sign-out and deletion paths are a null email and the device id.
     */
    public interface UserSessionCreateSuccededListener {
      void onFailure();

      void onSuccess(String email, String password);
    }

    /**
     * Normal sign-in scene and the base of ForceSignIn. Its sign-in button sends a register
     * request whose result arrives in onResult. Codes 0, -110 and -109 then create the user
     * session through signIn, and code -112 starts the device-limit flow.
     */
    public static class SignIn extends  AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {
        public MGPurchaseContentsManager purchaseContentsManager;
        public AccountAuthActivity.DeviceListAsyncTaskExecutor deviceListExecutor = null;
        /**
         * These are filled when onResult sees code -112. Key 1 holds the device-list executor, and
         * keys 2 and 3 hold the response's deviceId and pin, which is the layout
         * RegisteredDeviceList's constructor reads.
         */
        public HashMap<Integer, Object> deviceListArgs = null;
        public String prefilledEmail = null;
        // コンストラクタ
        public SignIn(AccountAuthActivity activity, Object data) {
            super(activity);
            PBApplication pbapp = (PBApplication)(activity.getApplication());
            purchaseContentsManager = pbapp.getMGPurchaseContentsManager();
            // The map is created up front, so it exists before a code -112 result fills it and
            // SignInDeviceLimitListener hands it on.
            deviceListArgs = new HashMap<Integer, Object>();
            // 入力フォームを埋めたい場合、dataにメールアドレスを渡す
            String email = (data instanceof String) ? (String)data : null;
            this.prefilledEmail = email;
        }

        @Override
        public void start() {
          AccountAuthActivity activity = getActivity();
          View siginin_form = inflateView(R.layout.accountauth_signin);
          // Titleを設定
          TextView tv = siginin_form.findViewById(android.R.id.title);
          if(tv != null) {
            tv.setText(activity.getResources().getString(R.string.signin_text_signin));
          }
          EditText emailEditText = siginin_form.findViewById(R.id.signin_mail_address);
          EditText passwordEditText = siginin_form.findViewById(R.id.signin_password);
          MGAccountManager manager = getAccountManager();
          // A saved account locks the form through fillAccountFields, and the sign-in and
          // registration buttons then get no listener. Without a saved account, the email may be
          // prefilled from the scene data, and the email-change link is disabled and greyed.
          if(manager.getSavedAccount() != null) {
            fillAccountFields(manager.getSavedAccount(), manager.getSavedPassword());
          } else {
            if(prefilledEmail != null) {
              emailEditText.setText(prefilledEmail);
            }
            Button signin_btn = siginin_form.findViewById(R.id.signin_btn_signin);
            // The two fields travel on the button as keyed tags, so onClick reads them from the
            // clicked view.
            signin_btn.setTag(R.id.account_auth_tag_edittext_mail, emailEditText);
            signin_btn.setTag(R.id.account_auth_tag_edittext_pin, passwordEditText);
            signin_btn.setOnClickListener(this);
            Button registration_btn = siginin_form.findViewById(R.id.signin_btn_registration);
            registration_btn.setOnClickListener(this);
            TextView forgotPassword_text = siginin_form.findViewById(R.id.signin_link_forgot_password);
            forgotPassword_text.setOnClickListener(this);
            TextView change_account_email_address = siginin_form.findViewById(R.id.accountauth_title_change_account_email_address);
            change_account_email_address.setOnClickListener(this);
            change_account_email_address.setEnabled(false);
            change_account_email_address.setTextColor(activity.getResources().getColor(R.color.setting_disable));
          }
          View back_button = siginin_form.findViewById(R.id.accountauth_signin_back_button);
          back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // The activity finishes only when popScene returns true.
              if(getActivity().popScene()) {
                getActivity().finish();
              }
            }
          });
          AnalyticsConfig.action.trackScreen("sign_in");
        }


      // ユーザーセッションを作成してサインインする
      public void signIn(final String email, final String password, final DialogResultBehavior behavior) {
        final AccountAuthActivity mainActivity = getActivity();
        NetworkConnection connection = mainActivity.networkConnection4;
        // Authentication on networkConnection4 starts only when MGConnectionManager does not
        // report offline; the session request below is sent in either case.
        if(!MGConnectionManager.isOffline()) {
          connection.startAuthentication();
        }
        // behavior reaches only the error-dialog path of requestUserSession. The success alert
        // below is hard-wired to EXIT_ACTIVITY, so a successful sign-in finishes the activity when
        // that alert is confirmed or cancelled.
        requestUserSession(mainActivity, email, password, new UserSessionCreateSuccededListener() {
          @Override
          public void onSuccess(String email, String password)
          {
            mainActivity.dismissProgressDialog();
            fillAccountFields(email, password);
            AccountAuthActivity activity = mainActivity;
            DialogResultBehavior exitBehavior = DialogResultBehavior.EXIT_ACTIVITY;
            if(activity != null) {
              DialogExitListener exitListener = new DialogExitListener(exitBehavior, activity);
              activity.showSingleButtonAlert(activity.getResources().getString(R.string.signin_msg_signin_succeeded), exitListener);
            }
            // This runs right after the alert is requested, without waiting for the alert to
            // close.
            purchaseContentsManager.deleteOldestLookInsideContents(false);
          }

          @Override
          public void onFailure() {
          }

        }, behavior);
      }

      /**
       * Works on the activity's top view rather than on a view passed in, so the sign-in layout
       * must be on top. It is called from start when an account is saved, and from a successful
       * signIn.
       */
      public void fillAccountFields(String email, String password) {
        // サインイン済みの状態で再度サインインできないようにする
        View layout = this.getActivity().getTopView();
        EditText emailEditText = layout.findViewById(R.id.signin_mail_address);
        emailEditText.setText(email);
        emailEditText.setFocusable(false);
        emailEditText.setEnabled(false);
        EditText passwordEditText = layout.findViewById(R.id.signin_password);
        passwordEditText.setText(password);
        passwordEditText.setFocusable(false);
        passwordEditText.setEnabled(false);
        Button signin_btn = layout.findViewById(R.id.signin_btn_signin);
        signin_btn.setText(R.string.signin_text_done_signin);
        signin_btn.setEnabled(false);
        // Drawable alpha runs from 0 to 255, so 160 draws the button at about 63 percent opacity
        // as a disabled look.
        signin_btn.getBackground().setAlpha(160);
        // The listener is removed as well as the button being disabled, so re-enabling the button
        // alone would not send a request.
        signin_btn.setOnClickListener(null);
        Button registration_btn = layout.findViewById(R.id.signin_btn_registration);
        registration_btn.getBackground().setAlpha(160);
        registration_btn.setEnabled(false);
        registration_btn.setOnClickListener(null);
        TextView forgotPassword_text = layout.findViewById(R.id.signin_link_forgot_password);
        // Both links keep this handler in the locked state. The email-change link stays disabled
        // if start's no-saved-account branch disabled it, because nothing here enables it again.
        forgotPassword_text.setOnClickListener(this);
        TextView change_account_email_address = layout.findViewById(R.id.accountauth_title_change_account_email_address);
        change_account_email_address.setOnClickListener(this);
      }
      // Connectionからの通知を受け取る
      @Override
      public void onResult(String method, int errCode, Object result) {
        AccountAuthActivity mainActivity = getActivity();
        // The result is cast before the switch. Codes -112, 0, -110, -109 and -115 read its
        // fields, so those codes need a non-null RegisterResponseData.
        AccountAuthConnection.RegisterResponseData data = (AccountAuthConnection.RegisterResponseData)result;
        switch (errCode) {
          // 仮登録のまま
          case -101:
          case -108:
            mainActivity.dismissProgressDialog();
            // Codes -101 and -108 show the incomplete-registration error with no close action
            // attached.
            mainActivity.showErrorAlert(R.string.accountauth_error_not_complete_registration, method, null);
            break;
          // Device登録制限
          case -112:
            final String deviceId = data.deviceId;
            final String pin = data.pin;
            // 登録デバイス一覧を取得する
            AccountAuthActivity.DeviceListAsyncTaskExecutor executor = mainActivity.new DeviceListAsyncTaskExecutor();
            executor.deviceList = null;
            AccountAuthConnection connection = mainActivity.connection;
            AccountAuthActivity.DeviceListResultListener resultListener = new AccountAuthActivity.DeviceListResultListener(executor);
            AccountAuthConnection.ListDevicesRequestExecutor operation = new AccountAuthConnection.ListDevicesRequestExecutor(connection);
            // List-devices parameters: key 0 is the device id and key 1 is the pin from the
            // register response.
            HashMap params = new HashMap<>();
            params.put(1, pin);
            params.put(0, deviceId);
            // This task runs on its own AccountAuthConnTask and is not stored in
            // connection.currentTask, unlike the form requests.
            connection.new AccountAuthConnTask().start(operation, resultListener, params);
            deviceListExecutor = executor;
            // Keys 1 to 3 must match the reads in RegisteredDeviceList's constructor: first the
            // executor, then the two values it uses as email and password.
            deviceListArgs.put(1, deviceListExecutor);
            deviceListArgs.put(2, data.deviceId);
            deviceListArgs.put(3, data.pin);
            mainActivity.dismissProgressDialog();
            AccountAuthActivity alertActivity = getActivity();
            Resources resources = alertActivity.getResources();
            // A non-positive answer goes to SignInDeviceLimitListener, which opens
            // RegisteredDeviceList with deviceListArgs. A positive answer or a cancel leaves the
            // user on this scene.
            alertActivity.showTwinButtonAlert(alertActivity, resources.getString(R.string.signout_msg_error_device_registration_limit),
                                 resources.getString(R.string.signin_btn_cancel),
                                 resources.getString(R.string.signin_btn_unregist_device), true,
                                 new SignInDeviceLimitListener(this));
            break;

          case 0:
          case -110:
          case -109:
            // The response's deviceId and pin are passed as signIn's email and password.
            // EXIT_ACTIVITY here governs only the error dialog, because signIn's success alert
            // exits in every case.
            signIn(data.deviceId, data.pin, DialogResultBehavior.EXIT_ACTIVITY);
            break;

          case -115:
            mainActivity.dismissProgressDialog();
            // The alert text combines the response token with the method through
            // formatMessageWithDetail.
            mainActivity.showSingleButtonAlert(MGDialogManager.formatMessageWithDetail(data.token, method), null);
            break;

          default:
            // Other codes go straight to handleErrorCode with no close listener, unlike the
            // showErrorDialog path.
            mainActivity.dismissProgressDialog();
            mainActivity.handleErrorCode(method, errCode, null);
        }

      }

      @Override
      public void onClick(View v) {
        // 現在のシーンがサインイン画面でなければ何もしない
        if(!(getActivity().sceneController.getCurrentHandler() instanceof SignIn)) {
          return;
        }
        AccountAuthActivity mainActivity = getActivity();
        AccountAuthConnection connection = getConnection();
        if(v.getId() == R.id.signin_btn_signin) {
          EditText emailEditText = (EditText)v.getTag(R.id.account_auth_tag_edittext_mail);
          EditText passwordEditText = (EditText)v.getTag(R.id.account_auth_tag_edittext_pin);
          String email = emailEditText.getText().toString();
          String password = passwordEditText.getText().toString();
          // Invalid input returns silently before the progress dialog is shown, so no spinner is
          // left up.
          if(!mainActivity.isValidEmail(email) || !mainActivity.isValidPin(password)) {
            return;
          }
          mainActivity.hideSoftInput(v);
          // 進行中ダイアログを表示
          mainActivity.showProgressDialog(mainActivity.getResources().getString(R.string.signin_progress_authenticating));
          // The progress dialog is already showing when a busy connection is reported through
          // notifyCannotConnect, with this scene as the listener.
          if(!connection.isIdle()) {
            connection.notifyCannotConnect(this);
          } else {
            // Register parameters: key 0 is the email and key 1 is the password. currentTask keeps
            // the started task on the connection.
            HashMap params = new HashMap<>();
            params.put(0, email);
            params.put(1, password);
            connection.currentTask = connection.new AccountAuthConnTask().start(new AccountAuthConnection.RegisterRequestExecutor(connection), this, params);
          }
        }
        // 「新規登録」ボタンで画面遷移する
        else if(v.getId() == R.id.signin_btn_registration) {
          // Registration, forgot-password and email-change each open their scene with no data.
          mainActivity.sceneController.showScene(AccountRegistration.class, null);
        }
        else if(v.getId() == R.id.signin_link_forgot_password) {
          mainActivity.sceneController.showScene(ConfirmPassword.class, null);
        }
        else if(v.getId() == R.id.accountauth_title_change_account_email_address) {
          mainActivity.sceneController.showScene(ChangeAccountEmailAddress.class, null);
        }
      }
    }

    /**
     * Variant of SignIn that wipes the saved account and password when it is created. It can show
     * a reason alert before the form, and it turns back navigation into a sign-out confirmation.
     * Its sign-in goes straight to signIn, without the register request.
     */
    public static class ForceSignIn extends SignIn {
      /**
       * Resource id of the alert shown before the form. A value of -1 turns the alert off, because
       * start requires a positive id.
       */
      public int errorMessageId = R.string.accountauth_error_need_signin;
      public ForceSignIn(AccountAuthActivity activity, Object data) {
        super(activity, data);
        // A BegginingMsgType is not a String, so the superclass leaves prefilledEmail null.
        // DEFAULT and any other data keep the need-sign-in message.
        if(data instanceof BegginingMsgType) {
          BegginingMsgType msgType = (BegginingMsgType)data;
          if(msgType == BegginingMsgType.PASSWORD_MISMATCH) {
            errorMessageId = R.string.accountauth_error_not_matched_email_or_password;
          } else if (msgType == BegginingMsgType.SIGNIN_DIRECTLY) {
            errorMessageId = -1;
          }
        }
        // 保存済みのアカウント情報を削除する
        PBApplication pbApplication = (PBApplication)activity.getApplication();
        MGDatabaseManager databaseManager = pbApplication.getMGDatabaseManager();
        databaseManager.savePreferenceString(activity.getString(R.string.MGV_APPDATA_KEY_PASS), null);
        databaseManager.savePreferenceString(activity.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), null);
      }
      @Override
      public boolean onKey(int keyCode, KeyEvent event) {
        // Reads the key code from the event itself; any key other than back is returned
        // unconsumed.
        if(event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
          return false;
        }
        AccountAuthActivity mainActivity = getActivity();
        // Back opens SignOut in CONFIRM_SIGNOUT_OTHERAPP mode. In that mode its cancel path pops
        // the scene and finishes the activity only if popScene returns true.
        mainActivity.sceneController.showScene(AccountAuthStdScene.SignOut.class, AccountAuthStdScene.SignOut.LaunchMode.CONFIRM_SIGNOUT_OTHERAPP);
        return true;
      }

      @Override
      public void start() {
        final AccountAuthActivity mainActivity = getActivity();
        // Example: PASSWORD_MISMATCH sets a resource id, so the alert shows and either button
        // leads to showForm. SIGNIN_DIRECTLY sets -1, which fails this test, so the form shows at
        // once.
        if(errorMessageId > 0) {
          // 指定したエラーメッセージを表示してからフォームを表示する
          mainActivity.showAlertDialog(errorMessageId, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public void onConfirm() {
              showForm();
            }
            @Override
            public void onCancel() {
              showForm();
            }
          });
        } else {
          showForm();
        }
      }

      /**
       * Unlike SignIn.start, this ignores any saved account and never prefills the email. It
       * disables the registration button and the email-change link, and it routes the back button
       * to the sign-out confirmation.
       */
      public void showForm() {
        final AccountAuthActivity mainActivity = getActivity();
        View siginin_form = inflateView(R.layout.accountauth_signin);
        // Titleを設定
        TextView tv = siginin_form.findViewById(android.R.id.title);
        if(tv != null) {
          tv.setText(mainActivity.getResources().getString(R.string.signin_text_signin));
        }
        EditText emailEditText = siginin_form.findViewById(R.id.signin_mail_address);
        EditText passwordEditText = siginin_form.findViewById(R.id.signin_password);
        // itemをViewにセット
        Button signin_btn = siginin_form.findViewById(R.id.signin_btn_signin);
        signin_btn.setTag(R.id.account_auth_tag_edittext_mail, emailEditText);
        signin_btn.setTag(R.id.account_auth_tag_edittext_pin, passwordEditText);
        // Sign-in and forgot-password clicks reach ForceSignIn's own onClick.
        signin_btn.setOnClickListener(this);
        Button registration_btn = siginin_form.findViewById(R.id.signin_btn_registration);
        registration_btn.setEnabled(false);
        registration_btn.setOnClickListener(null);
        TextView forgotPassword_text = siginin_form.findViewById(R.id.signin_link_forgot_password);
        forgotPassword_text.setOnClickListener(this);
        TextView change_account_email_address = siginin_form.findViewById(R.id.accountauth_title_change_account_email_address);
        change_account_email_address.setOnClickListener(this);
        change_account_email_address.setEnabled(false);
        change_account_email_address.setTextColor(mainActivity.getResources().getColor(R.color.setting_disable));
        View back_button = siginin_form.findViewById(R.id.accountauth_signin_back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // The on-screen back button leads to the same sign-out confirmation as the back
                // key in onKey.
                getActivity().sceneController.showScene(SignOut.class, SignOut.LaunchMode.CONFIRM_SIGNOUT_OTHERAPP);
              }
        });
      }

      /**
       * There is no current-scene guard and no register request. A valid email and password go
       * straight to signIn with STAY_ACTIVITY, so a failed attempt keeps the activity open. Only
       * the sign-in button and the forgot-password link are handled; other views are ignored.
       */
      @Override
      public void onClick(View v) {
        AccountAuthActivity mainActivity = getActivity();
        if(v.getId() == R.id.signin_btn_signin) {
          EditText emailEditText = (EditText)v.getTag(R.id.account_auth_tag_edittext_mail);
          EditText passwordEditText = (EditText)v.getTag(R.id.account_auth_tag_edittext_pin);
          String email = emailEditText.getText().toString();
          String password = passwordEditText.getText().toString();
          if(!mainActivity.isValidEmail(email) || !mainActivity.isValidPin(password)) {
            return;
          }
          mainActivity.hideSoftInput(v);
          mainActivity.showProgressDialog(mainActivity.getResources().getString(R.string.signin_progress_authenticating));
          signIn(email, password, DialogResultBehavior.STAY_ACTIVITY);
        } else if(v.getId() == R.id.signin_link_forgot_password) {
          mainActivity.sceneController.showScene(ConfirmPassword.class, null);
        }
      }

      /**
       * Chooses the constructor's alert: DEFAULT keeps the need-sign-in message, PASSWORD_MISMATCH
       * uses the mismatch message, and SIGNIN_DIRECTLY shows none.
       */
      public enum BegginingMsgType {
        DEFAULT,
        PASSWORD_MISMATCH,
        SIGNIN_DIRECTLY
      }
    }


    /**
     * サインアウトする画面
     */
    public static class SignOut extends AccountAuthSceneHandler {
      /**
       * CONFIRM_SIGNOUT_OTHERAPP switches to the mandatory unregister operation and the other-app
       * message. DEFAULT, or data that is not a LaunchMode, keeps the plain sign-out.
       */
      public enum LaunchMode {
        DEFAULT,
        CONFIRM_SIGNOUT_OTHERAPP
      }
      public MGPurchaseContentsManager purchaseContentsManager;
      /**
       * Device id read once at construction. It is sent with the unregister request and, in
       * ForceSignOut, with the session request.
       */
      public final String did;
      public AccountAuthConnection.RequestUnregisterOperation unregisterOperation
          = AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_ACCOUNT;
      public int signOutMessageId = R.string.signout_msg_signout;
      /**
       * Holds the saved account at index 0 and the password at index 1, captured when sign-out
       * starts. unregistrationPromptListener hands the list to AccountUnregistration.
       */
      public ArrayList<String> credentials = new ArrayList<String>();

      /**
       * @param activity 基底activity
       * @param launchMode 表示モード
       */
      public SignOut(AccountAuthActivity activity, Object launchMode) {
        super(activity);
        if(launchMode instanceof LaunchMode) {
          if((LaunchMode)launchMode == LaunchMode.CONFIRM_SIGNOUT_OTHERAPP) {
            unregisterOperation = AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_MANDATORILY;
            signOutMessageId = R.string.signout_msg_signout_otherapp;
          }
        }
        PBApplication pbApplication = (PBApplication)activity.getApplication();
        purchaseContentsManager = pbApplication.getMGPurchaseContentsManager();
        this.did = pbApplication.getDid();
      }

      /**
       * Answers the confirmation shown by start. A non-positive result signs out. A positive
       * result and a cancel both leave: in mandatory mode they pop the scene, and otherwise they
       * finish the activity.
       */
      public final MGDialogManager.TwinBtnAlertDlgListenerWithCancel signOutConfirmListener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
        @Override
        public void onCancel() {
          AccountAuthActivity mainActivity = SignOut.this.getActivity();
          if(unregisterOperation == AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
            if(SignOut.this.getActivity().popScene()) {
                SignOut.this.getActivity().finish();
            }
          } else {
            mainActivity.finish();
          }
        }

        @Override
        public void onResult(boolean positive) {
          AccountAuthActivity mainActivity = SignOut.this.getActivity();
          AccountAuthConnection connection = SignOut.this.getConnection();
          MGAccountManager am = mainActivity.accountManager;
          if(!positive) {
            mainActivity.showProgressDialog(mainActivity.getResources().getString(R.string.signout_progress_signout));
            String account = am.getSavedAccount();
            String password = am.getSavedPassword();
            // The result arrives in connectionListener. The saved account and password are read
            // again below and recorded for a later account deletion.
            connection.unregister(account, password, did, connectionListener, unregisterOperation);
            // add(0) and then add(1) on an empty list put the account at index 0 and the password
            // at index 1, the order AccountUnregistration reads.
            credentials.add(0, am.getSavedAccount());
            credentials.add(1, am.getSavedPassword());
          } else {
              if(unregisterOperation == AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
                  if(SignOut.this.getActivity().popScene()) {
                      SignOut.this.getActivity().finish();
                  }
              }
              else {
                  mainActivity.finish();
              }
          }
        }
      };

      @Override
      public void start() {
        AccountAuthActivity activity = getActivity();
        String messageText = activity.getResources().getString(signOutMessageId);
        String btnCancelText = activity.getResources().getString(R.string.signin_btn_cancel);
        String btnOkText = activity.getResources().getString(R.string.signin_btn_ok);
        boolean enableEscapeKey = true;
        activity.showTwinButtonAlert(activity, messageText, btnCancelText, btnOkText, enableEscapeKey, signOutConfirmListener);
      }

      /**
       * Codes 0, -110 and -108 count as signed out. A new session is then requested with a null
       * email and the device id from getDid in the password slot, and its success shows the
       * signed-out dialog. Other codes show the error dialog, which exits the activity on close
       * unless the code is -103 or -119.
       */
      public final AccountAuthConnection.ConnectionResultListener connectionListener = new AccountAuthConnection.ConnectionResultListener() {
        @Override
        public void onResult(String method, int errCode, Object m) {
          final AccountAuthActivity mainActivity = SignOut.this.getActivity();
          switch (errCode) {
            case 0:
            case -110:
            case -108:
              requestUserSession(mainActivity, null, ((PBApplication)mainActivity.getApplication()).getDid(), new UserSessionCreateSuccededListener() {

                @Override
                public void onSuccess(String email, String password) {
                  mainActivity.dismissProgressDialog();
                  showSucceededDialog(unregistrationPromptListener);
                }

                @Override
                public void onFailure() {
                }
              }, DialogResultBehavior.EXIT_ACTIVITY);
              break;
            default:
              mainActivity.dismissProgressDialog();
              showErrorDialog(mainActivity, method, errCode, DialogResultBehavior.EXIT_ACTIVITY);
          }

        }
      };

      /**
       * A non-positive result opens AccountUnregistration with the recorded credentials. onCancel
       * maps to onResult(false), so dismissing the dialog also leads there; only a positive result
       * finishes the activity.
       */
      public MGDialogManager.TwinBtnAlertDlgListenerWithCancel unregistrationPromptListener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
        @Override
        public void onResult(boolean positive) {
          AccountAuthActivity mainActivity = SignOut.this.getActivity();
          if(!positive) {
            // 退会画面へ遷移する
            mainActivity.sceneController.showScene(AccountUnregistration.class, SignOut.this.credentials);
            return;
          }
          mainActivity.finish();
        }

        @Override
        public void onCancel() {
          onResult(false);
        }
      };

      /**
       * Clears any progress and alert dialogs first, then keeps the new two-button dialog in
       * activity.alertDialog. The OK text is passed as the cancel label, and the
       * proceed-to-unregister text as the other button.
       */
      public void showSucceededDialog(MGDialogManager.TwinBtnAlertDlgListenerWithCancel unregistrationPromptListener) {
        AccountAuthActivity mainActivity = getActivity();

        String messageText = mainActivity.getResources().getString(R.string.signout_msg_singout_succeeded);
        String btnCancelText = mainActivity.getResources().getString(R.string.signin_btn_ok);
        String btnOkText = mainActivity.getResources().getString(R.string.signout_btn_proceed_unregister);
        mainActivity.dismissProgressDialog();
        mainActivity.dismissAlertDialog();
        mainActivity.alertDialog = MGDialogManager.showTwinBtnAlertDialogFull(mainActivity, messageText, btnCancelText, btnOkText, true, false, unregistrationPromptListener);

        // This runs as soon as the dialog is shown, not when it closes.
        purchaseContentsManager.deleteOldestLookInsideContents(false);
      }

    }

    /**
     * Sign-out without the confirmation or the unregister request. start records the saved
     * credentials, creates a session for the device id, and shows the same success dialog. The
     * launch-mode settings from SignOut's constructor still apply.
     */
    public static class ForceSignOut extends SignOut {
      public ForceSignOut(AccountAuthActivity activity, Object launchMode) {
        super(activity, launchMode);
      }

      @Override
      public void start() {
        final AccountAuthActivity mainActivity = getActivity();
        // Progress shows at once, because no confirmation dialog comes before the request.
        mainActivity.showProgressDialog(mainActivity.getResources().getString(R.string.signout_progress_signout));
        MGAccountManager am = mainActivity.accountManager;
        // Recorded before the session request, in the order AccountUnregistration reads: the
        // account at index 0 and the password at index 1.
        credentials.add(0, am.getSavedAccount());
        credentials.add(1, am.getSavedPassword());
        requestUserSession(mainActivity, null, did, new UserSessionCreateSuccededListener() {
          @Override
          public void onSuccess(String email, String password) {
            mainActivity.dismissProgressDialog();
            SignOut signOut = ForceSignOut.this;
            signOut.showSucceededDialog(signOut.unregistrationPromptListener);
          }

          @Override
          public void onFailure() {
          }
        }, DialogResultBehavior.EXIT_ACTIVITY);
      }
    }


    /**
     * Account deletion scene. It shows a description page and asks for confirmation. It then sends
     * a soft-destroy request with the credentials passed in by the sign-out scenes, and on success
     * it creates a fresh device session.
     */
    public static class AccountUnregistration extends AccountAuthSceneHandler
    implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel, AccountAuthConnection.ConnectionResultListener {
      public ArrayList<String> credentials = null;
      public AccountUnregistration(AccountAuthActivity activity, Object data) {
        super(activity);
        // Any ArrayList is accepted as the credentials through an unchecked cast. onResult reads
        // index 0 as the email and index 1 as the password.
        if(data != null && data instanceof ArrayList) {
          credentials = (ArrayList<String>)data;
        }
      }

      /**
       * Cancelling the confirmation does nothing, so the user remains on the description scene.
       */
      @Override
      public void onCancel() {
      }

      @Override
      public void onResult(boolean positive) {
        AccountAuthActivity mainActivity = getActivity();
        AccountAuthConnection connection = getConnection();
        // Only a positive answer proceeds, and the progress dialog is shown before the credentials
        // are checked.
        if(positive) {
          mainActivity.showProgressDialog(mainActivity.getResources().getString(R.string.signin_progress_create_account));
          if(credentials != null) {
            String email = credentials.get(0);
            String password = credentials.get(1);
            if(email != null && password != null) {
              if(!connection.isIdle()) {
                connection.notifyCannotConnect(this);
              } else {
                // Unregistration (soft destroy) parameters: key 0 is email, key 1 is password.
                HashMap params = new HashMap<>();
                params.put(1, password);
                params.put(0, email);
                // currentTask keeps the running soft-destroy task; its result comes back to this
                // scene's onResult(String, int, Object).
                connection.currentTask = connection.new AccountAuthConnTask().start(new AccountAuthConnection.SoftDestroyRequestExecutor(connection), this, params);
              }
            } else {
              // A missing email or password is reported as method L08 with code -1. That code
              // falls to the default branch below, which dismisses progress and shows an error
              // dialog that finishes the activity on close.
              onResult("L08", -1, null);
            }
          }
        }
      }

      @Override
      public boolean onKey(int keyCode, KeyEvent event) {
        // Back finishes the whole activity rather than popping the scene.
        if(event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
          return false;
        }
        AccountAuthActivity mainActivity = getActivity();
        mainActivity.finish();
        return true;
      }


      @Override
      public void start() {
        final AccountAuthActivity activity = getActivity();

        View unregistration_description = inflateView(R.layout.accountauth_unsubscribe_info);

        // Titleを設定
        TextView tv = unregistration_description.findViewById(android.R.id.title);
        if (tv != null) {
          tv.setText(activity.getResources().getString(R.string.signout_text_unregister));
        }
        // The description page is loaded from a URL string resource, with the footer hidden.
        WebViewWithFooter webView = unregistration_description.findViewById(R.id.unsubscribeinfo_webview);
        webView.hideFooter();
        webView.loadUrl(activity.getResources().getString(R.string.signout_unregistration_description_url));

        Button unregister_btn = unregistration_description.findViewById(R.id.signout_btn_unregister);
        unregister_btn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            AccountAuthActivity mainActivity = AccountUnregistration.this.getActivity();
            Resources resources = mainActivity.getResources();
            // The message depends on the stored subscriptions. This scene is the listener, so the
            // answer arrives in onResult(boolean).
            mainActivity.showTwinButtonAlert(mainActivity, createDialogMessageForUnregistraion(mainActivity, resources),
                                                            resources.getString(R.string.signin_btn_ok),
                                                            resources.getString(R.string.signin_btn_cancel), true,
                                                            AccountUnregistration.this);
          }
        });
        // backボタン
        View back_button = unregistration_description.findViewById(R.id.accountauth_unsubscribe_info_back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The back button finishes the activity, as the back key does in onKey.
            AccountUnregistration.this.getActivity().finish();
          }
        });
      }

      // 購読中の定期購読があるかでメッセージを切り替える
      private String createDialogMessageForUnregistraion(AccountAuthActivity activity, Resources resources) {
        PBApplication application = (PBApplication)activity.getApplication();
        MGDatabaseManager dbManager = application.getMGDatabaseManager();
        // The database is acquired before the read and released in finally, so a query that throws
        // still releases it.
        dbManager.acquireDatabase();
        List<PurchasedSubscriptionInfo> subscriptions;
        try {
          subscriptions = dbManager.getPurchasedSubscriptions(dbManager.getReadableDatabase());
        } finally {
          dbManager.releaseDatabase();
        }
        // Example: zero purchased subscriptions pick the plain confirmation, while two pick the
        // message for users who still have subscriptions.
        return (subscriptions.size() == 0 ? resources.getString(R.string.signout_msg_unregister_confirmation):
            resources.getString(R.string.signout_msg_unregister_confirmation_have_subscription));
      }

      @Override
      public void onResult(String method, int errCode, Object m) {
        final AccountAuthActivity mainActivity = getActivity();
        PBApplication application = (PBApplication)mainActivity.getApplication();
        String did = application.getDid();
        // Codes 0 and -110 count as success. A new session is made with a null email and the
        // device id, and the completion alert exits the activity on close.
        switch (errCode) {
          case 0:
          case -110:
            requestUserSession(mainActivity, null, did, new UserSessionCreateSuccededListener() {

              @Override
              public void onSuccess(String email, String password) {
                mainActivity.dismissProgressDialog();
                AccountAuthActivity activity = mainActivity;
                DialogResultBehavior exitBehavior = DialogResultBehavior.EXIT_ACTIVITY;
                if(activity != null) {
                  DialogExitListener exitListener = new DialogExitListener(exitBehavior, activity);
                  activity.showSingleButtonAlert(activity.getResources().getString(R.string.signout_msg_unregister_complete), exitListener);
                }
              }

              @Override
              public void onFailure() {
              }
            }, DialogResultBehavior.EXIT_ACTIVITY);
            break;

          // Codes -117 and -118 show the deletion-failed alert, and either of its buttons finishes
          // the activity.
          case -117:
          case -118:
            MGDialogManager.SingleBtnAlertDlgListenerWithCancel dismissListener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
              @Override
              public void onConfirm() {
                mainActivity.finish();
              }
              @Override
              public void onCancel() {
                mainActivity.finish();
              }
            };

            String message = mainActivity.getString(R.string.accountauth_error_unregistration_failed);

            // Progress and any earlier alert are cleared before the new alert is stored in
            // activity.alertDialog.
            mainActivity.dismissProgressDialog();
            mainActivity.dismissAlertDialog();

            String btnOkText = mainActivity.getString(R.string.signin_btn_ok);
            boolean enableEscapeKey = true;
            mainActivity.alertDialog =
                MGDialogManager.showAlertDialogFull(mainActivity, null, message, btnOkText,
                    enableEscapeKey, dismissListener);
            break;

          default:
            mainActivity.dismissProgressDialog();
            showErrorDialog(mainActivity, method, errCode, DialogResultBehavior.EXIT_ACTIVITY);
        }
      }
    }

    /**
     * Lists the account's registered devices from the executor filled during sign-in. A tapped
     * device is unregistered after confirmation and removed from the list on success.
     */
    public static class RegisteredDeviceList extends AccountAuthSceneHandler {
      public final AccountAuthActivity.DeviceListAsyncTaskExecutor executor;
      public final String email;
      public final String password;
      public AccountAuthDeviceListLayout deviceListLayout = null;
      public RegisteredDeviceList(AccountAuthActivity activity, Object data) {
        super(activity);
        // data must be the map built by SignIn.onResult: key 1 holds the executor, and keys 2 and
        // 3 hold the values used as email and password in unregister requests. Data of another
        // type throws ClassCastException.
        HashMap<Integer, Object> temp = (HashMap<Integer, Object>)data;
        executor = (AccountAuthActivity.DeviceListAsyncTaskExecutor)temp.get(1);
        email = (String)temp.get(2);
        password = (String)temp.get(3);
      }
      @Override
      public void start() {
        final AccountAuthActivity activity = getActivity();
        // 画面を作成
        final View unregister_device_list_layout = inflateView(R.layout.accountauth_list_device);
        TextView tv = unregister_device_list_layout.findViewById(android.R.id.title);
        tv.setText(activity.getResources().getString(R.string.signin_title_unregist_device));
        // listをセット
        deviceListLayout = (AccountAuthDeviceListLayout)unregister_device_list_layout.findViewById(R.id.unregist_device_list_layout);
        if(deviceListLayout != null) {
          // 項目選択時、登録デバイス解除リクエスト実行
          deviceListLayout.setOnItemClickListener(itemClickListener);
        }
        // デバイス一覧が未取得ならProgressBarを表示
        if(executor.deviceList == null) {
          deviceListLayout.setProgressVisibility(View.VISIBLE);
        }
        // executorからリストを受け取る
        executor.addObserver(new Observer() {
          @Override
          public void update(Observable observable, Object data) {
            AccountAuthConnection.ListDevicesResponseData deviceList = (AccountAuthConnection.ListDevicesResponseData)data;
            // リストを表示
            deviceListLayout.setDeviceList(deviceList);
            deviceListLayout.setProgressVisibility(View.GONE);
          }
        });
        // 戻るボタン
        View back_button = unregister_device_list_layout.findViewById(R.id.accountauth_list_device_back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if(getActivity().popScene()) {
              getActivity().finish();
            }
          }
        });
      }



        public final AccountAuthConnection.ConnectionResultListener connectionListener =  new AccountAuthConnection.ConnectionResultListener() {
          // Connectionからの通知を受け取る
          @Override
          public void onResult(String method, int errCode, Object data) {
            AccountAuthActivity mainActivity = getActivity();
            // Progress is dismissed for every code, before the switch.
            mainActivity.dismissProgressDialog();
            switch (errCode) {
              case 0:
              case -110:
              case -108:
                AccountAuthDeviceListLayout layout = deviceListLayout;
                // On success the data argument is the unregistered device's id as a String.
                String deviceId = (String)data;
                AccountAuthDeviceListLayout.RegisteredDeviceListAdapter adapter = layout.deviceAdapter;
                // 登録解除したデバイスをリストから取り除く
                for(int index = 0; index < adapter.devices.size(); index++) {
                  if(adapter.devices.get(index).deviceId.equals(deviceId)) {
                    adapter.devices.remove(index);
                    break;
                  }
                }
                AccountAuthDeviceListLayout updatedLayout = deviceListLayout;
                // Viewを更新する
                updatedLayout.deviceAdapter.notifyDataSetChanged();
                // Once the adapter is empty, the list is made INVISIBLE, which keeps its space,
                // and the text switches to the no-devices message.
                if(updatedLayout.deviceAdapter.getCount() <= 0) {
                  ListView unregistListView = updatedLayout.findViewById(R.id.unregist_device_list);
                  unregistListView.setVisibility(View.INVISIBLE);
                  updatedLayout.deviceText.setText(R.string.signin_msg_no_registered_device);
                }
                break;
              default:
                // Failures keep the activity open, except codes -103 and -119, which open
                // ForceSignIn.
                showErrorDialog(mainActivity, method, errCode, DialogResultBehavior.STAY_ACTIVITY);
            }

          }
        };

        public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AccountAuthActivity activity = getActivity();
            // 触れたデバイス
            final AccountAuthConnection.ListDevicesResponseData.RegisteredDevice device = (AccountAuthConnection.ListDevicesResponseData.RegisteredDevice)((BaseAdapter)parent.getAdapter()).getItem(position);
            String confirmMessage = activity.getResources().getString(R.string.signin_msg_comfirm_device_unregistration);
            String dialogMessage = String.format(confirmMessage, device.deviceModel);
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
              @Override
              public void onResult(boolean postive) {
                AccountAuthActivity mainActivity = getActivity();
                AccountAuthConnection connection = getConnection();
                if(postive) {
                  // Progress goes up before the request, and connectionListener dismisses it for
                  // every result.
                  mainActivity.showProgressDialog(mainActivity.getResources().getString(R.string.signin_progress_request_to_server));
                  // email and password are the values stored under keys 2 and 3 at construction.
                  // connectionListener above is passed as the listener, with UNREGISTER_DEVICE as
                  // the operation.
                  connection.unregister(email, password, device.deviceId, connectionListener,
                                        AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_DEVICE);
                }
              }

              @Override
              public void onCancel() {
              }
            };
            // ダイアログ表示
            activity.showTwinButtonAlert(activity,
                                  dialogMessage,
                                  activity.getResources().getString(R.string.signin_btn_yes),
                                  activity.getResources().getString(R.string.signin_btn_no),
                                  true,
                                  listener);
          }
    };
  }

  /**
   * Registration scene. It sends a create request for an email address. On code 101 it reports
   * that the email was sent, then steps back by sending a back key. Its onClick also has birthday
   * and sex pickers for views with those ids, but start attaches this listener only to the send
   * button.
   */
  public static class AccountRegistration extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {
    public Date birthday;
    /**
     * sex holds "0" or "1" as the committed choice. sex_id is the index into sex_list, where 0 is
     * man and 1 is woman.
     */
    public String sex = "0";
    public final CharSequence[] sex_list;
    public int sex_id;

    public AccountRegistration(AccountAuthActivity activity) {
      super(activity);
      sex_list = new CharSequence[]{
        activity.getString(R.string.signin_text_sex_man),
        activity.getString(R.string.signin_text_sex_woman),
      };
      // sex starts as "0", so sex_id starts at 0, the first entry.
      sex_id = (sex != "0" ? 1 : 0);
    }

    @Override
    public void onResult(String method, int errCode, Object m) {
      AccountAuthActivity mainActivity = getActivity();
      // Progress is dismissed for every code, and codes not handled in the switch fall to
      // showErrorDialog with STAY_ACTIVITY.
      mainActivity.dismissProgressDialog();
      boolean consumed = true;
      switch (errCode) {
        // Code 101 is the success code here. It is logged as an AppsFlyer registration event
        // before the sent-mail alert.
        case 101:
          MGAFInAppEventManager.getInstance(mainActivity).trackAppsFlyerEvent("registration", null, null);
          mainActivity.showErrorAlert(R.string.accountauth_done_sending_email, method,
                      new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                        @Override
                        public void onConfirm() {
                          // 戻るキーの押下を送って前の画面へ戻る
                          AccountAuthSceneHandler handler = AccountRegistration.this;
                          // A down event and then an up event are dispatched, so the activity
                          // handles them as a full back press.
                          KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                          handler.getActivity().dispatchKeyEvent(downEvent);
                          KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                          handler.getActivity().dispatchKeyEvent(upEvent);
                        }
                        @Override public void onCancel() {
                          onConfirm();
                        }
                      });
          break;
        case -106:
        case -105:
          mainActivity.showErrorAlert(R.string.accountauth_error_failed_to_send_mail, method, null);
          break;
        default:
          consumed = false;
      }
      if(!consumed) {
        showErrorDialog(mainActivity, method, errCode, DialogResultBehavior.STAY_ACTIVITY);
      }
    }

    @Override
    public void start() {
      final AccountAuthActivity activity = getActivity();
      View siginin_form = inflateView(R.layout.accountauth_registration);
      // Titleを設定
      TextView tv = siginin_form.findViewById(android.R.id.title);
      if (tv != null) {
        tv.setText(activity.getResources().getString(R.string.signin_text_registration));
      }
      final EditText emailEditText = siginin_form.findViewById(R.id.signin_edittext_mail_address);
      // itemをViewにセット
      Button regist_btn = siginin_form.findViewById(R.id.signin_btn_send_mail);
      regist_btn.setTag(R.id.account_auth_tag_edittext_mail, emailEditText);
      regist_btn.setOnClickListener(this);
      View back_button = siginin_form.findViewById(R.id.accountauth_registration_back_button);
      back_button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if(getActivity().popScene()) {
            getActivity().finish();
          }
        }
      });

      // プライバシーポリシーのリンクをセットする
      TextView privacyPolicyTextView = siginin_form.findViewById(R.id.signin_link_privacy_policy);
      if (privacyPolicyTextView != null) {
        privacyPolicyTextView.setVisibility(View.VISIBLE);
        // This fires on every touch event, not only on taps. FLAG_ACTIVITY_SINGLE_TOP keeps a
        // repeat launch from stacking a second copy when SettingWebViewActivity is already on top.
        // Returning false leaves the event unconsumed.
        privacyPolicyTextView.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            Activity anct = getActivity();
            Intent intent = new Intent(anct, SettingWebViewActivity.class);
            // The web view activity receives the URL under the extra "data" and its heading under
            // "title".
            intent.putExtra("data", anct.getResources().getString(R.string.setting_privacy_policy_url));
            intent.putExtra("title", anct.getResources().getString(R.string.setting_privacy_policy));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            anct.startActivity(intent);
            return false;
          }
        });
      }
      AnalyticsConfig.action.trackScreen("sign_up");
    }

    @Override
    public void onClick(View v) {
      AccountAuthActivity activity = getActivity();
      if(v.getId() == R.id.signin_btn_send_mail) {
        EditText emailEditText = (EditText)v.getTag(R.id.account_auth_tag_edittext_mail);
        String email = emailEditText.getText().toString();
        if(!activity.isValidEmail(email)) {
          return;
        }
        activity.hideSoftInput(v);
        // 仮登録を試みる
        activity.showProgressDialog(activity.getResources().getString(R.string.signin_progress_create_account));
        final AccountAuthConnection connection = getConnection();
        // A busy connection is reported through notifyCannotConnect while the progress dialog is
        // already up.
        if(!connection.isIdle()) {
          connection.notifyCannotConnect(this);
        } else {
          // Create parameters: key 0 is the email and key 4 is the string "true".
          HashMap params = new HashMap<>();
          params.put(0, email);
          params.put(4, "true");
          connection.currentTask = connection.new AccountAuthConnTask().start(new AccountAuthConnection.CreateRequestExecutor(connection), this, params);
        }
      } else if(v.getId() == R.id.signin_birthday) {
        final String message = activity.getString(R.string.signin_text_birthday);
        // The picker opens on the previously chosen birthday.
        Date initialDate = this.birthday;
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            // Calendar and DatePicker both count months from 0, so month passes through unchanged.
            // The time of day is left at the current moment.
            cal.set(year, month, dayOfMonth);
            AccountRegistration.this.birthday = cal.getTime();
            View topView = AccountRegistration.this.getActivity().getTopView();
            TextView birthdayTv = topView.findViewById(R.id.signin_text_input_birthday);
            // M and d are unpadded, so a single-digit month or day shows as one digit.
            SimpleDateFormat sdf = new SimpleDateFormat("yyy/M/d");
            String birthdayString = sdf.format(AccountRegistration.this.birthday);
            birthdayTv.setText(birthdayString);
          }
        };
        // Any progress or alert dialog is closed before the picker opens.
        activity.dismissProgressDialog();
        activity.dismissAlertDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(initialDate);
        int initYear = c.get(Calendar.YEAR);
        int initMonth = c.get(Calendar.MONTH);
        int initDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, initYear, initMonth , initDay);
        // タイトル部分の実装
        String title = message;
        // A custom title view is used only when the title is non-empty.
        if (title != null && !title.equals("")) {
          View dialogTitle = activity.getLayoutInflater().inflate(R.layout.datepicker_dialog_title, null);
          TextView titleTv = dialogTitle.findViewById(R.id.datepicker_dialog_title);
          titleTv.setText(title);
          dialog.setCustomTitle(dialogTitle);
        }
        // The dialog is tracked with MGDialogManager and stored in activity.alertDialog, like the
        // other dialogs here.
        MGDialogManager.trackDialog(dialog, activity);
        dialog.show();
        activity.alertDialog = dialog;
      } else if(v.getId() == R.id.signin_sex) {
        activity.hideSoftInput(v);
        String title = activity.getString(R.string.signin_text_sex);
        CharSequence[] items = this.sex_list;
        int checkedItem = this.sex_id;
        // Selecting an item updates sex_id at once, even without OK, so a reopened dialog checks
        // the last selection.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            sex_id = which;
          }
        };
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            View topView = AccountRegistration.this.getActivity().getTopView();
            TextView sexTv = topView.findViewById(R.id.signin_text_input_sex);
            // OK commits sex_id: 0 stores "0" and 1 stores "1", each with its label. Example:
            // picking woman gives which 1, so sex becomes "1" and the label becomes sex_list[1].
            switch(sex_id) {
              case 0:
                sex = "0";
                sexTv.setText(sex_list[sex_id]);
                break;
              case 1:
                sex = "1";
                sexTv.setText(sex_list[sex_id]);
                break;
            }
            dialog.dismiss();
          }
        };
        activity.dismissProgressDialog();
        activity.dismissAlertDialog();
        String okText = activity.getString(R.string.MGV_DLG_LABEL_OK);
        WeakReference<AlertDialog> dialogReference = MGDialogManager.alertDialogRef;
        AlertDialog dialog = null;
        // show can throw BadTokenException when the window is no longer valid. The exception is
        // printed, and alertDialog is left null.
        try {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(title);
          builder.setPositiveButton(okText, okListener);
          builder.setSingleChoiceItems(items, checkedItem, listener);
          AlertDialog createdDialog = builder.create();
          createdDialog.show();
          MGDialogManager.trackDialog(createdDialog, activity);
          dialog = createdDialog;
        } catch (WindowManager.BadTokenException e) {
          e.printStackTrace();
        }
        activity.alertDialog = dialog;
      }
    }
  }

  /**
   * Password reminder scene. It sends a password-reset request for an email address, locked to the
   * saved account when there is one, and reports the mail result.
   */
  public static class ConfirmPassword extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {

    public ConfirmPassword(AccountAuthActivity activity) {
      super(activity);
    }

    @Override
    public void onResult(String method, int errCode, Object m) {
      AccountAuthActivity mainActivity = getActivity();
      mainActivity.dismissProgressDialog();
      boolean consumed = true;
      switch (errCode) {
        // Code 0 reports the reminder mail as sent, and -109 and -105 report a send failure. Any
        // other code falls to showErrorDialog with STAY_ACTIVITY.
        case 0:
          mainActivity.showErrorAlert(R.string.accountauth_done_sending_email_of_confirm_password, method, null);
          break;
        case -109:
        case -105:
          mainActivity.showErrorAlert(R.string.accountauth_error_failed_to_send_mail, method, null);
        break;
        default:
          consumed = false;
      }
      if(!consumed) {
        showErrorDialog(mainActivity, method, errCode, DialogResultBehavior.STAY_ACTIVITY);
      }
    }

    @Override
    public void start() {
      final AccountAuthActivity activity = getActivity();
      View siginin_form = inflateView(R.layout.accountauth_confirmpassword);
      // Titleを設定
      TextView tv = siginin_form.findViewById(android.R.id.title);
      if (tv != null) {
        tv.setText(activity.getString(R.string.signin_title_confirm_password));
      }
      EditText emailEditText = siginin_form.findViewById(R.id.signin_edittext_mail_address);
      final String savedAccount = getAccountManager().getSavedAccount();
      if(savedAccount != null) {
        emailEditText.setText(savedAccount);
        emailEditText.setFocusable(false);
        emailEditText.setEnabled(false);
      }
      // itemをViewにセット
      Button sendMail_btn = siginin_form.findViewById(R.id.signin_btn_send_mail);
      // The field is stored as the untagged view tag, which onClick reads back with getTag().
      sendMail_btn.setTag(emailEditText);
      sendMail_btn.setOnClickListener(this);
      View back_button = siginin_form.findViewById(R.id.accountauth_confirmpassword_back_button);
      back_button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if(getActivity().popScene()) {
            getActivity().finish();
          }
        }
      });
      AnalyticsConfig.action.trackScreen("password_reminder");
    }

    @Override
    public void onClick(View v) {
      AccountAuthActivity mainActivity = getActivity();
      AccountAuthConnection connection = getConnection();
      // There is no view-id check; in start the send button is the only view given this listener.
      String editTextMail = ((EditText)v.getTag()).getText().toString();
      // An invalid email just returns, before the progress dialog is shown.
      if(mainActivity.isValidEmail(editTextMail)) {
        mainActivity.hideSoftInput(v);
        mainActivity.showProgressDialog(mainActivity.getResources().getString(R.string.signin_progress_create_account));  // ProgressDialogを表示
        if(!connection.isIdle()) {
          connection.notifyCannotConnect(this);
        } else {
          // Password-reset parameters: key 0 is the email.
          HashMap params = new HashMap<>();
          params.put(0, editTextMail);
          connection.currentTask = connection.new AccountAuthConnTask().start(new AccountAuthConnection.PasswordResetRequestExecutor(connection),
                                                              this,
                                                              params);
        }
      }
    }
  }

    // アカウントのメールアドレス変更画面
    public static class ChangeAccountEmailAddress extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {

      public ChangeAccountEmailAddress(AccountAuthActivity activity) {
        super(activity);
      }

      // AsyncTaskからの結果受け取り
      @Override
      public void onResult(String method, int errCode, Object data) {
        // Progress is dismissed first. Codes -110, -108 and -102 are reported as a failed mail
        // send here, though -110 counts as success in the sign-in and sign-out listeners. Code 0
        // reports the change mail as sent.
        final AccountAuthActivity mainActivity = getActivity();
        mainActivity.dismissProgressDialog();
        switch (errCode) {
          case -110:
          case -108:
          case -102:
            // エラーを表示する
            mainActivity.showErrorAlert(R.string.accountauth_error_failed_to_send_mail, method, null);
            break;
          case 0:
            mainActivity.showErrorAlert(R.string.accountauth_done_sending_email_of_change_account, method, null);
            break;
          default: showErrorDialog(mainActivity, method, errCode, DialogResultBehavior.STAY_ACTIVITY);
        }
      }

      // ユーザーによる入力処理
      @Override
      public void onClick(View v) {
        // 入力された値がemail形式でなければ何もしない
        AccountAuthActivity activity = getActivity();
        AccountAuthConnection connection = getConnection();
        // Reads the field from the button's untagged tag, set in start.
        EditText mailAddressField_change_account = (EditText) v.getTag();
        String newEmailAddress = mailAddressField_change_account.getText().toString();
        if(!activity.isValidEmail(newEmailAddress)) return;
        activity.hideSoftInput(v);
        // ProgressDialogを表示してリクエストを実行
        activity.showProgressDialog(activity.getResources().getString(R.string.signin_progress_create_account));
        if(!connection.isIdle()) {
          connection.notifyCannotConnect(this);
        } else {
          // Email-reset parameters: only key 10, which holds the new address.
          HashMap params = new HashMap<>();
          params.put(10, newEmailAddress);
          connection.currentTask = connection.new AccountAuthConnTask().start(new AccountAuthConnection.EmailResetRequestExecutor(connection),
                                                              this,
                                                              params);
        }
      }

      @Override
      public void start() {
        final AccountAuthActivity activity = getActivity();
        View change_account_email_address_form = inflateView(R.layout.accountauth_change_account_email_address);
        // Titleを設定
        TextView tv = change_account_email_address_form.findViewById(android.R.id.title);
        if(tv != null) {
          tv.setText(activity.getString(R.string.accountauth_title_change_account_email_address));
        }
        TextView currentAccountEmailAddressTv = change_account_email_address_form.findViewById(R.id.accountauth_text_change_account_mail_address);
        // The current saved account is formatted into the label text through String.format.
        String currentAccountEmailAddress = getAccountManager().getSavedAccount();
        String text = String.format(activity.getResources().getString(R.string.accountauth_text_change_account_mail_address),
            currentAccountEmailAddress);
        currentAccountEmailAddressTv.setText(text);
        EditText inputEmailAddressField = change_account_email_address_form.findViewById(R.id.signin_edittext_mail_address);
        // itemをViewにセット
        Button send_mail_btn = change_account_email_address_form.findViewById(R.id.accountauth_btn_send_mail);
        send_mail_btn.setTag(inputEmailAddressField);
        send_mail_btn.setOnClickListener(this);
        View back_button = change_account_email_address_form.findViewById(R.id.accountauth_change_account_email_address_back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if(getActivity().popScene()) {
              getActivity().finish();
            }
          }
        });
        AnalyticsConfig.action.trackScreen("email_reset");
      }
    }

}
