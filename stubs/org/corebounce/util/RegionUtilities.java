/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.util;

/**
 * Offset arithmetic on file regions.
 */
public final class RegionUtilities {

	private RegionUtilities() {
	}

	/**
	 * @return the offset just after the region
	 */
	public static int end(IRegionXFile region) {
		return region.getStart() + region.getLength();
	}

	/**
	 * Whether the text range overlaps the region; a range of length 0 (a caret) intersects when it lies in the
	 * region or at one of its ends. False for a null region.
	 */
	public static boolean intersectsTextRange(IRegionXFile region, int start, int length) {
		if (region == null)
			return false;
		if (length <= 0)
			return region.getStart() <= start && start <= end(region);
		return start < end(region) && region.getStart() < start + length;
	}

	/**
	 * Whether the offset is a character of the region (start inclusive, end exclusive). False for a null region.
	 */
	public static boolean contains(IRegionXFile region, int offset) {
		return region != null && region.getStart() <= offset && offset < end(region);
	}
}
