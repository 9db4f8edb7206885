/*
 * Named report item with a font size and bold and italic flags, all fixed at construction. The
 * one-argument constructor gives size 0, not bold and not italic.
 */
package de.obvitix.cubeware.api.model;

/**
 * Eine Komponente in einem Report mit Schriftgröße und Schriftstil.
 */

public class Component extends ReportItem {

    /**
     * Boxed, but both constructors assign a value, so the unboxing in getFontSize does not meet
     * null.
     */
    private final Integer mFontSize;

    private final boolean mIsBold;

    private final boolean mIsItalic;

    public int getFontSize() {
        return mFontSize;
    }

    public boolean isBold() {
        return mIsBold;
    }

    public boolean isItalic() {
        return mIsItalic;
    }

    public Component(String name) {
        super(name);
        mFontSize = 0;
        mIsBold = false;
        mIsItalic = false;
    }

    /**
     * The parameters take italic before bold; subclasses pass them in that order.
     */
    public Component(String name, int fontSize, boolean isItalic, boolean isBold) {
        super(name);
        mFontSize = fontSize;
        mIsBold = isBold;
        mIsItalic = isItalic;
    }


}
