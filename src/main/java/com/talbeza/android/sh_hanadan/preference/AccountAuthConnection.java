/*
 * Runs account operations against store endpoints on a background AsyncTask and reports each
 * outcome to a ConnectionResultListener. Each operation is a RequestExector subclass: its
 * performRequest runs on the worker thread, builds a query with buildParams and posts it through
 * request, which turns the server's result code into a status code with toErrorCode. onPostExecute
 * then either starts a re-authentication with the saved credentials on status -5 or passes the
 * data to the executor's onSuccess. Re-authentication results come back through ReauthListener
 * into the executor's onError, which either reports to the listener or restarts the same request
 * on a new task. currentTask holds the running task, and isIdle reads it so unregister can refuse
 * to overlap requests.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.NativeMethods;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.util.GeneralWebApiParamCreater;
import com.talbeza.android.util.MDUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountAuthConnection {
    /**
     * The endpoint URLs are resolved through SLIM.storeUrl once per instance, when the connection
     * is constructed.
     */
    public final                    String registerUrl              = SLIM.storeUrl("accounts/register");
    public final                    String createUrl                = SLIM.storeUrl("accounts/create");
    public final                    String activateUrl              = SLIM.storeUrl("activate");
    public final                    String softDestroyUrl           = SLIM.storeUrl("api4app/v2/accounts/my/soft_destroy");
    public final                    String passwordResetUrl         = SLIM.storeUrl("password_resets/create");
    public final                    String emailResetUrl            = SLIM.storeUrl("v1/email_reset/create");
    public final                    String deviceRegisteredUrl      = SLIM.storeUrl("accounts/device_registered");
    public final                    String listDevicesUrl           = SLIM.storeUrl("accounts/list_devices");
    public final                    String unregisterUrl            = SLIM.storeUrl("accounts/unregister");
    public final                    String updateUrl                = SLIM.storeUrl("accounts/update");

    /**
     * Read from resources in the constructor; parseDefaultMessage returns it when a response body
     * is not parseable JSON.
     */
    public final String cantConnectMessage;

    public final String appVersionKey;
    public final android.content.Context  context;
    public final MGAccountManager  accountManager;
    /**
     * Replaced each time a task is started or restarted; isIdle treats null or a FINISHED task as
     * idle.
     */
    public       AccountAuthConnTask currentTask = null;

    public AccountAuthConnection(android.content.Context context, String appVersionKey, MGAccountManager accountManager) {
        this.context = context;
        this.appVersionKey = appVersionKey;
        this.accountManager = accountManager;
        // Requires a non-null context with resources, since the message is loaded eagerly here
        // rather than on first error.
        this.cantConnectMessage = this.context.getResources().getString(R.string.accountauth_error_cant_connect);
    }

    /**
     * Pairs the mapped server response with operation-specific data and is passed from
     * doInBackground to onPostExecute and then to the executor.
     */
    public class AccountAuthResponseData {
        public final MGConnectionManager.MGResponse response;
        public final Object data;
        /**
         * Builds a fresh, empty MGResponse with null data, so doInBackground always has a non-null
         * response to inspect even when performRequest returns nothing.
         */
        public AccountAuthResponseData(String message, Object data) {
            this.response = new MGConnectionManager.MGResponse();
            this.data = null;
        }
        public AccountAuthResponseData(MGConnectionManager.MGResponse response, Object data) {
            this.response = response;
            this.data = data;
        }
    }

    // Builds the query string; the flag bits tell the parameter creator which credentials are present
    public static String buildParams(AccountAuthConnection connection, int flags, HashMap<Integer, String> params) {
        StringBuilder builder = new StringBuilder();
        String account = params.get(0);
        if (account != null) {
            flags |= 0x20;
        }
        String password = params.get(1);
        int paramFlags = password != null ? flags | 0x10 : flags;
        // The base parameters always come first, so every optional pair that follows starts with
        // "&".
        builder.append(GeneralWebApiParamCreater.createParams(paramFlags, "SHXM07A", "1.2.23", connection.appVersionKey, password, account));
        String newMail = params.get(10);
        if (newMail != null) {
            try {
                String encodedNewMail = URLEncoder.encode(newMail, "UTF-8");
                builder.append("&NEW_EMAIL=");
                builder.append(encodedNewMail);
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the parameter is logged and left out of the query, and the
                // request still goes ahead without it.
                Log.w("PUBLIS", new StringBuilder("AccountAuthConnection: ASYNCTASK_PARAM_NEW_MAIL-").append(e.getClass().getName()).toString());
            }
        }
        String pin2 = params.get(2);
        if (pin2 != null) {
            try {
                String encodedPin2 = URLEncoder.encode(pin2, "UTF-8");
                builder.append("&PIN2=");
                builder.append(encodedPin2);
            } catch (UnsupportedEncodingException e) {
                Log.w("PUBLIS", new StringBuilder("AccountAuthConnection: ASYNCTASK_PARAM_PIN2-").append(e.getClass().getName()).toString());
            }
        }
        String targetDeviceId = params.get(3);
        if (targetDeviceId != null) {
            try {
                String encodedTargetDeviceId = URLEncoder.encode(targetDeviceId, "UTF-8");
                builder.append("&TARGET_DID=");
                builder.append(encodedTargetDeviceId);
            } catch (UnsupportedEncodingException e) {
                Log.w("PUBLIS", new StringBuilder("AccountAuthConnection: ASYNCTASK_PARAM_TARGETDID-").append(e.getClass().getName()).toString());
            }
        }
        String sendMail = params.get(4);
        if (sendMail != null) {
            builder.append("&sendmail=");
            builder.append(sendMail);
        }
        String authToken = params.get(6);
        if (authToken != null) {
            builder.append("&auth_token=");
            builder.append(authToken);
        }
        String sex = params.get(7);
        if (sex != null) {
            builder.append("&SEX=");
            builder.append(sex);
        }
        String birthday = params.get(8);
        if (birthday != null) {
            builder.append("&BIRTHDAY=");
            builder.append(birthday);
        }
        String receiveEmail = params.get(9);
        if (receiveEmail != null) {
            builder.append("&RECEIVE_EMAIL=");
            builder.append(receiveEmail);
        }
        return builder.toString();
    }

    // Maps the server's result code to an error code; some codes mean something else for the auth URL
    public static int toErrorCode(String msg, String url) {
        int errCode;
        if(msg == null) {
            errCode = MGConnectionManager.getResultCode(msg);
        }
        else if(url.equals(MGConnectionManager.AUTH_URL) && (msg.equals("001") || msg.equals("110") || msg.equals("115") || msg.equals("690") || msg.equals("691"))) {
            if(msg.equals("001")) {
                errCode = -101;
            }
            else if(msg.equals("110")) {
                errCode = -110;
            }
            else if(msg.equals("115")) {
                errCode = -119;
            }
            else if(msg.equals("690") || msg.equals("691")) {
                errCode = -120;
            }
            else {
                // Cannot be reached, because the enclosing condition only admits the four codes
                // handled above, but it keeps errCode definitely assigned.
                errCode = 0;
            }
        }
        else if(msg.equals("001")) {
            // Unlike the other codes this one is positive; CreateRequestExecutor treats status 101
            // like 0 as a successful create.
            errCode = 101;
        }
        else if(msg.equals("011")) {
            errCode = -102;
        }
        else if(msg.equals("100")) {
            errCode = -103;
        }
        else if(msg.equals("103")) {
            errCode = -104;
        }
        else if(msg.equals("104")) {
            errCode = -105;
        }
        else if(msg.equals("105")) {
            errCode = -106;
        }
        else if(msg.equals("106")) {
            errCode = -107;
        }
        else if(msg.equals("107")) {
            errCode = -108;
        }
        else if(msg.equals("108")) {
            errCode = -109;
        }
        else if(msg.equals("120")) {
            errCode = -111;
        }
        else if(msg.equals("121")) {
            errCode = -112;
        }
        else if(msg.equals("122")) {
            errCode = -113;
        }
        else if(msg.equals("405")) {
            errCode = -114;
        }
        else if(msg.equals("601")) {
            errCode = -115;
        }
        else if(msg.equals("602")) {
            errCode = -116;
        }
        else if(msg.equals("502")) {
            errCode = -117;
        }
        else if(msg.equals("503")) {
            errCode = -118;
        }
        else {
            errCode = MGConnectionManager.getResultCode(msg);
        }
        return errCode;
    }

    /**
     * Always returns a non-null response whose statusCode has been recomputed from its resultCode
     * and the URL, so callers can branch on statusCode without a null check.
     */
    public static MGConnectionManager.MGResponse request(AccountAuthConnection object, String urlString, String params) {
        MGConnectionManager.MGResponse response = MGConnectionManager.request(urlString, params, true, false, 0, 0L);
        if (response == null) {
            // With an empty response, resultCode is whatever MGResponse defaults to, so
            // toErrorCode goes through its null-message path if that default is null.
            response = new MGConnectionManager.MGResponse();
        }
        response.statusCode = AccountAuthConnection.toErrorCode(response.resultCode, urlString);
        return response;
    }

    // Reads the "default" message from a JSON body; falls back to the cannot-connect message
    public static String parseDefaultMessage(AccountAuthConnection connection, byte[] body) {
        String message;
        if (body == null) {
            message = null;
        } else {
            JSONTokener tokener = new JSONTokener(new String(body));
            try {
                message = ((JSONObject) tokener.nextValue()).getString("default");
            } catch (JSONException e) {
                e.printStackTrace();
                message = connection.cantConnectMessage;
            }
        }
        return message;
    }

    public interface ConnectionResultListener {
        /**
         * str carries the server result code or a literal marker such as "-2" or "L08", code
         * carries the mapped status, and data is the executor-specific payload or null.
         */
        void onResult(String str, int code, Object data);
    }

    /**
     * Base behaviour for an operation. Subclasses override performRequest, which runs on the
     * worker thread, and onSuccess, which runs on the UI thread. They may also override onError
     * and acceptsError, which re-authentication drives through ReauthListener.
     */
    public class RequestExector {

        public RequestExector() {
        }

        public void onSuccess(AccountAuthConnTask taskCompletion, AccountAuthResponseData response) {
        }

        public AccountAuthResponseData performRequest(HashMap<Integer, String> params) {
            // A null result is replaced in doInBackground by an empty AccountAuthResponseData.
            return null;
        }

        /**
         * Consulted by ReauthListener.onError; the default accepts every error code.
         */
        public boolean acceptsError(int i, String msg) {
            return true;
        }

        /**
         * Any code other than 0 or -110 is reported to the listener with null data. For 0 or -110
         * the same executor, listener and params are run again on a new task, because an AsyncTask
         * instance cannot be executed twice. The new task becomes currentTask.
         */
        public void onError(String msg, int code, AccountAuthConnTask task, boolean didPressOnLastAccountOnAccountList) {
            ConnectionResultListener taskCompletion = task.listener;
            if (!(code == 0 || code == -110)) {
                taskCompletion.onResult(msg, code, null);
            } else {
                currentTask = new AccountAuthConnTask().restart(task);
            }
        }
    }

    /**
     * The executor, listener and params fields are filled before execute, because doInBackground
     * reads them on the worker thread. response is set there and may later be replaced by
     * ReauthListener.
     */
    public class AccountAuthConnTask extends AsyncTask<Object, Void, Object> {
        public RequestExector executor;
        public Object[] params;
        public MGConnectionManager.MGResponse response;
        public ConnectionResultListener listener;

        public AccountAuthConnTask() {
            executor = null;
            params = null;
            response = null;
            listener = null;
        }

        /**
         * params[0] must be the HashMap<Integer, String> of request values; doInBackground and
         * getParams both cast it. The returned task is this same instance, as returned by execute.
         */
        public final AccountAuthConnTask start(RequestExector executor, ConnectionResultListener listener, Object ... params) {
            this.executor = executor;
            this.listener = listener;
            this.params = params;
            return (AccountAuthConnTask)super.execute(params);
        }

        /**
         * Copies executor, params and listener from a finished task so the same request can be
         * sent again on this fresh instance.
         */
        public final AccountAuthConnTask restart(AccountAuthConnTask task) {
            this.executor = task.executor;
            this.params = task.params;
            this.listener = task.listener;
            return (AccountAuthConnTask)super.execute(this.params);
        }

        public final HashMap<Integer, String> getParams() {
            // Unchecked cast of the first execute argument; throws if the task was started without
            // a map.
            HashMap<Integer, String> params = (HashMap)this.params[0];
            return params;
        }

        @Override
        public AccountAuthResponseData doInBackground(Object[] params) {

            HashMap<Integer, String> hashMap = (HashMap)params[0];
            AccountAuthResponseData data = this.executor.performRequest(hashMap);
            if(data == null) {
                data = new AccountAuthResponseData((String) null, (Object) null);
            }

            // Kept on the task so later callbacks, such as CreateRequestExecutor.onSuccess, can
            // read the status without the response data.
            this.response = data.response;

            return data;
        }

        @Override
        public void onPostExecute(Object param) {
            AccountAuthResponseData data = (AccountAuthResponseData)param;
            // Runs on the UI thread. Status -5 does not reach onSuccess. Instead, the saved
            // account and password are sent to requestAuth, and ReauthListener later routes the
            // outcome into the executor's onError, where it may restart this request.
            if (data.response.statusCode == -5) {

                String account = accountManager.getSavedAccount();
                String password = accountManager.getSavedPassword();

                accountManager.requestAuth(account, password, new ReauthListener(AccountAuthConnection.this, this, account));
            } else {
                this.executor.onSuccess(this, data);
            }
        }
    }

    public class RegisterResponseData {
        public final String deviceId;
        public final String pin;
        public final String token;

        public RegisterResponseData(String deviceId, String pin, String token) {
            this.deviceId = deviceId;
            this.pin = pin;
            this.token = token;
        }
    }

    public class CreateResponseData {
        public CreateResponseData(String str, String str2) {
        }
    }

    public class ListDevicesResponseData {
        public final ArrayList<RegisteredDevice> devices;

        public class RegisteredDevice {
            public String deviceId;
            public String deviceModel;
            public String createdAt;

            public RegisteredDevice(String deviceId, String deviceModel, String timestamp) {
                this.deviceId = deviceId;
                this.deviceModel = deviceModel;
                this.createdAt = timestamp;
            }
        }

        public ListDevicesResponseData() {
            devices = new ArrayList<>();
        }
    }

    public enum RequestUnregisterOperation {
        UNREGISTER_ACCOUNT,
        UNREGISTER_DEVICE,
        UNREGISTER_MANDATORILY
    }

    /**
     * Reports the fixed pair "-2" and -998 with no data, which the listener receives in place of
     * any server result.
     */
    public final void notifyCannotConnect(ConnectionResultListener taskCompletion) {
        taskCompletion.onResult("-2", -998, null);
    }

    public final boolean isIdle() {
        return this.currentTask == null || this.currentTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * Returns without starting anything when another task is still pending or running, reporting
     * -998 through notifyCannotConnect. For UNREGISTER_DEVICE and UNREGISTER_ACCOUNT, sessionToken
     * goes into the password slot, so buildParams sets both credential bits. For
     * UNREGISTER_MANDATORILY, only the target device and a signature are sent, and deviceId must
     * not be null.
     */
    public void unregister(String accountCode, String sessionToken, String deviceId, final ConnectionResultListener taskCompletion, RequestUnregisterOperation requestUnregisterOperation) {

        if (!isIdle()) {
            notifyCannotConnect(taskCompletion);
            return;
        }

        RequestExector executor = new UnregisterRequestExecutor(this, requestUnregisterOperation);
        HashMap<Integer, String> _param = new HashMap();
        if(requestUnregisterOperation == RequestUnregisterOperation.UNREGISTER_DEVICE || requestUnregisterOperation == RequestUnregisterOperation.UNREGISTER_ACCOUNT) {
            _param.put(3, deviceId);
            _param.put(0, accountCode);
            _param.put(1, sessionToken);
        }
        else if(requestUnregisterOperation == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
            // The device id bytes (default charset) are signed by sha1Sign and hex-encoded by
            // toHex. The hex result goes out under key 6 as auth_token.
            byte[] _digest = NativeMethods.sha1Sign(deviceId.getBytes());
            if(_digest == null) {
                // Without a signature no task is started, and the listener gets "L08" with status
                // -1 synchronously on the calling thread.
                taskCompletion.onResult("L08", -1, null);
                return;
            }
            String _sign = MDUtils.toHex(_digest);
            _param.put(3, deviceId);
            _param.put(6, _sign);
        }
        // Any other operation value leaves the map empty but still starts the request.
        this.currentTask = new AccountAuthConnTask().start(executor, taskCompletion, _param);
    }

    public static class RegisterRequestExecutor extends AccountAuthConnection.RequestExector {
        public final AccountAuthConnection connection;

        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = paramsMap;
            // Key 0 and key 1 also go into RegisterResponseData as deviceId and pin. Its token is
            // set only for status -116 or -115, from the body's "default" field, and is null
            // otherwise.
            String requestParams = AccountAuthConnection.buildParams(connection, 463, params);
            AccountAuthConnection object = connection;
            MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.registerUrl, requestParams);
            String deviceId = params.get(0);
            String pinMail = params.get(1);
            int code = response.statusCode;
            String systemMessageId = null;

            // Equivalent to code == -116 || code == -115.
            boolean isSystemMessage = code == -116 ? true : code == -115;

            if(isSystemMessage == true) systemMessageId = AccountAuthConnection.parseDefaultMessage(connection, response.body);
            return connection.new AccountAuthResponseData(response, connection.new RegisterResponseData(deviceId, pinMail, systemMessageId));
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            // Reports whatever status arrived, including errors, because onPostExecute only
            // diverts status -5.
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
        }

        @Override
        public void onError(String message, int code, AccountAuthConnection.AccountAuthConnTask task, boolean isLastSignIn) {
            // Status -106 re-authenticates with the account and password from this task's own
            // params rather than the saved ones, then lets ReauthListener route the result back
            // here.
            if (code == -106)
            {
                HashMap<Integer, String> params = task.getParams();
                String account = params.get(0);
                String password = params.get(1);
                this.connection.accountManager.requestAuth(account, password, new ReauthListener(this.connection, task, account));
                return;
            }
            super.onError(message, code, task, isLastSignIn);
        }

        @Override
        public boolean acceptsError(int code, String message) {
            // Rejects -103 when ReauthListener.onError asks about it; all other codes are
            // accepted.
            return code != -103;
        }

        public RegisterRequestExecutor(AccountAuthConnection connection)
        {
            // Qualified super call, needed because RequestExector is an inner class that must be
            // bound to an enclosing AccountAuthConnection.
            connection.super();
            this.connection = connection;
        }
    }

    public static class CreateRequestExecutor extends AccountAuthConnection.RequestExector {
        public final AccountAuthConnection connection;

        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> params) {
            byte[] dataByte = null;
            String createResponseData = null;

            // Key 4 must be present, because equals is called on it here and again in onError. Its
            // value "false" selects the path that decodes the response body.
            String flagStrOfUseDeviceId = params.get(4);
            String paramsStringOfUseDeviceId = params.get(0);
            String requestParams = AccountAuthConnection.buildParams(connection, 463, params);
            AccountAuthConnection object = connection;
            MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.createUrl, requestParams);

            if(flagStrOfUseDeviceId.equals("false")) {
                // Only status 0 or 101 produce decoded data. Any other status leaves the payload
                // null, and key 0 is still returned alongside it.
                if(response.statusCode == 0 || response.statusCode == 101) {
                    byte[] data = response.body;
                    byte[] keyMgvByte = connection.appVersionKey.getBytes();

                    // Each native call holds the NativeMethods class lock, and acquireMgv is
                    // balanced by releaseMgv in finally, so the native resource is released even
                    // if decoding throws.
                    synchronized (NativeMethods.class) {
                        if(data != null) {
                            try {
                                MGNativeManager.acquireMgv();
                                dataByte = NativeMethods.nativeBase64Decode(data);
                            }
                            finally {
                                MGNativeManager.releaseMgv();
                            }
                        }
                    }
                    // The decryption key is appVersionKey followed by the key 0 value. If key 0 is
                    // missing, StringBuilder appends the text "null" instead.
                    StringBuilder keyStringBuilder = new StringBuilder(connection.appVersionKey);
                    keyStringBuilder.append(paramsStringOfUseDeviceId);
                    byte[] keyByte = keyStringBuilder.toString().getBytes();

                    synchronized(NativeMethods.class) {
                        if((dataByte != null) && (keyByte != null)) {
                            try {
                                MGNativeManager.acquireMgv();
                                dataByte = NativeMethods.nativeRC4Decrypt(keyByte, dataByte);
                            }
                            finally {
                                MGNativeManager.releaseMgv();
                            }
                        }
                        else {
                            // A failed or skipped decode in the first step leaves no data, so the
                            // string stays null.
                            dataByte = null;
                        }
                    }

                    if(dataByte != null) {
                        // Decoded bytes become a String with the platform default charset.
                        createResponseData = new String(dataByte);
                    }
                }
            }
            return connection.new AccountAuthResponseData(response, connection.new CreateResponseData(paramsStringOfUseDeviceId, createResponseData));
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            // Reads the status stored on the task by doInBackground. A -5 here sends the same
            // request again on a new task instead of reporting.
            if (taskCompletion.response.statusCode == -5)
            {
                connection.currentTask = connection.new AccountAuthConnTask().restart(taskCompletion);
                return;
            }
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
        }

        @Override
        public void onError(String message, int code, AccountAuthConnection.AccountAuthConnTask task, boolean isLastSignIn) {
            // When key 4 is "true" the base rule applies. Otherwise -101 and 0 both resend the
            // request, and any other code falls through to the base rule, which still resends for
            // -110.
            HashMap<Integer, String> params = task.getParams();
            if (params.get(4).equals("true")) {
                super.onError(message, code, task, isLastSignIn);
                return;
            }
            if ((code == -101) || (code == 0))
            {
                connection.currentTask = connection.new AccountAuthConnTask().restart(task);
                return;
            }
            super.onError(message, code, task, isLastSignIn);
        }

        @Override
        public boolean acceptsError(int code, String message) {
            // Rejects -101 when ReauthListener.onError asks about it, which pairs with the resend
            // rule in onError.
            return code != -101;
        }

        public CreateRequestExecutor(AccountAuthConnection connection)
        {
            connection.super();
            this.connection = connection;
        }
    }

    public static class ActivateRequestExecutor extends AccountAuthConnection.RequestExector {
        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = paramsMap;
            AccountAuthConnection.buildParams(null, 0, params);
            throw null;
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            // Forwards the result code, status and response data to the listener.
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
        }

        protected ActivateRequestExecutor(AccountAuthConnection connection) {
            connection.super();
        }
    }

    public static class SoftDestroyRequestExecutor extends AccountAuthConnection.RequestExector {
        public final AccountAuthConnection connection;

        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = paramsMap;
            // SoftDestroy posts with base flags 5; buildParams adds the credential bits from keys
            // 0 and 1.
            String requestParams = AccountAuthConnection.buildParams(connection, 5, params);
            AccountAuthConnection object = connection;
            MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.softDestroyUrl, requestParams);
            return connection.new AccountAuthResponseData(response, null);
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            // The listener receives only the result code and status, never a payload.
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, null);
        }

        public SoftDestroyRequestExecutor(AccountAuthConnection connection)
        {
            connection.super();
            this.connection = connection;
        }
    }

    public static class PasswordResetRequestExecutor extends AccountAuthConnection.RequestExector {
        public final AccountAuthConnection connection;

        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = paramsMap;
            // Password reset posts with base flags 13 plus any credential bits from keys 0 and 1;
            // the listener is later given null data.
            String requestParams = AccountAuthConnection.buildParams(connection, 13, params);
            AccountAuthConnection object = connection;
            MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.passwordResetUrl, requestParams);
            return connection.new AccountAuthResponseData(response, null);
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion,  AccountAuthConnection.AccountAuthResponseData response) {
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, null);
        }

        public PasswordResetRequestExecutor(AccountAuthConnection connection)
        {
            connection.super();
            this.connection = connection;
        }
    }

    public static class EmailResetRequestExecutor extends AccountAuthConnection.RequestExector {
        public final AccountAuthConnection connection;

        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = paramsMap;
            // Email reset uses the same base flags 13; a new address under key 10 is sent
            // URL-encoded as NEW_EMAIL.
            String requestParams = AccountAuthConnection.buildParams(connection, 13, params);
            AccountAuthConnection object = connection;
            MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.emailResetUrl, requestParams);
            return connection.new AccountAuthResponseData(response, null);
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, null);
        }


        public EmailResetRequestExecutor(AccountAuthConnection connection)
        {
            connection.super();
            this.connection = connection;
        }
    }

    public static class DeviceRegisteredRequestExecutor extends AccountAuthConnection.RequestExector {
        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = null;
            AccountAuthConnection.buildParams(null, 13, params);
            throw null;
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, null);
        }

        protected DeviceRegisteredRequestExecutor(AccountAuthConnection connection) {
            connection.super();
        }
    }

    public static class ListDevicesRequestExecutor extends AccountAuthConnection.RequestExector {
        public final AccountAuthConnection connection;

        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = paramsMap;
            // The device list is not parsed here but in onSuccess, on the UI thread, from the raw
            // body kept in the response.
            String requestParams = AccountAuthConnection.buildParams(connection, 13, params);
            AccountAuthConnection object = connection;
            MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.listDevicesUrl, requestParams);
            return connection.new AccountAuthResponseData(response, null);
        }

        @Override
        public void onSuccess(final AccountAuthConnection.AccountAuthConnTask task, AccountAuthConnection.AccountAuthResponseData response) {
            // The body must be a JSON array of objects with device_id, device_model and
            // created_at. A null body becomes "", which makes nextValue throw JSONException. A
            // missing key stops the loop, but devices added so far are kept, and the listener is
            // always called, possibly with an empty list.
            JSONTokener tokener = new JSONTokener(response.response.body == null ? "" : new String(response.response.body));
            final AccountAuthConnection.ListDevicesResponseData listDevicesResponseData = connection.new ListDevicesResponseData();
            try
            {
                int i = 0;
                JSONArray deviceArray = (JSONArray)tokener.nextValue();
                while (i < deviceArray.length())
                {
                    JSONObject deviceObject = deviceArray.getJSONObject(i);
                    String deviceId = deviceObject.getString("device_id");
                    String deviceModel = deviceObject.getString("device_model");
                    String timestamp = deviceObject.getString("created_at");
                    listDevicesResponseData.devices.add(listDevicesResponseData.new RegisteredDevice(deviceId, deviceModel, timestamp));
                    i += 1;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            task.listener.onResult(response.response.resultCode, response.response.statusCode, listDevicesResponseData);
        }

        public ListDevicesRequestExecutor(AccountAuthConnection connection)
        {
            connection.super();
            this.connection = connection;
        }
    }

    public static class UnregisterRequestExecutor extends AccountAuthConnection.RequestExector {
        public final AccountAuthConnection connection;
        public final AccountAuthConnection.RequestUnregisterOperation requestUnregisterOperation;

        public UnregisterRequestExecutor(AccountAuthConnection connection, AccountAuthConnection.RequestUnregisterOperation requestUnregisterOperation) {
            connection.super();
            this.connection = connection;
            this.requestUnregisterOperation = requestUnregisterOperation;
        }

        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> params) {
            // The target device id under key 3 goes into the query as TARGET_DID and is also
            // returned as the payload, so the listener can tell which device the result refers to.
            String requestParams = AccountAuthConnection.buildParams(connection, 13, params);
            String targetDeviceId = params.get(3);

            AccountAuthConnection object = connection;
            MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.unregisterUrl, requestParams);

            return connection.new AccountAuthResponseData(response, targetDeviceId);
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
        }

        @Override
        public void onError(String msg, int code, AccountAuthConnection.AccountAuthConnTask task, boolean didPressOnLastAccountOnAccountList) {
            // Rebuilds a response from the message and code so the listener receives the same
            // values that onError was given, together with the key 3 device id.
            HashMap<Integer, String> params = task.getParams();
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = msg;
            response.statusCode = code;
            String targetDeviceId = params.get(3);
            // Codes other than 0 and -110 are reported directly. For 0 or -110, UNREGISTER_DEVICE
            // always resends. Other operations resend only when the flag is true, and otherwise
            // report the result with the device id.
            if(!(code == 0 || code == -110)) {
                task.listener.onResult(response.resultCode, response.statusCode, targetDeviceId);
            }
            else {
                if(requestUnregisterOperation == AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_DEVICE) {
                    connection.currentTask = connection.new AccountAuthConnTask().restart(task);
                }
                else if(!didPressOnLastAccountOnAccountList) {
                    task.listener.onResult(response.resultCode, response.statusCode, targetDeviceId);
                }
                else {
                    connection.currentTask = connection.new AccountAuthConnTask().restart(task);
                }
            }
        }
    }

    public static class UpdateRequestExecutor extends AccountAuthConnection.RequestExector {
        @Override
        public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
            HashMap<Integer, String> params = paramsMap;
            // Base flags 12 are passed to buildParams for this operation.
            AccountAuthConnection.buildParams(null, 12, params);
            throw null;
        }

        @Override
        public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
            // Forwards the result code, status and response data to the listener.
            taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
        }

        protected UpdateRequestExecutor(AccountAuthConnection connection) {
            connection.super();
        }
    }

    // Re-authenticates with the account manager and then hands the result to the task's executor
    public static class ReauthListener implements MGAccountManager.AccountManagerAuthListener {
        public final AccountAuthConnection.AccountAuthConnTask task;
        public final String account;

        public ReauthListener(AccountAuthConnection connection, AccountAuthConnection.AccountAuthConnTask task, String account) {
            this.task = task;
            this.account = account;
        }

        @Override
        public void onResult(boolean success, int errorCode, String message) {
            AccountAuthConnection.AccountAuthConnTask localTask = this.task;
            if (localTask == null) {
                return;
            }
            AccountAuthConnection.RequestExector executor = localTask.executor;
            // Error codes -17, 1 and -104 are collapsed into the pair "-1" and -999. Any other
            // code, including one that may lead onError to resend, is passed on with its own
            // message.
            if (errorCode != -17 && errorCode != 1 && errorCode != -104) {
                executor.onError(message, errorCode, localTask, account != null);
            } else {
                executor.onError("-1", -999, localTask, account != null);
            }
            // Runs after onError, so it replaces the response on the original task even when
            // onError has already started a new task with copied params.
            this.task.response = new MGConnectionManager.MGResponse();
            this.task.response.resultCode = message;
        }

        @Override
        public boolean onError(int errorCode, String message) {
            // Lets the executor that owns the pending task decide whether an authentication error
            // is accepted, through its acceptsError rule.
            return task.executor.acceptsError(errorCode, message);
        }
    }
}
