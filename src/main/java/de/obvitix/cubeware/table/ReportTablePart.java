/*
 * Shows one part of a report table (corner, column header, row header or data area) as a texture
 * window that can be scrolled by dragging and tapped to pick a cell. The first texture request
 * with create set runs createBackground, which decodes the part's image from the Table model,
 * stores the texture size and scroll limits, and may shrink the part to the image. Rendering reads
 * the viewport offsets to choose the visible slice of the texture. hitTest turns touch events into
 * drags that move those offsets, or into taps that hitTest maps through the same offsets to a
 * table cell, then marks the cell and reports it to the click action.
 */
package de.obvitix.cubeware.table;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Table;
import de.obvitix.media.DisplayItem;
import de.obvitix.media.GridDrawables;
import de.obvitix.media.GridInputProcessor;
import de.obvitix.media.GridQuad;
import de.obvitix.media.Util;
import de.obvitix.texture.BitmapTexture;
import de.obvitix.texture.Texture;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represents a texture for a part of a table. ( TEXTURE_CORNER_IMAGE,
 * TEXTURE_CONTENT_IMAGE, TEXTURE_COL_HEADER_IMAGE, TEXTURE_ROW_HEADER_IMAGE )
 * <p>
 * Provides functions for the scrolling behavior,
 * </p>
 */
public class ReportTablePart extends ReportButton {

	final static String LOG_TAG = ReportTablePart.class.getSimpleName();

	// kind of table part: 1 corner, 2 column header, 3 row header, 4 content
	private final int mTexture;

	/**
	 * Start at 1, which keeps the divisions in getPreparedQuad nonzero until createBackground
	 * stores the decoded image size.
	 */
	private int mTextureWidth = 1;
	private int mTextureHeight = 1;

	/**
	 * Indexed by mTexture in handleTouchEvent, so the part kind constants must lie in 0..4.
	 */
	static private final String[] TARGET = { "_invalid", "corner", "colheader", "rowheader", "dataarea" };

	/**
	 * Visible window into the texture, in texture pixels: the offset moves between the minimum
	 * (never changed in this class) and the scroll limit minus the size, and the size tracks the
	 * part's width.
	 */
	private int mTextureViewportXOffsetMin = 0;
	private int mTextureViewportXSize = 1;
	private int mTextureViewportXOffset;

	private int mTextureViewportYOffsetMin = 0;
	private int mTextureViewportYSize = 1;
	private int mTextureViewportYOffset;

	/**
	 * Set by setScrollable; createBackground clears them for the content part when its image fits
	 * inside the part.
	 */
	private boolean mCanScrollX;
	private boolean mCanScrollY;

	/**
	 * Drag state recorded by startScrollingX/Y: the pointer position in part pixels and the
	 * viewport offset when the drag began, from which scrolling computes each new offset.
	 */
	private boolean mIsScrollingX;
	private boolean mIsScrollingY;
	private float mScrollingXStart;
	private float mScrollingYStart;
	private int mScrollingXStartTextureViewport;
	private int mScrollingYStartTextureViewport;

	private TableScrollbar mScrollbarY;
	private TableScrollbar mScrollbarX;

	/**
	 * Largest texture coordinate the viewport's far edge may reach; equals the texture height
	 * unless createBackground reduces it for a content image that hits the 2048 limit.
	 */
	private int mMaxScrollHeight;

	private int mMaxScrollWidth;

	/**
	 * Partner parts whose scrolling starts together with this one; only the start is forwarded, so
	 * a partner moves only when its own hitTest receives MOVE events.
	 */
	private ReportTablePart mJoinedScrollingY;

	private ReportTablePart mJoinedScrollingX;

	private TableCellMarker mCellMarker;
 
	private final Table mComponent;

  private CellClickAction mCellClickAction;

	public ReportTablePart(RectF boundsModelCoordinates, Table component, int texture) {
		super(boundsModelCoordinates, component.getName() + texture, 12, false, false, new KRNLGuid(),
				"", "");
		// Drops any textures cached under this part's ids, so getTextureInternal has to build them
		// again from the current table image.
		GridDrawables.sButtonTextureTable.remove(mPressedTextureId);
		GridDrawables.sButtonTextureTable.remove(mNotPressedTextureId);
		mComponent = component;
		mTexture = texture;
		// The viewport starts as large as the part itself, showing the texture one-to-one from its
		// top-left corner.
		mTextureViewportXSize = getWidth();
		mTextureViewportYSize = getHeight();
		mTextureViewportXOffset = mTextureViewportXOffsetMin;
		mTextureViewportYOffset = mTextureViewportYOffsetMin;
	}

