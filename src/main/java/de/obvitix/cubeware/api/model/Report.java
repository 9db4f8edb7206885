package de.obvitix.cubeware.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for a Report.
 */
public class Report {

    /**
     * The getters hand out these collections themselves, not copies.
     */
    private final List<Component> mComponents = new ArrayList<Component>();
    private final List<ReportAction> mActions = new ArrayList<ReportAction>();
    private final Map<String, Filter> mFilters = new HashMap<String, Filter>();
    private final String mName;
    private final ReportImage mImage;
    private final int mImageCount;
    private final KRNLGuid mIdentifier;
    private final boolean mTransactionActive;

    /**
     * Konstruktor
     *
     * @param identifier      Die eindeutige Identifikation dieses Berichts
     * @param name            Der Name dieses Berichts
     * @param image           Ein Bild des Berichtes
     * @param imageCount      Die Anzahl der Bilder in diesem Bericht
     * @param components      Die Liste der Komponenten in diesem Bericht
     * @param filters         Die Liste der Filter die angelegt wurden
     * @param actions         Die Liste der Aktionen in diesem Bericht
     * @param transactionsActive Wahr, wenn gerade für diesen Bericht eine offene Transaktion vorliegt
     */
    public Report(final String identifier, final String name, final ReportImage image, final int imageCount,
            final List<Component> components, final List<Filter> filters, final List<ReportAction> actions,
            final boolean transactionsActive) {
        // The identifier string is wrapped in a KRNLGuid. The lists are copied, so later changes
        // to the caller's lists do not show here.
        mName = name;
        mImage = image;
        mImageCount = imageCount;
        mIdentifier = new KRNLGuid(identifier);
        mComponents.addAll(components);
        mActions.addAll(actions);
        // Filters are keyed by name; of two filters with the same name, the later one wins.
        for (final Filter f : filters) {
        	mFilters.put(f.getName(), f);
        }
        mTransactionActive = transactionsActive;
    }

    public ReportImage getImage() {
        return mImage;
    }

    /**
     * @return Gibt den Namen des Berichts zurück
     */
    public String getName() {
        return mName;
    }

    /**
     * @return Die Anzahl der Bilder in diesem Report
     */
    public int getImageCount() {
        return mImageCount;
    }

    /**
     * @return Die eindeutige KRNLGuid für diesen Bericht
     */
    public KRNLGuid getIdentifier() {
        return mIdentifier;
    }

    /**
     * Liefert die verfügbaren Aktionen dieses Berichts
     * @return Die Liste verfügbaren Aktionen dieses Berichts
     */
    public List<ReportAction> getActions() {
        return mActions;
    }

    /**
     * Liefert die Komponenten des Berichts
     * @return Die Liste der Komponenten
     */
    public List<Component> getComponents() {
        return mComponents;
    }
    
    /**
     * Liefert die Filter des Berichts
     * @return Die Filter, nach ihrem Namen abgelegt
     */
    public Map<String, Filter> getFilters() {
        return mFilters;
    }

    /**
     * Wählt aus der Liste von Aktionen die Aktion mit der gegebenen KRNLGuid aus
     * @param id Die KRNLGuid nach der gesucht werden soll
     * @return Aktion mit der gegebenen KRNLGuid, oder null wenn keine passt
     */
    public ReportAction getActionByID(final KRNLGuid id) {
        // Linear search where the first match wins. Every action needs a non-null identifier, or
        // this throws.
        for (final ReportAction action : mActions) {
            if (action.getIdentifier().equals(id)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Stellt fest, ob für diesen Bericht noch eine Transaktion offen ist
     *
     * @return Wahr wenn für diesen Bericht eine offene Transaktion existiert
     */
    public boolean isTransactionActive() {
        return mTransactionActive;
    }
}
