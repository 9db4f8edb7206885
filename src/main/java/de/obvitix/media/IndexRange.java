package de.obvitix.media;

/**
 * A range of item indices, from begin up to, but not including, end.
 */
public final class IndexRange {

	public int begin;

	public int end;
}
