/*
 * Holds hit-test flag values; NONE is zero and EVENT, SELECT and FORCE are fetched from native
 * code when the class initializes.
 */
package com.brilatec.android.reader.util.textselection;

public final class HitTestFlags
{
	public static int NONE, EVENT, SELECT, FORCE;


	static
	{
		NONE = 0;
		EVENT = initializeEvent();
		SELECT = initializeSelect();
		FORCE = initializeForce();
	}


	protected static final int initializeEvent()
	{
		return initializeEventNative();
	}


	private static native int initializeEventNative();


	protected static final int initializeSelect()
	{
		return initializeSelectNative();
	}


	private static native int initializeSelectNative();


	protected static final int initializeForce()
	{
		return initializeForceNative();
	}


	private static native int initializeForceNative();
}
