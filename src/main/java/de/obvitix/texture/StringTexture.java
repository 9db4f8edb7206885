package de.obvitix.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import de.obvitix.media.RenderView;

/**
 * A single line of white text drawn into a bitmap, for labels over buttons.
 */
public final class StringTexture extends Texture {

	/**
	 * sizeMode: the bitmap is width by height, and the text is made to fit into it.
	 */
	public static final int SIZE_MODE_FIXED = 0;

	/**
	 * sizeMode: the bitmap takes the size of the text plus the margins; width and height are not
	 * read.
	 */
	public static final int SIZE_MODE_FIT_TEXT = 1;

	/**
	 * Smallest font size in pixels that text is shrunk to; text still too wide is cut with an
	 * ellipsis.
	 */
	private static final float MIN_FONT_SIZE = 9f;

	/**
	 * How the text is drawn.
	 * <p>
	 * xalignment and yalignment are margins in pixels on that axis: the text is centred between
	 * them and kept off the edges by that many pixels on both sides. ReportButton uses xalignment
	 * 0 and yalignment 5 for a label laid over its whole button: centred, clear of the button's
	 * top and bottom border. Text too large for the room left is made smaller (down to
	 * MIN_FONT_SIZE) and then cut, so it always stays inside the bitmap.
	 * </p>
	 */
	public static final class Config {

		public int sizeMode = SIZE_MODE_FIXED;

		/**
		 * Font size in pixels.
		 */
		public float fontSize = 16f;

		public boolean bold;

		public boolean italic;

		public int width = -1;

		public int height = -1;

		public int xalignment;

		public int yalignment;
	}

	private final String mString;

	// The config's values are copied, since callers reuse one Config for many labels.
	private final int mSizeMode;
	private final float mFontSize;
	private final boolean mBold;
	private final boolean mItalic;
	private final int mWidth;
	private final int mHeight;
	private final int mMarginX;
	private final int mMarginY;

	public StringTexture(String string, Config config) {
		mString = string != null ? string : "";
		mSizeMode = config.sizeMode;
		mFontSize = config.fontSize;
		mBold = config.bold;
		mItalic = config.italic;
		mWidth = config.width;
		mHeight = config.height;
		mMarginX = Math.max(0, config.xalignment);
		mMarginY = Math.max(0, config.yalignment);
	}

	@Override
	public Bitmap load(RenderView view) {
		final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		int style = (mBold ? Typeface.BOLD : 0) | (mItalic ? Typeface.ITALIC : 0);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
		// A label without a font size of its own (a filter button's) starts as high as its bitmap
		// and is fitted below.
		paint.setTextSize(mFontSize > 0 ? mFontSize : Math.max(1f, mHeight));
		// A soft dark shadow keeps white text readable on light backgrounds too.
		paint.setShadowLayer(1.5f, 0, 1, 0xC0000000);

		String text = mString;
		final boolean fixed = mSizeMode == SIZE_MODE_FIXED && mWidth > 0 && mHeight > 0;
		if (fixed) {
			// The margins are dropped when they leave no room at all.
			float roomWidth = mWidth - 2 * mMarginX > 0 ? mWidth - 2 * mMarginX : mWidth;
			float roomHeight = mHeight - 2 * mMarginY > 0 ? mHeight - 2 * mMarginY : mHeight;

			Paint.FontMetrics metrics = paint.getFontMetrics();
			float lineHeight = metrics.descent - metrics.ascent;
			if (lineHeight > roomHeight) {
				paint.setTextSize(Math.max(1f, paint.getTextSize() * roomHeight / lineHeight));
			}
			float textWidth = paint.measureText(text);
			if (textWidth > roomWidth) {
				float size = paint.getTextSize() * roomWidth / textWidth;
				paint.setTextSize(Math.max(Math.min(MIN_FONT_SIZE, paint.getTextSize()), size));
				if (paint.measureText(text) > roomWidth) {
					text = TextUtils.ellipsize(text, paint, roomWidth, TextUtils.TruncateAt.END).toString();
				}
			}
		}

		Paint.FontMetrics metrics = paint.getFontMetrics();
		float lineHeight = metrics.descent - metrics.ascent;
		float textWidth = paint.measureText(text);
		int width = fixed ? mWidth : Math.max(1, (int) Math.ceil(textWidth) + 2 * mMarginX);
		int height = fixed ? mHeight : Math.max(1, (int) Math.ceil(lineHeight) + 2 * mMarginY);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float x = (width - textWidth) / 2f;
		float baseline = (height - lineHeight) / 2f - metrics.ascent;
		canvas.drawText(text, x, baseline, paint);
		return bitmap;
	}
}
