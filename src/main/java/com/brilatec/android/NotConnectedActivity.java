/*
 * Shows a static not-connected layout and suppresses the options menu.
 */
package com.brilatec.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class NotConnectedActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.not_connected);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}

}
