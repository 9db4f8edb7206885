/*
 * Immutable entry of a navigation listing that holds an object's type, path, name and guid.
 */
package de.obvitix.cubeware.api.model;

public class NavigatorObject {
    private final KRNLGuid mId;
    private final String mName;
    private final String mPath;
    private final ObjectType mObjectType;

    /**
     * The argument order (type, path, name, oid) differs from the field order.
     */
    public NavigatorObject(final ObjectType type, final String path, final String name, final KRNLGuid oid) {
        mId = oid;
        mName = name;
        mPath = path;
        mObjectType = type;
    }

    public ObjectType getObjectType() {
        return mObjectType;
    }

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }

    public KRNLGuid getId() {
        return mId;
    }
}
