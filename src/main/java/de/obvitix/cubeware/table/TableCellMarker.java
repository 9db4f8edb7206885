/*
 * Draws a translucent red rounded rectangle over a tapped cell and fades it from alpha 0.5 to 0
 * over 250 ms after it is built. isDirty reports true until the alpha reaches 0.
 */
package de.obvitix.cubeware.table;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;

import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.media.GridQuad;

import javax.microedition.khronos.opengles.GL10;

public class TableCellMarker extends ReportButton {

	private final long mStartTime;
	private float mAlpha = 0.5f;

	public TableCellMarker(Rect boundsModelCoordinates, String texId) {
		super(boundsModelCoordinates, texId, 0, false, false, new KRNLGuid(), "", "");
		mButtonBackgroundPaint.setColor(Color.rgb(255, 0, 0));
		mStartTime = SystemClock.uptimeMillis();
	}

	@Override
	public GridQuad getPreparedQuad(GL10 g, float width, float height, float invOffX, float invOffY) {
		GridQuad q = super.getPreparedQuad(g, width, height, invOffX, invOffY);
		// Each frame uses the alpha computed on the frame before, and then updates it; at 125 ms
		// the next alpha is 0.25.
		q.setAlpha(mAlpha);

		// fade out within 250 ms
		float d = SystemClock.uptimeMillis() - mStartTime;
		if (d < 250f) {
			mAlpha = 0.5f - (d / 250f) * 0.5f;
		} else {
			mAlpha = 0f;
		}

		return q;
	}

	@Override
	public Bitmap createBackground() {
		int width = (int) mBounds.width();
		int height = (int) mBounds.height();

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);

		// The corner radius is 1% of the width, capped at 15; both radii come from the width, so
		// width 800 gives 8.
		float x = 0.01f * width;
		float y = 0.01f * width;

		float max = 15f;

		x = Math.min(x, max);
		y = Math.min(y, max);
		x = y = Math.min(x, y);

		c.drawRoundRect(mBoundsModelCoordinates, x, y, mButtonBackgroundPaint);

		return b;
	}

	@Override
	public boolean isDirty() {
		return mAlpha != 0f;
	}

}
