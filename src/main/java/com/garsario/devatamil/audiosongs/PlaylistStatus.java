/*
 * Steps of loading, expanding and saving a playlist and how each one ended, with UNKNOWN when none
 * is recorded.
 */
package com.garsario.devatamil.audiosongs;

/**
 * What the playlist manager last did with a playlist; it keeps the name in its preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
