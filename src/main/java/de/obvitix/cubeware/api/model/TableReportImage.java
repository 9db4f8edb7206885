/*
 * Extends ReportImage with the identifier of what the image belongs to and three extra strings for
 * the corner, column header and row header images, while the main name and stream go to the
 * superclass. Each value is set once in the constructor and handed back unchanged by a getter.
 */
package de.obvitix.cubeware.api.model;

import android.util.Log;

public class TableReportImage extends ReportImage {

    private final KRNLGuid mAssignedToIdentifier;
    private final String attachment_cornerimage;
    private final String attachment_rowheaderimage;
    private final String attachment_colheaderimage;

    /**
     * Arguments are taken in the order column header, corner, row header, which differs from the
     * field order, so callers must follow this parameter list.
     */
    public TableReportImage(KRNLGuid assignedToIdentifier,
                            String imageName,
                            String base64Stream,
                            String attachment_colheaderimage,
                            String attachment_cornerimage,
                            String attachment_rowheaderimage) {

        super(imageName, base64Stream);
        this.mAssignedToIdentifier = assignedToIdentifier;
        this.attachment_cornerimage = attachment_cornerimage;
        this.attachment_rowheaderimage = attachment_rowheaderimage;
        this.attachment_colheaderimage = attachment_colheaderimage;

    }

    public KRNLGuid getAssignedToIdentifier() {
        return mAssignedToIdentifier;
    }

    /**
     * Writes a debug log line and then returns the superclass value unchanged.
     */
    @Override
    public String getBase64() {
        Log.d("TableReportImage", "---- table report image --- getBase64()");
        return super.getBase64();
    }

    /**
     * Returns the corner string exactly as it was given to the constructor, without decoding it.
     */
    public String getBase64DataCornerImage() {
        return this.attachment_cornerimage;
    }
    public String getBase64DataColHeaderImage() {
        return this.attachment_colheaderimage;
    }
    public String getBase64DataRowHeaderImage() {
        return this.attachment_rowheaderimage;
    }
}
