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
	 * Hands one touch state at (x, y), in coordinates normalized to the screen (0 to 1 on both
	 * axes), to the controls, the topmost (the last drawn) first. A touch belongs to the control it
	 * began on: BEGAN goes down to the first control hit, which is returned (null for none); MOVE
	 * goes to every control, since a control the touch left has to release and joined table parts
	 * scroll together; END goes to the control the touch began on and as CANCEL to the others, so a
	 * touch does nothing on a control it only ends on or one lying under it.
	 */
	public static ReportButton hitTest(ReportButton[] controls, float x, float y,
			DisplayItem.TouchEventState state, ReportButton touched) {
		for (int i = controls.length - 1; i >= 0; i--) {
			ReportButton control = controls[i];
			if (state == DisplayItem.TouchEventState.BEGAN) {
				if (control.hitTest(x, y, state, false) != HitResponse.NONE) {
					return control;
				}
			} else {
				control.hitTest(x, y, state == DisplayItem.TouchEventState.END && control != touched
						? DisplayItem.TouchEventState.CANCEL : state, false);
			}
		}
		return null;
	}
}
