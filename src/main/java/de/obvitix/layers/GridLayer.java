package de.obvitix.layers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import de.obvitix.cubeware.Helper;
import de.obvitix.cubeware.MonitoredActivity;
import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.ReportCheckBox;
import de.obvitix.cubeware.ReportFilterButton;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.cubeware.api.model.Table;
import de.obvitix.cubeware.table.CellClickAction;
import de.obvitix.cubeware.table.ReportTable;
import de.obvitix.cubeware.table.ReportTablePart;
import de.obvitix.dialogs.FilterDialog;
import de.obvitix.dialogs.ShareAppsDialog;
import de.obvitix.dialogs.TableEventsDialog;
import de.obvitix.media.DataSource;
import de.obvitix.media.DataSource.ReasonForLoading;
import de.obvitix.media.DisplayItem;
import de.obvitix.media.Gallery;
import de.obvitix.media.GridDrawables;
import de.obvitix.media.GridInputProcessor;
import de.obvitix.media.GridQuad;
import de.obvitix.media.MediaFeed;
import de.obvitix.media.MediaItem;
import de.obvitix.media.MediaSet;
import de.obvitix.media.R;
import de.obvitix.media.RenderView;
import de.obvitix.texture.MediaItemTexture;
import de.obvitix.texture.Texture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 * The report screen: the images of the report as an overview of thumbnails, or one image zoomed in
 * with its buttons, check boxes, filter buttons and tables, and the HUD on top.
 * <p>
 * Where an image lies on the screen follows from the view's size and the image's own size (read
 * when the item arrives), never from a drawn frame. Zoomed in, the image is fitted, keeping its
 * aspect ratio, into the view less the fullscreen spacing on each side and centred; image pixel
 * (x, y) lies at view pixel (left + x * scale, top + y * scale) (see imageToView). The controls get
 * that rectangle, divided by the view's size, as their normalized position, and each touch goes to
 * them in coordinates normalized the same way.
 * </p>
 * The feed calls the listener methods from its own thread; they touch views and dialogs only on
 * the UI thread, through the Gallery's handler.
 */
public final class GridLayer extends Layer implements MediaFeed.Listener {

    /**
     * Span change of a two-finger pinch that zooms out (closing) or in (opening).
     */
    private static final float PINCH_RATIO = 1.4f;

    private static final MediaItem[] NO_ITEMS = new MediaItem[0];

    private final Gallery mGallery;
    private final RenderView mView;
    private final HudLayer mHud;
    private final int mThumbWidth;
    private final int mThumbHeight;
    private final int mSpacingX;
    private final int mSpacingY;
    private final int mFullscreenSpacingX;
    private final int mFullscreenSpacingY;
    /**
     * Top of the first row of thumbnails, below the HUD's title bar.
     */
    private final int mGridTop;
    private final MediaItemTexture.Config mThumbnailConfig = new MediaItemTexture.Config();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private DataSource mDataSource;
    private volatile MediaFeed mFeed;
    /**
     * The feed was shut down by stop(); the next load makes a new one for the same data source.
     */
    private boolean mFeedStopped;

    private final HashMap<MediaItem, DisplayItem> mDisplayItems = new HashMap<MediaItem, DisplayItem>();

    private volatile boolean mZoomed;
    private volatile int mCurrentIndex;
    private volatile float mScrollY;
    private volatile boolean mAutoZoom;
    private KRNLGuid mShownSetId;
    private int mFramesDirty;

    // The touch in progress (UI thread)
    private float mDownX;
    private float mDownY;
    private float mLastY;
    private long mDownTime;
    private boolean mTouchOnControls;
    private ReportButton mTouchedControl;
    private float mPinchSpan;
    private float mPinchRatio;

    // GL thread
    private final RectF mRenderRect = new RectF();

