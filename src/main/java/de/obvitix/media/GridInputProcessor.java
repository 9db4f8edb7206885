package de.obvitix.media;

import de.obvitix.cubeware.ReportButton;

/**
 * Hands the touches on the zoomed-in image to its controls.
 */
public final class GridInputProcessor {

	/**
	 * What a control made of a touch: nothing, a button press, or the start of a scroll.
	 */
	public enum HitResponse {
		NONE, BUTTON, SCROLLABLE
	}

	private GridInputProcessor() {
	}

	/**
	 * Tells every control of one touch state at (x, y), in coordinates normalized to the screen
	 * (0 to 1 on both axes): each one presses, releases, clicks or scrolls itself. All of them hear
	 * it, since a control the touch left has to release, and joined table parts scroll together.
	 * Returns the first response that is not NONE.
	 */
	public static HitResponse hitTest(ReportButton[] controls, float x, float y,
			DisplayItem.TouchEventState state) {
		HitResponse response = HitResponse.NONE;
		for (ReportButton control : controls) {
			HitResponse r = control.hitTest(x, y, state, false);
			if (response == HitResponse.NONE) {
				response = r;
			}
		}
		return response;
	}
}
