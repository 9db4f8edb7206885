/*
 * Hosts the report viewer: a render view whose root layer is a grid layer, a painting overlay on
 * top, and a set of managed dialogs that take the user from login to environment choice and then
 * to browsing, filtering, exporting and acting on reports. onCreate builds the API client from the
 * connection preferences and opens a login dialog. A successful connect passes the response to
 * startViewingReports, which gives the grid layer a data source. Most full-screen dialogs pause
 * the render view in onPrepareDialog and resume it in their dismiss listeners. Those listeners
 * also settle the orientation changes counted in mReloadPending while the view was paused.
 * Painting mode uses the same pause and resume pairing through startPainting and stopPainting.
 */
package de.obvitix.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import de.obvitix.cubeware.CubewareDataSource;
import de.obvitix.cubeware.DeviceConfiguration;
import de.obvitix.cubeware.MonitoredActivity;
import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.CubeWareApiCallback;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.ConnectResponse;
import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.cubeware.api.cmd.LoginResponse;
import de.obvitix.cubeware.api.cmd.LogoutCmd;
import de.obvitix.cubeware.api.model.Environment;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Language;
import de.obvitix.cubeware.api.model.NavigatorObject;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.cubeware.table.GetTableEventsResultData;
import de.obvitix.dialogs.ActionDialog;
import de.obvitix.dialogs.EnvironmentDialog;
import de.obvitix.dialogs.ErrorDialog;
import de.obvitix.dialogs.FilterDialog;
import de.obvitix.dialogs.LoginDialog;
import de.obvitix.dialogs.LoginDialog.OnLoginListener;
import de.obvitix.dialogs.LogoutDialog;
import de.obvitix.dialogs.NavigationDialog;
import de.obvitix.dialogs.PDFDialog;
import de.obvitix.dialogs.PreferenceDialog;
import de.obvitix.dialogs.ShareAppsDialog;
import de.obvitix.dialogs.TableEventsDialog;
import de.obvitix.dialogs.TransactionDialog;
import de.obvitix.layers.GridLayer;
import de.obvitix.media.DataSource.ReasonForLoading;
import de.obvitix.painting.PaintingCanvas;
import de.obvitix.painting.PaintingToolbar;
import de.obvitix.painting.PaintingToolboxDialog;

import java.util.ArrayList;
import java.util.List;

public final class Gallery extends MonitoredActivity {

    private static final String TAG = "obvitix.cubeware";

    /**
     * Dialog ids passed to showDialog. The framework builds each dialog once through
     * onCreateDialog and reuses it until removeDialog is called for that id. It calls
     * onPrepareDialog before every show.
     */
    public final static int NAV_DIALOG = 0;
    public final static int LOGIN_DIALOG = 1;
    public final static int ENVIRONMENT_DIALOG = 2;
    public final static int ERROR_DIALOG = 3;
    public final static int LOGOUT_DIALOG = 4;
    public final static int FILTER_DIALOG = 5;
    public final static int PREFERENCE_DIALOG = 6;
    public final static int PDF_DIALOG = 7;
    public final static int INSTANT_LOGIN_DIALOG = 8;
    public final static int REPORT_ACTION_DIALOG = 9;
    public final static int PAINTING_TOOLBOX_DIALOG = 10;
    public final static int TABLE_EVENTS_DIALOG = 11;
    public final static int SHARE_APPS_DIALOG = 12;
    public final static int TRANSACTION_DIALOG = 13;

    public static final int SHARE_APP_MARKET = 99;

    /**
     * Intent and bundle keys. EXTRA_USERNAME is read from the launching intent in onCreate and is
     * also carried in the args of both login dialogs.
     */
    public static final String EXTRA_USERNAME = "username";

    public static final String EXTRA_REPORT_ID = "report_id";

    public static final String EXTRA_IMAGE_ID = "image_id";

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_BASE_64 = "base_64";

    public static final String EXTRA_FILTER = "filter";

    public static final String EXTRA_TABLE_EVENTS = "table_events";

    /**
     * Error dialog argument: when it is true and login is not forced, cancelling the error reloads
     * the current report.
     */
    public static final String BUNDLE_DO_RELOAD = "do_reload";

    public static final String BUNDLE_MSG = "msg";