	/**
	 * For the content part, createBackground may clear these flags when the image fits; calling
	 * this method afterwards sets them again.
	 */
	public void setScrollable(boolean x, boolean y) {
		mCanScrollX = x;
		mCanScrollY = y;
	}

	@Override
	public Bitmap createBackground() {
		String b64 = null;
		switch (this.mTexture) {
		case ReportTable.TEXTURE_CORNER_IMAGE:
			Log.i(LOG_TAG, "TEXTURE_CORNER_IMAGE");
			b64 = mComponent.getTableImage().getBase64DataCornerImage();
			break;
		case ReportTable.TEXTURE_COL_HEADER_IMAGE:
			Log.i(LOG_TAG, "TEXTURE_COL_HEADER_IMAGE");
			b64 = mComponent.getTableImage().getBase64DataColHeaderImage();
			break;
		case ReportTable.TEXTURE_ROW_HEADER_IMAGE:
			Log.i(LOG_TAG, "TEXTURE_COL_HEADER_IMAGE");
			b64 = mComponent.getTableImage().getBase64DataRowHeaderImage();
			break;
		case ReportTable.TEXTURE_CONTENT_IMAGE:
			Log.i(LOG_TAG, "TEXTURE_CONTENT_IMAGE");
			b64 = mComponent.getTableImage().getBase64();
			break;
		}
		// params receives two values, which are kept as the texture width and height; 2048 is the
		// size limit passed to the bitmap helper.
		byte[] data = Base64.decode(b64, Base64.DEFAULT);
		int[] params = new int[2];
		Bitmap bmp = Util.createBitmapForTableFromBytes(2048, params, data);
		Util.saveBitmapToSD(bmp);
		Log.i(LOG_TAG, "(" + params[0] + "," + params[1] + ")");
		Log.i(LOG_TAG, mBounds.toString());
		Log.i(LOG_TAG, "mTextureViewportYOffsetMin = " + mTextureViewportYOffsetMin);
		mTextureWidth = params[0];
		mTextureHeight = params[1];

		mMaxScrollHeight = mTextureHeight;
		mMaxScrollWidth = mTextureWidth;

		// For a content image that is exactly 2048 tall, the corner height comes off the scroll
		// limit, matching the corner offset added to content coordinates in handleTouchEvent and
		// markCell; for example corner 60 gives a limit of 1988, so with a 500 pixel viewport the
		// offset stops at 1488.
		if ((mTexture == ReportTable.TEXTURE_CONTENT_IMAGE) && (mTextureHeight == 2048)) {
			mMaxScrollHeight = mMaxScrollHeight - mComponent.getCornerImageHeight();
		}

		if ((mTexture == ReportTable.TEXTURE_CONTENT_IMAGE) && (mTextureWidth == 2048)) {
			mMaxScrollWidth = mMaxScrollWidth - mComponent.getCornerImageWidth();
		}

		// An image smaller than the part shrinks the part instead of leaving empty space: width
		// 800 with an image 600 wide moves the right edge in by 200.
		boolean widthTooSmall = params[0] < mBounds.width();
		boolean heightTooSmall = params[1] - mTextureViewportYOffsetMin < mBounds.height();

		if (widthTooSmall) {
			Log.i(LOG_TAG, "widthTooSmall");
			mBounds.right += params[0] - mTextureViewportXOffsetMin - mBounds.width();
			// The bounds changed, so the old geometry is dropped and the viewport size is taken
			// from the new width.
			releaseQuad();
			mTextureViewportXSize = getWidth();
			if (mTexture == ReportTable.TEXTURE_CONTENT_IMAGE) {
				// content fits, so scrolling is disabled
				mCanScrollX = false;
			}
		}

		if (heightTooSmall) {
			Log.i(LOG_TAG, "heightTooSmall");
			mBounds.bottom = params[1] - mTextureViewportYOffsetMin - mBounds.height() + mBounds.bottom;
			releaseQuad();
			mTextureViewportYSize = getHeight();
			if (mTexture == ReportTable.TEXTURE_CONTENT_IMAGE) {
				// content fits, so scrolling is disabled
				mCanScrollY = false;
			}
		}

		return bmp;
	}

