package de.obvitix.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import de.obvitix.texture.BitmapTexture;
import de.obvitix.texture.Texture;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Shared drawables of the grid: the button texture cache, the button quads and the spinner.
 */
public final class GridDrawables {

	/**
	 * Button textures by the button's texture id (size, pressed state and label). Threads that
	 * read or fill it hold its lock.
	 */
	public static final HashMap<String, BitmapTexture> sButtonTextureTable = new HashMap<String, BitmapTexture>();

	private static final int SPINNER_FRAMES = 8;

	/**
	 * The frames of the loading spinner, one turn in SPINNER_FRAMES steps.
	 */
	public static final Texture[] TEXTURE_SPINNER = new Texture[SPINNER_FRAMES];

	static {
		for (int i = 0; i < SPINNER_FRAMES; i++) {
			TEXTURE_SPINNER[i] = new SpinnerTexture(i * 360f / SPINNER_FRAMES);
		}
	}

	private GridDrawables() {
	}

	/**
	 * A quad of u by v model units that shows the texture from (s, t) to (normWidth, normHeight) in
	 * texture coordinates; a button whose bitmap fills the part normWidth by normHeight of its
	 * texture passes s = t = 0. The hardware buffers are made at once when gl is a GL11.
	 */
	public static GridQuad obtainButtonGridQuad(GL10 gl, float normWidth, float normHeight, float u,
			float v, float s, float t) {
		GridQuad quad = new GridQuad(u, v, s, t, normWidth, normHeight);
		if (gl instanceof GL11) {
			quad.generateHardwareBuffers((GL11) gl);
		}
		return quad;
	}

	/**
	 * One frame of the spinner: an open ring, turned by the given angle, 24 dp wide.
	 */
	private static final class SpinnerTexture extends Texture {

		private final float mAngle;

		SpinnerTexture(float angle) {
			mAngle = angle;
		}

		@Override
		public Bitmap load(RenderView view) {
			float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
			int size = Math.max(8, (int) (24 * density));
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(size / 8f);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(Color.WHITE);
			float inset = size / 8f;
			canvas.drawArc(new RectF(inset, inset, size - inset, size - inset), mAngle, 270f, false, paint);
			return bitmap;
		}
	}
}