    public GridLayer(Context context, int thumbWidth, int thumbHeight, RenderView view) {
        mGallery = (Gallery) context;
        mView = view;
        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;
        mThumbnailConfig.thumbnailWidth = thumbWidth;
        mThumbnailConfig.thumbnailHeight = thumbHeight;
        mSpacingX = Gallery.getGridSpacingX(context);
        mSpacingY = Gallery.getGridSpacingY(context);
        mFullscreenSpacingX = Gallery.getFullscreenSpacingX(context);
        mFullscreenSpacingY = Gallery.getFullscreenSpacingY(context);
        mGridTop = context.getResources().getDimensionPixelSize(R.dimen.title_bar_height) + mSpacingY;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        mHud = new HudLayer(context);
        mHud.setContext(context);
        mHud.setGridLayer(this);

        // A feed shut down by stop() loads the report again when the activity comes back.
        mGallery.addLifeCycleListener(new MonitoredActivity.LifeCycleListener() {
            public void onActivityStarted(MonitoredActivity activity) {
                if (mFeedStopped) {
                    reloadCurrentReport(ReasonForLoading.REOPEN);
                }
            }

            public void onActivityCreated(MonitoredActivity activity) {
            }

            public void onActivityStopped(MonitoredActivity activity) {
            }

            public void onActivityDestroyed(MonitoredActivity activity) {
            }
        });
    }

    /**
     * Makes the feed for the data source, which at once starts loading the report (none for a
     * null id).
     */
    public void setDataSource(DataSource dataSource, String startReportId) {
        if (mFeed != null) {
            mFeed.shutdown();
        }
        freeTextures();
        mDataSource = dataSource;
        mFeedStopped = false;
        mCurrentIndex = 0;
        mShownSetId = null;
        mFeed = new MediaFeed(mGallery, dataSource, this, startReportId);
    }

    /**
     * Once the next report has loaded its first image, that image is shown zoomed in.
     */
    public void requestAutoZoom() {
        mAutoZoom = true;
    }

