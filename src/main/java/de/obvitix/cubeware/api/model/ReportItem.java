package de.obvitix.cubeware.api.model;

/**
 * Abstrakte Darstellung eines benannten Elements eines Berichts.
 */
public abstract class ReportItem {
    private final String mName;

    /**
     * The name is the only shared state; Filter uses it for equality and hashing.
     */
    public ReportItem(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
