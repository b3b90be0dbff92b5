/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding the held
 * playlist with tracks from string-array resources, and saving it back to a file. Each outcome is
 * reported as a local broadcast. Requests arrive as intents whose actions and extras are the
 * prefixes below joined to the constants. onHandleIntent handles them one at a time on the worker
 * thread, while onStartCommand acts on a cancel request at once by flagging the current loader or
 * expander. Progress goes into the volatile status field and also into private SharedPreferences,
 * so readStatus and the is... helpers can query it from any context. Expand and save both act on
 * the static loadedPlaylist, so a successful load or setLoadedPlaylist must come first.
 */
package com.miritix.kennyrogers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.miritix.kennyrogers.Playlist.PlaylistExpander;
import com.miritix.kennyrogers.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540673_PlaylistManager extends IntentService {
    /**
     * Action suffixes for requests; getActionPrefix is prepended to form the full action that
     * onHandleIntent compares against.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    /**
     * Suffixes of the outgoing broadcast actions, also joined to getActionPrefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys, always used with getExtraPrefix prepended, e.g.
     * "com.miritix.kennyrogers.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_FILENAME = "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    private static final String PREFS_STATUS = "STATUS";
    /**
     * Default age limit for a load intent without the age extra; buildLoadIntent always sets 0,
     * which turns the check off.
     */
    private static final long DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Default for the resource-id extras of an expand intent when they are absent.
     */
    private static final int NULL_RES_ID = 0;

	/**
	 * Reused for both reading and writing. It is volatile because onStartCommand and onDestroy set
	 * its state from the main thread while the worker thread uses it.
	 */
	private volatile PlaylistLoader storage;  
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared by every caller of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
 	public Audio540673_PlaylistManager() { 
        super("Audio540673_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so any file that can be read is
     * accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context ctx, String playlistFileName) {
    	Intent intent = new Intent(ctx, Audio540673_PlaylistManager.class);
    	intent.setAction(getActionPrefix() + ACTION_LOAD);
        intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, playlistFileName);
	    intent.putExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
        
    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. It sets status for
     * each case except a plain cancel, which leaves LOADING for onHandleIntent to replace with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new PlaylistLoader();
        PlaylistStatus loadResult = PlaylistStatus.UNKNOWN;
        if (storage != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the file's age.
                long currTimeMillis = System.currentTimeMillis();
                storage.read(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // Example: with a max age of 86400000 (one day) and a timestamp 25 hours old,
                // fileAge is 90000000, which is above the limit, so the result is STALE. A
                // timestamp in the future gives a negative age and is also treated as STALE.
                long fileAge = currTimeMillis - storage.timestampMillis;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the result in loadedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
              catch (FileNotFoundException e) { loadResult = PlaylistStatus.NOT_FOUND; } 
              catch (IOException e) { e.printStackTrace(); loadResult = PlaylistStatus.ERROR_LOADING; }
                // Reached only after a caught exception, since each path through the try block
                // returns.
                setStatus(loadResult);
        }
        return playlist;       
    }
    
    /**
     * Reads the persisted value, which is the last status written and remains after the service
     * ends. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(getPreferencePrefix(), Context.MODE_PRIVATE);        
        if (prefs != null && (prefs.contains(PREFS_STATUS))) {
            // valueOf throws if the stored string is not a PlaylistStatus constant, for example
            // after a constant has been renamed.
            statusVal = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusVal;
    }
    
    /**
     * Public, so other code can build the same broadcast action strings for its intent filters.
     */
    public static String getActionPrefix() {
        return "com.miritix.kennyrogers.Audio540673.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.miritix.kennyrogers.PlaylistManager.extra.";
    }

    /**
     * Name of the preferences file; writeStatusPref and readStatus must agree on it.
     */
    private static String getPreferencePrefix() {
        return "com.miritix.kennyrogers.Audio540673.PlaylistManager";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
      
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING without passing
     * through SAVING. An IOException from write falls through to the same lines, and success
     * returns early so they are skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) { ex.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the field and the stored preference in step, so readStatus in another component sees
     * the same value as the service.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatusPref(PREFS_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes before returning. Each caller reaches this through onHandleIntent on the
     * worker thread.
     */
    private void writeStatusPref(String key, PlaylistStatus statusVal) {
        SharedPreferences preferences = getSharedPreferences(getPreferencePrefix(), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, statusVal.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so each caller sets the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Like the two helpers below, this tests the persisted status rather than the instance field,
     * so it works without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus statusVal = readStatus(ctx);
        return statusVal == PlaylistStatus.LOADING || statusVal == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus statusVal = readStatus(ctx);
        return statusVal == PlaylistStatus.SAVING || statusVal == PlaylistStatus.EXPANDING;
    }
          
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path in onHandleIntent uses broadcaster, and
        // IntentService runs onCreate before handling any intent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
   
    @Override
    public void onDestroy() {
        // The loader is not flagged cancelled while the status is SAVING, so a write in progress
        // is left to finish.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = PlaylistLoader.State.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFileName = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
            // Falls back to one day when the caller did not set an age.
            long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
            // Catches a cancel that arrived during the read as well as one flagged earlier.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
            } else {
                if (playlist == null) {
                    Intent loadErrorIntent = new Intent();
                    loadErrorIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                    loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    loadErrorIntent.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
                    loadErrorIntent.putExtra(getExtraPrefix() + EXTRA_FILENAME, playlistFileName);
                    broadcaster.sendBroadcast(loadErrorIntent);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getLoadedPlaylist
                        // get this playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(getExtraPrefix() + EXTRA_FILENAME, playlistFileName);
                        loadedIntent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            }
        } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            // Snapshot of the shared static, so the rest of the expansion uses one playlist even
            // if setLoadedPlaylist is called meanwhile.
            Playlist toExpandPlaylist = loadedPlaylist;
            if (toExpandPlaylist != null) {
                playlistId = toExpandPlaylist.id;
				int filesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_FILES_RES_ID, NULL_RES_ID);
                int titlesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TITLES_RES_ID, NULL_RES_ID);
                int descriptionsResId = intent.getIntExtra(getExtraPrefix() + EXTRA_DESCRIPTIONS_RES_ID, NULL_RES_ID);
				int trackTypesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TRACK_TYPES_RES_ID, NULL_RES_ID);
				String playlistFileName = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
				// Save only when the flag extra is true and the filename is not empty. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = !"".equals(playlistFileName) 
                        && intent.getBooleanExtra(getExtraPrefix() + EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpandPlaylist.id);
                } else if (toExpandPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the held playlist's id and title, takes its
                        // metadata fields, then appends the four resource arrays; build produces
                        // the expanded playlist.
                        expander = new PlaylistExpander(toExpandPlaylist.id, toExpandPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            expander.author = toExpandPlaylist.author;
							expander.artist = toExpandPlaylist.artist;
                            expander.album = toExpandPlaylist.album;
                            expander.genre = toExpandPlaylist.genre;
                            expander.activityClassName = toExpandPlaylist.activityClassName;
                            playlist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
			
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, as with a load.
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
						// Saving comes after the expanded broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) {
                            savePlaylist(playlist, playlistFileName);
                        }
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No playlist has been loaded, so the error carries a null id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            // Shows SAVING even when savePlaylist then rejects the input and moves straight to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME));
        } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            // Loading/expansion/saving is already cancelled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy. The cancel intent still goes to super and later reaches the
        // empty branch in onHandleIntent.
        if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service; onDestroy then cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
   
}