    public MediaFeed getFeed() {
        return mFeed;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public HudLayer getHud() {
        return mHud;
    }

    /**
     * The report shown, or null.
     */
    public Report getCurrentReport() {
        MediaFeed feed = mFeed;
        MediaSet set = feed != null ? feed.getMediaSet() : null;
        return set != null ? set.mReport : null;
    }

    /**
     * The shown report's own id, else the id the feed loaded last.
     */
    private KRNLGuid getCurrentReportId() {
        Report report = getCurrentReport();
        if (report != null && report.getIdentifier() != null && !report.getIdentifier().isEmpty()) {
            return report.getIdentifier();
        }
        return mFeed != null ? mFeed.getReportId() : null;
    }

    private MediaFeed getRunningFeed() {
        if (mFeedStopped && mDataSource != null) {
            mFeed = new MediaFeed(mGallery, mDataSource, this, null);
            mFeedStopped = false;
        }
        return mFeed;
    }

    private int getOrientation() {
        return mGallery.getResources().getConfiguration().orientation;
    }

    public void loadReport(KRNLGuid reportId, ReasonForLoading reason) {
        MediaFeed feed = getRunningFeed();
        if (feed != null && reportId != null) {
            feed.loadReport(reportId, getOrientation(), reason);
        }
    }

    public void loadReport(Report report, ReasonForLoading reason) {
        MediaFeed feed = getRunningFeed();
        if (feed != null) {
            feed.loadReport(report, getOrientation(), reason);
        }
    }

    public void reloadCurrentReport(ReasonForLoading reason) {
        loadReport(getCurrentReportId(), reason);
    }

    /**
     * Stops loading (the feed is shut down) and frees the textures.
     */
    public void stop() {
        if (mFeed != null && !mFeedStopped) {
            mFeed.shutdown();
            mFeedStopped = true;
        }
        freeTextures();
        // The GL context goes with the stopped activity, and the HUD's textures with it.
        mHud.reset();
        mHud.hideLoadingIndicator();
    }

    public void shutdown() {
        if (mFeed != null) {
            mFeed.shutdown();
        }
        freeTextures();
    }

    private void freeTextures() {
        synchronized (mDisplayItems) {
            for (DisplayItem displayItem : mDisplayItems.values()) {
                displayItem.unload(mView);
            }
            mDisplayItems.clear();
        }
    }

    /**
     * Asks for the next numFrames frames.
     */
    public void markDirty(int numFrames) {
        synchronized (this) {
            mFramesDirty = Math.max(mFramesDirty, numFrames);
        }
        mView.requestRender();
    }

    // ------------------------------------------------------------------ dialogs

    public void showNavigationList() {
        mGallery.showDialog(Gallery.NAV_DIALOG);
    }

    /**
     * Opens the filter dialog at the named filter, or at the list of filters for null.
     */
    public void showFilterDialog(String filterName) {
        Bundle b = new Bundle(1);
        b.putString(Gallery.EXTRA_FILTER, filterName);
        mGallery.showDialog(Gallery.FILTER_DIALOG, b);
    }

    public void showActionListDialog() {
        if (getCurrentReport() != null) {
            mGallery.showDialog(Gallery.REPORT_ACTION_DIALOG);
        }
    }

    public void showTransactionDialog() {
        mGallery.showDialog(Gallery.TRANSACTION_DIALOG);
    }

    public void showLogoutDialog() {
        mGallery.showDialog(Gallery.LOGOUT_DIALOG);
    }

    public void showPreferenceDialog() {
        mGallery.showDialog(Gallery.PREFERENCE_DIALOG);
    }

    /**
     * Shares the report as a PDF, or the zoomed-in image. The share apps hint comes first until the
     * user has seen it.
     */
    public void showPDFDialog() {
        Report report = getCurrentReport();
        if (report == null) {
            return;
        }
        if (ShareAppsDialog.shouldShow(mGallery)) {
            mGallery.showDialog(Gallery.SHARE_APPS_DIALOG);
            return;
        }
        Bundle b = new Bundle(3);
        String title = report.getName();
        MediaItem item = mZoomed ? getItem(getItems(), mCurrentIndex) : null;
        if (item != null && item.hasData()) {
            b.putInt(Gallery.EXTRA_IMAGE_ID, item.mId);
            b.putString(Gallery.EXTRA_BASE_64, item.mBase64Data);
            if (item.mCaption != null && item.mCaption.length() > 0) {
                title = item.mCaption;
            }
        } else {
            b.putString(Gallery.EXTRA_REPORT_ID, getCurrentReportId().getGuid());
        }
        b.putString(Gallery.EXTRA_TITLE, title);
        mGallery.showDialog(Gallery.PDF_DIALOG, b);
    }

    public void showHintTransactionActive() {
        Helper.showInfo(mGallery, mGallery.getString(R.string.transaction_active_hint));
    }

    public void startPainting() {
        mGallery.startPainting();
    }

    // ------------------------------------------------------------------ feed listener

    private void runOnUiThread(Runnable runnable) {
        mGallery.getHandler().post(runnable);
    }

    public void onFeedAboutToChange(final MediaFeed feed) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (feed == mFeed) {
                    mHud.showLoadingIndicator();
                    markDirty(1);
                }
            }
        });
    }

    public void onFeedChanged(final MediaFeed feed, final boolean needsLayoutUpdate,
            final boolean loadingFinished, int totalItems) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (feed != mFeed) {
                    return;
                }
                mHud.setFeed(feed, mCurrentIndex, false);
                MediaSet set = feed.getMediaSet();
                if (set != null && set.mReport != null) {
                    mHud.setTransactionButtonVisibility(set.mReport.isTransactionActive());
                }
                if (needsLayoutUpdate && set != null) {
                    dropRemovedItems();
                    // Another report starts at its first image.
                    if (set.mId != null && !set.mId.equals(mShownSetId)) {
                        mShownSetId = set.mId;
                        mCurrentIndex = 0;
                        mScrollY = 0;
                    }
                    updateLayout();
                }
                if (loadingFinished) {
                    mHud.hideLoadingIndicator();
                }
                markDirty(2);
            }
        });
    }

    /**
     * Makes the item's display item (its size and textures), gives its controls their actions and
     * their textures (a table part's texture sets its scroll range).
     */
    public void onSingleItemLoaded(final MediaItem item) {
        final MediaFeed feed = mFeed;
        final DisplayItem displayItem = new DisplayItem(mGallery, item, mThumbnailConfig);
        setClickActions(item);
        synchronized (GridDrawables.sButtonTextureTable) {
            for (ReportButton control : displayItem.getControls()) {
                control.getTexture();
            }
        }
        final DisplayItem old;
        synchronized (mDisplayItems) {
            old = mDisplayItems.put(item, displayItem);
        }
        if (old != null) {
            old.unload(mView);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (feed != mFeed) {
                    return;
                }
                if (mAutoZoom && item.mId == 0) {
                    mAutoZoom = false;
                    mCurrentIndex = 0;
                    zoomInToSelectedItem();
                } else {
                    updateLayout();
                }
            }
        });
    }

    public void onApiError(final String errorMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                mHud.hideLoadingIndicator();
                if (mGallery.isFinishing()) {
                    return;
                }
                Bundle b = new Bundle(2);
                b.putString(Gallery.BUNDLE_MSG, errorMsg);
                // A lost login leads back to the login dialog.
                b.putBoolean(Gallery.BUNDLE_DO_NOT_FORCE_LOGIN, mGallery.getApi().isLoggedIn());
                mGallery.showDialog(Gallery.ERROR_DIALOG, b);
            }
        });
    }

    private void setClickActions(MediaItem item) {
        synchronized (item) {
            for (final ReportButton button : item.getButtons()) {
                button.setClickAction(new Runnable() {
                    public void run() {
                        String url = button.getTargetURL();
                        if (url != null && url.length() > 0) {
                            mGallery.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } else {
                            loadReport(button.getTargetId(), ReasonForLoading.REPORT_ACTION);
                        }
                    }
                });
            }
            for (final ReportFilterButton button : item.getFilterButtons()) {
                button.setClickAction(new Runnable() {
                    public void run() {
                        if (button.isUserInput()) {
                            FilterDialog.showUserInputField(button.getFilter(), mGallery, null,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            reloadCurrentReport(ReasonForLoading.FILTER);
                                        }
                                    });
                        } else {
                            showFilterDialog(button.getFilterName());
                        }
                    }
                });
            }
            // The check box has already changed its filter's selection when this runs.
            final Runnable checkBoxAction = new Runnable() {
                public void run() {
                    if (PreferenceHelper.isAutoUpdate(mGallery)) {
                        reloadCurrentReport(ReasonForLoading.FILTER);
                    } else {
                        mHud.showConfirmationButtons(true);
                    }
                }
            };
            for (ReportCheckBox checkBox : item.getReportCheckBoxes()) {
                checkBox.setClickAction(checkBoxAction);
            }
            for (ReportTable table : item.getTables()) {
                for (final ReportTablePart part : new ReportTablePart[] { table.getPartCorner(),
                        table.getPartColHeader(), table.getPartRowHeader(), table.getPartContent() }) {
                    part.setCellClickAction(new CellClickAction() {
                        public void onCellClick(Table.TableCell cell) {
                            TableEventsDialog.getEventsAndOpen(mGallery, mGallery.getApi(),
                                    part.getCellForApi(cell), part.getLevelForCell(cell));
                        }
                    });
                }
            }
        }
    }

    /**
     * Frees the display items of items the set no longer holds.
     */
    private void dropRemovedItems() {
        List<MediaItem> items = Arrays.asList(getItems());
        ArrayList<DisplayItem> removed = new ArrayList<DisplayItem>();
        synchronized (mDisplayItems) {
            for (MediaItem item : new ArrayList<MediaItem>(mDisplayItems.keySet())) {
                if (!items.contains(item)) {
                    removed.add(mDisplayItems.remove(item));
                }
            }
        }
        for (DisplayItem displayItem : removed) {
            displayItem.unload(mView);
        }
    }

    // ------------------------------------------------------------------ layout

    private MediaItem[] getItems() {
        MediaFeed feed = mFeed;
        MediaSet set = feed != null ? feed.getMediaSet() : null;
        if (set == null) {
            return NO_ITEMS;
        }
        synchronized (set) {
            return set.getItems().toArray(new MediaItem[set.getItems().size()]);
        }
    }

    private static MediaItem getItem(MediaItem[] items, int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }

    /**
     * The display item of a loaded item with an image, else null.
     */
    private DisplayItem getDisplayItem(MediaItem item) {
        if (item == null) {
            return null;
        }
        DisplayItem displayItem;
        synchronized (mDisplayItems) {
            displayItem = mDisplayItems.get(item);
        }
        return displayItem != null && displayItem.hasImage() ? displayItem : null;
    }

    /**
     * Fits the image into the box, keeping its aspect ratio, and centres it there.
     */
    private static void fit(DisplayItem displayItem, float left, float top, float width, float height,
            RectF out) {
        float scale = Math.min(width / displayItem.getImageWidth(), height / displayItem.getImageHeight());
        float w = displayItem.getImageWidth() * scale;
        float h = displayItem.getImageHeight() * scale;
        out.left = left + (width - w) / 2;
        out.top = top + (height - h) / 2;
        out.right = out.left + w;
        out.bottom = out.top + h;
    }

    /**
     * Where the zoomed-in image lies in the view.
     */
    private void getScreenRect(DisplayItem displayItem, RectF out) {
        float width = getWidth() - 2 * mFullscreenSpacingX;
        float height = getHeight() - 2 * mFullscreenSpacingY;
        if (width <= 0 || height <= 0) {
            fit(displayItem, 0, 0, getWidth(), getHeight(), out);
        } else {
            fit(displayItem, mFullscreenSpacingX, mFullscreenSpacingY, width, height, out);
        }
    }

    private int getColumnCount() {
        return Math.max(1, (int) ((getWidth() - mSpacingX) / (mThumbWidth + mSpacingX)));
    }

    /**
     * Where the thumbnail of the index-th image lies in the overview: fitted into its cell.
     */
    private void getThumbnailRect(int index, DisplayItem displayItem, RectF out) {
        int columns = getColumnCount();
        float left = mSpacingX + (index % columns) * (mThumbWidth + mSpacingX);
        float top = mGridTop + (index / columns) * (mThumbHeight + mSpacingY) - mScrollY;
        fit(displayItem, left, top, mThumbWidth, mThumbHeight, out);
    }

    /**
     * The index of the overview cell at the view point, or -1.
     */
    private int getIndexAt(float x, float y, int numItems) {
        float cellWidth = mThumbWidth + mSpacingX;
        float cellHeight = mThumbHeight + mSpacingY;
        float gridX = x - mSpacingX;
        float gridY = y + mScrollY - mGridTop;
        if (gridX < 0 || gridY < 0 || gridX % cellWidth > mThumbWidth || gridY % cellHeight > mThumbHeight) {
            return -1;
        }
        int column = (int) (gridX / cellWidth);
        if (column >= getColumnCount()) {
            return -1;
        }
        int index = (int) (gridY / cellHeight) * getColumnCount() + column;
        return index < numItems ? index : -1;
    }

    /**
     * Where a pixel of the zoomed-in image (in the image's own size, as the server sent it, which
     * is also the coordinate system of its controls' bounds) lies in the view, in view pixels; null
     * when no image is shown zoomed in.
     */
    public PointF imageToView(float imageX, float imageY) {
        DisplayItem displayItem = mZoomed ? getDisplayItem(getItem(getItems(), mCurrentIndex)) : null;
        if (displayItem == null) {
            return null;
        }
        RectF rect = new RectF();
        getScreenRect(displayItem, rect);
        float scale = rect.width() / displayItem.getImageWidth();
        return new PointF(rect.left + imageX * scale, rect.top + imageY * scale);
    }

    /**
     * Gives the zoomed-in image's controls their place on the screen, normalized to the view's
     * size. The bounds of a control are in the image's own pixels.
     */
    private void positionControls() {
        final float width = getWidth();
        final float height = getHeight();
        DisplayItem displayItem = getDisplayItem(getItem(getItems(), mCurrentIndex));
        if (!mZoomed || displayItem == null || width <= 0 || height <= 0) {
            return;
        }
        for (ReportButton control : displayItem.getControls()) {
            PointF topLeft = imageToView(control.getPosX(), control.getPosY());
            PointF bottomRight = imageToView(control.getPosX() + control.getWidth(),
                    control.getPosY() + control.getHeight());
            // Left and top go first, as in RectF.set(left, top, right, bottom).
            control.setNormalizedPosition(topLeft.x / width, topLeft.y / height, bottomRight.x / width,
                    bottomRight.y / height);
        }
    }

    /**
     * Lays the grid out again after a change of size, items or mode (UI thread).
     */
    private void updateLayout() {
        MediaItem[] items = getItems();
        if (mCurrentIndex >= items.length) {
            mCurrentIndex = Math.max(0, items.length - 1);
        }
        int start;
        int end;
        if (mZoomed) {
            start = mCurrentIndex;
            end = mCurrentIndex + 1;
        } else {
            int columns = getColumnCount();
            float cellHeight = mThumbHeight + mSpacingY;
            int rows = (items.length + columns - 1) / columns;
            float maxScroll = Math.max(0, mGridTop + rows * cellHeight - getHeight());
            mScrollY = Math.max(0, Math.min(mScrollY, maxScroll));
            int firstRow = (int) Math.max(0, (mScrollY - mGridTop) / cellHeight);
            int lastRow = (int) Math.max(0, (mScrollY + getHeight() - mGridTop) / cellHeight);
            start = firstRow * columns;
            end = Math.min(items.length, (lastRow + 1) * columns);
        }
        positionControls();
        MediaFeed feed = mFeed;
        if (feed != null) {
            feed.setVisibleRange(start, end);
        }
        markDirty(1);
    }

    @Override
    protected void onSizeChanged() {
        mHud.setPosition(0, 0);
        mHud.setSize(getWidth(), getHeight());
        updateLayout();
    }

    /**
     * Shows the selected image zoomed in.
     */
    public void zoomInToSelectedItem() {
        if (mCurrentIndex < getItems().length) {
            mZoomed = true;
            mHud.onGridStateChanged();
            updateLayout();
        }
    }

    /**
     * Goes back to the overview, scrolled to the selected image.
     */
    public void zoomOutFromSelectedItem() {
        if (mZoomed) {
            mZoomed = false;
            mScrollY = (mCurrentIndex / getColumnCount()) * (mThumbHeight + mSpacingY);
            mHud.onGridStateChanged();
            updateLayout();
        }
    }

    private void showItem(int index) {
        if (index >= 0 && index < getItems().length && index != mCurrentIndex) {
            mCurrentIndex = index;
            updateLayout();
        }
    }

    // ------------------------------------------------------------------ input

    /**
     * Hands the touch to the shown image's controls; true when it hit one (at BEGAN, the control
     * the touch then belongs to).
     */
    private boolean hitControls(float x, float y, DisplayItem.TouchEventState state) {
        DisplayItem displayItem = getDisplayItem(getItem(getItems(), mCurrentIndex));
        if (displayItem == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        positionControls();
        ReportButton hit = GridInputProcessor.hitTest(displayItem.getControls(), x / getWidth(), y / getHeight(),
                state, mTouchedControl);
        if (state == DisplayItem.TouchEventState.BEGAN) {
            mTouchedControl = hit;
        }
        return hit != null;
    }

    private static float getSpan(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void toggleHud() {
        mHud.setAlpha(mHud.getAlpha() == 0 ? 1f : 0f);
    }

    /**
     * Zoomed in, a touch that begins on a control belongs to the controls; other taps show or hide
     * the HUD, and a horizontal fling shows the next or previous image. In the overview a tap on an
     * image zooms into it and a drag scrolls. Pinching zooms out or in.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = y;
            mLastY = y;
            mDownTime = event.getEventTime();
            mPinchSpan = 0;
            mTouchOnControls = mZoomed && hitControls(x, y, DisplayItem.TouchEventState.BEGAN);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                if (mTouchOnControls) {
                    hitControls(x, y, DisplayItem.TouchEventState.CANCEL);
                    mTouchOnControls = false;
                }
                mPinchSpan = Math.max(1f, getSpan(event));
                mPinchRatio = 1f;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mPinchSpan > 0) {
                if (event.getPointerCount() >= 2) {
                    mPinchRatio = getSpan(event) / mPinchSpan;
                }
            } else if (mTouchOnControls) {
                hitControls(x, y, DisplayItem.TouchEventState.MOVE);
            } else if (!mZoomed) {
                mScrollY += mLastY - y;
                updateLayout();
            }
            mLastY = y;
            break;
        case MotionEvent.ACTION_UP:
            if (mPinchSpan > 0) {
                if (mZoomed && mPinchRatio < 1 / PINCH_RATIO) {
                    zoomOutFromSelectedItem();
                } else if (!mZoomed && mPinchRatio > PINCH_RATIO) {
                    int index = getIndexAt(mDownX, mDownY, getItems().length);
                    if (index >= 0) {
                        mCurrentIndex = index;
                    }
                    zoomInToSelectedItem();
                }
            } else if (mTouchOnControls) {
                hitControls(x, y, DisplayItem.TouchEventState.END);
            } else {
                final float dx = x - mDownX;
                final float dy = y - mDownY;
                if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
                    int index = mZoomed ? -1 : getIndexAt(x, y, getItems().length);
                    if (index >= 0) {
                        mCurrentIndex = index;
                        zoomInToSelectedItem();
                    } else {
                        toggleHud();
                    }
                } else if (mZoomed && Math.abs(dx) > Math.abs(dy)) {
                    long duration = Math.max(1, event.getEventTime() - mDownTime);
                    if (Math.abs(dx) > getWidth() / 4 || Math.abs(dx) * 1000 / duration > mMinFlingVelocity) {
                        showItem(mCurrentIndex + (dx < 0 ? 1 : -1));
                    }
                }
            }
            mTouchOnControls = false;
            mPinchSpan = 0;
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mTouchOnControls) {
                hitControls(x, y, DisplayItem.TouchEventState.CANCEL);
            }
            mTouchOnControls = false;
            mPinchSpan = 0;
            break;
        }
        markDirty(1);
        return true;
    }

    // ------------------------------------------------------------------ rendering

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        lists.updateList.add(this);
        lists.opaqueList.add(this);
        lists.blendedList.add(this);
        lists.hitTestList.add(this);
        mHud.generate(view, lists);
    }

    @Override
    public boolean update(RenderView view, float timeElapsed) {
        boolean moreFrames = false;
        synchronized (this) {
            if (mFramesDirty > 0) {
                mFramesDirty--;
                moreFrames = true;
            }
        }
        // Scroll bars and cell markers fade out.
        DisplayItem displayItem = mZoomed ? getDisplayItem(getItem(getItems(), mCurrentIndex)) : null;
        if (displayItem != null) {
            for (ReportTable table : displayItem.getTables()) {
                moreFrames |= table.getScrollbarX().isDirty() || table.getScrollbarY().isDirty();
                for (ReportTablePart part : new ReportTablePart[] { table.getPartCorner(), table.getPartColHeader(),
                        table.getPartRowHeader(), table.getPartContent() }) {
                    moreFrames |= part.getCellMarker() != null && part.getCellMarker().isDirty();
                }
            }
        }
        return moreFrames;
    }

    /**
     * The images: the zoomed-in one, or the thumbnails on screen.
     */
    @Override
    public void renderOpaque(RenderView view, GL11 gl) {
        final MediaItem[] items = getItems();
        final RectF rect = mRenderRect;
        // Making a thumbnail draws the buttons' textures into it.
        synchronized (GridDrawables.sButtonTextureTable) {
            if (mZoomed) {
                DisplayItem displayItem = getDisplayItem(getItem(items, mCurrentIndex));
                if (displayItem != null) {
                    getScreenRect(displayItem, rect);
                    view.draw2D(displayItem.getScreennailTexture(), rect.left, rect.top, rect.width(), rect.height());
                }
            } else {
                for (int i = 0; i < items.length; i++) {
                    DisplayItem displayItem = getDisplayItem(items[i]);
                    if (displayItem == null) {
                        continue;
                    }
                    getThumbnailRect(i, displayItem, rect);
                    if (rect.bottom > 0 && rect.top < getHeight()) {
                        view.draw2D(displayItem.getThumbnailTexture(), rect.left, rect.top, rect.width(),
                                rect.height());
                    }
                }
            }
        }
    }

    /**
     * The zoomed-in image's controls, each as its own quad over the image.
     */
    @Override
    public void renderBlended(RenderView view, GL11 gl) {
        DisplayItem displayItem = mZoomed ? getDisplayItem(getItem(getItems(), mCurrentIndex)) : null;
        if (displayItem == null) {
            return;
        }
        final RectF rect = mRenderRect;
        getScreenRect(displayItem, rect);
        final float scale = rect.width() / displayItem.getImageWidth();
        synchronized (GridDrawables.sButtonTextureTable) {
            for (ReportButton control : displayItem.getControls()) {
                drawControl(view, gl, control, rect, scale);
            }
            for (ReportTable table : displayItem.getTables()) {
                drawControl(view, gl, table.getScrollbarX(), rect, scale);
                drawControl(view, gl, table.getScrollbarY(), rect, scale);
                for (ReportTablePart part : new ReportTablePart[] { table.getPartCorner(), table.getPartColHeader(),
                        table.getPartRowHeader(), table.getPartContent() }) {
                    if (part.getCellMarker() != null) {
                        drawControl(view, gl, part.getCellMarker(), rect, scale);
                    }
                }
            }
        }
    }

    private static void drawControl(RenderView view, GL11 gl, ReportButton control, RectF imageRect, float scale) {
        Texture texture = control.getTexture();
        if (!view.bind(texture)) {
            return;
        }
        // The quad is in image pixels: the control's size, showing the part of the texture its
        // bitmap fills.
        GridQuad quad = control.getPreparedQuad(gl, texture.getNormalizedWidth(), texture.getNormalizedHeight(),
                control.getWidth(), control.getHeight());
        view.draw(quad, texture, imageRect.left + control.getPosX() * scale,
                imageRect.top + control.getPosY() * scale, scale, scale);
    }
}
