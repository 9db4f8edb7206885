package de.obvitix.cubeware.api.model;

import java.io.Serializable;

/**
 * Identifier of a server object, held as its id text. Two ids are equal when their texts are
 * equal; a plain String with the same text counts as equal too.
 */
public class KRNLGuid implements Serializable {

	/**
	 * Keep this value fixed. Changing it makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 4120683826306420453L;

	private final String mGuid;

	/**
	 * An empty id: its text is "".
	 */
	public KRNLGuid() {
		this("");
	}

	/**
	 * The text may be null, for example when the server sent no identifier attribute.
	 */
	public KRNLGuid(String guid) {
		mGuid = guid;
	}

	public String getGuid() {
		return mGuid;
	}

	/**
	 * True for an id without text, that is null or "".
	 */
	public boolean isEmpty() {
		return mGuid == null || mGuid.length() == 0;
	}

	/**
	 * Compares the id text with another KRNLGuid's text or with a plain String, as
	 * CockpitSerializer does when it matches actions with the children of an action bar.
	 */
	@Override
	public boolean equals(Object o) {
		final String other;
		if (o instanceof KRNLGuid) {
			other = ((KRNLGuid) o).mGuid;
		} else if (o instanceof String) {
			other = (String) o;
		} else {
			return false;
		}
		return mGuid == null ? other == null : mGuid.equals(other);
	}

	@Override
	public int hashCode() {
		return mGuid == null ? 0 : mGuid.hashCode();
	}
}
