/*
 * Runs server commands over XML-RPC, either on the caller's thread or on a two-thread pool, and
 * hands results back through callbacks. Before each command, CmdExecutingRunnable makes sure a
 * device id and a session exist. When no session is stored, it fetches one with a plain HTTP(S)
 * request, then builds the XML-RPC client, whose URL embeds that session. When a command reports a
 * session error, the session is dropped and the command reruns, first replaying the last login, if
 * any, and connecting to the first environment. CallbackHandler counts outstanding executions and
 * delivers results only while the activity is alive and cancel() hasn't been called; settings,
 * device id and session live in SharedPreferences.
 */
package de.obvitix.cubeware.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.common.base.Optional;

import de.obvitix.cubeware.CubeWareClientActivity;
import de.obvitix.cubeware.MonitoredActivity;
import de.obvitix.cubeware.R;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.ConnectCmd;
import de.obvitix.cubeware.api.cmd.LoginCmd;
import de.obvitix.cubeware.api.cmd.LoginResponse;
import de.obvitix.cubeware.api.cmd.LogoutResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.caltetec.android.ErrorResponse;
import org.caltetec.android.XMLRPCClient;

public class CubeWareApi {

    public static final boolean USE_PROXY = false;
    public static final String PROXY_HOST = "10.15.100.171";
    public static final int PROXY_PORT = 8888;

    /**
     * Keys in the SharedPreferences file opened in the constructor; the session and device id
     * stored under them outlive the process, so a restarted app reuses both.
     */
    private static final String PREFS_DEFAULT_ENVIRONMENT = "default_environment";
    private static final String PREFS_DEFAULT_LANGUAGE = "default_language";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static final String PREFS_SESSION = "session";
    private static final String PREFS_SERVER = "server";
    /**
     * Sent as the pv query parameter when a session is requested, as in udid=<device id>&pv=22.
     */
    private static final String PROTOCOL_VERSION = "22";

    private final MonitoredActivity mActivity;
    private final boolean mUseSSL;
    private final int mPort;
    private final boolean mIsASPServer;

    /**
     * Set each time a LoginCmd is run, before its result is known; loginAndConnect replays it
     * after a session loss.
     */
    private Optional<LoginCmd> mLastLoginCommand = Optional.absent();

    /**
     * In-memory session, absent until run() acquires one and again after clearSession().
     * buildApiUrl embeds it, so its state decides the URL of every client created afterwards.
     */
    private Optional<String> mSession = Optional.absent();

    /**
     * At most two asynchronous commands run at once; further submissions wait in the pool's queue.
     */
    private final ExecutorService mApiExecutor = Executors.newFixedThreadPool(2);

    /**
     * Held while a command looks for a session and acquires one, so commands running at once
     * share a single session and client.
     */
    private final Object mSessionLock = new Object();

    public interface ApiCmd {
        ApiResult execute(CubeWareApi api, ErrorCallback errorCallback);
    }

    public interface CubeWareApiCallback {

        void onSuccess(ApiResult result);

        void onError(String errorMsg);
    }

    public interface ErrorCallback {

        void onError(ErrorResponse response);

        void onError(int stringResourceId);

        /**
         * @param errorMsg message that should be shown to the user.
         */
        void onError(String errorMsg);
    }

    /**
     * Receives activity lifecycle events, registered in the constructor, and funnels every success
     * and error so the execution count and delivery rules stay in one place.
     */
    private final CallbackHandler mCallbackHandler = new CallbackHandler();

    /**
     * Replaced in run() whenever a new session is acquired; commands reach it through
     * getXMLRPCClient().
     */
    private XMLRPCClient mClient = null;
    private String mDeviceId;
    private SharedPreferences mPrefs = null;
    /**
     * Incremented by both execute methods and decremented by CallbackHandler when a command ends
     * in a reported success or error; isExecuting() reads it.
     */
    private final AtomicInteger mExecutionCount = new AtomicInteger();
    private String mLastErrorMsg;
    /**
     * Set by a session error in the command's error callback and cleared in run() just before the
     * replayed login.
     */
    private boolean mReconnectWhenSessionIsLost = false;
    /**
     * Changed on the delivery path of CallbackHandler.onSuccess, and set false at once on any
     * session error.
     */
    private boolean mIsLoggedIn = false;
    /**
     * Reset to false by each new execute call, which also lifts suppression for commands still
     * running from before.
     */
    private boolean mIsCanceled = false;

