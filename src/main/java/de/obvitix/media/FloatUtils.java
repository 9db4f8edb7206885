package de.obvitix.media;

/**
 * Float helpers for animations.
 */
public final class FloatUtils {

	private FloatUtils() {
	}

	/**
	 * Moves current toward target by timeElapsed (one unit per second of elapsed time), never past
	 * the target. Example: animate(0.2f, 1f, 0.5f) gives 0.7, animate(0.8f, 1f, 0.5f) gives 1.
	 */
	public static float animate(float current, float target, float timeElapsed) {
		if (current < target) {
			current += timeElapsed;
			if (current > target) {
				current = target;
			}
		} else if (current > target) {
			current -= timeElapsed;
			if (current < target) {
				current = target;
			}
		}
		return current;
	}
}
