package de.obvitix.cubeware;

/**
 * Moving average over the last 100 tick durations, in nanoseconds.
 */
public class FpsCounter
{
	private int mTickindex = 0;
	private long mTicksum = 0;
	int[] ticklist = new int[MAXSAMPLES];
	private static final int MAXSAMPLES = 100;
	private long mCurrentStartTime;

	public void startTick()
	{
		mCurrentStartTime = System.nanoTime();
	}

	/**
	 * Returns the mean nanoseconds per tick, not frames per second. It always divides by 100, so
	 * the first 99 results include empty slots.
	 */
	public double endTick()
	{
		int newtick = (int) (System.nanoTime() - mCurrentStartTime);
		mTicksum -= ticklist[mTickindex]; /* subtract value falling off */
		mTicksum += newtick; /* add new value */
		ticklist[mTickindex] = newtick; /* save new value so it can be subtracted later */
		if (++mTickindex == MAXSAMPLES)
		{ /* wrap index */
			mTickindex = 0;
		}

		/* return average */
		return ((double) mTicksum / MAXSAMPLES);
	}
}
