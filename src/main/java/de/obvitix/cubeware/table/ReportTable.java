/*
 * Splits a Table into four ReportTablePart regions: corner, column header, row header and content,
 * placed from the table's x and y, its corner size and its declared width and height. The column
 * header and the content scroll horizontally together, the row header and the content scroll
 * vertically together, and the corner stays fixed. Two scrollbars whose length reflects the
 * visible share of the content are attached to the content part. releaseQuads releases the quads
 * of all four parts.
 */
package de.obvitix.cubeware.table;

import android.graphics.RectF;

import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.api.model.Table;

public class ReportTable {

    /**
     * Passed to each ReportTablePart to tell it which of the four regions it stands for.
     */
    public static final int TEXTURE_CORNER_IMAGE = 1;
    public static final int TEXTURE_COL_HEADER_IMAGE = 2;
    public static final int TEXTURE_ROW_HEADER_IMAGE = 3;
    public static final int TEXTURE_CONTENT_IMAGE = 4;

    private final Table mTable;
    private final RectF mBoundsCornerImage;
    private final RectF mBoundsColHeaderImage;
    private final RectF mBoundsRowHeaderImage;
    private final RectF mBoundsContentImage;

    private ReportTablePart mPartCorner;
    private ReportTablePart mPartColHeader;
    private ReportTablePart mPartRowHeader;
    private ReportTablePart mPartContent;

    private final TableScrollbar mScrollbarX;
    private final TableScrollbar mScrollbarY;

    public ReportTable(final Table table) {

        mTable = table;

        final float x = table.x;
        final float y = table.y;
        float w = table.getCornerImageWidth();
        float h = table.getCornerImageHeight();

        // --- corner image

        mBoundsCornerImage = new RectF(x, y, x+w, y+h);

        ReportTablePart button = new ReportTablePart(mBoundsCornerImage, mTable, TEXTURE_CORNER_IMAGE);
        button.setScrollable(false, false);

        this.setPartCorner(button);

        // --- col header image

        w = table.getWidth();
        h = table.getCornerImageHeight();
        final float xColHeader = mBoundsCornerImage.left;
        final float yColHeader = mBoundsCornerImage.top;
        mBoundsColHeaderImage = new RectF(xColHeader, yColHeader, xColHeader+w, yColHeader+h);

        button = new ReportTablePart(mBoundsColHeaderImage, mTable, TEXTURE_COL_HEADER_IMAGE);
        button.setScrollable(true, false);

        this.setPartColHeader(button);

        // --- row header image

        w = table.getCornerImageWidth();
        h = table.getHeight();
        final float xRowHeader = mBoundsCornerImage.left;
        final float yRowHeader = mBoundsCornerImage.top;
        mBoundsRowHeaderImage = new RectF(xRowHeader, yRowHeader, xRowHeader+w, yRowHeader+h);

        button = new ReportTablePart(mBoundsRowHeaderImage, mTable, TEXTURE_ROW_HEADER_IMAGE);
        button.setScrollable(false, true);

        this.setPartRowHeader(button);

        // --- content image

        w = mBoundsColHeaderImage.width() - table.getCornerImageWidth();
        h = mBoundsRowHeaderImage.height() - table.getCornerImageHeight();
        final float xContent = mBoundsCornerImage.right;
        final float yContent = mBoundsCornerImage.bottom;
        mBoundsContentImage = new RectF(xContent, yContent, xContent+w, yContent+h);

        button = new ReportTablePart(mBoundsContentImage, mTable, TEXTURE_CONTENT_IMAGE);
        button.setScrollable(true, true);

        this.setPartContent(button);


        // --- join scrolling behaviour

        this.getPartColHeader().setJoinedScrollingX(this.getPartContent());
        this.getPartContent().setJoinedScrollingX(this.getPartColHeader());
        this.getPartRowHeader().setJoinedScrollingY(this.getPartContent());
        this.getPartContent().setJoinedScrollingY(this.getPartRowHeader());


        // --- horizontal ScrollBar

        float contentImageWidth = table.getContentImageWidth();
        float boundsContentImageWidth = mBoundsContentImage.width();

        // Bar length is the visible fraction times the visible length: 320 visible of 640 gives
        // 160. Content narrower than the view makes the bar longer than the view, and a content
        // width of 0 makes the float division infinite, which the int cast turns into
        // Integer.MAX_VALUE.
        int sWidth = (int)((boundsContentImageWidth / contentImageWidth) * boundsContentImageWidth);
        // The horizontal bar is a strip 5 units high along the bottom edge of the content area,
        // starting at its left edge.
        RectF scrollbarBounds = new RectF(mBoundsContentImage.left, mBoundsContentImage.bottom-5, mBoundsContentImage.left+sWidth, mBoundsContentImage.bottom);

        // The third argument is 0 for the horizontal bar and 1 for the vertical one.
        mScrollbarX = new TableScrollbar(scrollbarBounds, mTable.getName(), 0);
        this.getPartContent().setScrollbarX(mScrollbarX);


        // --- vertical ScrollBar

        float contentImageHeight = table.getContentImageHeight();
        float boundsContentImageHeight = mBoundsContentImage.height();

        // Same proportion as the horizontal bar, applied to the heights.
        int sHeight = (int)((boundsContentImageHeight / contentImageHeight) * boundsContentImageHeight);
        // The vertical bar is a strip 5 units wide along the content area's right edge, starting
        // at its top.
        RectF scrollbarBounds2 = new RectF(mBoundsContentImage.right-5, mBoundsContentImage.top, mBoundsContentImage.right, mBoundsContentImage.top+sHeight);

        mScrollbarY = new TableScrollbar(scrollbarBounds2, mTable.getName(), 1);
        this.getPartContent().setScrollbarY(mScrollbarY);

    }

    public void setPartCorner(ReportTablePart button) {
        mPartCorner = button;
    }

    public void setPartColHeader(ReportTablePart button) {
        mPartColHeader = button;
    }

    public void setPartRowHeader(ReportTablePart button) {
        mPartRowHeader = button;
    }

    public void setPartContent(ReportTablePart button) {
        mPartContent = button;
    }

    public ReportTablePart getPartCorner() {
        return mPartCorner;
    }

    public ReportTablePart getPartColHeader() {
        return mPartColHeader;
    }


    public ReportTablePart getPartRowHeader() {
        return mPartRowHeader;
    }


    public ReportTablePart getPartContent() {
        return mPartContent;
    }

    /**
     * Calls releaseQuad on every part, so a part replaced with null through a setter would cause a
     * NullPointerException here.
     */
    public void releaseQuads() {
        this.getPartColHeader().releaseQuad();
        this.getPartRowHeader().releaseQuad();
        this.getPartCorner().releaseQuad();
        this.getPartContent().releaseQuad();
    }

    public ReportButton getScrollbarX() {
        return mScrollbarX;
    }

    public ReportButton getScrollbarY() {
        return mScrollbarY;
    }

}
