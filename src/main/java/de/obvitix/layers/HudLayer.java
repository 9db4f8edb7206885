/*
 * Provides the on-screen controls drawn over the grid: a row of title-bar buttons, two zoom
 * buttons, an Apply/Cancel confirmation bar and a loading layer, all rendered through the same
 * RenderView lists as the layer itself. onSizeChanged lays the buttons out in one top row, or in a
 * top and a bottom row when their minimum widths exceed the canvas. update animates mAnimAlpha
 * toward the target mAlpha and, with auto-hide on, drops the target to 0 after 5.0 units of
 * accumulated time at full opacity. Button taps run Runnables that call into the GridLayer, so
 * setGridLayer must be called before any button can be pressed.
 */
package de.obvitix.layers;

import android.content.Context;
import android.view.MotionEvent;

import de.obvitix.cubeware.api.model.Report;
import de.obvitix.media.DataSource;
import de.obvitix.media.FloatUtils;
import de.obvitix.media.Gallery;
import de.obvitix.media.GridDrawables;
import de.obvitix.media.MediaFeed;
import de.obvitix.media.MediaSet;
import de.obvitix.media.R;
import de.obvitix.media.RenderView;

import javax.microedition.khronos.opengles.GL11;

/**
 * The HUD layer (user interface, buttons, etc.)
 */
public final class HudLayer extends Layer {

    /**
     * Minimum button width before scaling; resetButtonSizes multiplies it by
     * Gallery.PIXEL_DENSITY, so a density of 2.0 gives 160 px.
     */
    private static final int MIN_BUTTON_WIDTH = 80;
    // Replaced in the constructor by the title bar height from the dimension resources
    private static int MIN_BUTTON_HEIGHT = 46;
    /**
     * The title bar and every title button share the same normal and pressed backgrounds, so the
     * top row reads as one continuous bar.
     */
    private static final int TITLE_BAR_NORMAL = R.drawable.background_accent_normal;
    private static final int TITLE_BAR_PRESSED = R.drawable.background_accent_pressed;
    private static final int TITLE_BUTTON_NORMAL = R.drawable.background_accent_normal;
    private static final int TITLE_BUTTON_PRESSED = R.drawable.background_accent_pressed;
    private static final int ZOOM_IN_ICON = R.drawable.btn_hud_zoom_in_normal;
    private static final int ZOOM_IN_ICON_PRESSED = R.drawable.btn_hud_zoom_in_pressed;
    private static final int ZOOM_OUT_ICON = R.drawable.btn_hud_zoom_out_normal;
    private static final int ZOOM_OUT_ICON_PRESSED = R.drawable.btn_hud_zoom_out_pressed;
    /**
     * Starting title width before scaling; layoutSplitActionBar then stretches or shrinks the
     * title to use the space the other buttons leave.
     */
    private static final int MIN_TITLE_WIDTH = 442;
    /**
     * HUD mode.
     */
    public static final int MODE_NORMAL = 0;
    /**
     * Each of these children is added to the render lists in generate, after the layer itself.
     */
    private final ImageButton mNavigationButton = new ImageButton();
    private final ImageButton mZoomInButton = new ImageButton();
    private final ImageButton mZoomOutButton = new ImageButton();
    private final ImageButton mTitleBar = new ImageButton();
    private final ImageButton mLogoutButton = new ImageButton();
    private final ImageButton mOptionsButton = new ImageButton();
    private final ImageButton mFilterButton = new ImageButton();
    private final ImageButton mPaintingButton = new ImageButton();
    private final ImageButton mReloadButton = new ImageButton();
    private final ImageButton mSendPDFButton = new ImageButton();
    private final ImageButton mActionListButton = new ImageButton();
    private final ImageButton mCancelButton = new ImageButton();
    private final ImageButton mApplyButton = new ImageButton();
    private final LoadingLayer mLoadingLayer = new LoadingLayer();
    /**
     * Always MODE_NORMAL, because the constructor is the only place it is set.
     */
    private final int mMode;
    /**
     * Target opacity set through setAlpha; mAnimAlpha is the value that actually moves toward it
     * in update and is applied in renderBlended.
     */
    private float mAlpha;
    // Whether the transaction button is currently visible.
    boolean mTransactionIsActive;
    private Context mContext;
    /**
     * Captured in generate; it stays null until then, so setAlpha cannot request a render before
     * the first generate.
     */
    private RenderView mView = null;
    private boolean mAutoHide;
    /**
     * Records whether the last layout used two rows; only layoutSplitActionBar writes it.
     */
    private boolean mTitleBarSplit = false;
    /**
     * While true, setActionButtonVisibility may hide the title buttons but never show them again,
     * because Apply and Cancel share the bottom row.
     */
    private boolean mIsConfirmationBarVisible = false;
    /**
     * Time accumulated in update while auto-hide is on and the target is 1; setAlpha(1) resets it
     * to 0, and above 5.0 the HUD starts fading out.
     */
    private float mTimeElapsedSinceFullOpacity;
    /**
     * Grid view layer.
     */
    private GridLayer mGridLayer;
    /**
     * Starts at 0 while mAlpha starts at 1, so the first updates fade the HUD in.
     */
    private float mAnimAlpha;
    /**
     * While true, update keeps returning true so the spinner on the reload button keeps being
     * redrawn.
     */
    private boolean mIsLoading;
    // Whether reports may be shared; read from the allow_report_share resource.
    private final boolean mAllowReportShare;

