package com.rentabex.techwolvessongs;

/**
 * A simple listener that monitors the completion of the fetch of the
 * standard audio information of a track, and displays that
 * information.
 */
final class Podcast36020InfoListener implements TrackInfoFetchTask.Listener
{
	final Podcast36020 podcast;
	final AudioItem item;
	
	
	/**
	 * Constructs a new <code>Podcast36020InfoListener</code>
	 * 
	 * @param context The Activity within which the listener will
	 *  be used
	 * @param trackItem The track the information is fetched for
	 */
	Podcast36020InfoListener( final Podcast36020 context, final AudioItem trackItem )
	{
		podcast = context;
		item = trackItem;
	}
	
	
	/**
	 * Notifies that the fetch has completed, indicating the
	 * <code>TrackMetadata</code> to use in constructing the
	 * Podcast36020's user interface
	 * 
	 * @param audioInfo The fetched information, or <code>null</code>
	 */
	@Override
	public final void onTrackInfo( final TrackMetadata audioInfo )
	{
		// Remove the retrieving track dialog
		podcast.removeDialog( Podcast36020.DIALOG_GETTING_TRACK_INFO );
		// The old values are cleared before the new track's details are assigned.
		podcast.resetTrackInfo();
		
		// Save the track's details
		podcast.trackTitle = item.title;
		// When no information was fetched, the fields become empty strings instead of null.
		if ( audioInfo != null ) {
			podcast.trackArtist = audioInfo.artist;
			podcast.trackAlbum = audioInfo.album;
			podcast.trackYear = audioInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		
		podcast.updateTrackInfo();
		
		// Display the track information on the screen
		podcast.showingTrackInfo = true;
		podcast.refreshViews();		
		
		// The dialog is shown only after all the track fields have been filled in.
		podcast.showDialog( Podcast36020.DIALOG_TRACK_INFO );
	}
}
