package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled in turn on one worker thread; the status is also written to
 * SharedPreferences so the static helpers can read it from other components.
 */
public class Podcast36019_PlaylistManager extends IntentService
{
	// Standard actions
	private static final String ACTION_PREFIX = "com.rentabex.techwolvessongs.Podcast36019.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Standard data keys
	public static final String EXTRA_FILENAME = "com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check entirely; if the extra is absent, loads use the
	 * 24-hour default.
	 */
	public static final String EXTRA_MAX_AGE = "com.rentabex.techwolvessongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.rentabex.techwolvessongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.rentabex.techwolvessongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentabex.techwolvessongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentabex.techwolvessongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentabex.techwolvessongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.rentabex.techwolvessongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.rentabex.techwolvessongs.PlaylistManager.extra.PLAYLIST_ID";
	
	// Default maximum age for a saved playlist to be considered
	// 'fresh' in milliseconds
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 24*60*60*1000;
	
	// Standard broadcast messages
	public static final String BROADCAST_PREFIX = "com.rentabex.techwolvessongs.Podcast36019.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// SharedPreferences keys
	private static final String PREFS_NAME = "com.rentabex.techwolvessongs.Podcast36019.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Members
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read them on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcastManager;
	
	// Static access to the last loaded playlist
	private static Playlist loadedPlaylist;
	
	
	/**
	 * Convenience method to create an Intent for loading a specific playlist
	 * 
	 * @param context The context to be used to construct the Intent
	 * @param filename The filename of the playlist
	 * @return A fully-populated intent for loading the playlist
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		final Intent loadIntent = new Intent( ACTION_LOAD, null, context, Podcast36019_PlaylistManager.class );
		loadIntent.putExtra( EXTRA_FILENAME, filename );
		// Passing 0 makes the load ignore the file's age, so even an old saved playlist is
		// returned.
		loadIntent.putExtra( EXTRA_MAX_AGE, 0L );
		
		return loadIntent;
	}
	
	
	/**
	 * Indicates if a playlist is currently being expanded within
	 * the <code>PlaylistManager</code> service
	 * 
	 * @param context The context to use to retrieve the SharedPreferences
	 * @return <code>true</code> if the service is currently expanding a playlist
	 */
	static boolean isExpanding( final ContextWrapper context )
	{
		// This reflects the last value written by setStatus, not whether the service is running
		// right now.
		return readStatus( context ) == LoadStatus.EXPANDING;
	}
	
	
	/**
	 * Retrieves the Playlist object that was most recently loaded or
	 * expanded. This is static, so should be valid while the application
	 * remains alive (and will be null if no playlist has been loaded,
	 * even if the user has previously launched the application)
	 * 
	 * @return The latest loaded Playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	
	/**
	 * Indicates if a playlists is currently being loaded or expanded
	 * within the <code>PlaylistManager</code> service
	 * 
	 * @param context The context to use to retrieve the SharedPreferences
	 * @return <code>true</code> if the service is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		// See if we're loading/expanding
		final LoadStatus status = readStatus( context );
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	
	/**
	 * Indicates if a playlist is currently being saved or expanded within
	 * the <code>PlaylistManager</code> service
	 * 
	 * @param context The context to use to retrieve the SharedPreferences
	 * @return <code>true</code> if the service is currently saving or expanding
	 */
	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		// See if we're saving/expanding
		final LoadStatus status = readStatus( context );
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	
	/**
	 * Constructs a new <code>PlaylistManager</code>
	 */
	public Podcast36019_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super( "Podcast36019_PlaylistManager" );
	}
	
	
	/**
	 * Retrieves the application action prefix
	 * 
	 * @return The application's action prefix
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Loads a previously-expanded playlist from the specified file, only if
	 * the playlist isn't older than the specified 'maximum age'
	 * 
	 * @param filename The filename of the saved playlist
	 * @param maxPlaylistAge The maximum age of the saved playlist, in milliseconds
	 * @return the newly loaded playlist, or <code>null</code> if the playlist could not be loaded
	 */
	private Playlist loadPlaylist( final String filename, final long maxPlaylistAge )
	{
		Playlist result = null;
		
		// Try and load the playlist from the file
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null ) {
			// Attempt to load the saved file
			LoadStatus status = LoadStatus.UNKNOWN;
			try {
				// The time is taken before loading so that the time spent reading the file does
				// not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				// A cancelled load returns without changing the status; onHandleIntent then checks
				// the loader's cancelled flag. A failed one records ERROR_LOADING.
				if ( playlistLoader.isCancelled() || playlistLoader.isFailed() ) {
					if ( playlistLoader.isFailed() ) {
						setStatus( LoadStatus.ERROR_LOADING );
					}
					return null;
				}
				
				// See if the file's old enough to be considered 'stale'
				final long fileAge = now - playlistLoader.lastModified;
				if ( maxPlaylistAge > 0 && !(fileAge >= 0 && fileAge <= maxPlaylistAge) ) {
					// The saved file is too old to be considered valid, so just
					// return a null value
					setStatus( LoadStatus.STALE );
					return null;
				}
				
				// Build the playlist from the loaded file; read gives null for a file it cannot parse
				result = playlistLoader.read( this );
				setStatus( result != null ? LoadStatus.FRESH : LoadStatus.ERROR_LOADING );
				
				// Hand the newly-loaded playlist to the audio service
				AudioService.onPlaylistLoaded( result );
				return result;
				
			} catch ( final FileNotFoundException e ) {
				// A missing file is an expected case, so no stack trace is printed.
				status = LoadStatus.NOT_FOUND;			
			} catch ( final IOException e ) {
				e.printStackTrace();
				status = LoadStatus.ERROR_LOADING;
			}
			// Reached only from one of the catch blocks above.
			setStatus( status );
		}
		
		return result;
	}
	
	
	/**
	 * Helper method to set the loaded playlist attribute
	 * 
	 * @param playlist The playlist to set
	 */
	static void setLoadedPlaylist( Playlist playlist )
	{
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * Saves the specified playlist using the specified filename
	 * 
	 * @param playlist The playlist to be saved
	 * @param filename The filename to save it as
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		// Make sure we have a playlist to save!
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			// SAVING also stops onDestroy from cancelling this loader.
			setStatus( LoadStatus.SAVING );
			// Replacing the loader means a cancel request now targets this save.
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			
			if ( playlistLoader != null ) {
				try {
					playlistLoader.save( this, filename );
					setStatus( LoadStatus.SAVED );
					
					// Broadcast a message explicitly to indicate that the stored playlist is valid
					final Intent outgoing = new Intent();
					outgoing.setAction( BROADCAST_PLAYLIST_SAVED );
					outgoing.addCategory( Intent.CATEGORY_DEFAULT );
					outgoing.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( outgoing );
					// Return here so the error path below runs only on failure.
					return ;
					
				} catch ( final IOException e ) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus( LoadStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	
	/**
	 * Saves the status to the service's shared preferences
	 * 
	 * @param status The status to save
	 */
	private void setStatus( final LoadStatus status )
	{
		// The field is set first because broadcastError reads it to fill EXTRA_STATUS.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( STATUS_KEY, status.name() );
				// commit() writes synchronously, so readStatus in other components sees the new
				// value at once.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error message, which includes the filename and
	 * the last status recorded
	 * 
	 * @param filename The name of the file that triggered the
	 *  error condition, if available (can be <code>null</code>)
	 * @param playlistId The ID of the playlist that triggered the 
	 *  error condition, if available (can be <code>null</code>)
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		// Broadcast a message explicitly to indicate that an error occurred
		final Intent outgoing = new Intent();
		outgoing.setAction( BROADCAST_ERROR );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		// Callers must call setStatus before this method, or the broadcast carries the previous
		// status.
		outgoing.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			outgoing.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			outgoing.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( outgoing );
	}
	
	
	/**
	 * Retrieves the service's latest saved status from the application's SharedPreferences
	 * 
	 * @param context The context to use to retrieve the SharedPreferences
	 */
	private static LoadStatus readStatus( final ContextWrapper context)
	{	
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( STATUS_KEY ) ) {
			// Load one of our 'internal' strings representing the most recent
			// 'status' of the service
			status = LoadStatus.valueOf( prefs.getString( STATUS_KEY, LoadStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}
	
	
	/**
	 * Creates and initialises the <code>PlaylistManager</code>
	 */
	@Override
	public void onCreate()
	{
		// Create the service's broadcast message sender
		super.onCreate();
		// Every broadcast uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	
	/**
	 * Shuts down the <code>PlaylistManager</code>
	 */
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled when the service is destroyed.
		if ( status != LoadStatus.SAVING && playlistLoader != null ) {
			if ( playlistLoader.isRunning() || playlistLoader.isPending() ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( playlistExpander != null ) {
			if ( playlistExpander.isRunning() || !playlistExpander.isFinished() ) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	/**
	 * Handles the load, expand and save requests sent to the service
	 * 
	 * @param intent The <code>Intent</code> sent to the service
	 */
	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( intent != null ) {
			final String action = intent.getAction();
			
			// Each branch sets its status first so that isLoadingOrExpanding and the related
			// checks report the work in progress.
			if ( Podcast36019_PlaylistManager.ACTION_LOAD.equals( action ) ) {
				// LOADING A PLAYLIST FROM FILE
				setStatus( LoadStatus.LOADING );
				Playlist result = null;
				
				// Get the parameters passed in
				final String filename = intent.getStringExtra( Podcast36019_PlaylistManager.EXTRA_FILENAME );
				// When the extra is absent the default is 86,400,000 ms (24 hours).
				final long maxAge = intent.getLongExtra( Podcast36019_PlaylistManager.EXTRA_MAX_AGE, Podcast36019_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE );
				
				// Try and load the file, subject to its age
				if ( filename != null && !"".equals( filename ) ) {
					result = loadPlaylist( filename, maxAge );
				} else {
					setStatus( LoadStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return ;
				}
				
				// Has the user cancelled this request?
				if ( cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
					playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus( LoadStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return ;
				}
				
				// Broadcast a message explicitly to indicate if the new Playlist is valid
				if ( result != null ) {
					if ( result != null ) {
						final Intent outgoing = new Intent();
						outgoing.setAction( BROADCAST_PLAYLIST_LOADED );
						outgoing.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Save the playlist as the service's current playlist
						loadedPlaylist = result;
						
						outgoing.putExtra( EXTRA_FILENAME, filename );
						outgoing.putExtra( EXTRA_PLAYLIST_ID, result.playlistId );
						broadcastManager.sendBroadcast( outgoing );
					}
					
				} else {
					// Somehow the Playlist call has failed, so broadcast a message explicitly
					// saying that the playlist hasn't been loaded
					final Intent outgoing = new Intent();
					outgoing.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					outgoing.addCategory( Intent.CATEGORY_DEFAULT );
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					outgoing.putExtra( EXTRA_STATUS, status.name() );
					outgoing.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( outgoing );
				}
				
			} else if ( Podcast36019_PlaylistManager.ACTION_EXPAND.equals( action ) ) {
				// EXPANDING THE CURRENT PLAYLIST
				setStatus( LoadStatus.EXPANDING );
				
				// A local copy is kept so that a change to the static field does not affect this
				// expansion partway through.
				final Playlist current = loadedPlaylist;
				if ( current == null ) {
					// There is no playlist to expand
					setStatus( LoadStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return ;
				}
				
				// Get the current working playlist ID
				final String workingId = current.playlistId;
				Playlist result = null;
				
				// Cache the supplied parameters
				final int filesResId = intent.getIntExtra( Podcast36019_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( Podcast36019_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
				final int descrsResId = intent.getIntExtra( Podcast36019_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int typesResId = intent.getIntExtra( Podcast36019_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( Podcast36019_PlaylistManager.EXTRA_FILENAME );
				// Saving needs both the flag and a filename. A null filename passes this check,
				// but savePlaylist rejects it and broadcasts an error.
				final boolean save = !"".equals( filename ) && intent.getBooleanExtra( Podcast36019_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
				
				// Has the user cancelled this request before it even got started?
				if ( cancelled ) {
					setStatus( LoadStatus.CANCELLED_EXPANDING );
					broadcastError( null, current.playlistId );
					return ;
				} else if ( current != null ) {
					final Resources resources = getResources();
					if ( resources != null ) {
						// Create a new PlaylistExpander, and expand the playlist
						playlistExpander = new Playlist.PlaylistExpander( current.playlistId, current.title );
						if ( playlistExpander != null ) {
							final String[] tracks = resources.getStringArray( filesResId );
							final String[] titles = resources.getStringArray( titlesResId );
							final String[] description = resources.getStringArray( descrsResId );
							final String[] trackTypes = resources.getStringArray( typesResId );
							
							// Initialise the expander with any additional data in the existing playlist
							playlistExpander.author = current.author;
							playlistExpander.category = current.category;
							playlistExpander.summary = current.summary;
							playlistExpander.lastModified = current.lastModified;
							result = playlistExpander.expand( tracks, titles, description, trackTypes ).build();
						}
					}
				}
				
				// If the user opted to cancel the expansion process then just
				// bail now
				if ( playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus( LoadStatus.CANCELLED_EXPANDING );
					broadcastError( null, workingId );
					return ;
				}
				
				// Broadcast a message explicitly to indicate if the new
				// playlist is valid
				if ( result != null ) {
					// The audio service is given the original playlist, not the expanded result.
					setStatus( LoadStatus.EXPANDED );
					
					// Pass the original playlist on to the audio service
					AudioService.onPlaylistExpanded( current );
					
					if ( result != null ) {
						// Broadcast the creation of the new playlist
						final Intent outgoing = new Intent();
						outgoing.setAction( BROADCAST_PLAYLIST_EXPANDED );
						outgoing.addCategory( Intent.CATEGORY_DEFAULT );
						// The expanded playlist replaces the static playlist before any save, so a
						// later SAVE action writes the expanded version.
						loadedPlaylist = result;
						outgoing.putExtra( EXTRA_PLAYLIST_ID, result.playlistId );
						broadcastManager.sendBroadcast( outgoing );
					}
					// savePlaylist moves the status on to SAVING and then to SAVED or
					// ERROR_SAVING.
					if ( save ) {
						// Persist the newly-expanded playlist if it's valid
						savePlaylist( result, filename );
					}
					
				} else {
					// Somehow the Playlist call has failed, so broadcast a
					// message explicitly saying that the playlist hasn't
					// been expanded
					setStatus( LoadStatus.ERROR_EXPANDING );
					broadcastError( null, workingId );
				}
				
			} else if ( ACTION_SAVE.equals( action ) ) {
				// SAVING THE CURRENT PLAYLIST
				setStatus( LoadStatus.SAVING );
				// May be null if nothing has been loaded, in which case savePlaylist broadcasts an
				// error.
				final Playlist current = loadedPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( current, filename );
				
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Triggered in response to a call to <code>startService</code>
	 * 
	 * @param intent The <code>Intent</code> that started the service
	 * @param flags The service flags
	 * @param startId The startup Id
	 * @return the ID of the service
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// Cache the cancelled status right now
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is busy. The CANCEL intent itself is still queued
			// later and does nothing.
			cancelled = true;
			
			// Try to cancel any track loading/saving
			if ( playlistLoader != null ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			
			// Force this service to stop now
			stopSelf();
		}
		// Queues the intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand( intent, flags, startId);
	}
}
