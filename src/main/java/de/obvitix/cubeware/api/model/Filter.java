/*
 * Holds a report filter: all offered value pairs in their given order, the selected pairs in a set
 * sorted by FilterValuePair.compareTo, and flags for multi-select and user input. The constructor
 * copies both lists and then makes this filter the parent of every pair, which the ordering reads.
 * Filters are equal by name, and value pairs are equal by value.
 */
package de.obvitix.cubeware.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Ein Filter eines Berichts. Filter haben Details zu Werten und ausgewählten Werten.
 */
public class Filter extends ReportItem {
	
    /**
     * Keeps the given order and any duplicates.
     */
    final List<FilterValuePair> mValuePairs = new ArrayList<FilterValuePair>();
    /**
     * The TreeSet drops an entry only when compareTo returns 0. Two pairs with the same value but
     * different descriptions compare unequal and both stay.
     */
    final TreeSet<FilterValuePair> mSelectedPairs = new TreeSet<FilterValuePair>();
    final boolean mIsMultiSelect;
    final String mIdentifier;
    final ObjectType mType;
    final String mCaption;
    final int mMaxLevel;
    final boolean mUserInput;
	
	public boolean isUserInput() {
		return mUserInput;
	}
	
	/**
	 * True only when user input is enabled and at most one pair is offered; for example, user
	 * input with 0 or 1 pairs gives true, and with 2 pairs gives false.
	 */
	public boolean showUserInputPopup() {
		if (mUserInput && mValuePairs.size() <= 1)
			return true;
		return false;
	}
	
    public Filter(final String name, final String caption, final boolean isMultiSelect, final int maxLevel,
            final String identifier, final List<FilterValuePair> valuePairs, final List<FilterValuePair> selectedValuePairs,
            final ObjectType type, final boolean userInput) {
        super(name);
        mIsMultiSelect = isMultiSelect;
        mIdentifier = identifier;
        mValuePairs.addAll(valuePairs);
        // Sorting happens here, before the loops below set the parents, so insertion compares the
        // pairs with whatever parents they had before.
        mSelectedPairs.addAll(selectedValuePairs);
        mType = type;
        mCaption = caption;
        mMaxLevel = maxLevel;

        // A pair object given to two filters ends up with the last-built filter as its parent.
        for (final FilterValuePair pair : mValuePairs) {
            pair.mParent = this;
        }
        for (final FilterValuePair pair : mSelectedPairs) {
            pair.mParent = this;
        }
        mUserInput = userInput;
    }
    
    /**
     * Shorter form with a null caption and user input off.
     */
    public Filter(final String name, final boolean isMultiSelect, final int maxLevel, final String identifier,
            final List<FilterValuePair> valuePairs, final List<FilterValuePair> selectedValuePairs,
            final ObjectType type) {
    	this(name, null, isMultiSelect, maxLevel, identifier, valuePairs, selectedValuePairs, type, false);
    }

    public String getCaption() {
        return mCaption;
    }

    public int getMaxLevel() {
        return mMaxLevel;
    }

    public List<FilterValuePair> getValuePairs() {
        return mValuePairs;
    }

    /**
     * Returns the live sorted set; SetFilterValuesCmd sends the selected values in this order.
     */
    public TreeSet<FilterValuePair> getSelectedValuePairs() {
        return mSelectedPairs;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public boolean isMultiSelect() {
        return mIsMultiSelect;
    }

    /**
     * Hash and equality both use only the name, so they stay consistent; the name must be
     * non-null.
     */
    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Filter) {
            Filter filter = (Filter) o;
            result = filter.getName().equals(getName());
        }
        return result;
    }


    /**
     * A value with an optional description, a selected flag and a back-reference to the owning
     * filter.
     */
    public static final class FilterValuePair implements Comparable<FilterValuePair> {

        private String mValue;
        private String mDescription;
        private boolean mSelected;
        private Filter mParent;

        public FilterValuePair(final String value, final String description, final boolean selected) {
            this(null, value, description, selected);
        }

        public FilterValuePair(final Filter parent, final String value, final String description, final boolean selected) {
            mValue = value;
            mDescription = description;
            mSelected = selected;
            mParent = parent;
        }

        public void setDescription(String description) {
            this.mDescription = description;
        }

        public void setValue(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Falls back from a non-empty description to a non-empty value to ""; for example, a null
         * description with value "DE" gives "DE".
         */
        public String getDisplayName() {
            if (mDescription != null && mDescription.length() != 0) {
                return mDescription;
            }
            if (mValue != null && mValue.length() != 0) {
                return mValue;
            }
            return "";
        }

        public String getDescription() {
            return mDescription;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public Filter getParent() {
            return mParent;
        }

        public void setSelected(final boolean selected) {
            this.mSelected = selected;
        }

        public void setParent(final Filter parent) {
            this.mParent = parent;
        }

        /**
         * Hash and equality use only the value, which must be non-null.
         */
        @Override
        public int hashCode() {
            return mValue.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof FilterValuePair) {
                FilterValuePair pair = (FilterValuePair) o;
                result = pair.mValue.equals(mValue);
            }
            return result;
        }

        /**
         * Orders by hierarchy depth, then parent name, then display name, then value.
         */
        @Override
        public int compareTo(FilterValuePair fp) {
            // Berechne die Tiefe der Hierarchie
            int otherDepth = fp.getValue().length() - fp.getValue().replace(".", "").length();
            // Depth is the count of '.' characters: "A.B.C" has length 5, and "ABC" has length 3,
            // so its depth is 2. Shallower pairs sort first.
            int depth = mValue.length() - mValue.replace(".", "").length();
            int result = depth - otherDepth;

            if (result == 0) {
                // Parent names are compared only when both pairs have a parent; otherwise this
                // step counts as equal.
                if (getParent() != null && fp.getParent() != null) {
                    result = getParent().getName().compareTo(fp.getParent().getName());
                }

                if (result == 0) {
                    result = getDisplayName().compareTo(fp.getDisplayName());
                }
                // Values that share a display name are still different values.
                if (result == 0) {
                    result = mValue.compareTo(fp.mValue);
                }
            }

            return result;
        }
    }

}