    /**
     * Error dialog argument. An absent key counts as true, so only an explicit false sends the
     * user back to the login dialog when the error is cancelled.
     */
    public static final String BUNDLE_DO_NOT_FORCE_LOGIN = "no_force_login";

    /**
     * Carry the login response's environments and languages from onLoginSuccess into the
     * environment dialog's args.
     */
    private static final String BUNDLE_ENVS = "environments";

    private static final String BUNDLE_LANGS = "languages";

    private RenderView mRenderView = null;

    private GridLayer mGridLayer;

    private CubeWareApi mApi;
    /**
     * Root navigator objects and environment name from the last successful connect. The navigation
     * dialog reads them when it is built.
     */
    private List<NavigatorObject> mRootNavigationList;
    private String mEnvironmentName;
    /**
     * Created with the no-argument constructor during construction, so it posts to the looper of
     * the thread that creates the activity. getHandler exposes it to other classes.
     */
    private final Handler mHandler = new Handler();

    /**
     * Whether the activity was paused
     */
    private boolean mPause;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Pixel density of the device
     */
    public static float PIXEL_DENSITY = 0;

    /**
     * Physical pixels per inch along each axis of the default display. They are filled together
     * with PIXEL_DENSITY in onCreate.
     */
    public static float XDPI;

    public static float YDPI;

    /**
     * How many orientation changes are pending a reload
     */
    private int mReloadPending = 0;

    private PaintingCanvas mPaintingCanvas;

    private PaintingToolbar mPaintingToolbar;

    public enum PaintingState {
        INIT, PAINTING, NO_PAINTING
    }

    /**
     * INIT until painting first starts. startPainting clears the canvas only from NO_PAINTING, so
     * the first session keeps whatever the canvas holds and every later session starts blank.
     */
    private PaintingState mPaintingState;

    /**
     * Get the width of a grid item from the resources
     * @param c
     *            the resources of this context will be used to retrieve width
     */
    public static int getGridWidth(Context c) {
        return c.getResources().getDimensionPixelSize(R.dimen.thumb_width);
    }

    /**
     * Get the height of a grid item from the resources
     * @param c
     *            the resources of this context will be used to retrieve height
     */
    public static int getGridHeight(Context c) {
        return c.getResources().getDimensionPixelSize(R.dimen.thumb_height);
    }

    /**
     * Get the horizontal spacing of a grid item from the resources
     * @param c
     *            the resources of this context will be used to retrieve spacing
     */
    public static int getGridSpacingX(Context c) {
        return c.getResources().getDimensionPixelSize(R.dimen.grid_spacing_x);
    }

    /**
     * Get the vertical spacing of a grid item from the resources
     * @param c
     *            the resources of this context will be used to retrieve spacing
     */
    public static int getGridSpacingY(Context c) {
        return c.getResources().getDimensionPixelSize(R.dimen.grid_spacing_y);
    }

    /**
     * Spacing for the fullscreen layout, read like the grid values as a pixel size from the
     * dimension resources of the given context.
     */
    public static int getFullscreenSpacingX(Context c) {
        return c.getResources().getDimensionPixelSize(
                R.dimen.fullscreen_spacing_x);
    }

