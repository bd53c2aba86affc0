/*
 * Reads two screen facts from the context's resources: whether the smallest width counts as a
 * tablet, and the display width in pixels.
 */
package com.garsario.devatamil.audiosongs;

import android.content.Context;

/**
 * Screen facts that {@link ColumnGridLayoutManager} needs.
 */
public final class ScreenUtils
{
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ScreenUtils()
	{
	}

	/**
	 * A tablet is a screen whose smallest width is 600dp or more.
	 */
	public static boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * @return The display's width in pixels
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
