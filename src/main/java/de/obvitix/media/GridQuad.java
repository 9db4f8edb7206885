package de.obvitix.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A textured quad from (0, 0) to (width, height) in model units, drawn as a triangle strip from
 * vertex buffer objects. The RenderView places and scales it when drawing.
 */
public final class GridQuad {

	private final FloatBuffer mVertices;

	private final FloatBuffer mTexCoords;

	private final int[] mBuffers = new int[2];

	private int mBufferGeneration = -1;

	private float mAlpha = 1f;

	/**
	 * @param width
	 *            width in model units
	 * @param height
	 *            height in model units
	 * @param s
	 *            left texture coordinate
	 * @param t
	 *            top texture coordinate
	 * @param u
	 *            right texture coordinate
	 * @param v
	 *            bottom texture coordinate
	 */
	public GridQuad(float width, float height, float s, float t, float u, float v) {
		mVertices = createBuffer(new float[] { 0, 0, 0, height, width, 0, width, height });
		mTexCoords = createBuffer(new float[] { s, t, s, v, u, t, u, v });
	}

	private static FloatBuffer createBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	public float getAlpha() {
		return mAlpha;
	}

	/**
	 * Uploads the vertex and texture coordinates into hardware buffers of the current context.
	 */
	void generateHardwareBuffers(GL11 gl) {
		if (mBufferGeneration == RenderView.getContextGeneration()) {
			return;
		}
		gl.glGenBuffers(2, mBuffers, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBuffers[0]);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, mVertices.capacity() * 4, mVertices, GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBuffers[1]);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, mTexCoords.capacity() * 4, mTexCoords, GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		mBufferGeneration = RenderView.getContextGeneration();
	}

	/**
	 * Deletes the hardware buffers; the next draw makes them again. Buffers of an earlier GL
	 * context are gone with it and are not deleted.
	 */
	public void freeHardwareBuffers(GL10 gl) {
		if (mBufferGeneration == RenderView.getContextGeneration() && gl instanceof GL11) {
			((GL11) gl).glDeleteBuffers(2, mBuffers, 0);
		}
		mBufferGeneration = -1;
	}

	/**
	 * Draws the quad with the bound texture and the current matrices and colour.
	 */
	void draw(GL11 gl) {
		generateHardwareBuffers(gl);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBuffers[0]);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBuffers[1]);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}
}