    /**
     * Registering the handler lets deliveries stop once the activity is destroyed; preferences are
     * kept in a private file named after this class.
     */
    public CubeWareApi(MonitoredActivity activity, boolean useSSL, int port, boolean isASPServer) {
        this.mActivity = activity;
        this.mActivity.addLifeCycleListener(mCallbackHandler);
        this.mPrefs = activity.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        this.mUseSSL = useSSL;
        this.mPort = port;
        this.mIsASPServer = isASPServer;
    }

    /**
     * The URL comes from buildApiUrl(), so mSession must already hold the new session, as run()
     * ensures. Both timeouts are 60 seconds.
     */
    private XMLRPCClient createNewClient(String session) {
        XMLRPCClient client = new XMLRPCClient(buildApiUrl(), mPort, mPort);
        final HttpParams httpParams = client.getHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_MS);
        return client;
    }

    /**
     * Values stored here are read back by getDefaultEnv() and getDefaultLanguage(), which return
     * null until this has been called.
     */
    public void saveDefaultConnectParameters(final String defaultEnvironment, final String defaultLanguage) {

        final Editor editor = mPrefs.edit();
        editor.putString(PREFS_DEFAULT_ENVIRONMENT, defaultEnvironment);
        editor.putString(PREFS_DEFAULT_LANGUAGE, defaultLanguage);
        editor.commit();
    }

    public String getDefaultEnv() {
        return mPrefs.getString(PREFS_DEFAULT_ENVIRONMENT, null);
    }

    public String getDefaultLanguage() {
        return mPrefs.getString(PREFS_DEFAULT_LANGUAGE, null);
    }

    /**
     * @return Returns the result on success or null if the call failed. Call {@link CubeWareApi#getLastErrorMsg()}
     * method to get the error message when this method returns null.
     */
    public ApiResult execute(final ApiCmd cmd) {
        // Runs the command on the calling thread with isAsync false, so CallbackHandler invokes
        // SynchronousCallback inline and its fields are set by the time run() returns. If the
        // activity has been destroyed or cancel() is called meanwhile, neither callback fires, and
        // this returns null with a null error message.
        ApiResult result = null;
        mExecutionCount.incrementAndGet();
        mIsCanceled = false;
        final SynchronousCallback callback = new SynchronousCallback();
        final CmdExecutingRunnable runnable = new CmdExecutingRunnable(cmd, callback, false);
        runnable.run();
        if (callback.getResult() != null) {
            result = callback.getResult();
        } else {
            mLastErrorMsg = callback.getErrorMsg();
        }
        return result;
    }

    /**
     * @return The error message of the failed method call. Note the error is set to null after this method was
     * called.
     */
    public String getLastErrorMsg() {
        final String result = mLastErrorMsg;
        mLastErrorMsg = null;
        return result;
    }

    /**
     * Suppresses the callbacks of all running tasks. The ThreadPool isn't canceled.
     */
    public void cancel() {
        mIsCanceled = true;
    }

    /**
     * This method executes the command asynchronously and adds tasks to a fixed size thread pool. The callback
     * methods are called on the ui thread if the corresponding activity is alive, otherwise no callback
     * will be called!
     *
     * @param cmd      ApiCmd to execute asynchronously
     * @param callback Callback which will be executed on UI Thread on success (if the activity is alive) or
     *                 on error
     */
    public synchronized void execute(final ApiCmd cmd, final CubeWareApiCallback callback) {
        // Only the submission is synchronized; the command itself runs on a pool thread, and its
        // callbacks are posted to the UI thread through runOnUiThread.
        mExecutionCount.incrementAndGet();
        mIsCanceled = false;
        final CmdExecutingRunnable runnable = new CmdExecutingRunnable(cmd, callback, true);
        // Each runnable counts its own session retries, so every command gets its own budget.
        mApiExecutor.submit(runnable);
    }

    /**
     * True while any command started through either execute method has not yet ended in a reported
     * success or error.
     */
    public boolean isExecuting() {
        return mExecutionCount.get() > 0;
    }

    public XMLRPCClient getXMLRPCClient() {
        return mClient;
    }

    private String buildApiUrl() {
        final String serverUri = getServerUri();
        final String protocol = (mUseSSL) ? "https://" : "http://";

        StringBuilder sb = new StringBuilder();
        sb.append(protocol).append(serverUri).append(":").append(mPort).append("/CubewareBI/");

        if (mIsASPServer) {
            if (mSession.isPresent()) {
                sb.append("(S(");
                sb.append(mSession.get());
                sb.append("))/");
            }
            sb.append("mobile.aspx");
        } else {
            sb.append("mobile.jsp");
            if (mSession.isPresent()) {
                sb.append(";jsessionid=");
                sb.append(mSession.get());
            }
        }
        return sb.toString();
    }

    /**
     * The id is created once as a random UUID and persisted, so later calls and later app runs
     * send the same udid.
     */
    private String checkDeviceId(final SharedPreferences prefs) {
        String id;
        if (prefs.contains(PREFS_DEVICE_ID)) {
            id = prefs.getString(PREFS_DEVICE_ID, null);
        } else {
            id = createDeviceId();
            final Editor editor = prefs.edit();
            editor.putString(PREFS_DEVICE_ID, id);
            editor.commit();
        }
        return id;
    }

    public String getServerUri() {
        return mPrefs.getString(PREFS_SERVER, null);
    }

    /**
     * Dropping the session forces the next command to request a fresh one from the new server and
     * rebuild the client.
     */
    public void setServerUri(final String server) {
        final Editor editor = mPrefs.edit();
        editor.putString(PREFS_SERVER, server);
        editor.commit();
        clearSession();
    }

    private void saveSession(final SharedPreferences prefs, final String session) {
        final Editor editor = prefs.edit();
        editor.putString(PREFS_SESSION, session);
        editor.commit();
    }

    /**
     * Clears both the persisted copy and the in-memory one; removing only mSession would let
     * checkAndGetSession reload the old value from preferences.
     */
    private void clearSession() {
        final Editor editor = mPrefs.edit();
        editor.remove(PREFS_SESSION);
        editor.commit();
        mSession = Optional.absent();
    }

    /**
     * A stored session is reused without asking the server; a new one is requested only when none
     * is stored. Returns null when that request fails, after the error has been reported.
     */
    private String checkAndGetSession(final SharedPreferences prefs, final String deviceId, ErrorCallback errorCallback) {
        final String session;
        if (prefs.contains(PREFS_SESSION)) {
            session = prefs.getString(PREFS_SESSION, null);
        } else {
            session = getNewSession(deviceId, errorCallback);
        }
        return session;
    }

    /**
     * Only valid once a session is present; Guava's Optional.get throws when it is absent.
     */
    public String getSession() {
        return mSession.get();
    }

    private String createDeviceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Requests a new session id from the server
     */
    private String getNewSession(final String deviceId, final ErrorCallback errorCallback) {
        String session = null;

        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // These are system properties, so they apply to all HttpURLConnection use in the
            // process.
            System.setProperty("http.keepAlive", "false");
            System.setProperty("http.agent", "");

            // run() calls this only while mSession is absent, so the URL built next carries no
            // session part, as in .../mobile.jsp?udid=<id>&pv=22.
            final String query = String.format("udid=%s&pv=%s", deviceId, PROTOCOL_VERSION);
            final String urlString = buildApiUrl();
            final URL url = new URL(urlString + "?" + query);
            Log.i(DEBUG_TAG, "trying to get session from " + url.toString());
            // HTTPS connections go through the process-wide socket factory installed by
            // installTlsSocketFactory() and the host name check in DEFAULT_HOSTNAME_VERIFIER.
            if (url.getProtocol().toLowerCase().equals("https")) {
                installTlsSocketFactory();
                final HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // create request
            conn.setRequestProperty("User-Agent", "CubewareBI");
            conn.setRequestProperty("Accept-Language", "de-de");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            //create Session
            if (conn.getContentEncoding() != null && conn.getContentEncoding().equals("gzip")) {
                in = new GZIPInputStream(conn.getInputStream());
            } else {
                in = conn.getInputStream();
            }

            // The body is an XML-RPC response; when this returns null, a parse failure or fault
            // has already been reported.
            session = readSessionFromXMLRPCResponse(in, errorCallback);

        } catch (MalformedURLException e) {
            errorCallback.onError(R.string.internal_error);
        } catch (IOException e) {
            try {
                // An HTTP error status surfaces as an IOException from getInputStream; the status
                // and the server's error body are read so the user sees the server's own text.
                final int code = conn.getResponseCode();
                Log.i(LOG_TAG, "Respone Code = " + code);
                final InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.i(LOG_TAG, sb.toString());
                    errorCallback.onError(sb.toString());
                    // the server's error text was reported, skip the generic message
                    return null;
                }
            } catch (IOException e1) {
                // fall back to the message of the original exception
            }
            // Reached when there is no error body or reading it failed; the exception message
            // becomes the reported error.
            errorCallback.onError(e.getMessage());
        } finally {
            // Runs on every path, including the early return after an error body, so the stream
            // and connection are released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    /* nothing to do here */
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return session;
    }

    /**
     * Expects methodResponse, then params, param and value, then a child element whose text holds
     * the session after an equals sign. A fault, any other element, or a parse or read error
     * reports server_error and returns null.
     */
    private String readSessionFromXMLRPCResponse(final InputStream in, ErrorCallback errorCallback) {
        String sessionString = null;
        try {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            Reader reader = new InputStreamReader(new BufferedInputStream(in));

            pullParser.setInput(reader);
            pullParser.nextTag();
            pullParser.require(XmlPullParser.START_TAG, null, "methodResponse");
            pullParser.nextTag();
            String tag = pullParser.getName();
            if (tag.equals("params")) {
                pullParser.nextTag();
                pullParser.require(XmlPullParser.START_TAG, null, "param");
                pullParser.nextTag();
                pullParser.require(XmlPullParser.START_TAG, null, "value");
                pullParser.nextTag();
                final String str = pullParser.nextText();
                // split takes the piece between the first and second equals sign; for the text
                // sid=abc the session is abc.
                sessionString = str.split("=")[1];
            } else if (tag.equals("fault")) {
                errorCallback.onError(R.string.server_error);
            } else {
                errorCallback.onError(R.string.server_error);
            }
        } catch (XmlPullParserException e) {
            errorCallback.onError(R.string.server_error);
        } catch (IOException e) {
            errorCallback.onError(R.string.server_error);
        }
        return sessionString;
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    // checks host names with the platform's default verifier
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        // Looks up the default verifier on each call, so whichever default is set at verification
        // time is used.
        public boolean verify(final String hostname, final SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Installs a TLS socket factory that validates server certificates against the platform's trust store
     */
    private static void installTlsSocketFactory() {
        // Install a TLS context using the platform's default trust managers
        try {
            // Passing null key and trust managers makes the context use the platform defaults. The
            // factory becomes the default for every HttpsURLConnection opened later in the
            // process; on failure the stack trace is printed and the previous default stays.
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity liveness starts true and is cleared only on destroy; create and start set it again,
     * and stop leaves it unchanged.
     */
    private class CallbackHandler implements MonitoredActivity.LifeCycleListener {
        private boolean mIsActivityAlive = true;

        /**
         * Decrements the execution count even when delivery is suppressed, so isExecuting() still
         * falls to false. Async calls come from pool threads and are posted to the UI thread; sync
         * calls run the callback inline.
         */
        private void onError(final ErrorResponse response, final CubeWareApiCallback callback, final boolean isAsync) {
            Log.i("lock", "onError");
            mExecutionCount.decrementAndGet();
            if (mIsActivityAlive && !mIsCanceled) {
                final Runnable runnable = new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onError(response.getDescription());
                        }
                    }
                };
                if (isAsync) {
                    mActivity.runOnUiThread(runnable);
                } else {
                    runnable.run();
                }
            }
        }

        /**
         * The login flag is updated inside the delivered runnable, so when delivery is suppressed,
         * a login or logout result leaves mIsLoggedIn unchanged.
         */
        private void onSuccess(final CubeWareApiCallback callback, final ApiResult result, final boolean isAsync) {
            mExecutionCount.decrementAndGet();
            Log.i("lock", "onSuccess");
            if (mIsActivityAlive && !mIsCanceled) {
                final Runnable runnable = new Runnable() {
                    public void run() {
                        if (result instanceof LoginResponse) {
                            mIsLoggedIn = true;
                        } else if (result instanceof LogoutResponse) {
                            mIsLoggedIn = false;
                        }
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                };
                if (isAsync) {
                    mActivity.runOnUiThread(runnable);
                } else {
                    runnable.run();
                }
            }
        }

        public void onActivityCreated(final MonitoredActivity activity) {
            mIsActivityAlive = true;
        }

        public void onActivityDestroyed(final MonitoredActivity activity) {
            mIsActivityAlive = false;
        }

        public void onActivityStarted(final MonitoredActivity activity) {
            mIsActivityAlive = true;
        }

        public void onActivityStopped(final MonitoredActivity activity) {
            // empty
        }
    }

    /**
     * Carries one command and its callback; mRetryCount belongs to the instance, so the recursive
     * run() after a session error shares the same count.
     */
    private class CmdExecutingRunnable implements Runnable {

        private final ApiCmd mCmd;
        private final CubeWareApiCallback mCallback;
        final boolean mIsAsync;
        private int mRetryCount = 0;

        public CmdExecutingRunnable(final ApiCmd cmd, final CubeWareApiCallback callback, final boolean isAsync) {
            this.mCmd = cmd;
            this.mCallback = callback;
            this.mIsAsync = isAsync;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {

            // Device id and session setup happen under the lock so two pool threads can't both
            // request a session; the command itself runs outside it.
            synchronized (mSessionLock) {
                if (mDeviceId == null) {
                    mDeviceId = checkDeviceId(mPrefs);
                }

                if (!mSession.isPresent()) {
                    ErrorCallback errorCallback = new ErrorCallback() {
                        @Override
                        public void onError(ErrorResponse response) {
                            mCallbackHandler.onError(response, mCallback, mIsAsync);
                        }

                        @Override
                        public void onError(int stringResourceId) {
                            // Create an ErrorResponse without an error code
                            String errorMsg = mActivity.getString(stringResourceId);
                            ErrorResponse response = new ErrorResponse(null, errorMsg);
                            mCallbackHandler.onError(response, mCallback, mIsAsync);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            // Create an ErrorResponse without an error code
                            ErrorResponse response = new ErrorResponse(null, errorMsg);
                            mCallbackHandler.onError(response, mCallback, mIsAsync);
                        }
                    };
                    // After clearSession() nothing is stored, so this requests a new session from
                    // the server; on a fresh start it reuses the persisted one.
                    mSession = Optional.fromNullable(checkAndGetSession(mPrefs, mDeviceId, errorCallback));

                    if (!mSession.isPresent()) {
                        return; // Abort if we don't have a session
                    }

                    // Persisting lets a later app start reuse the session; the client is rebuilt
                    // because its URL embeds the session.
                    saveSession(mPrefs, mSession.get());
                    mClient = createNewClient(mSession.get());
                    mClient.setSerializer(new CockpitSerializer());
                    // Set only by a session error on an earlier attempt. The user is logged in again
                    // with the last login command before the current command is retried.
                    // A failed login or connect has already reported its error, so the command ends.
                    if (mReconnectWhenSessionIsLost && mLastLoginCommand.isPresent()) {
                        mReconnectWhenSessionIsLost = false;
                        if (!loginAndConnect(mLastLoginCommand.get())) {
                            return;
                        }
                    }
                }
            }

            // Recorded before execution, so even a login that then fails becomes the command
            // replayed after a session loss.
            if (mCmd instanceof LoginCmd) {
                mLastLoginCommand = Optional.of((LoginCmd) mCmd);
            }

            // do the actual magic
            final ApiResult result = mCmd.execute(CubeWareApi.this, new ErrorCallback() {
                @Override
                public void onError(ErrorResponse response) {
                    // A session error means the server no longer accepts the session, so the user
                    // counts as logged out at once.
                    if (response.isSessionError()) {
                        mIsLoggedIn = false;
                    }
                    // Example: the first three session errors raise mRetryCount to 1, 2 and 3,
                    // each clearing the session and rerunning this command, which reacquires a
                    // session and replays the last login. A fourth session error is reported to
                    // the callback.
                    if (response.isSessionError() && mRetryCount < MAX_SESSION_RETRIES) {
                        mRetryCount++;
                        mReconnectWhenSessionIsLost = true;
                        clearSession();
                        run();
                    } else {
                        mCallbackHandler.onError(response, mCallback, mIsAsync);
                    }
                }

                // Errors given as resource ids or plain text carry no error code and are never
                // retried.
                @Override
                public void onError(int stringResourceId) {
                    // Create an ErrorResponse without an error code
                    String errorMsg = mActivity.getString(stringResourceId);
                    ErrorResponse response = new ErrorResponse(null, errorMsg);
                    mCallbackHandler.onError(response, mCallback, mIsAsync);
                }

                @Override
                public void onError(String errorMsg) {
                    // Create an ErrorResponse without an error code
                    ErrorResponse response = new ErrorResponse(null, errorMsg);
                    mCallbackHandler.onError(response, mCallback, mIsAsync);
                }
            });
            if (result != null) {
                mCallbackHandler.onSuccess(mCallback, result, mIsAsync);
            }
            Log.i("lock", "run end");
        }

        /**
         * Replays the stored login, then connects to the first environment in the login response
         * using its default language. Returns false when either step fails; the error has then
         * gone to this command's callback, so run() stops without executing the command.
         */
        private boolean loginAndConnect(LoginCmd loginCmd) {
            ErrorCallback errorCallback = new ErrorCallback() {
                @Override
                public void onError(String errorMsg) {
                    // Create an ErrorResponse without an error code
                    ErrorResponse response = new ErrorResponse(null, errorMsg);
                    mCallbackHandler.onError(response, mCallback, mIsAsync);
                }

                @Override
                public void onError(int stringResourceId) {
                    // Create an ErrorResponse without an error code
                    String errorMsg = mActivity.getString(stringResourceId);
                    ErrorResponse response = new ErrorResponse(null, errorMsg);
                    mCallbackHandler.onError(response, mCallback, mIsAsync);
                }

                @Override
                public void onError(ErrorResponse error) {
                    // simply forward errors
                    mCallbackHandler.onError(error, mCallback, mIsAsync);
                }
            };
            LoginResponse loginResponse = (LoginResponse) mLastLoginCommand.get().execute(CubeWareApi.this, errorCallback);
            if (loginResponse == null) {
                return false;
            }

            String lang = loginResponse.getDefaultLanguage().getName();
            String envName = loginResponse.getEnvironments().get(0).getEnvironmentName();
            ConnectCmd cmd = new ConnectCmd(envName, lang);
            return cmd.execute(CubeWareApi.this, errorCallback) != null;
        }
    }

    /**
     * Used only by the synchronous execute; since isAsync is false there, its fields are written
     * on the calling thread.
     */
    private static class SynchronousCallback implements CubeWareApiCallback {

        private ApiResult mResult;
        private String mError;

        @Override
        public void onSuccess(final ApiResult result) {
            this.mResult = result;
        }

        @Override
        public void onError(final String msg) {
            this.mError = msg;
        }

        /**
         * @return the result
         */
        public ApiResult getResult() {
            return mResult;
        }

        public String getErrorMsg() {
            return mError;
        }

    }

    /**
     * Connection and read timeouts for the XML-RPC client, 60 seconds each.
     */
    private static final int CONNECTION_TIMEOUT_MS = 60000;
    private static final int SOCKET_TIMEOUT_MS = 60000;
    /**
     * Number of times one command may drop its session and rerun after session errors.
     */
    private static final int MAX_SESSION_RETRIES = 3;

    /**
     * Tag for the session-request log line; the other log lines here use LOG_TAG or the literal
     * tag lock.
     */
    private static final String DEBUG_TAG = CubeWareApi.class.getSimpleName();

    /**
     * log tag, named after the client activity
     */
    public static final String LOG_TAG = CubeWareClientActivity.class.getSimpleName();
}
