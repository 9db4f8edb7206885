/*
 * Derives rendering limits once from the device's memory class and screen size and keeps them in
 * static fields that the getters return. init must run before the getters give device-based
 * values; before it, the defaults are 32-bit surfaces, a 2048 px texture, a 512 px thumbnail and
 * Medium quality.
 */
package de.obvitix.cubeware;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.media.Util;

public class DeviceConfiguration
{
	static final int MAX_THUMBNAIL_SIZE = 512;
	static final int MAX_TEXTURE_SIZE = 2048;
	
	private static final String DEBUG_TAG = DeviceConfiguration.class.getSimpleName();
	private static boolean sUse32Bit = true;
	private static int sMaxTextureSize = MAX_TEXTURE_SIZE;
	private static int sMaxThumbnailSize = MAX_THUMBNAIL_SIZE;
	private static GetReportCmd.Quality sAllowedQuality = GetReportCmd.Quality.Medium;
	
	
    public static void init(Context context) 
	{	
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		
		int memoryClass = am.getMemoryClass();
		int displayHeight = dm.heightPixels;
		int displayWidth = dm.widthPixels;
		
		// The four determine steps are independent; each reads only the memory class and, for
		// three of them, the screen size.
		determineBitDepth(memoryClass);
		
		determineMaxTextureSize(displayWidth, displayHeight, memoryClass);
		
		determineThumbnailSize(displayWidth, displayHeight, memoryClass);
		
		determineAllowedQuality(displayWidth, displayHeight, memoryClass);
        
		Log.i(DEBUG_TAG, "Max Thumbnail Size: " + sMaxThumbnailSize);
		Log.i(DEBUG_TAG, "Max Fullscreen Size: " + sMaxTextureSize);
		Log.i(DEBUG_TAG, "Use 32 Bit: " + sUse32Bit);
		Log.i(DEBUG_TAG, "Allowed Quality: " + sAllowedQuality);
	}

	private static void determineMaxTextureSize(int displayWidth, int displayHeight, int memoryClass) 
	{
		int displaySize = displayHeight * displayWidth;
		// Devices below memory class 32 budget twice the screen's pixel count, others four times.
		// Example: 480x800 is 384000 px; at class 32 that is 1536000, whose square root is 1239.
		double desiredSize = (double)(memoryClass < 32 ? (displaySize * 2) : (displaySize * 4));

		int maxDim = (int) Math.sqrt(desiredSize);

		sMaxTextureSize = getNearestPot(maxDim);
		sMaxTextureSize = Math.min(MAX_TEXTURE_SIZE, sMaxTextureSize);
	}

	/**
	 * Picks the power of two closest to maxDim, taking the lower one on a tie. Example, if
	 * Util.nextPowerOf2(1239) returns 2048: the lower power is 1024, and 2048 - 1239 = 809 is at
	 * least 1239 - 1024 = 215, so 1024 is chosen.
	 */
	private static int getNearestPot(int maxDim) 
	{
		int pot = Util.nextPowerOf2(maxDim);
		int lowerPot = pot >> 1; // 2^n/2 = 2^(n-1) = 1 right shift
		
		if (pot - maxDim >= maxDim - lowerPot)
		{
			pot = lowerPot;				
		}
		return pot;
	}
	
	private static void determineThumbnailSize(int displayWidth, int displayHeight, int memoryClass) 
	{
		int displaySize = displayHeight * displayWidth;
		// The division is integer division before the square root. Example: 384000 / 4 = 96000,
		// square root 309, rounded to a power of two by getNearestPot and capped at 512.
		double desiredSize = (double)(displaySize / (memoryClass < 24 ? 6 : 4));

		int maxDim = (int) Math.sqrt(desiredSize);
		sMaxThumbnailSize = getNearestPot(maxDim);
		sMaxThumbnailSize = Math.min(MAX_THUMBNAIL_SIZE, sMaxThumbnailSize);
	}

	private static void determineAllowedQuality(int displayWidth, int displayHeight, int memoryClass) 
	{
		// Memory and screen each give a tier from 0 to 2, and the lower tier decides the quality.
		int maxFromMem = 0; // 0 - Low, 1 - Medium, 2 - High
		
		if (memoryClass < 24)
		{
			maxFromMem = 0;
		}
		else if (memoryClass < 32)
		{
			maxFromMem = 1;
		}
		else
		{
			maxFromMem = 2;
		}
		
		int displaySize = displayHeight * displayWidth;
		int maxFromSize = 0;

		// The thresholds are 384000 px (480x800) for tier 2 and 307200 px (480x640) for tier 1.
		if (displaySize >= 480 * 800)
		{
			maxFromSize = 2;
		}
		else if (displaySize >= 480 * 640)
		{
			maxFromSize = 1;
		}
		else
		{
			maxFromSize = 0;
		}
		
		int maxQ = Math.min(maxFromMem, maxFromSize);
		
		switch (maxQ)
		{
		case 0:
			sAllowedQuality = GetReportCmd.Quality.Low;
			break;
		case 1:
			sAllowedQuality = GetReportCmd.Quality.Medium;
			break;
		default:
			sAllowedQuality = GetReportCmd.Quality.High;
			break;
			}
	}

	private static void determineBitDepth(int memoryClass) 
	{
		// Only a memory class strictly above 32 gets 32-bit surfaces; class 32 itself gets 16-bit.
		if (memoryClass > 32)
		{
			sUse32Bit = true;
		}
		else
		{
			sUse32Bit = false;
		}
	}

	public static GetReportCmd.Quality getAllowedQuality() 
	{
		return sAllowedQuality;
	}

	public static int getMaxThumbnailSize() 
	{
		return sMaxThumbnailSize;
	}

	/**
	 * Gets the recommended maximum texture size in pixels.
	 */
	public static int getMaxTextureSize()
	{
		return sMaxTextureSize;
	}

	/** 
	 * Indicates whether we should request 32 Bit Surface or 16 Bit Surface to save memory. 
	 */
	public static boolean use32BitSurface() 
	{
		return sUse32Bit;
	}
}