	@Override
	protected Texture getTextureInternal(boolean pressed, boolean create) {

		HashMap<String, BitmapTexture> map = GridDrawables.sButtonTextureTable;
		String id = (pressed ? mPressedTextureId : mNotPressedTextureId);
		BitmapTexture t = null;
		if (map != null && map.containsKey(id)) {
			t = map.get(id);
		}

		if (t == null && create) {
			Bitmap b = createBackground();
			t = new BitmapTexture(b);
			map.put(id, t);
		}

		return t;
	}

	@Override
	public GridQuad getPreparedQuad(GL10 gl, float normWidth, float normHeight, float u, float v) {

		// calculation show only the needed part the texture. This had to be
		// inserted here, because the model coordinates are known.
		double vpNwo = (mTextureViewportXOffset * normWidth / mTextureWidth);
		double vpNw = (mTextureViewportXSize * normWidth / mTextureWidth) + vpNwo;

		double vpNho = (mTextureViewportYOffset * normHeight / mTextureHeight);
		double vpNh = (mTextureViewportYSize * normHeight / mTextureHeight) + vpNho;

		return super.getPreparedQuad(gl, (float) vpNw, (float) vpNh, u, v, (float) vpNwo, (float) vpNho);
	}

	@Override
	public GridInputProcessor.HitResponse hitTest(float x, float y, DisplayItem.TouchEventState state,
			boolean testOnly) {

		GridInputProcessor.HitResponse hitResponse = GridInputProcessor.HitResponse.NONE;

		// if a test only is done, scrolling does not
		// have to be considered.
		if (testOnly) {
			return hitResponse;
		}

		switch (state) {
		case BEGAN:
			if (mNormalizedPosition.contains(x, y)) {
				hitResponse = GridInputProcessor.HitResponse.SCROLLABLE;

				// check for different units
				if (mCanScrollX) {
					startScrollingX(x, true);
				}
				if (mCanScrollY) {
					startScrollingY(y, true);
				}
			}
			break;
		case MOVE:
			if (mIsScrollingX || mIsScrollingY) {
				scrolling(x, y);
			}
			break;
		case END:
			mIsScrollingX = false;
			mIsScrollingY = false;
			if (mNormalizedPosition.contains(x, y)) {

				// --- for corner no vertical og horizontal scrolling is applied
				// but 'touch end' will be reported.
				boolean touch = true;
				// A release within 3 pixels of the start on every scrollable axis counts as a tap;
				// axes that cannot scroll are not checked, so a release inside the corner part
				// always counts as a tap.
				if (mCanScrollY && Math.abs(mScrollingYStart - _normalizedToPixelY(y)) > 3) {
					touch = false;
				}
				if (mCanScrollX && Math.abs(mScrollingXStart - _normalizedToPixelX(x)) > 3) {
					touch = false;
				}
				if (touch) {
					Log.d("ReportTablePart", "touch - " + getLabel());
					handleTouchEvent(x, y);
				}

			}
			break;
		default:
			mIsScrollingX = false;
			mIsScrollingY = false;
		}
		return hitResponse;
	}

	private void handleTouchEvent(float x, float y) {
		// x und y liegen normalisiert bzgl. des Bildschirms vor.
		Log.d("ReportTablePart", "touch event2: " + x + "/" + y);
		// Screen-normalized input is made relative to the part, scaled to part pixels and shifted
		// by the viewport offset; with the part at left 0.2 and 0.5 wide for 1000 pixels, x 0.45
		// becomes 500, and with offset 300 it becomes 800.
		x = _normalizedToPixelX(x - mNormalizedPosition.left) + mTextureViewportXOffset;
		y = _normalizedToPixelY(y - mNormalizedPosition.top) + mTextureViewportYOffset;

		// Content cells are looked up in coordinates that include the header area, so the corner
		// size is added here; markCell subtracts it again.
		if (mTexture == ReportTable.TEXTURE_CONTENT_IMAGE) {
			x += mComponent.getCornerImageWidth();
			y += mComponent.getCornerImageHeight();
		}

		Table.TableCell cell = mComponent.getCellFromCoords(x, y);

		if (cell != null) {
			// The target label is set before the cell goes to the marker and the click action, and
			// it is later copied by getCellForApi.
			cell.setTarget(TARGET[mTexture]);
			
			markCell(cell);
			
			if (mCellClickAction != null) {
			  
			  mCellClickAction.onCellClick( cell );
			}
		}

		return;
	}

