package de.obvitix.cubeware.api.model;

import java.io.Serializable;

/**
 * One action offered for a clicked cell. Serializing it succeeds only if KRNLGuid is Serializable
 * too.
 */
public class TableEvent implements Serializable {

    /**
     * Keep this value fixed. Changing it makes instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = -3005566004515306783L;

    private final String mType;

    private final String mDescription;
    private final String mCellValue;

    private final String mSettingIndex;
    private final String mSettingName;

    private final String mStoredValue;

    private final KRNLGuid mTarget;

    public TableEvent(String type, String cellValue, String description, String settingIndex,
               String settingName, String storedValue, KRNLGuid target) {
        mType = type;
        mCellValue = cellValue;
        mDescription = description;
        mSettingIndex = settingIndex;
        mSettingName = settingName;
        mStoredValue = storedValue;
        mTarget = target;
    }

    public KRNLGuid getTarget() {
        return mTarget;
    }

    @Override
    public String toString() {
        // The type is appended straight onto Object's class@hash text, with no separator.
        return super.toString() + mType;
    }

    /**
     * @return The user defined type (String) of this table event.
     */
    public String getType() {
        return mType;
    }

    /**
     * @return Hover text (String) of this table event.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return Name (String) of the parameter which will be changed by this table event.
     */
    public String getSettingName() { return mSettingName; }

    /**
     * @return The value (String) behind the cell you have clicked.
     */
    public String getCellValue() {
        return mCellValue;
    }

    /**
     * @return The index (String) of the parameter which will be changed by this table event.
     */
    public String getSettingIndex() {
        return mSettingIndex;
    }

    /**
     * @return The value (String) of the parameter which will be changed by this table event.
     */
    public String getStoredValue() {
        return mStoredValue;
    }
}