    /**
     * Ctor.
     *
     * @param context Context.
     */
    HudLayer(Context context) {
        mMode = MODE_NORMAL;
        // Adjust Button height based on the dimension resources
        MIN_BUTTON_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        // Must run after the height is read so that every button gets the resource height rather
        // than the default 46.
        resetButtonSizes();
        // Apply and Cancel start hidden; showConfirmationButtons compares mCancelButton.isHidden()
        // with the requested state, so this starting state makes the first call with true take
        // effect.
        mApplyButton.setHidden(true);
        mCancelButton.setHidden(true);
        mCancelButton.setText(context.getResources().getString(R.string.cancel));
        mApplyButton.setText(context.getResources().getString(R.string.apply));
        mTitleBar.setImages(TITLE_BAR_NORMAL, TITLE_BAR_PRESSED);

        mNavigationButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mNavigationButton.setIcon(R.drawable.ic_action_navigator);

        mLogoutButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mLogoutButton.setIcon(R.drawable.ic_action_login);

        mReloadButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mReloadButton.setIcon(R.drawable.ic_action_refresh);

        mOptionsButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mOptionsButton.setIcon(R.drawable.ic_action_settings);

        mFilterButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mFilterButton.setIcon(R.drawable.ic_action_filter);

        mPaintingButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mPaintingButton.setIcon(R.drawable.ic_action_paint);

        mSendPDFButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mSendPDFButton.setIcon(R.drawable.ic_action_share);

        mActionListButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mActionListButton.setIcon(R.drawable.ic_action_action);

        mCancelButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);
        mApplyButton.setImages(TITLE_BUTTON_NORMAL, TITLE_BUTTON_PRESSED);

        // Instance field initializers run before the constructor body, so these Runnable fields,
        // though declared at the end of the class, are already non-null here.
        mActionListButton.setAction(mActionListButtonRunnable);
        mNavigationButton.setAction(mNavigationButtonAction);
        mReloadButton.setAction(mRefreshButtonAction);
        mLogoutButton.setAction(mLogoutButtonAction);
        mApplyButton.setAction(mApplyButtonAction);
        mCancelButton.setAction(mCancelButtonAction);
        mFilterButton.setAction(mFilterButtonRunnable);
        mPaintingButton.setAction(mPaintingButtonRunnable);
        mOptionsButton.setAction(mOptionsButtonAction);
        mSendPDFButton.setAction(mSendPDFButtonAction);

