package de.obvitix.media;

import de.obvitix.texture.BitmapTexture;
import de.obvitix.texture.Texture;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Shared drawables of the grid: the button texture cache, the button quads and the loading art.
 */
public final class GridDrawables {

	/**
	 * Button textures by the button's texture id (size, pressed state and label). Threads that
	 * read or fill it hold its lock.
	 */
	public static final HashMap<String, BitmapTexture> sButtonTextureTable = new HashMap<String, BitmapTexture>();

	/**
	 * The loading art on the reload button.
	 */
	public static final Texture[] TEXTURE_SPINNER = { new RenderView.ResourceTexture(R.drawable.ic_action_loading) };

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
}
