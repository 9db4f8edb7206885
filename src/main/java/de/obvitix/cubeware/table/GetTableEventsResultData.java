/*
 * Serializable holder that bundles a list of TableEvents with the table identifier, target string,
 * column, row and level they were fetched for. Every field is set once in the constructor and only
 * read afterwards through getters, so an instance can be passed around as a single result.
 */
package de.obvitix.cubeware.table;

import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.TableEvent;

import java.io.Serializable;
import java.util.List;

public class GetTableEventsResultData implements Serializable {

    private static final long serialVersionUID = -9069432539506086202L;

    /**
     * The list is stored as given, not copied; serialization succeeds only if the list
     * implementation and each event in it are serializable.
     */
    private final List<TableEvent> mTableEvents;
    private final KRNLGuid mTableOID;
    private final String mTarget;
    private final int mCol;
    private final int mRow;
    private final int mLevel;

    public GetTableEventsResultData(List<TableEvent> tableEvents,  KRNLGuid oid, String target, int col, int row, int level) {
        mTableEvents = tableEvents;
        mTableOID = oid;
        mTarget = target;
        mCol = col;
        mRow = row;
        mLevel = level;
   }

    public List<TableEvent> getTableEvents() {
        return mTableEvents;
    }

    public KRNLGuid getTableOID() {
        return mTableOID;
    }

    public String getTarget() {
        return mTarget;
    }

    public int getRow() {
        return mRow;
    }

    public int getCol() {
        return mCol;
    }

    public int getLevel() {
        return mLevel;
    }

}