    public static int getFullscreenSpacingY(Context c) {
        return c.getResources().getDimensionPixelSize(
                R.dimen.fullscreen_spacing_y);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceConfiguration.init(this);

        // FIXME read pixel density from DeviceConfiguration
        if (PIXEL_DENSITY == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            PIXEL_DENSITY = metrics.density;

            // FIXME read DPI values from the DeviceConfiguration
            XDPI = metrics.xdpi;
            YDPI = metrics.ydpi;
        }

        setContentView(R.layout.gallery);
        boolean isSsl = PreferenceHelper.isSslCommunication(this);

        // The port follows the chosen transport: the SSL port preference when SSL is on, the HTTP
        // port otherwise.
        int port;
        if (isSsl) {
            port = PreferenceHelper.getSslPort(this);
        } else {
            port = PreferenceHelper.getHttpPort(this);
        }
        boolean isASP = PreferenceHelper.isASPServer(this);
        mApi = new CubeWareApi(this, isSsl, port, isASP);
        mRenderView = (RenderView) findViewById(R.id.renderView);
        mRenderView.setZOrderOnTop(false);
        int width = getGridWidth(this);
        int height = getGridHeight(this);
        // The grid layer is sized from the thumbnail dimensions and installed as the render view's
        // root layer, so everything the render view draws goes through it.
        mGridLayer = new GridLayer(this, width, height, mRenderView);
        mRenderView.setRootLayer(mGridLayer);
        boolean showNoLogin = false;
        // onSaveInstanceState always stores true under this key. An activity recreated from saved
        // state therefore skips the login dialogs, and only a fresh launch shows one.
        if (savedInstanceState != null) {
            showNoLogin = savedInstanceState.getBoolean("showNoLogin");
        }
        if (!showNoLogin) {

            // handle new login url

            Intent intent = getIntent();
            String username = intent.getStringExtra(EXTRA_USERNAME);

            Bundle b = new Bundle(1);
            b.putString(EXTRA_USERNAME, username);

            // A username in the launching intent opens the instant login, which connects in one
            // step. Otherwise the plain login runs and leads on to the environment dialog. Both
            // receive the same bundle, which holds a null username in the second case.
            if (username != null) {
                showDialog(INSTANT_LOGIN_DIALOG, b);
            } else {
                showDialog(LOGIN_DIALOG, b);
            }

        }

        mPaintingCanvas = (PaintingCanvas) findViewById(R.id.painting_canvas);
        mPaintingToolbar = (PaintingToolbar) findViewById(R.id.painting_toolbar);
        mPaintingToolbar.setClickListener(this);
        // The painting views come from the layout and start in INIT. The toolbar gets this
        // activity as its click listener.
        mPaintingState = PaintingState.INIT;
        Log.i(TAG, "onCreate");
    }

    public PaintingCanvas getPaintingCanvas() {
        return mPaintingCanvas;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TODO save reports
        outState.putBoolean("showNoLogin", true);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Log.i("Gallery", "onpreparedialog");
        // Runs before every show of a managed dialog, including reused ones, so per-show resets
        // belong here rather than in onCreateDialog.
        switch (id) {
        case LOGIN_DIALOG:

        {
            // A reused login dialog would reopen on whatever page it was closed on. Flipping back
            // to the first child makes it always start at the first page.
            ViewFlipper v = (ViewFlipper) dialog.findViewById(R.id.switcher);
            if (v != null) {
                v.setDisplayedChild(0);
            }
        }

            break;

        case ENVIRONMENT_DIALOG:
        {
            ViewFlipper v = (ViewFlipper) dialog.findViewById(R.id.switcher);
            if (v != null) {
                v.setDisplayedChild(0);
            }
        }
            break;

        case NAV_DIALOG:

            // While these dialogs are shown the render view is paused. Their dismiss listeners in
            // onCreateDialog balance this with onResumeDestroyNoContext.
            mRenderView.onPauseDestroyNoContext();
            break;

        case LOGOUT_DIALOG:

        {
            ViewSwitcher v = (ViewSwitcher) dialog.findViewById(R.id.switcher);
            if (v != null) {
                v.setDisplayedChild(0);
            }
        }
            break;

        case FILTER_DIALOG:
            mRenderView.onPauseDestroyNoContext();
            break;

        case PREFERENCE_DIALOG:

            mRenderView.onPauseDestroyNoContext();

            break;

        case TABLE_EVENTS_DIALOG:
            mRenderView.onPauseDestroyNoContext();
            break;

        case SHARE_APPS_DIALOG:
            mRenderView.onPauseDestroyNoContext();
            break;
        case TRANSACTION_DIALOG:
            mRenderView.onPauseDestroyNoContext();
            break;

        }
    }

