/*
 * Holds a report table's placement, declared size and per-column widths and per-row heights, which
 * are parsed from semicolon-separated strings. The header level counts say how many leading
 * columns and rows form the headers, and the corner size getters sum exactly those entries.
 * getCellFromCoords walks the running totals of widths and heights to find the cell under a point
 * and wraps its index and bounds in a TableCell. A TableReportImage can be attached after
 * construction through its setter.
 */
package de.obvitix.cubeware.api.model;

import android.graphics.RectF;
import android.util.Log;

public class Table extends Component {

    /**
     * Count of leading columns that make up the row header; getCornerImageWidth adds up this many
     * column widths.
     */
    private final int rowheaderlevels;
    /**
     * Count of leading rows that make up the column header; getCornerImageHeight adds up this many
     * row heights.
     */
    private final int colheaderlevels;
    /**
     * One entry per column in table order, filled in the constructor and never resized.
     */
    private final float[] columnWidths;
    private final float[] rowHeights;
    private TableReportImage mTableImage;

    /**
     * The top/left x coordinate of this table.
     */
    public final int x;

    /**
     * The top/left y coordinate of this table.
     */
    public final int y;

    /**
     * The KRNL-Guid identifying this table.
     */
    public final KRNLGuid id;

    /* weitere Attribute bekommt man über die getter-methoden */

    private final int width;
    private final int height;

    public Table(String name, KRNLGuid id, int x, int y,
                        String attachment_columnwidths,
                        int attachment_colheaderlevels,
                        String attachment_rowheights,
                        int attachment_rowheaderlevels,
                        int width, int height) {
        super(name);

        Log.d("Table", "table angelegt: " + name + " // " + id);

        this.x = x;
        this.y = y;
        this.id = id;
        this.width = width;
        this.height = height;

        this.rowheaderlevels = attachment_rowheaderlevels;
        this.colheaderlevels = attachment_colheaderlevels;

        // split drops trailing empty pieces, so "50;30;" yields two widths, but an empty or
        // non-numeric piece makes Float.parseFloat throw NumberFormatException and the table is
        // not built.
        String[] widthsStr = attachment_columnwidths.split(";");
        this.columnWidths = new float[widthsStr.length];
        for(int i=0; i<widthsStr.length; i++) {
            columnWidths[i] = Float.parseFloat(widthsStr[i]);
        }
        String[] heightsStr = attachment_rowheights.split(";");
        this.rowHeights = new float[heightsStr.length];
        for(int i=0; i<heightsStr.length; i++) {
            rowHeights[i] = Float.parseFloat(heightsStr[i]);
        }
    }

    public void setTableImage(TableReportImage timg) {
        mTableImage = timg;
    }

    public TableReportImage getTableImage() {
        return mTableImage;
    }

    /**
     * Each width is truncated to int before it is added, so widths 10.6 and 10.6 give 20, not 21.
     */
    public int getContentImageWidth() {
        int w = 0;
        for(float cw : this.columnWidths) {
            w = w + (int)cw;
        }
        return w;
    }
    public int getContentImageHeight() {
        int h = 0;
        for(float ch : this.rowHeights) {
            h = h + (int)ch;
        }
        return h;
    }
    /**
     * Returns 0 rather than failing when there are fewer widths than row header levels. With
     * widths 50;30;100 and two levels the result is 80.
     */
    public int getCornerImageWidth() {
        int w = 0;
        if(this.columnWidths.length >= this.rowheaderlevels) {
            for(int i=0; i<this.rowheaderlevels; i++) {
                w = w + (int)this.columnWidths[i];
            }
        }
        return w;
    }
    /**
     * Same rule as the corner width but over row heights and column header levels; with too few
     * heights the result is 0.
     */
    public int getCornerImageHeight() {
        int h = 0;
        if(this.rowHeights.length >= this.colheaderlevels) {
            for(int i=0; i<this.colheaderlevels; i++) {
                h = h + (int)this.rowHeights[i];
            }
        }
        return h;
    }

    /**
     * x and y are measured from the left and top edge of the first cell, because the running edges
     * start at 0; a point outside the summed grid in either direction yields null.
     */
    public TableCell getCellFromCoords(float x, float y) {
        Log.d("Table", "getCellFromCoords: " + x + "/" + y);

        int resultCol = -1;
        int resultRow = -1;

        int cX = 0;
        int cY = 0;

        for(int i=0; i<this.columnWidths.length; i++) {
            // The running right edge is truncated at each step. Widths 50, 30, 100 and x = 60 give
            // edges 50 then 80, so column 1 is chosen; a point exactly on an edge belongs to the
            // next column, and any negative x lands in column 0.
            cX = (int)(cX + this.columnWidths[i]);
            if(x < cX) {
                resultCol = i;
                break;
            }
        }

        // Rows are found the same way; after the break cY holds the bottom edge of the chosen row,
        // which the bounds below rely on.
        for(int i=0; i<this.rowHeights.length; i++) {
            cY = (int)(cY + this.rowHeights[i]);
            if(y < cY) {
                resultRow = i;
                break;
            }
        }

        Log.d("Table", "getCellFromCoords: " + resultCol + "/" + resultRow);

        TableCell cell = null;
        if(resultCol != -1 && resultRow != -1) {
            // The left edge is the right edge minus the column's width; for column 1 in the
            // example above that is 80 - 30 = 50.
            float bLeft = (float)cX - this.columnWidths[resultCol];
            float bTop = (float)cY - this.rowHeights[resultRow];
            float bRight = (float)cX;
            float bBottom = (float)cY;
            Log.d("Table", "bounds: " + bLeft + "/" + bTop + "  -  " + bRight + "/" + bBottom);
            cell = new TableCell(this.id, resultCol, resultRow,
                                      new RectF(bLeft, bTop, bRight, bBottom));
        }

        return cell;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getColheaderlevels() {
        return colheaderlevels;
    }

    public int getRowheaderlevels() {
        return rowheaderlevels;
    }

    /**
     * Cell index pair plus its bounds in the same coordinate space the lookup used; the target
     * string stays null until setTarget is called.
     */
    public static class TableCell {

        public final int row;
        public final int col;
        public final RectF bounds;

        private final KRNLGuid mTableOID;
        private String mTarget;

        public TableCell(KRNLGuid tableOID, int col, int row, RectF bounds) {
            super();
            this.row = row;
            this.col = col;
            this.bounds = bounds;
            this.mTableOID = tableOID;
        }

        public void setTarget(String target) {
            this.mTarget = target;
        }

        public String getTarget() {
            return this.mTarget;
        }

        public KRNLGuid getTableOID() {
            return this.mTableOID;
        }

    }

}
