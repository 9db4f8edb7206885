package de.obvitix.layers;

import android.os.SystemClock;
import android.view.MotionEvent;

import de.obvitix.media.Gallery;
import de.obvitix.media.RenderView;
import de.obvitix.texture.StringTexture;
import de.obvitix.texture.Texture;

import javax.microedition.khronos.opengles.GL11;

/**
 * A HUD button: a background image (another one while pressed), an icon or an animation, and a
 * text. A tap that ends inside the enabled, shown button runs its action on the UI thread. A
 * disabled button is drawn at half alpha and still takes its touches.
 */
public final class ImageButton extends Layer {

    /**
     * Time one frame of an icon animation shows, in milliseconds.
     */
    private static final long ANIMATION_FRAME_MS = 100;

    private int mImage;
    private int mPressedImage;
    private int mIcon;
    private volatile Texture[] mIcons;
    private volatile String mText;
    private Runnable mAction;
    private boolean mEnabled = true;
    private boolean mPressed;

    // GL thread: the text texture and the size it was made for
    private StringTexture mTextTexture;
    private String mTextTextureText;
    private int mTextTextureWidth;
    private int mTextTextureHeight;

    /**
     * Drawable ids of the background, normal and pressed.
     */
    public void setImages(int image, int pressedImage) {
        mImage = image;
        mPressedImage = pressedImage;
    }

    /**
     * Drawable id of the icon, centred on the button.
     */
    public void setIcon(int icon) {
        mIcon = icon;
    }

    /**
     * Frames shown in turn in place of the icon (such as GridDrawables.TEXTURE_SPINNER); null
     * removes them and the icon shows again.
     */
    public void setIcons(Texture[] icons) {
        mIcons = icons;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setAction(Runnable action) {
        mAction = action;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setWidth(float width) {
        setSize(width, getHeight());
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        lists.blendedList.add(this);
        lists.hitTestList.add(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mPressed = true;
            break;
        case MotionEvent.ACTION_MOVE:
            mPressed = containsPoint(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            final boolean tapped = mPressed && mEnabled && containsPoint(event.getX(), event.getY());
            mPressed = false;
            if (tapped && mAction != null) {
                mAction.run();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            mPressed = false;
            break;
        }
        return true;
    }

    @Override
    public void renderBlended(RenderView view, GL11 gl) {
        final float x = getX();
        final float y = getY();
        final float width = getWidth();
        final float height = getHeight();
        final float alpha = view.getAlpha();
        if (!mEnabled) {
            view.setAlpha(alpha * 0.5f);
        }

        final int image = mPressed && mEnabled ? mPressedImage : mImage;
        if (image != 0) {
            view.draw2D(view.getResourceTexture(image), x, y, width, height);
        }

        final Texture[] icons = mIcons;
        Texture icon = null;
        if (icons != null && icons.length > 0) {
            icon = icons[(int) ((SystemClock.uptimeMillis() / ANIMATION_FRAME_MS) % icons.length)];
        } else if (mIcon != 0) {
            icon = view.getResourceTexture(mIcon);
        }
        if (icon != null) {
            drawCentred(view, icon, x, y, width, height);
        }

        final String text = mText;
        if (text != null) {
            if (mTextTexture == null || !text.equals(mTextTextureText) || (int) width != mTextTextureWidth
                    || (int) height != mTextTextureHeight) {
                view.unloadTexture(mTextTexture);
                StringTexture.Config config = new StringTexture.Config();
                config.sizeMode = StringTexture.SIZE_MODE_FIXED;
                config.fontSize = 16 * Gallery.PIXEL_DENSITY;
                config.width = Math.max(1, (int) width);
                config.height = Math.max(1, (int) height);
                config.xalignment = (int) (8 * Gallery.PIXEL_DENSITY);
                config.yalignment = (int) (4 * Gallery.PIXEL_DENSITY);
                mTextTexture = new StringTexture(text, config);
                mTextTextureText = text;
                mTextTextureWidth = (int) width;
                mTextTextureHeight = (int) height;
            }
            view.draw2D(mTextTexture, x, y, mTextTextureWidth, mTextTextureHeight);
        }
        view.setAlpha(alpha);
    }

    /**
     * Draws the texture at its own size, made smaller to fit the button if needed, in its middle.
     */
    private static void drawCentred(RenderView view, Texture texture, float x, float y, float width,
            float height) {
        if (!view.bind(texture)) {
            return;
        }
        final float scale = Math.min(1f,
                Math.min(width / texture.getWidth(), height / texture.getHeight()));
        final float w = texture.getWidth() * scale;
        final float h = texture.getHeight() * scale;
        view.draw2D(texture, x + (width - w) / 2, y + (height - h) / 2, w, h);
    }
}