        // Zoom buttons get a fixed square size scaled by density and are left out of
        // resetButtonSizes, so layout never changes their size.
        mZoomInButton.setSize(43 * Gallery.PIXEL_DENSITY, 43 * Gallery.PIXEL_DENSITY);
        mZoomOutButton.setSize(43 * Gallery.PIXEL_DENSITY, 43 * Gallery.PIXEL_DENSITY);
        mZoomInButton.setImages(ZOOM_IN_ICON, ZOOM_IN_ICON_PRESSED);
        mZoomInButton.setAction(mZoomInButtonAction);
        mZoomOutButton.setImages(ZOOM_OUT_ICON, ZOOM_OUT_ICON_PRESSED);
        mZoomOutButton.setAction(mZoomOutButtonAction);

        // Fully visible target; combined with mAnimAlpha starting at 0, the HUD animates in on the
        // first updates.
        mAlpha = 1;

        // Sharing is enabled only when the resource string is exactly "1"; the flag decides
        // whether the share button joins the layout and whether it may be shown.
        mAllowReportShare = context.getResources().getString(R.string.allow_report_share).equals("1");
    }

    /**
     * Resets the size of the buttons to the minimum one
     */
    private void resetButtonSizes() {
        // Width is scaled by density and truncated to int, while the height is already in pixels
        // from the dimension resource.
        mNavigationButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mLogoutButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mReloadButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mOptionsButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mFilterButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mPaintingButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mSendPDFButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mActionListButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mTitleBar.setSize((int) (MIN_TITLE_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mCancelButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        mApplyButton.setSize((int) (MIN_BUTTON_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
    }

    /**
     * Sets the application context.
     *
     * @param context Application context.
     */
    public void setContext(final Context context) {
        if (mContext != context) {
            mContext = context;
        }
    }

    /**
     * Calling updateViews right away hides the zoom buttons as soon as a grid layer exists.
     */
    final void setGridLayer(GridLayer gridLayer) {
        mGridLayer = gridLayer;
        updateViews();
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Repositions and resizes ActionBar buttons
     */
    private void layoutSplitActionBar() {
        // Sums the minimum widths of the title-bar buttons; if they exceed the canvas, navigation,
        // title and painting stay on top and the rest share a bottom row equally; otherwise
        // everything goes on top and the title takes the leftover width.
        int totalWidth = 0;
        final float canvasWidth = getWidth();
        final float canvasHeight = getHeight();
        float posX = 0;
        float posY = 0;
        ImageButton[] topButtons;
        ImageButton[] bottomButtons;

        // Restores the minimum sizes first, so widths stretched by a previous layout do not
        // inflate totalWidth.
        resetButtonSizes();
        mTitleBar.setSize((int) (MIN_TITLE_WIDTH * Gallery.PIXEL_DENSITY), MIN_BUTTON_HEIGHT);
        ImageButton[] buttons;
        if (mAllowReportShare) {
            buttons = new ImageButton[]{mNavigationButton, mLogoutButton, mTitleBar,
                    mReloadButton, mActionListButton, mFilterButton, mPaintingButton, mOptionsButton, mSendPDFButton
            };
        } else {
            buttons = new ImageButton[]{mNavigationButton, mLogoutButton, mTitleBar,
                    mReloadButton, mActionListButton, mFilterButton, mPaintingButton, mOptionsButton
            };
        }

        // Total at minimum widths, including the title bar, decides between the one-row and the
        // two-row layout.
        for (ImageButton b : buttons) {
            totalWidth += b.getWidth();
        }

        if (totalWidth > canvasWidth) {
            // Needs spliting
            mTitleBarSplit = true;
            // In the split layout only these three stay on top; the title gets whatever navigation
            // and painting leave.
            topButtons = new ImageButton[]{mNavigationButton, mTitleBar, mPaintingButton};

            // Starting from canvas plus title width and subtracting all three top buttons removes
            // navigation and painting only: canvas 1000, navigation 160, title 884, painting 160
            // gives 1000 + 884 - 1204 = 680.
            float titleBarReducedWidth = canvasWidth + mTitleBar.getWidth();

            for (ImageButton ib : topButtons) {
                titleBarReducedWidth -= ib.getWidth();

            }
            mTitleBar.setWidth(titleBarReducedWidth);
            if (mAllowReportShare) {
                bottomButtons = new ImageButton[]{mFilterButton, mActionListButton,
                        mSendPDFButton, mReloadButton, mLogoutButton, mOptionsButton};
            } else {
                bottomButtons = new ImageButton[]{mFilterButton, mActionListButton,
                        mReloadButton, mLogoutButton, mOptionsButton};
            }

            // The bottom row is shared equally. For example, 600 / 6 = 100 per button, or 120
            // each when sharing is off and five share it.
            float requiredButtonWidth = canvasWidth / bottomButtons.length;

            // Stretches each bottom button to its equal share so the bottom row spans the full
            // canvas width.
            for (ImageButton ib : bottomButtons) {
                ib.setWidth(requiredButtonWidth);
            }
        } else {
            // It fits nicely, move back to right position
            mTitleBarSplit = false;

            // Move from the bottom bar to the top one
            if (mAllowReportShare) {
                // With everything on one row the title sits second, and the remaining buttons
                // follow to its right in this order.
                topButtons = new ImageButton[]{mNavigationButton, mTitleBar, mFilterButton,
                        mActionListButton, mSendPDFButton, mReloadButton, mLogoutButton,
                        mOptionsButton, mPaintingButton};
            } else {
                topButtons = new ImageButton[]{mNavigationButton, mTitleBar, mFilterButton,
                        mActionListButton, mReloadButton, mLogoutButton,
                        mOptionsButton, mPaintingButton};
            }

            // Reevaluate the new title bar size
            float newTitleBarWidth = canvasWidth - (totalWidth - mTitleBar.getWidth());
            // The title absorbs all free space: canvas 2000 and totalWidth 1600 with a 884 title
            // gives 2000 - (1600 - 884) = 1284.
            mTitleBar.setWidth(newTitleBarWidth);

            // Clear up the bottom bar
            bottomButtons = new ImageButton[]{};
        }

        // Places the top row left to right at y = 0, each button starting where the previous one
        // ended.
        for (ImageButton ib : topButtons) {
            ib.setPosition(posX, posY);
            posX += ib.getWidth();
        }

        posX = 0;
        // Bottom buttons sit flush with the canvas bottom; in the one-row layout this array is
        // empty and nothing is placed.
        for (ImageButton ib : bottomButtons) {
            ib.setPosition(posX, canvasHeight - ib.getHeight());
            posX += ib.getWidth();
        }

        // define the Apply & Cancel buttons positions
        float requiredButtonWidth = canvasWidth / 2;
        // Cancel and Apply each take half the width of the same bottom row the split layout uses,
        // which is why the other buttons are hidden while they show.
        final float bottomButtonRowPosition = canvasHeight - mCancelButton.getHeight();
        mCancelButton.setWidth(requiredButtonWidth);
        mApplyButton.setWidth(requiredButtonWidth);
        mCancelButton.setPosition(0, bottomButtonRowPosition);
        mApplyButton.setPosition(requiredButtonWidth, bottomButtonRowPosition);
    }

    @Override
    protected void onSizeChanged() {
        // Zoom buttons are right-aligned and stacked under the navigation button with a 5 px gap;
        // zoom out uses the zoom-in width and sits directly below it.
        float width = getWidth();

        // Arrange buttons within the top and bottom bars
        layoutSplitActionBar();

        // Zoom in/zoom out buttons
        mZoomInButton.setPosition(width - mZoomInButton.getWidth(),
                mNavigationButton.getHeight() + mNavigationButton.getY() + 5);
        // Uses mZoomInButton's width for the x position; both zoom buttons have the same size from
        // the constructor.
        mZoomOutButton.setPosition(width - mZoomInButton.getWidth(),
                mZoomInButton.getHeight() + mNavigationButton.getHeight() + mNavigationButton.getY() + 5
        );
    }

    /**
     * Notify there is a new Feed on view; the title shows the name of its media set.
     *
     * @param parent New feed.
     */
    public void setFeed(MediaFeed parent, int prevIndex, boolean sync) {
        // The title changes only when the feed has a media set; with a null set the previous title
        // stays.
        MediaSet mediaSet = parent.getMediaSet();
        if (mediaSet != null) {
            changeTitle(mediaSet.mName);
        }
    }

    public void onGridStateChanged() {
        // Update view of buttons
        updateViews();
    }

    /**
     * Updates view of buttons depending on current presence of the grid layer.
     */
    private void updateViews() {
        // Zoom buttons are only ever hidden here; nothing in this class shows them again once a
        // grid layer is set.
        if (mGridLayer != null) {
            mZoomInButton.setHidden(true);
            mZoomOutButton.setHidden(true);
        }
    }

    public GridLayer getGridLayer() {
        return mGridLayer;
    }

    @Override
    public boolean update(RenderView view, float timeElapsed) {
        // The rate factor is 4 while the target is 1, so fading in runs four times faster than
        // fading out.
        mAnimAlpha = FloatUtils.animate(mAnimAlpha, mAlpha, timeElapsed * (mAlpha == 1 ? 4 : 1));
        // Once the animated opacity reaches exactly 0, the title buttons are hidden; setAlpha(0)
        // alone does not hide them while a fade is still running.
        if (Float.compare(mAnimAlpha, 0) == 0) {
            setActionButtonVisibility(true);
        }

        // Read before the timer grows below, so the return value sees whether timing had already
        // started before this frame.
        boolean allowAutoHiddenTimeReset = (mTimeElapsedSinceFullOpacity == 0);
        if (mAutoHide && mAlpha == 1) {
            mTimeElapsedSinceFullOpacity += timeElapsed;
            // After 5.0 units at full opacity the target drops to 0, and the next updates fade the
            // HUD out.
            if (mTimeElapsedSinceFullOpacity > 5.0f) {
                setAlpha(0);
            }
        }

        // Asks for further updates while the fade is running, while the auto-hide timer is
        // counting, or while loading.
        return (mAnimAlpha != mAlpha
                || (mTimeElapsedSinceFullOpacity < 5.0f && !allowAutoHiddenTimeReset)
                || mIsLoading);
    }

    /**
     * The parameter means hidden, not visible: true hides the buttons.
     */
    public void setActionButtonVisibility(boolean hidden) {
        // Only change the buttons if the confirmation bar is not up.
        // If it is, noone can reach the unhidden buttons anyway.
        if (!mIsConfirmationBarVisible || hidden) {
            mTitleBar.setHidden(hidden);
            mActionListButton.setHidden(hidden);
            mOptionsButton.setHidden(hidden);
            mFilterButton.setHidden(hidden);
            mPaintingButton.setHidden(hidden);
            mReloadButton.setHidden(hidden);
            // The share button stays hidden whenever sharing is disallowed, even when the rest are
            // shown.
            mSendPDFButton.setHidden(hidden || !mAllowReportShare);
            mLogoutButton.setHidden(hidden);
            mNavigationButton.setHidden(hidden);
        }
    }

    @Override
    public void renderOpaque(RenderView view, GL11 gl) {
    }

    @Override
    public void renderBlended(RenderView view, GL11 gl) {
        // The whole HUD, children included, is drawn at the animated opacity set here on the view.
        view.setAlpha(mAnimAlpha);
    }

    /**
     * Set HUD alpha.
     *
     * @param alpha New HUD alpha.
     */
    public void setAlpha(float alpha) {
        final float oldAlpha = mAlpha;
        mAlpha = alpha;

        // Buttons count as hidden only when the target and the current opacity are both 0; fading
        // out to 0 keeps them visible until update sees mAnimAlpha reach 0.
        final boolean hidden = alpha == 0 && mAnimAlpha == 0;
        setActionButtonVisibility(hidden);

        // A render is requested only on a real change of target and only after generate has
        // supplied a view.
        if (oldAlpha != alpha && mView != null) {
            mView.requestRender();
        }

        // Returning to full opacity restarts the auto-hide timer from zero.
        if (alpha == 1) {
            mTimeElapsedSinceFullOpacity = 0;
        }

        // Apply and Cancel follow the HUD visibility only while the confirmation bar is up;
        // otherwise they keep the hidden state set by showConfirmationButtons.
        if (mIsConfirmationBarVisible) {
            mCancelButton.setHidden(hidden);
            mApplyButton.setHidden(hidden);
        }
    }

    /**
     * Gets the HUD alpha.
     *
     * @return HUD alpha.
     */
    public float getAlpha() {
        return mAlpha;
    }

    @Override
    public void generate(RenderView view, RenderView.Lists list) {
        // The layer joins all four lists so it gets render, hit-test and update calls before its
        // children are added.
        list.opaqueList.add(this);
        list.blendedList.add(this);
        list.hitTestList.add(this);
        list.updateList.add(this);

        /* Children */
        mNavigationButton.generate(view, list);
        mTitleBar.generate(view, list);
        mLogoutButton.generate(view, list);
        mOptionsButton.generate(view, list);
        mFilterButton.generate(view, list);
        mPaintingButton.generate(view, list);
        mReloadButton.generate(view, list);
        mSendPDFButton.generate(view, list);
        mActionListButton.generate(view, list);
        mZoomInButton.generate(view, list);
        mZoomOutButton.generate(view, list);
        mLoadingLayer.generate(view, list);
        mCancelButton.generate(view, list);
        mApplyButton.generate(view, list);

        mView = view;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // The layer reports no hit and consumes no touch, so touches pass on to other entries in
        // the hit-test list.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Checks whether HUD is loaded.
     *
     * @return boolean true if HUD is loaded, false if not.
     */
    public boolean isLoaded() {
        return mLoadingLayer.isLoaded();
    }

    void reset() {
        mLoadingLayer.reset();
    }

    /**
     * Hide loading indicator.
     */
    public void hideLoadingIndicator() {
        // Clearing the icons removes the spinner that showLoadingIndicator set, and every button
        // that showLoadingIndicator disabled is enabled again.
        mReloadButton.setIcons(null);
        mReloadButton.setEnabled(true);
        mFilterButton.setEnabled(true);
        mPaintingButton.setEnabled(true);
        mSendPDFButton.setEnabled(true);
        mActionListButton.setEnabled(true);
        mIsLoading = false;
    }

    /**
     * Show loading indicator.
     */
    public synchronized void showLoadingIndicator() {
        // The spinner is set only when the reload button is still enabled, so repeated calls while
        // loading leave it unchanged.
        if (mReloadButton.isEnabled()) {
            mReloadButton.setIcons(GridDrawables.TEXTURE_SPINNER);
            mReloadButton.setEnabled(false);
        }
        mFilterButton.setEnabled(false);
        mPaintingButton.setEnabled(false);
        mSendPDFButton.setEnabled(false);
        mActionListButton.setEnabled(false);
        mIsLoading = true;
    }

    /**
     * Changes the title
     *
     * @param title New title text.
     */
    public void changeTitle(String title) {
        mTitleBar.setText(title);
    }

    /**
     * Setter for auto hiding.
     *
     * @param autoHide true if HUD should hide automatically, false if not.
     */
    public void autoHide(boolean autoHide) {
        mAutoHide = autoHide;
    }

    public void clear() {
        // Nothing to do here...
    }

    /**
     * The flag is stored first so the setActionButtonVisibility and setAlpha calls below see the
     * new state; the rest runs only when Cancel's hidden state equals the request, that is, when
     * the bar actually changes, e.g. true while Cancel is hidden.
     */
    public void showConfirmationButtons(boolean visible) {
        // Only switch the bar if its visibility actually changes
        mIsConfirmationBarVisible = visible;
        if (mCancelButton.isHidden() == visible) {
            // Hiding the title buttons is always allowed, even with the flag just set to true,
            // because setActionButtonVisibility lets a hide through.
            setActionButtonVisibility(true);
            mCancelButton.setHidden(!visible);
            mCancelButton.setEnabled(visible);
            mApplyButton.setHidden(!visible);
            mApplyButton.setEnabled(visible);
            if (visible) {
                // Showing the bar forces full opacity; closing it fades the HUD out to 0.
                setAlpha(1f);
            } else {
                setAlpha(0f);
            }
        }
    }

    public void setTransactionButtonVisibility(boolean visibility) {
        // When active, the reload button becomes the transaction button, and the logout and
        // navigation actions show a hint instead of their normal dialogs.
        mTransactionIsActive = visibility;
        if (visibility) {
            mReloadButton.setIcon(R.drawable.ic_action_transaction);
        } else {
            mReloadButton.setIcon(R.drawable.ic_action_refresh);
        }
    }

    ////////////////////////////////////
    ///  Actions to dispatch or show ///
    /// the canvas to the Activity   ///
    ////////////////////////////////////

    private final Runnable mCancelButtonAction = new Runnable() {
        // Closes the confirmation bar without reloading.
        @Override
        public void run() {
            showConfirmationButtons(false);
        }

    };

    private final Runnable mApplyButtonAction = new Runnable() {
        @Override
        public void run() {
            // The bar is closed first, then the current report is reloaded with FILTER as the
            // reason.
            showConfirmationButtons(false);
            mGridLayer.reloadCurrentReport(DataSource.ReasonForLoading.FILTER);
        }

    };

    private final Runnable mFilterButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // The filter dialog opens only when a report is loaded and has at least one filter.
            Report report = mGridLayer.getCurrentReport();
            if (report != null && report.getFilters().size() > 0) {
                mGridLayer.showFilterDialog(null);
            }
        }
    };

    private final Runnable mPaintingButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // Painting starts only when a report is loaded.
            Report report = mGridLayer.getCurrentReport();
            if (report != null) {
                mGridLayer.startPainting();
            }
        }
    };

    private final Runnable mActionListButtonRunnable = new Runnable() {

        @Override
        public void run() {
            mGridLayer.showActionListDialog();
        }
    };

    private final Runnable mRefreshButtonAction = new Runnable() {

        @Override
        public void run() {
            // While a transaction is active the reload button opens the transaction dialog instead
            // of reopening the report.
            if (mTransactionIsActive) {
                mGridLayer.showTransactionDialog();
            } else {
                mGridLayer.markDirty(1);
                mGridLayer.reloadCurrentReport(DataSource.ReasonForLoading.REOPEN);
            }
        }
    };

    private final Runnable mLogoutButtonAction = new Runnable() {

        @Override
        public void run() {
            // Logout is refused with a hint while a transaction is active.
            if (mTransactionIsActive) {
                mGridLayer.showHintTransactionActive();
            } else {
                mGridLayer.showLogoutDialog();
            }
        }
    };

    private final Runnable mNavigationButtonAction = new Runnable() {

        @Override
        public void run() {
            // Navigation is refused with a hint while a transaction is active; otherwise the grid
            // is marked dirty before the list opens.
            if (mTransactionIsActive) {
                mGridLayer.showHintTransactionActive();
            } else {
                mGridLayer.markDirty(1);
                mGridLayer.showNavigationList();
            }
        }
    };

    private final Runnable mOptionsButtonAction = new Runnable() {

        @Override
        public void run() {
            mGridLayer.markDirty(1);
            mGridLayer.showPreferenceDialog();
        }
    };

    private final Runnable mZoomInButtonAction = new Runnable() {

        @Override
        public void run() {
            // Zooms first and then marks the grid dirty so the new zoom is drawn.
            mGridLayer.zoomInToSelectedItem();
            mGridLayer.markDirty(1);
        }
    };

    private final Runnable mZoomOutButtonAction = new Runnable() {

        @Override
        public void run() {
            // Same order as zoom in: change the zoom, then mark the grid dirty.
            mGridLayer.zoomOutFromSelectedItem();
            mGridLayer.markDirty(1);
        }
    };

    private final Runnable mSendPDFButtonAction = new Runnable() {

        @Override
        public void run() {
            // Opens the share dialog; the button that runs this is hidden whenever sharing is
            // disallowed.
            mGridLayer.showPDFDialog();
        }
    };
}
