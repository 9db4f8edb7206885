package de.obvitix.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.obvitix.layers.Layer;
import de.obvitix.texture.Texture;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The GL view that draws a tree of layers with OpenGL ES 1.x, and its renderer.
 * <p>
 * The root layer's generate fills the render lists. They are made on the UI thread whenever the
 * root layer is set or the view changes size, never in a frame, so layout and touches work whether
 * or not a frame was ever drawn. A frame (on the GL thread) updates the update list, draws the
 * opaque list and then the blended list; textures are uploaded there the first time they are drawn.
 * Touches go to the hit-test list from the top.
 * </p>
 */
public final class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * The layers of one generation of the tree, in drawing order (the last is on top).
	 */
	public static final class Lists {

		public final ArrayList<Layer> updateList = new ArrayList<Layer>();

		public final ArrayList<Layer> opaqueList = new ArrayList<Layer>();

		public final ArrayList<Layer> blendedList = new ArrayList<Layer>();

		public final ArrayList<Layer> hitTestList = new ArrayList<Layer>();
	}

	/**
	 * While set (a dialog is up, see onPauseDestroyNoContext), a requested frame waits on this
	 * view's monitor until it is cleared and the view notified.
	 */
	public boolean sPause = false;

	/**
	 * Counts the GL contexts made. Textures and quads remember the one they were uploaded into, so
	 * ones from a lost context (also of an earlier view: the button and spinner textures are
	 * shared) are made again, and never deleted by their stale names.
	 */
	private static volatile int sContextGeneration = 0;

	private Layer mRootLayer;

	private volatile Lists mLists = new Lists();

	/**
	 * The layer that took the current touch, until it ends.
	 */
	private Layer mTouchTarget;

	// GL thread state
	private GL11 mGL;
	private float mAlpha = 1f;
	private long mLastFrameTime = 0;
	private final GridQuad mUnitQuad = new GridQuad(1, 1, 0, 0, 1, 1);
	private final ArrayList<Texture> mLoadedTextures = new ArrayList<Texture>();
	private final int[] mTextureId = new int[1];

	/**
	 * Textures to delete in the next frame; any thread may add to it under its lock.
	 */
	private final ArrayList<Texture> mTexturesToFree = new ArrayList<Texture>();

	private final HashMap<Integer, Texture> mResourceTextures = new HashMap<Integer, Texture>();

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
	}

	/**
	 * Sets the root of the layer tree, gives it the view's size and makes the render lists.
	 */
	public void setRootLayer(Layer layer) {
		mRootLayer = layer;
		if (layer != null && getWidth() > 0 && getHeight() > 0) {
			layer.setSize(getWidth(), getHeight());
		}
		generateLists();
		requestRender();
	}

	/**
	 * Builds the render lists from the root layer (UI thread).
	 */
	private void generateLists() {
		Lists lists = new Lists();
		if (mRootLayer != null) {
			mRootLayer.generate(this, lists);
		}
		mLists = lists;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mRootLayer != null) {
			mRootLayer.setSize(w, h);
			generateLists();
		}
		requestRender();
	}

	/**
	 * A layer took the down event when it contains the point and its onTouchEvent answers true; it
	 * then gets the rest of the touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouchTarget = null;
			final ArrayList<Layer> hitTestList = mLists.hitTestList;
			for (int i = hitTestList.size() - 1; i >= 0; i--) {
				Layer layer = hitTestList.get(i);
				if (layer.containsPoint(event.getX(), event.getY()) && layer.onTouchEvent(event)) {
					mTouchTarget = layer;
					break;
				}
			}
		} else if (mTouchTarget != null) {
			mTouchTarget.onTouchEvent(event);
		}
		final boolean handled = mTouchTarget != null;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouchTarget = null;
		}
		requestRender();
		return handled;
	}

	/**
	 * A dialog is up: requested frames wait (keeping the GL context) until
	 * onResumeDestroyNoContext or the activity clears sPause.
	 */
	public synchronized void onPauseDestroyNoContext() {
		sPause = true;
	}

	/**
	 * The dialog is gone: frames are drawn again.
	 */
	public synchronized void onResumeDestroyNoContext() {
		sPause = false;
		notifyAll();
		requestRender();
	}

	/**
	 * A thumbnail texture was made at width by height: draw again to show it.
	 */
	public void onThumbSizeChanged(int width, int height) {
		requestRender();
	}

	/**
	 * Drops the cached textures: the GL textures (deleted in the next frame, made again when drawn)
	 * and the cached button bitmaps.
	 */
	public void handleLowMemory() {
		queueEvent(new Runnable() {
			public void run() {
				freeTextures(mLoadedTextures);
			}
		});
		synchronized (GridDrawables.sButtonTextureTable) {
			GridDrawables.sButtonTextureTable.clear();
		}
		requestRender();
	}

	/**
	 * Leaves the layer tree and releases a waiting frame; the GL context goes with the view.
	 */
	public void shutdown() {
		mRootLayer = null;
		mLists = new Lists();
		mTouchTarget = null;
		synchronized (this) {
			sPause = false;
			notifyAll();
		}
	}

	/**
	 * Deletes the texture's GL texture in the next frame (any thread).
	 */
	public void unloadTexture(Texture texture) {
		if (texture != null) {
			synchronized (mTexturesToFree) {
				mTexturesToFree.add(texture);
			}
		}
	}

	/**
	 * A texture that shows the drawable with this resource id, shared per id.
	 */
	public Texture getResourceTexture(int resourceId) {
		synchronized (mResourceTextures) {
			Texture texture = mResourceTextures.get(resourceId);
			if (texture == null) {
				texture = new ResourceTexture(resourceId);
				mResourceTextures.put(resourceId, texture);
			}
			return texture;
		}
	}

	static int getContextGeneration() {
		return sContextGeneration;
	}

	/**
	 * Sets the alpha of the following blended draws (GL thread).
	 */
	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	public float getAlpha() {
		return mAlpha;
	}

	/**
	 * Binds the texture, uploading it first if it is not on the GPU (GL thread, in a frame). False
	 * when it has nothing to show.
	 */
	public boolean bind(Texture texture) {
		final GL11 gl = mGL;
		if (texture == null || gl == null) {
			return false;
		}
		if (!texture.isLoaded(sContextGeneration)) {
			Bitmap bitmap = texture.load(this);
			if (bitmap == null || bitmap.isRecycled()) {
				return false;
			}
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final int textureWidth = Util.nextPowerOf2(width);
			final int textureHeight = Util.nextPowerOf2(height);
			gl.glGenTextures(1, mTextureId, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			if (width == textureWidth && height == textureHeight) {
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			} else {
				// A texture of the next power of two in size, with the bitmap in its top left part.
				int format = GLUtils.getInternalFormat(bitmap);
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, textureWidth, textureHeight, 0, format,
						GLUtils.getType(bitmap), null);
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
			}
			texture.onUploaded(mTextureId[0], sContextGeneration, width, height, textureWidth, textureHeight);
			mLoadedTextures.add(texture);
			return true;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getId());
		return true;
	}

	/**
	 * Draws the whole texture stretched over the rectangle at (x, y), width by height view pixels.
	 */
	public void draw2D(Texture texture, float x, float y, float width, float height) {
		if (!bind(texture)) {
			return;
		}
		final GL11 gl = mGL;
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(texture.getNormalizedWidth(), texture.getNormalizedHeight(), 1f);
		drawQuad(mUnitQuad, x, y, width, height);
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
	}

	/**
	 * Draws the quad with the texture, its origin at (x, y) view pixels and its model units scaled
	 * by scaleX and scaleY. The quad's alpha multiplies the view's.
	 */
	public void draw(GridQuad quad, Texture texture, float x, float y, float scaleX, float scaleY) {
		if (quad != null && bind(texture)) {
			drawQuad(quad, x, y, scaleX, scaleY);
		}
	}

	private void drawQuad(GridQuad quad, float x, float y, float scaleX, float scaleY) {
		final GL11 gl = mGL;
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(x, y, 0);
		gl.glScalef(scaleX, scaleY, 1f);
		// Bitmaps are uploaded with premultiplied alpha, so all four channels fade.
		final float alpha = mAlpha * quad.getAlpha();
		gl.glColor4f(alpha, alpha, alpha, alpha);
		quad.draw(gl);
	}

	private void freeTextures(ArrayList<Texture> textures) {
		final GL11 gl = mGL;
		for (Texture texture : new ArrayList<Texture>(textures)) {
			if (texture.isLoaded(sContextGeneration) && gl != null) {
				mTextureId[0] = texture.getId();
				gl.glDeleteTextures(1, mTextureId, 0);
				texture.onFreed();
			}
			mLoadedTextures.remove(texture);
		}
	}

	public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
		// A new context: nothing of the old one is on the GPU any more.
		mLoadedTextures.clear();
		sContextGeneration++;

		final GL11 gl = (GL11) gl10;
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glClearColor(0.1f, 0.1f, 0.1f, 1f);
	}

	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		final GL11 gl = (GL11) gl10;
		gl.glViewport(0, 0, width, height);
		// View pixels, y downwards, as the layers lay themselves out.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void onDrawFrame(GL10 gl10) {
		synchronized (this) {
			while (sPause) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		final GL11 gl = (GL11) gl10;
		mGL = gl;
		synchronized (mTexturesToFree) {
			freeTextures(mTexturesToFree);
			mTexturesToFree.clear();
		}

		final long now = SystemClock.uptimeMillis();
		final float timeElapsed = mLastFrameTime == 0 ? 0 : (now - mLastFrameTime) / 1000f;
		final Lists lists = mLists;
		boolean moreFrames = false;
		for (Layer layer : lists.updateList) {
			moreFrames |= layer.update(this, timeElapsed);
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		mAlpha = 1f;
		gl.glDisable(GL10.GL_BLEND);
		for (Layer layer : lists.opaqueList) {
			if (!layer.isHidden()) {
				layer.renderOpaque(this, gl);
			}
		}
		gl.glEnable(GL10.GL_BLEND);
		for (Layer layer : lists.blendedList) {
			if (!layer.isHidden()) {
				layer.renderBlended(this, gl);
			}
		}

		// The time only runs on while frames follow each other; after a pause the next frame
		// starts again from 0.
		if (moreFrames) {
			mLastFrameTime = now;
			requestRender();
		} else {
			mLastFrameTime = 0;
		}
	}

	/**
	 * A drawable from the resources.
	 */
	static final class ResourceTexture extends Texture {

		private final int mResourceId;

		ResourceTexture(int resourceId) {
			mResourceId = resourceId;
		}

		@Override
		public Bitmap load(RenderView view) {
			return view != null ? BitmapFactory.decodeResource(view.getResources(), mResourceId) : null;
		}
	}
}
