/*
 * Report item holding an image as Base64 text, stored as given without decoding.
 */
package de.obvitix.cubeware.api.model;

/**
 * Bild eines Berichtes als Base64-Text.
 */
public class ReportImage extends ReportItem {
    private String mBase64;

    public ReportImage(final String name, final String base64) {
        super(name);
        mBase64 = base64;
    }

    public String getBase64() {
        return mBase64;
    }
}
