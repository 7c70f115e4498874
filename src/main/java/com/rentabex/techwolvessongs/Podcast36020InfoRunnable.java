package com.rentabex.techwolvessongs;

/**
 * A runnable that displays a track without any fetched audio
 * information
 */
final class Podcast36020InfoRunnable implements Runnable
{
	final Podcast36020 podcast;
	final AudioItem item;
	
	
	/**
	 * Constructs a new <code>Podcast36020InfoRunnable</code>
	 * 
	 * @param context The Activity within which the listener will
	 *  be used
	 * @param descriptor the track to display
	 */
	Podcast36020InfoRunnable( final Podcast36020 context, final AudioItem descriptor )
	{
		podcast = context;
		item = descriptor;
	}
	
	
	/**
	 * Initiates construction of the podcast36020's user interface
	 * from the supplied <code>AudioItem</code>
	 */
	@Override
	public final void run()
	{
		// Remove the retrieving track dialog
		podcast.removeDialog( Podcast36020.DIALOG_GETTING_TRACK_INFO );
		podcast.resetTrackInfo();
		// The views are refreshed with the cleared values here; trackInfoReady is set only after
		// the fields are filled in below.
		podcast.refreshViews();
		
		// Save the track metadata
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		
		podcast.updateTrackInfo();
		
		// Display the track information panel on the screen
		podcast.showingTrackInfo = true;
		// Unlike the info listener, this does not refresh the views again before showing the
		// dialog.
		podcast.showDialog( Podcast36020.DIALOG_TRACK_INFO );
	}
}
