/*
 * Models a rectangular report button that is drawn as an OpenGL texture. createBackground paints a
 * rounded rectangle with a vertical gradient, a border and the label into a bitmap.
 * getTextureInternal caches that bitmap as a BitmapTexture in the shared
 * GridDrawables.sButtonTextureTable, under a key built from size, pressed state and label. hitTest
 * maps touches in normalized coordinates to the pressed flag and runs the click action when a
 * pressed touch ends inside. The quad is obtained lazily, and releaseQuad only queues it, so the
 * next getPreparedQuad call on any button frees it.
 */
package de.obvitix.cubeware;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.media.DisplayItem;
import de.obvitix.media.Gallery;
import de.obvitix.media.GridDrawables;
import de.obvitix.media.GridInputProcessor;
import de.obvitix.media.GridQuad;
import de.obvitix.texture.BitmapTexture;
import de.obvitix.texture.StringTexture;
import de.obvitix.texture.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class ReportButton implements InteractionItem {
	/**
	 * mBounds is the button rectangle whose size sets the bitmap size; mBoundsModelCoordinates is
	 * that size placed at the origin and inset, for drawing inside the bitmap.
	 */
	protected final RectF mBounds, mBoundsModelCoordinates;
	private final String mLabel;
	protected final int mFontSize;
	protected final boolean mIsBold;
	protected final boolean mIsItalic;
	/**
	 * Chooses both the gradient colors in createBackground and which of the two cached textures
	 * getTexture returns.
	 */
	private boolean isPressed;
	protected final String mTargetURL;
	private final KRNLGuid mTargetId;
	protected Runnable mClickAction;
	protected final Paint mButtonBorderPaint, mButtonBackgroundPaint;
	/**
	 * Shared by every instance and subclass, so createBackground sets bold, italic, font size,
	 * width and height again before each label render.
	 */
	protected static final StringTexture.Config LABEL_STYLE = new StringTexture.Config();
	/**
	 * Cache keys that differ only in the pressed flag, so two buttons with equal size and label
	 * share their textures.
	 */
	protected String mPressedTextureId, mNotPressedTextureId;
	private final String mClose;
	/**
	 * Static so that quads released by any button are freed together on the next getPreparedQuad
	 * call, which has a GL handle.
	 */
	protected static List<GridQuad> sQuadsToDestroy = new ArrayList<GridQuad>();
	protected final float STROKE_WIDTH = .2f;
	/**
	 * Built on first getPreparedQuad and kept until releaseQuad.
	 */
	protected GridQuad mQuad;
	protected boolean mFreeBuffers, mGenerateBuffers;
	/**
	 * Hit area in normalized coordinates. It stays empty until setNormalizedPosition is called, and
	 * while empty, hitTest returns NONE.
	 */
	protected final RectF mNormalizedPosition = new RectF();

	static {
		// Defaults for the shared label style, with a font size of 16 scaled by the display's
		// pixel density.
		LABEL_STYLE.sizeMode = StringTexture.SIZE_MODE_FIXED;
		LABEL_STYLE.fontSize = 16f * Gallery.PIXEL_DENSITY;
		LABEL_STYLE.bold = true;
		// these will be overwritten before rendering
		LABEL_STYLE.width = -1;
		LABEL_STYLE.height = -1;
		LABEL_STYLE.italic = false;
		LABEL_STYLE.yalignment = 5;
		LABEL_STYLE.xalignment = 0;
	}

	public ReportButton(final Rect bounds, final String label, final int fontSize,
			final boolean isBold, final boolean isItalic, final KRNLGuid targetId,
			final String targetURL, final String close) {
		this(new RectF(bounds), label, fontSize, isBold, isItalic, targetId, targetURL, close);
	}

	public ReportButton(final RectF bounds, final String label, final int fontSize,
			final boolean isBold, final boolean isItalic, final KRNLGuid targetId,
			final String targetURL, final String close) {
		// Copied, so later changes to the caller's rectangle do not move or resize the button.
		mBounds = new RectF(bounds);
		// inset so the border stroke is not clipped at the bitmap edges
		final float inset = 0.8f;
		// For bounds 100 wide and 40 high this gives (0.8, 0.8, 99.2, 39.2), the full bitmap minus
		// the inset on every side.
		mBoundsModelCoordinates = new RectF(inset, inset, mBounds.width() - inset,
				mBounds.height() - inset);
		mLabel = label;
		mFontSize = fontSize;
		mIsBold = isBold;
		mIsItalic = isItalic;
		mTargetId = targetId;
		isPressed = false;
		mTargetURL = targetURL;
		mClose = close;
		mButtonBorderPaint = new Paint() {
			{
				setStyle(Style.STROKE);
				setColor(Color.BLACK);
				setAntiAlias(true);
				setStrokeWidth(0.3f);
			}
		};
		mButtonBackgroundPaint = new Paint() {
			{
				setAntiAlias(true);
				setStyle(Style.FILL);
			}
		};
		final StringBuilder keyStringBuilder = new StringBuilder();
		// For bounds 120 wide, 40 high and label "Sales" this yields "40.0120.0falseSales"; label
		// and bounds are final, so the key stays valid for the object's life.
		mNotPressedTextureId = keyStringBuilder.append(mBounds.height()).append(mBounds.width())
				.append(false).append(getLabel()).toString();
		// Empties the builder for reuse; without it the pressed key would start with the whole
		// not-pressed key.
		keyStringBuilder.setLength(0);
		mPressedTextureId = keyStringBuilder.append(mBounds.height()).append(mBounds.width())
				.append(true).append(getLabel()).toString();
	}

	public GridQuad getPreparedQuad(final GL10 gl, final float normWidth, final float normHeight,
			final float u, final float v, final float s, final float t) {
		// Frees quads queued by releaseQuad with the GL handle passed in here, then empties the
		// queue so none is freed twice.
		for (final GridQuad quad : sQuadsToDestroy) {
			quad.freeHardwareBuffers(gl);
		}
		sQuadsToDestroy.clear();
		// The arguments only matter on the first call; later calls return the cached quad until
		// releaseQuad clears it.
		if (mQuad == null) {
			mQuad = GridDrawables.obtainButtonGridQuad(gl, normWidth, normHeight, u, v, s, t);
		}
		return mQuad;
	}

	public GridQuad getPreparedQuad(final GL10 gl, final float normWidth,
			final float normHeight, final float u, final float v) {
		// Uses 0 for s and t.
		return getPreparedQuad(gl, normWidth, normHeight, u, v, 0, 0);
	}

	public String getClose() {
		return mClose;
	}

	public boolean isPressed() {
		return isPressed;
	}

	public void setPressed(final boolean pressed) {
		isPressed = pressed;
	}

	public int getPosY() {
		return (int) mBounds.top;
	}

	public int getPosX() {
		return (int) mBounds.left;
	}

	public int getWidth() {
		return (int) mBounds.width();
	}

	public int getHeight() {
		return (int) mBounds.height();
	}

	public String getTargetURL() {
		return mTargetURL;
	}

	public KRNLGuid getTargetId() {
		return mTargetId;
	}

	@Override
	public void setClickAction(final Runnable clickAction) {
		mClickAction = clickAction;
	}

	public void setNormalizedPosition(final float left, final float top, final float right,
			final float bottom) {
		mNormalizedPosition.set(left, top, right, bottom);
	}

	public Bitmap createBackground() {
		final int width = (int) mBounds.width();
		final int height = (int) mBounds.height();
		// Uses a 32-bit bitmap when the device configuration allows it, otherwise RGB_565.
		final Bitmap b = Bitmap.createBitmap(width, height,
				DeviceConfiguration.use32BitSurface() ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		final Canvas c = new Canvas(b);
		// The gradient runs along a vertical line at the horizontal center, from the top edge to
		// the bottom.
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
		// The corner radius is 1% of the width, capped at 15: width 800 gives 8, width 2000 gives
		// 20 and is capped to 15. Both values come from the width, so the min picks that same
		// value.
		float rx = 0.01f * width;
		float ry = 0.01f * width;
		rx = rx > 15 ? 15 : rx;
		ry = ry > 15 ? 15 : ry;
		final float radius = Math.min(rx, ry);
		// Fill first, then the border stroke, so the border stays visible on top of the gradient.
		c.drawRoundRect(mBoundsModelCoordinates, radius, radius, mButtonBackgroundPaint);
		c.drawRoundRect(mBoundsModelCoordinates, radius, radius, mButtonBorderPaint);
		LABEL_STYLE.bold = mIsBold;
		LABEL_STYLE.italic = mIsItalic;
		LABEL_STYLE.fontSize = mFontSize * Gallery.PIXEL_DENSITY;
		LABEL_STYLE.width = (int) mBounds.width();
		LABEL_STYLE.height = (int) mBounds.height();
		final StringTexture stringTexture = new StringTexture(getLabel(), LABEL_STYLE);
		final Bitmap stringBitmap = stringTexture.load(null);
		// The label is drawn only when loading gave a usable bitmap; otherwise only the background
		// is returned.
		if (stringBitmap != null && !stringBitmap.isRecycled()) {
			c.drawBitmap(stringBitmap, 0, 0, null);
		}
		return b;
	}

	protected Texture getTextureInternal(final boolean shouldBePressed, final boolean shouldCreate) {
		final HashMap<String, BitmapTexture> textureTable = GridDrawables.sButtonTextureTable;
		BitmapTexture texture = null;
		// The pressed flag picks one of the two keys built in the constructor.
		final String id = shouldBePressed ? mPressedTextureId : mNotPressedTextureId;
		if (textureTable != null) {
			if (textureTable.containsKey(id)) {
				texture = textureTable.get(id);
			}
		}
		// On a miss, the bitmap is rendered and stored only when creation is allowed, so later
		// calls for the same key reuse it.
		if (texture == null && shouldCreate) {
			final Bitmap b = createBackground();
			texture = new BitmapTexture(b);
			textureTable.put(id, texture);
		}
		return texture;
	}

	public Texture getTextureOfInactiveState() {
		// Looks up the opposite state without creating it, so this returns null until that state
		// has been rendered once.
		final boolean shouldBePressed = isPressed() ? false : true;
		return getTextureInternal(shouldBePressed, false);
	}

	public Texture getTexture() {
		// Renders and caches the texture for the current state on demand.
		return getTextureInternal(isPressed(), true);
	}

	public GridInputProcessor.HitResponse hitTest(final float x, final float y,
			final DisplayItem.TouchEventState state, boolean justTest) {
		final boolean oldState = isPressed();
		GridInputProcessor.HitResponse hitResponse = GridInputProcessor.HitResponse.NONE;
		if (mNormalizedPosition.contains(x, y)) {
			hitResponse = GridInputProcessor.HitResponse.BUTTON;
			if (!justTest) {
				boolean newState;
				switch (state) {
				case BEGAN:
					newState = true;
					break;
				case MOVE:
					newState = true;
					break;
				case END:
					// The click runs only if the touch was pressed when it ended, meaning a BEGAN
					// or MOVE inside set it and no touch outside cleared it.
					if (oldState && mClickAction != null) {
						mClickAction.run();
					}
					newState = false;
					break;
				default:
					newState = false;
					break;
				}
				// The flag is written only when it changes.
				if (newState != oldState) {
					setPressed(newState);
				}
			}
		} else {
			// A real touch outside releases the button, so dragging off it cancels the click.
			if (!justTest) {
				setPressed(false);
			}
		}
		return hitResponse;
	}

	@Override
	public Runnable getClickAction() {
		return mClickAction;
	}

	public String getLabel() {
		return mLabel;
	}

	public boolean isDirty() {
		// Always false.
		return false;
	}

	public void releaseQuad() {
		if (mQuad != null) {
			// The quad is only queued, because freeing its buffers needs a GL handle, which
			// getPreparedQuad receives.
			sQuadsToDestroy.add(mQuad);
			mQuad = null;
		}
	}

}