    /**
     * Runs once per id until removeDialog is called. args are those of the first showDialog call
     * for that id, so dialogs whose content depends on args or on the current report are removed
     * on close rather than only dismissed.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        // return our dialogs here
        Log.i("Gallery", "oncreatedialog");
        Dialog d = null;
        switch (id) {
        case NAV_DIALOG:

            d = NavigationDialog.createDialog(this, mApi,
                    mRootNavigationList, mEnvironmentName,
                    new NavigationDialog.OnClickReportListener() {

                        public void onReportClicked(KRNLGuid reportId) {
                            // Opening a new report fetches it for the current orientation, so the
                            // rotations counted so far need no further reload.
                            mReloadPending = 0;
                            mGridLayer.loadReport(reportId, ReasonForLoading.OPEN);
                            dismissDialog(id);
                        }

                        public void onError(final String msg) {
                            // Wrapped in runOnUiThread so showDialog runs on the UI thread,
                            // whichever thread reports the error. The error dialog opened here
                            // does not force a new login.
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    Bundle b = new Bundle(1);
                                    b.putString(BUNDLE_MSG, msg);
                                    b.putBoolean(BUNDLE_DO_NOT_FORCE_LOGIN, true);
                                    showDialog(ERROR_DIALOG, b);
                                }
                            });

                        }
                    });
            d.setOnDismissListener(new OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    if (mRenderView != null) {
                        synchronized (mRenderView) {
                            mRenderView.onResumeDestroyNoContext();
                        }
                        // The count is settled by its parity. Example: two rotations counted while
                        // the dialog was open give 2 % 2 == 0, so the screen is back in its old
                        // orientation and reloadUI(false, ...) only repaints. Three rotations give
                        // 1, and the report is fetched again.
                        if (mReloadPending > 0) {
                            reloadUI(mReloadPending % 2 == 1,
                                    ReasonForLoading.CONFIG_CHANGE);
                            mReloadPending = 0;
                        } else {
                            mGridLayer.markDirty(15);
                        }
                    }
                }
            });

            break;

        case LOGIN_DIALOG:

            // The username comes from the args of the first show only. A reused login dialog keeps
            // the name it was built with.
            String username = null;
            if (args != null) {
                username = args.getString(EXTRA_USERNAME);
            }
            d = LoginDialog.createDialog(this, username, mApi,
                    new OnLoginListener() {

                        public void onLoginSuccess(LoginResponse response) {
                            Bundle b = new Bundle();
                            b.putParcelableArrayList(BUNDLE_ENVS,
                                    response.getEnvironments());
                            b.putParcelableArrayList(BUNDLE_LANGS,
                                    response.getLanguages());
                            // Login is dismissed, not removed, so the same dialog can be shown
                            // again if the environment choice is aborted.
                            dismissDialog(LOGIN_DIALOG);
                            showDialog(ENVIRONMENT_DIALOG, b);
                        }

                        public void onLoginAbort() {
                            finish();
                        }
                    });
            break;

        case ENVIRONMENT_DIALOG:

            // Both lists must be present in args, as put there by onLoginSuccess. Each login
            // builds this dialog anew, because onConnectSuccess and onConnectAbort both remove it.
            ArrayList<Environment> envs = args
                    .getParcelableArrayList(BUNDLE_ENVS);

            ArrayList<Language> languages = args
                    .getParcelableArrayList(BUNDLE_LANGS);

            d = EnvironmentDialog.createDialog(this, mApi, languages, envs,
                    new EnvironmentDialog.OnConnectListener() {

                        public void onConnectSuccess(ConnectResponse result,
                                String environmentName, String defaultReportId) {
                            startViewingReports(result, environmentName,
                                    defaultReportId);
                            // Removed, not only dismissed: a later login builds it anew with the
                            // environments and languages it brings.
                            removeDialog(ENVIRONMENT_DIALOG);
                        }

                        public void onConnectAbort() {
                            removeDialog(ENVIRONMENT_DIALOG);
                            // Abort goes back to the login dialog that onLoginSuccess dismissed.
                            // No args are passed, and the reused dialog keeps its original
                            // username.
                            showDialog(LOGIN_DIALOG);
                        }
                    });
            break;

        case ERROR_DIALOG:
            String msg = args.getString(BUNDLE_MSG);
            d = ErrorDialog.createDialog(this, msg);
            d.setOnCancelListener(new OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    // Removed, not only dismissed: the next error builds it anew from its own args.
                    removeDialog(ERROR_DIALOG);
                    // Example: the navigation and filter errors put true here, so cancelling them
                    // never forces a login. An error shown with the key set to false sends the
                    // user back to login, and in that case the reload flag is not read.
                    boolean doNotForceLogin = args.getBoolean(
                            BUNDLE_DO_NOT_FORCE_LOGIN, true);

                    if (!doNotForceLogin) {
                        // login dialog is mandatory here
                        showDialog(LOGIN_DIALOG);
                    } else {
                        if (args.getBoolean(BUNDLE_DO_RELOAD, false)) {
                            reloadCurrentReport();
                        }
                    }

                }
            });
            break;

        case LOGOUT_DIALOG:
            d = LogoutDialog.createDialog(this, mApi,
                    new LogoutDialog.OnLogoutListener() {

                        public void onLogoutSuccess() {
                            // Logout success ends the activity. Abort only closes the dialog and
                            // marks the grid dirty so it repaints.
                            dismissDialog(LOGOUT_DIALOG);
                            finish();
                        }

                        public void onLogoutAbort() {
                            mGridLayer.markDirty(15);
                            dismissDialog(LOGOUT_DIALOG);

                        }
                    });

            break;

        case FILTER_DIALOG:

            String filterName = null;

            // get the initial filter
            if (args != null) {
                // The initial filter name comes from args and stays null when no args are given.
                filterName = args.getString(EXTRA_FILTER);
            }

            // The dialog receives the report that is current when it is built. Its dismiss
            // listener removes it, so the next show is built for the report current at that time.
            d = FilterDialog.createDialog(this, filterName, mApi,

            new FilterDialog.OnErrorListener() {

                public void onError(final String msg) {
                    runOnUiThread(new Runnable() {

                        public void run() {

                            Bundle b = new Bundle(1);
                            b.putString(BUNDLE_MSG, msg);
                            b.putBoolean(BUNDLE_DO_NOT_FORCE_LOGIN, true);
                            showDialog(ERROR_DIALOG, b);
                        }
                    });
                }
            },

            mGridLayer.getCurrentReport(),

            new FilterDialog.OnApplyFilterListener() {
                /**
                 * Called, when all filters are applied successfully. We now
                 * reload the report.
                 */
                public void applyFilters() {
                    // The filters changed the report, so it is fetched again with send true. The
                    // pending count is cleared because this fetch already matches the current
                    // orientation.
                    reloadUI(true, ReasonForLoading.FILTER);
                    mReloadPending = 0;
                }
            });

            d.setOnDismissListener(new OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    synchronized (mRenderView) {
                        mRenderView.onResumeDestroyNoContext();
                    }
                    // Runs after applyFilters as well. Since the count was cleared there, this
                    // branch then only marks the grid dirty.
                    if (mReloadPending > 0) {
                        reloadUI(mReloadPending % 2 == 1,
                                ReasonForLoading.CONFIG_CHANGE);
                        mReloadPending = 0;
                    } else {
                        mGridLayer.markDirty(15);
                    }
                    removeDialog(FILTER_DIALOG);
                }
            });
            break;

        case PREFERENCE_DIALOG:
            d = PreferenceDialog.createDialog(this,
                    new PreferenceDialog.OnPreferencesChangedListener() {

                        public void onPreferencesChanged(
                                GetReportCmd.Contrast newContrast,
                                GetReportCmd.Quality newQuality) {
                            // Contrast and quality are set on the feed before the reload so the
                            // report fetched next uses them. The count is cleared for the same
                            // reason as in applyFilters.
                            mGridLayer.getFeed().setContrast(newContrast);
                            mGridLayer.getFeed().setPictureQuality(newQuality);
                            mReloadPending = 0;
                            mGridLayer
                                    .reloadCurrentReport(ReasonForLoading.CONFIG_CHANGE);
                        }
                    });

            d.setOnDismissListener(new OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    synchronized (mRenderView) {
                        mRenderView.onResumeDestroyNoContext();
                        // Same settlement as the other dismiss listeners. Here it runs inside the
                        // lock on mRenderView, and the dialog is removed only after the lock is
                        // released.
                        if (mReloadPending > 0) {
                            reloadUI(mReloadPending % 2 == 1,
                                    ReasonForLoading.CONFIG_CHANGE);
                            mReloadPending = 0;
                        } else {
                            mGridLayer.markDirty(15);
                        }
                    }
                    removeDialog(PREFERENCE_DIALOG);

                }
            });

            break;

        case PDF_DIALOG:
            String reportId = args.getString(EXTRA_REPORT_ID);
            // imageId is -1 when the args carry no image id. reportId, base64 and title stay null
            // when absent.
            int imageId = args.getInt(EXTRA_IMAGE_ID, -1);
            String base64 = args.getString(EXTRA_BASE_64);
            String title = args.getString(EXTRA_TITLE);

            PDFDialog.onAttachmentReadyListener listener = new PDFDialog.onAttachmentReadyListener() {
                // The dialog is removed before the chooser starts, so the next export builds a
                // fresh one from its own args.
                public void onAttachmentReady(Uri attachment) {
                    removeDialog(PDF_DIALOG);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The chooser offers every app that accepts a JPEG stream.
                    // FLAG_ACTIVITY_NEW_TASK starts the chosen app in its own task.
                    sendIntent.setType("image/jpg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Gallery.this.startActivity(Intent.createChooser(sendIntent,
                            getText(R.string.send_report)));
                }
            };

            d = PDFDialog.createDialog(this, mApi, reportId, imageId, base64,
                    title, listener);

            d.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(PDF_DIALOG);
                }
            });

            break;

        case INSTANT_LOGIN_DIALOG:

            // username is the local declared in the LOGIN_DIALOG case. All cases of a Java switch
            // share one scope, so it is reassigned here rather than declared again.
            username = null;
            if (args != null) {
                username = args.getString(EXTRA_USERNAME);
            }
            // This LoginDialog overload takes a connect listener. Success goes straight to viewing
            // reports without the environment dialog, and abort finishes the activity.
            d = LoginDialog.createDialog(this, username, mApi,
                    new EnvironmentDialog.OnConnectListener() {

                        public void onConnectSuccess(ConnectResponse result,
                                String environmentName, String defaultReportId) {
                            startViewingReports(result, environmentName,
                                    defaultReportId);
                            dismissDialog(INSTANT_LOGIN_DIALOG);
                        }

                        public void onConnectAbort() {
                            dismissDialog(INSTANT_LOGIN_DIALOG);
                            finish();
                        }
                    });
            break;

        case REPORT_ACTION_DIALOG:

            // The action list belongs to the report current at build time. The dismiss listener
            // removes the dialog, so the next show is rebuilt for whichever report is then
            // current.
            Report report = mGridLayer.getCurrentReport();

            d = ActionDialog.createDialog(this, mApi, report,

            new ActionDialog.OnActionClickedListener() {

                public void onActionClicked(KRNLGuid actionId) {
                    mGridLayer
                            .loadReport(actionId, ReasonForLoading.REPORT_ACTION);
                    // Both callbacks close the dialog after acting. A URL opens in whatever app
                    // handles ACTION_VIEW for it.
                    dismissDialog(REPORT_ACTION_DIALOG);
                }

                public void onUrlClicked(String url) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    dismissDialog(REPORT_ACTION_DIALOG);
                }

            });

            d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    removeDialog(REPORT_ACTION_DIALOG);
                    mGridLayer.markDirty(15);
                }

            });

            break;

        case PAINTING_TOOLBOX_DIALOG:
            d = PaintingToolboxDialog.createDialog(this, mPaintingCanvas);
            break;

        case TABLE_EVENTS_DIALOG:
            // The table events come serialized in args. Unlike in the action dialog, these
            // callbacks do not dismiss, so the dialog stays open after an action or link is
            // followed.
            d = TableEventsDialog.createDialog(
                    this,
                    (GetTableEventsResultData) args
                            .getSerializable(EXTRA_TABLE_EVENTS),
                    new ActionDialog.OnActionClickedListener() {

                        public void onActionClicked(KRNLGuid actionId) {
                            mGridLayer
                                    .loadReport(actionId, ReasonForLoading.REPORT_ACTION);
                        }

                        public void onUrlClicked(String url) {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }

                    });
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    if (mRenderView != null) {
                        synchronized (mRenderView) {
                            mRenderView.onResumeDestroyNoContext();
                        }
                        if (mReloadPending > 0) {
                            reloadUI(mReloadPending % 2 == 1,
                                    ReasonForLoading.CONFIG_CHANGE);
                            mReloadPending = 0;
                        } else {
                            mGridLayer.markDirty(15);
                        }
                    }
                    removeDialog(TABLE_EVENTS_DIALOG);
                }

            });
            break;

        case SHARE_APPS_DIALOG:
            // this runnable will be started after
            // share apps dialog has been closed
            Runnable runAfter = new Runnable() {
                // The grid layer opens the PDF dialog once the user has dealt with the share apps
                // dialog.
                public void run() {
                    mGridLayer.showPDFDialog();
                }
            };

            d = ShareAppsDialog.createDialog(this, runAfter);

            d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    if (mRenderView != null) {
                        synchronized (mRenderView) {
                            mRenderView.onResumeDestroyNoContext();
                        }
                        // Settles rotations counted while this dialog was open. The dialog is only
                        // dismissed, so later shows reuse it.
                        settleReloadPending();
                    }
                }

            });
            break;

        case TRANSACTION_DIALOG:

            d = TransactionDialog.createDialog(this);
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    if (mRenderView != null) {
                        synchronized (mRenderView) {
                            mRenderView.onResumeDestroyNoContext();
                        }
                        if (mReloadPending > 0) {
                            reloadUI(mReloadPending % 2 == 1,
                                    ReasonForLoading.CONFIG_CHANGE);
                            mReloadPending = 0;
                        } else {
                            mGridLayer.markDirty(15);
                        }
                    }
                    // The dialog acts on the report current when it is built. Removing it
                    // rebuilds it for whatever report is current next time.
                    removeDialog(TRANSACTION_DIALOG);
                }
            });
            break;
        }
        return d;
    }

    /**
     * A dialog has been confirmed, we now start to show the reports received
     * 
     * @param result
     */
    private void startViewingReports(ConnectResponse result,
            String environmentName, String defaultReportId) {

        // show the root nav objects in the navigation dialog
        mRootNavigationList = result.getNavObjects();
        mEnvironmentName = environmentName;

        // The new data source wraps the same API client the dialogs use. Auto zoom is requested
        // before the grid layer receives the source and the default report id from the connect.
        CubewareDataSource dataSource = new CubewareDataSource(mApi);
        mGridLayer.requestAutoZoom();
        mGridLayer.setDataSource(dataSource, defaultReportId);
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRenderView != null) {
            mRenderView.onResume();
        }

        // Acts only after a real pause, not on the first resume. Painting mode does not outlast
        // the activity leaving the foreground, so stopPainting ends it on return.
        if (mPause) {
            mPause = false;
            if (mPaintingState == PaintingState.PAINTING) {
                stopPainting();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears sPause and wakes a thread waiting on mRenderView's monitor before the render view
        // pauses itself.
        synchronized (mRenderView) {
            mRenderView.sPause = false;
            mRenderView.notify();
        }
        if (mRenderView != null) {
            mRenderView.onPause();
        }
        // The wake lock is released only when held, then dropped. A later pause therefore skips
        // it.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        // Set last and read back in onResume and through isPaused.
        mPause = true;
    }

    public boolean isPaused() {
        return mPause;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGridLayer != null) {
            mGridLayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Shutdown order: the grid layer's data source first, then the grid layer, then the render
        // view. References are cleared before super.onDestroy.
        setContentView(R.layout.main);
        if (mGridLayer != null) {
            DataSource dataSource = mGridLayer.getDataSource();
            if (dataSource != null) {
                dataSource.shutdown();
            }
            mGridLayer.shutdown();
        }
        if (mRenderView != null) {
            mRenderView.shutdown();
            mRenderView = null;
        }
        mGridLayer = null;
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * With send true the current report is fetched again for the given reason. In every case the
     * grid is marked dirty and a render is requested, so send false means a repaint only.
     */
    private void reloadUI(boolean send, ReasonForLoading reason) {
        if (mGridLayer != null && send) {
            mGridLayer.reloadCurrentReport(reason);
        }
        mGridLayer.markDirty(30);
        if (mRenderView != null) {
            mRenderView.requestRender();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        synchronized (mRenderView) {
            // Changes that arrive while the render view is paused, or while one is already
            // pending, are counted instead of reloading now. The dialog dismiss listeners and
            // stopPainting settle the count later by its parity.
            if (mRenderView.sPause || mReloadPending > 0) {
                mReloadPending++;
            }
            mRenderView.sPause = false;
            mRenderView.notify();
        }
        // Example: with no dialog open and nothing pending, the count stays 0 and the report is
        // fetched now. If sPause was true, the count becomes 1, sPause is cleared and
        // reloadUI(false, ...) only repaints. A second rotation is still counted, to 2, because
        // the count is already above 0.
        reloadUI(mReloadPending == 0, ReasonForLoading.CONFIG_CHANGE);
        Log.i(TAG, "onConfigurationChanged");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While painting, the back key skips the render view and goes straight to the framework,
        // which leads to onBackPressed and its confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mPaintingState == PaintingState.PAINTING) {
            return super.onKeyDown(keyCode, event);
        }
        if (mRenderView != null) {
            // Otherwise the render view gets the key first. The framework sees it only if the
            // render view returns false.
            return mRenderView.onKeyDown(keyCode, event)
                    || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        if (mRenderView != null) {
            // Memory pressure is passed only to the render view. The grid layer and data source
            // are not notified here.
            mRenderView.handleLowMemory();
        }
    }

    @Override
    public void onBackPressed() {
        // While painting, back asks for confirmation. OK ends painting, and cancel leaves painting
        // mode untouched.
        if (mPaintingState == PaintingState.PAINTING) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.exit_painting_title)
                    .setMessage(R.string.exit_painting)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    stopPainting();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
        } else {
            Log.i(TAG, "onBackPressed() logging out");
            // Default back handling runs first. The logout command is then sent through the API
            // client without waiting, and only a success produces feedback, as a toast.
            super.onBackPressed();

            mApi.execute(new LogoutCmd(), new CubeWareApiCallback() {

                public void onSuccess(ApiResult result) {
                    Toast.makeText(Gallery.this, R.string.logout_success,
                            Toast.LENGTH_SHORT).show();
                }

                public void onError(String msg) {
                    // nothing to do about that, essentially we should silently
                    // ignore logout-errors
                }
            });
        }
    }

    public void startPainting() {
        // Paused here and resumed in stopPainting. onPrepareDialog does not pause for the toolbox
        // dialog, so this is the only pause held while painting.
        mRenderView.onPauseDestroyNoContext();
        // From INIT the canvas content is kept. Only a session that follows a stop starts from a
        // cleared canvas.
        if (mPaintingState == PaintingState.NO_PAINTING) {
            mPaintingCanvas.clearPainting();
        }
        mPaintingCanvas.setVisibility(View.VISIBLE);
        mPaintingToolbar.setVisibility(View.VISIBLE);
        mPaintingState = PaintingState.PAINTING;
        mGridLayer.getHud().setActionButtonVisibility(true);
        showDialog(PAINTING_TOOLBOX_DIALOG);
        // Relayout from the root so the toolbar, just made visible, is measured and placed.
        mPaintingToolbar.getRootView().requestLayout();
    }

    /**
     * Hides the painting views and resumes the render view, balancing the pause in startPainting.
     * It also releases any waiter on mRenderView and settles the rotations counted meanwhile.
     */
    public void stopPainting() {
        mPaintingToolbar.setVisibility(View.INVISIBLE);
        mPaintingCanvas.setVisibility(View.INVISIBLE);
        mPaintingState = PaintingState.NO_PAINTING;
        mGridLayer.getHud().setActionButtonVisibility(false);
        synchronized (mRenderView) {
            mRenderView.onResumeDestroyNoContext();
            mRenderView.sPause = false;
            mRenderView.notify();
        }
        settleReloadPending();
    }

    /**
     * Settles the rotations counted while the render view was paused, as the dialog dismiss
     * listeners do: an odd count fetches the report again for the new orientation, an even count
     * only repaints.
     */
    private void settleReloadPending() {
        if (mReloadPending > 0) {
            reloadUI(mReloadPending % 2 == 1, ReasonForLoading.CONFIG_CHANGE);
            mReloadPending = 0;
        } else {
            mGridLayer.markDirty(15);
        }
    }

    public CubeWareApi getApi() {
        return mApi;
    }

    public void reloadCurrentReport() {
        // Marks the grid dirty and then reloads with REOPEN. An error dialog calls this when it is
        // cancelled with BUNDLE_DO_RELOAD set and login is not forced.
        mGridLayer.markDirty(1);
        mGridLayer.reloadCurrentReport(ReasonForLoading.REOPEN);
    }

    public void setReport(Report report, ReasonForLoading reason) {
        // Loads a given Report object through the grid layer, whereas the dialogs load reports by
        // their KRNLGuid.
        mGridLayer.loadReport(report, reason);
    }

    public Report getReport() {
        return mGridLayer.getCurrentReport();
    }

}
