package com.rentabex.techwolvessongs;

import android.widget.Toast;

/**
 * A runnable that displays a message in the user interface to
 * indicate that the track information could not be fetched.
 */
final class Podcast36020ErrorRunnable implements Runnable
{
	final Podcast36020 podcast;
	
	
	/**
	 * Constructs a new <code>Podcast36020ErrorRunnable</code>
	 * 
	 * @param context The Activity within which the listener will
	 *  be used
	 */
	Podcast36020ErrorRunnable( final Podcast36020 context )
	{
		podcast = context;
	}
	
	
	/**
	 * Removes the retrieving track dialog and shows the error message
	 */
	@Override
	public final void run()
	{
		// The retrieving dialog is removed before the error message is shown.
		podcast.removeDialog( Podcast36020.DIALOG_GETTING_TRACK_INFO );
		
		// Toast needs a thread with a Looper, so this runnable has to run on the UI thread.
		final Toast toast = Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
		toast.show();
	}
}
