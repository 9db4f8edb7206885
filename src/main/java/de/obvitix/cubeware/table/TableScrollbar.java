/*
 * Draws a gray rounded scrollbar that ReportTablePart moves through setPosX and setPosY as a part
 * scrolls. Each move sets it fully opaque and restarts its timer; after 600 ms with no move it
 * fades to invisible over 250 ms. isDirty reports true while any alpha remains.
 */
package de.obvitix.cubeware.table;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;

import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.media.GridQuad;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represents the bar which shows the scrolling information of the scrolling
 * parts for a table.
 * 
 */
public class TableScrollbar extends ReportButton {

	private long mLastScroll;
	private float mAlpha;

	/**
	 * @param bounds 
	 * @param parent name prefix of this scrollbar
	 * @param dir
	 */
	public TableScrollbar(RectF bounds, String parent, int dir) {
		
		super(bounds, parent + dir, 12, false, false, new KRNLGuid(), "", "");
		mButtonBackgroundPaint.setColor(Color.rgb(80, 80, 80));
		mAlpha = 1f;
		mLastScroll = SystemClock.uptimeMillis();
	}
	
	@Override
	public GridQuad getPreparedQuad(GL10 g, float width, float height, float invOffX, float invOffY) {
		GridQuad q = super.getPreparedQuad(g, width, height, invOffX, invOffY);
		q.setAlpha(mAlpha);

		// after 600 ms without scrolling, fade out within 250 ms
		long now = SystemClock.uptimeMillis();
		float fadeDelay = 600;
		float fadeDuration = 250;

		// The fade starts only after the delay; 700 ms after the last move gives d of 100 and an
		// alpha of 0.6.
		float d = now - mLastScroll;
		if (d > fadeDelay) {
			d -= fadeDelay;
			if (d < fadeDuration) {
				mAlpha = 1 - d / fadeDuration;
			} else {
				mAlpha = 0.0f;
			}
		}

		return q;
	}
	
	@Override
	public Bitmap createBackground() {
		int width = (int) mBounds.width();
		int height = (int) mBounds.height();

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);

		// The corner radius is 1% of the width, capped at 15, and is used for both axes.
		float x = 0.01f * width;
		float y = 0.01f * width;

		float max = 15f;

		x = Math.min(x, max);
		y = Math.min(y, max);
		x = y = Math.min(x, y);

		c.drawRoundRect(mBoundsModelCoordinates, x, y, mButtonBackgroundPaint);

		return b;
	}

	public void setPosX(float posX) {
		// offsetTo keeps the bar's size while it moves; the position comes in model coordinates,
		// and the fade timer restarts.
		mBounds.offsetTo(posX, mBounds.top);
		mAlpha = 1f;
		mLastScroll = SystemClock.uptimeMillis();
	}
	
	public void setPosY(float posY) {
		mBounds.offsetTo(mBounds.left, posY);
		mAlpha = 1f;
		mLastScroll = SystemClock.uptimeMillis();
	}

	@Override
	public boolean isDirty() {
		return mAlpha != 0f;
	}
}
