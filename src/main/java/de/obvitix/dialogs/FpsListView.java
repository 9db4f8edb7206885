/*
 * Overlays a frames-per-second count on a ListView: each draw adds one to a counter, and once more
 * than a second has passed since the window start, the count becomes the shown value and a new
 * window begins.
 */
package de.obvitix.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ListView;

public class FpsListView extends ListView {

	private long mStartTime = -1;
	private final Paint mPaint = new Paint();
	private int mFps;
	private int mCounter;
	
	public FpsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (mStartTime == -1) {
			mStartTime = SystemClock.elapsedRealtime();
			mCounter = 0;
		}
		long now = SystemClock.elapsedRealtime();
		long delay = now - mStartTime;
		
		super.draw(canvas);
		
		// Drawn after super.draw so it sits on top, at fixed pixel position 300, 20; it shows 0
		// fps during the first second.
		canvas.drawText(mFps + " fps", 300, 20, mPaint);
		
		if (delay > 1000) {
			mStartTime = now;
			mFps = mCounter;
			mCounter = 0;
		}
		mCounter++;
	}

}