	private void markCell(Table.TableCell cell) {
		// Only one marker exists at a time: the previous one releases its geometry before a new
		// one is built at the tapped cell.
		if (mCellMarker != null) {
			mCellMarker.releaseQuad();
			mCellMarker = null;
		}

		if (mCellMarker == null) {
			Rect r = new Rect();
			// Cell bounds are moved into the part's model space by adding the part origin and
			// subtracting the viewport offset, so the marker covers the cell where it is shown
			// right now.
			r.left = (int) (cell.bounds.left + mBounds.left) - mTextureViewportXOffset;
			r.top = (int) (cell.bounds.top + mBounds.top) - mTextureViewportYOffset;
			r.right = (int) (cell.bounds.right + mBounds.left) - mTextureViewportXOffset;
			r.bottom = (int) (cell.bounds.bottom + mBounds.top) - mTextureViewportYOffset;

			if (mTexture == ReportTable.TEXTURE_CONTENT_IMAGE) {				
				r.offset( -mComponent.getCornerImageWidth(), -mComponent.getCornerImageHeight() );
			}
			
			mCellMarker = new TableCellMarker(r, "cellmarker" + cell.col + "/" + cell.row );
		}
	}

	private float _normalizedToPixelX(float normalized) {
		// Linear scaling from normalized screen units to part pixels; it works for absolute
		// positions and for differences alike.
		return normalized * getWidth() / mNormalizedPosition.width();
	}

	private float _normalizedToPixelY(float normalized) {
		return normalized * getHeight() / mNormalizedPosition.height();
	}

	/**
	 * Start the scrolling in vertical axis. If the flag <b>calledInternal</b>
	 * is set the corresponding joined parts, e.g. the rowheader part to the
	 * dataarea part, will be set as well.
	 *                          
	 * @param y
	 * @param calledInternal
	 */
	public void startScrollingY(float y, boolean calledInternal) {
		mScrollingYStart = _normalizedToPixelY(y);
		mScrollingYStartTextureViewport = mTextureViewportYOffset;
		mIsScrollingY = true;

		if (calledInternal && (mJoinedScrollingY != null)) {
			// Passing false stops the partner from calling back, so two parts joined to each other
			// do not recurse without end.
			mJoinedScrollingY.startScrollingY(y, false);
		}

	}

	private void scrolling(float x, float y) {

		if (mIsScrollingX && mCanScrollX) {
			float deltaPixel = mScrollingXStart - _normalizedToPixelX(x);

			// Dragging the pointer left or up gives a positive delta and moves the viewport
			// forward. The maximum clamp runs second, so it wins when the image is shorter than
			// the viewport.
			mTextureViewportXOffset = mScrollingXStartTextureViewport + (int) deltaPixel;

			if (mTextureViewportXOffset < mTextureViewportXOffsetMin) {
				mTextureViewportXOffset = mTextureViewportXOffsetMin;
			}

			if (mTextureViewportXOffset + mTextureViewportXSize > mMaxScrollWidth) {
				mTextureViewportXOffset = mMaxScrollWidth - mTextureViewportXSize;
			}

			if (mScrollbarX != null) {
				// The bar position is the fraction of the way the offset has scrolled, mapped
				// between the part's left edge and its right edge minus the bar width; a texture
				// 2000 wide, a viewport of 500 and an offset of 750 give 0.5, so a bar 50 wide in
				// bounds 0..500 moves to 225.
				float maxT = mTextureWidth - mTextureViewportXSize;

				float t = (mTextureViewportXOffset - mTextureViewportXOffsetMin) / maxT;

				float minS = mBounds.left;
				float maxS = mBounds.right - mScrollbarX.getWidth();

				float s = (maxS - minS) * t + minS;
				mScrollbarX.setPosX(s);
			}

		}
		if (mIsScrollingY && mCanScrollY) {
			float deltaPixel = mScrollingYStart - _normalizedToPixelY(y);
			mTextureViewportYOffset = mScrollingYStartTextureViewport + (int) deltaPixel;
			if (mTextureViewportYOffset < mTextureViewportYOffsetMin) {
				mTextureViewportYOffset = mTextureViewportYOffsetMin;
			}
			if (mTextureViewportYOffset + mTextureViewportYSize > mMaxScrollHeight) {
				mTextureViewportYOffset = mMaxScrollHeight - mTextureViewportYSize;
			}

			if (mScrollbarY != null) {
				float maxT = mTextureHeight - mTextureViewportYSize;

				float t = (mTextureViewportYOffset - mTextureViewportYOffsetMin) / maxT;

				float minS = mBounds.top;
				float maxS = mBounds.bottom - mScrollbarY.getHeight();

				float s = (maxS - minS) * t + minS;
				mScrollbarY.setPosY(s);
			}
		}
		// Drops the cached geometry so the next getPreparedQuad uses the new offsets; the override
		// also releases the scrollbars and the marker.
		releaseQuad(); // because of geometry update
	}

