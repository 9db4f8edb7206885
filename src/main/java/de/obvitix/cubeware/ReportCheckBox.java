/*
 * Shows one selectable value of a report filter as a toggle button inside a ReportSelectionBar. It
 * keeps the parent's texture caching and quad handling, draws its own background, and replaces the
 * touch handling so that a finished touch toggles the value. Each toggle updates the pressed flag,
 * the value pair's selected flag and the bound filter's list of selected pairs together, then runs
 * the click action. bindToReport has to run before an END touch reaches hitTest, because the
 * toggle code uses mBoundFilter.
 */
package de.obvitix.cubeware;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.media.DisplayItem;
import de.obvitix.media.Gallery;
import de.obvitix.media.GridInputProcessor;
import de.obvitix.texture.StringTexture;

public class ReportCheckBox extends ReportButton {

    /**
     * Name of the filter that owns the value pair, used as the key into the report's filters map.
     */
    final String mParentFilterId;
    private final ReportSelectionBar mContainer;
    /**
     * Null until bindToReport sets it.
     */
    Filter mBoundFilter;
    Filter.FilterValuePair mBoundValuePair;

    public ReportCheckBox(final Rect bounds, final Filter.FilterValuePair pair,
                          final int fontSize, final boolean isBold, final boolean isItalic,
                          final ReportSelectionBar container) {
        // The label is the pair's description and the target id is built from the pair's value;
        // there is no URL and no close value.
        super(bounds, pair.getDescription(), fontSize, isBold, isItalic, new KRNLGuid(
                pair.getValue()), null, null);
        mBoundValuePair = pair;
        mContainer = container;
        mParentFilterId = pair.getParent().getName();
    }

    public void bindToReport(final Report report) {
        // Binding to another report changes which filter's selection list later toggles edit.
        mBoundFilter = report.getFilters().get(mParentFilterId);
    }

    @Override
    public Bitmap createBackground() {
        final int width = (int) mBounds.width();
        final int height = (int) mBounds.height();
        // Draws the same gradient, border and label as ReportButton.createBackground.
        final Bitmap b = Bitmap.createBitmap(width, height, DeviceConfiguration.use32BitSurface() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        final Canvas c = new Canvas(b);
        final float widthBy2 = width / 2;
        final int startColor, endColor;
        if (isPressed()) {
            startColor = 0xFFF3BE00;
            endColor = 0xFF795F00;
        } else {
            startColor = 0xFF475568;
            endColor = 0xFF232A34;
        }
        final LinearGradient gradient = new LinearGradient(widthBy2, 0, widthBy2, height,
                startColor, endColor, Shader.TileMode.CLAMP);
        mButtonBackgroundPaint.setShader(gradient);
        float rx = 0.01f * width;
        float ry = 0.01f * width;
        rx = rx > 15 ? 15 : rx;
        ry = ry > 15 ? 15 : ry;
        final float radius = Math.min(rx, ry);
        c.drawRoundRect(mBoundsModelCoordinates, radius, radius, mButtonBackgroundPaint);
        c.drawRoundRect(mBoundsModelCoordinates, radius, radius, mButtonBorderPaint);
        LABEL_STYLE.bold = mIsBold;
        LABEL_STYLE.italic = mIsItalic;
        LABEL_STYLE.fontSize = mFontSize * Gallery.PIXEL_DENSITY;
        LABEL_STYLE.width = (int) mBounds.width();
        LABEL_STYLE.height = (int) mBounds.height();
        final StringTexture stringTexture = new StringTexture(getLabel(), LABEL_STYLE);
        final Bitmap stringBitmap = stringTexture.load(null);
        c.drawBitmap(stringBitmap, 0, 0, null);
        return b;
    }

    public ReportSelectionBar getContainer() {
        return mContainer;
    }

    public String getParentFilterId() {
        return mParentFilterId;
    }

    @Override
    public GridInputProcessor.HitResponse hitTest(final float x, final float y,
                               final DisplayItem.TouchEventState state,
                               final boolean justTest) {
        final boolean oldState = isPressed();
        GridInputProcessor.HitResponse hitResponse = GridInputProcessor.HitResponse.NONE;
        if (mNormalizedPosition.contains(x, y)) {
            hitResponse = GridInputProcessor.HitResponse.BUTTON;
            if (!justTest) {
                // BEGAN and MOVE leave the state unchanged, so only END toggles; unlike the
                // parent, a touch outside does not clear the press.
                switch (state) {
                    case BEGAN: {
                    }
                    break;
                    case MOVE: {
                    }
                    break;
                    case END:
                        if (oldState) {
                            // keep at least one value selected
                            int numSelected = 0;
                            // The count covers every checkbox in the container, including those
                            // built from the bar's other actions. If this is the only pressed one,
                            // the count is 1, nothing changes and the click action does not run.
                            for (final ReportCheckBox button : getContainer().getButtons()) {
                                if (button.isPressed()) {
                                    numSelected++;
                                }
                            }
                            if (numSelected > 1) {
                                setPressed(false);
                                mBoundValuePair.setSelected(false);
                                mBoundFilter.getSelectedValuePairs().remove(mBoundValuePair);
                                if (mClickAction != null) {
                                    mClickAction.run();
                                }
                            }
                        } else {
                            // Select path: the box becomes pressed before the filter's selection
                            // is edited.
                            setPressed(true);
                            // For a single-select filter, every previously selected pair is
                            // cleared, all other checkboxes in the container are released, and the
                            // list is emptied, so this pair becomes the only selection.
                            if (!mBoundFilter.isMultiSelect()) {
                                for (final Filter.FilterValuePair selectedPair : mBoundFilter.getSelectedValuePairs()) {
                                    selectedPair.setSelected(false);
                                    for (final ReportCheckBox checkbox : mContainer.getButtons()) {
                                        if (checkbox != ReportCheckBox.this) {
                                            checkbox.setPressed(false);
                                        }
                                    }
                                }
                                mBoundFilter.getSelectedValuePairs().clear();
                            }
                            // The flag on the pair and its entry in the filter's list are set
                            // together, so both stay in step with the pressed state.
                            mBoundValuePair.setSelected(true);
                            mBoundFilter.getSelectedValuePairs().add(mBoundValuePair);
                            if (mClickAction != null) {
                                mClickAction.run();
                            }
                        }
                        break;
                }
            }
        }
        return hitResponse;
    }
}
