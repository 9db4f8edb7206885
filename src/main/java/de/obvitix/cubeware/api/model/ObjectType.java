/*
 * Object kinds known to the API, with a mapping from the type strings sent by the server.
 */
package de.obvitix.cubeware.api.model;

/**
 * Types supported by the API.
 */
public enum ObjectType {
    FOLDER,
    REPORT,
    ACTION_BAR,
    SELECTION_BAR,
    FILTER_BAR,
    USER_FILTER,
    AUTO_FILTER,
    TABLE;

    /**
     * Matching is exact and case-sensitive, so "Report" maps to REPORT but "report" gives null.
     * The two filter kinds are matched in lower case. Unknown strings give null, and a null
     * argument throws NullPointerException.
     */
    public static ObjectType fromString(final String type) {
        return type.equals("Report") ? REPORT : type.equals("Folder") ? FOLDER :
                type.equals("Actionbar") ? ACTION_BAR : type.equals("Selectionbar") ? SELECTION_BAR :
                        type.equals("Filterbar") ? FILTER_BAR : type.equals("userfilter") ? USER_FILTER :
                                type.equals("autofilter") ? AUTO_FILTER : type.equals("Table") ? TABLE : null;
    }
}
