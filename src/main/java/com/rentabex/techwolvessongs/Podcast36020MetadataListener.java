package com.rentabex.techwolvessongs;

/**
 * A simple listener that monitors the completion (or termination) of
 * a <code>MetadataFetchTask</code> and manages the update of the presented
 * user interface accordingly
 */
final class Podcast36020MetadataListener implements MetadataFetchTask.Listener
{
	final Podcast36020 podcast;
	final AudioItem item;
	
	
	/**
	 * Constructs a new <code>Podcast36020MetadataListener</code>
	 * 
	 * @param context The Activity within which the listener will
	 *  be used
	 * @param descriptor The track the metadata is fetched for
	 */
	Podcast36020MetadataListener( final Podcast36020 context, final AudioItem descriptor )
	{
		podcast = context;
		item = descriptor;
	}
	
	
	/**
	 * Notifies that the <code>MetadataFetchTask</code> has completed
	 * successfully, indicating the track metadata to use in constructing
	 * the Podcast36020's user interface
	 * 
	 * @param metadata the metadata that was fetched
	 */
	@Override
	public final void onTrackInfo( final TrackMetadata metadata )
	{
		// Called when the fetch succeeds; the track and its fetched metadata go to the activity to
		// be shown.
		podcast.showTrackInfo( item, metadata );
	}
	
	
	/**
	 * Notifies that the <code>MetadataFetchTask</code> has not completed
	 * successfully, indicating the result code and the url of the
	 * stream whose status page gave nothing
	 * 
	 * @param url The url of the live stream
	 * @param resultCode the error code
	 */
	@Override
	public final void onError( final String url, final int resultCode )
	{
		// Only the -1 and -3 error codes keep the url
		switch ( resultCode ) {
			// For any other code the url is dropped and lastBadHtml is left
			// unchanged.
			case -1:
			case -3:
				podcast.lastBadHtml = url;
				break;
		}
	}
}
