package de.obvitix.cubeware.api.model;

import android.graphics.Rect;

/**
 * Container für eine Aktion in einem Report. Dieser Container ist unabhängig vom Aktionstyp.
 */
public class ReportAction extends ReportItem {

    /**
     * Fields are set only by the constructors; there are no setters.
     */
    private String mCaption;
    private KRNLGuid mIdentifier;
    private Rect mComponentBounds;
    private KRNLGuid mTargetId;
    private String mTargetUrl;
    private String mClose;
    private boolean mShowImage;
    private boolean mShowImageOnly;
    private ImageAlignment mImageAlignment;
    private String mImageBase64;

    public enum ImageAlignment {
        Left,
        Center,
        Right
    }

    /**
     * Konstruktor ohne Bild; das Bild wird links ausgerichtet und nicht angezeigt.
     *
     * @param name      Der Name der Aktion
     * @param caption   Der angezeigte Text auf dem Button der Aktion
     * @param identifier    Die Identifikation dieser Aktion
     * @param componentBounds Die Begrenzung des Buttons
     */
    public ReportAction(String name, String caption, KRNLGuid identifier, Rect componentBounds, KRNLGuid targetId,
                        String targetUrl, String close) {
        // Without image details no image is shown, alignment is Left and the image data is null.
        super(name);
        mCaption = caption;
        mIdentifier = identifier;
        mComponentBounds = componentBounds;
        mTargetId = targetId;
        mTargetUrl = targetUrl;
        mClose = close;
        mShowImage = false;
        mShowImageOnly = false;
        mImageAlignment = ImageAlignment.Left;
        mImageBase64 = null;
    }

    /**
     * Konstruktor
     *
     * @param name          Der Name der Aktion
     * @param caption       Der angezeigte Text auf dem Button der Aktion
     * @param identifier    Die Identifikation dieser Aktion
     * @param componentBounds Die Begrenzung des Buttons
     */
    public ReportAction(String name, String caption, KRNLGuid identifier, Rect componentBounds, KRNLGuid targetId,
                        String targetUrl, String close, boolean showImage, boolean showImageOnly, ImageAlignment imageAlignment,
                        String imageBase64) {
        super(name);
        mCaption = caption;
        mIdentifier = identifier;
        mComponentBounds = componentBounds;
        mTargetId = targetId;
        mTargetUrl = targetUrl;
        mClose = close;
        mShowImage = showImage;
        mShowImageOnly = showImageOnly;
        // The alignment is stored as given and may be null, unlike the Left default of the shorter
        // constructor.
        mImageAlignment = imageAlignment;
        mImageBase64 = imageBase64;
    }

    /**
     * @return Gibt den eingetragenen Button-Text wieder
     */
    public String getCaption() {
        return mCaption;
    }

    /**
     * Gibt die KRNLGuid dieser Aktion zurück
     * @return Die KRNLGuid der Aktion
     */
    public KRNLGuid getIdentifier() {
        return mIdentifier;
    }

    public Rect getBounds() {
        return mComponentBounds;
    }

    /**
     * @return Die KRNLGuid des Ziels dieser Aktion
     */
    public KRNLGuid getTargetId() {
        return mTargetId;
    }

    /**
     * @return Die URL des Ziels dieser Aktion
     */
    public String getTargetUrl() {
        return mTargetUrl;
    }

    public String getClose() {
        return mClose;
    }

    public boolean isShowImage() {
		return mShowImage;
	}

    public boolean isShowImageOnly() {
		return mShowImageOnly;
	}

    public ImageAlignment getImageAlignment() {
		return mImageAlignment;
	}

    /**
     * Null when the action was built with the constructor without image details.
     */
    public String getImageBase64() {
		return mImageBase64;
	}

    /**
     * The caption is the string form, so this is null when no caption was given.
     */
    @Override
    public String toString() {
        return mCaption;
    }

}