	/**
	 * Start the scrolling in horizontal axis. If the flag <b>calledInternal</b>
	 * is set the corresponding joined parts, e.g. the rowheader part to the
	 * dataarea part, will be set as well.
   *                          
	 * @param x
	 * @param calledInternal
	 */
	public void startScrollingX(float x, boolean calledInternal) {
		mScrollingXStart = _normalizedToPixelX(x);
		mScrollingXStartTextureViewport = mTextureViewportXOffset;
		mIsScrollingX = true;

		if (calledInternal && (mJoinedScrollingX != null)) {
			mJoinedScrollingX.startScrollingX(x, false);
		}
	}

	/**
	 * The link goes one way; each part must be given the other for drags to start in both
	 * directions.
	 */
	public void setJoinedScrollingX(ReportTablePart partContent) {
		mJoinedScrollingX = partContent;

	}

	public void setJoinedScrollingY(ReportTablePart partContent) {
		mJoinedScrollingY = partContent;
	}

	@Override
	public void releaseQuad() {
		if (mScrollbarX != null) {
			mScrollbarX.releaseQuad();
		}
		if (mScrollbarY != null) {
			mScrollbarY.releaseQuad();
		}
		if (mCellMarker != null) {
			mCellMarker.releaseQuad();
		}
		super.releaseQuad();
	}

	/**
	 * @param scrollbarX the scrollbarX to set
	 */
	public void setScrollbarX(TableScrollbar scrollbarX) {
		mScrollbarX = scrollbarX;
	}

	/**
	 * @param scrollbarY the scrollbarY to set
	 */
	public void setScrollbarY(TableScrollbar scrollbarY) {
		mScrollbarY = scrollbarY;
	}

	/**
	 * @param cellMarker the cellMarkerImageButton to set
	 */
	public void setCellMarker(TableCellMarker cellMarker) {
		mCellMarker = cellMarker;
	}

	public ReportButton getCellMarker() {
		return mCellMarker;
	}

  public void setCellClickAction(CellClickAction cellClickAction) {
    mCellClickAction = cellClickAction;

  }

  /**
   * Header levels are counted from the innermost level: with 3 column header levels, row 0 gives
   * level 2; corner and content cells give 0.
   */
  public int getLevelForCell(Table.TableCell cell) {
    if (mTexture == ReportTable.TEXTURE_COL_HEADER_IMAGE) {      
      return mComponent.getColheaderlevels() - cell.row - 1;
    }
    
    if (mTexture == ReportTable.TEXTURE_ROW_HEADER_IMAGE) {      
      return mComponent.getRowheaderlevels() - cell.col - 1;
    }

    return 0;
  }

  /**
   * Converts the cell coordinates of this part into the coordinates used by the API.
   * 
   * @param cell
   * @return
   */
  public Table.TableCell getCellForApi(Table.TableCell cell) {
    // Converts part cell indices to indices that leave out the headers, by subtracting the header
    // level counts; a content cell in column 5 with 2 row header levels becomes column 3, and
    // corner cells stay unchanged.
    int col = cell.col;
    int row = cell.row;
    
    // corrections for the columns and rows ( depending on the table part )
    if (mTexture == ReportTable.TEXTURE_COL_HEADER_IMAGE) {
      col -= mComponent.getRowheaderlevels();
    } else if (mTexture == ReportTable.TEXTURE_ROW_HEADER_IMAGE) {
      row -= mComponent.getColheaderlevels() ;
    } else if (mTexture == ReportTable.TEXTURE_CONTENT_IMAGE) {
      col -= mComponent.getRowheaderlevels();
      row -= mComponent.getColheaderlevels();
    }

    Table.TableCell resultCell = new Table.TableCell( cell.getTableOID(), col, row, null );
    resultCell.setTarget(cell.getTarget() );
    
    return resultCell;
  }

  
}
