/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one action intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll progress through
 * readStatus and the isLoading, isExpanding and isSavingOrExpanding helpers. A successful LOAD or
 * EXPAND stores its result in a static field, and EXPAND and SAVE read that field, so they depend
 * on an earlier load or setCurrentPlaylist. A CANCEL is acted on in onStartCommand on the main
 * thread: it sets a volatile flag and marks the running loader or expander cancelled, and the
 * worker checks those after each step.
 */
package com.miritix.kennyrogers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540428_PlaylistManager extends IntentService {

    /**
     * The ACTION_* values are the intent actions that onHandleIntent and onStartCommand dispatch
     * on. The BROADCAST_* values go out through the local broadcast manager, and the EXTRA_* keys
     * name the values read from or put on those intents.
     */
    static final String ACTION_CANCEL = "com.miritix.kennyrogers.Audio540428.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.miritix.kennyrogers.Audio540428.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.miritix.kennyrogers.Audio540428.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.miritix.kennyrogers.Audio540428.PlaylistManager.action.SAVE";
    static final String BROADCAST_ERROR = "com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.kennyrogers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.miritix.kennyrogers.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.miritix.kennyrogers.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.kennyrogers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Names the private preferences file where setStatus persists the status under
     * PREFERENCES_STATUS_KEY. getPreferencesPrefix returns this name followed by a dot.
     */
    private static final String PREFERENCES_NAME = "com.miritix.kennyrogers.Audio540428.PlaylistManager";
    static final String EXTRA_PLAYLIST_ID = "com.miritix.kennyrogers.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.kennyrogers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.miritix.kennyrogers.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.miritix.kennyrogers.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.kennyrogers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it; with nothing set, EXPAND ends in ERROR_EXPANDING and SAVE ends in
     * ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    // set as soon as the ACTION_CANCEL intent is received
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander fields hold the most recent worker-thread job. They are volatile
     * because onStartCommand and onDestroy read them on the main thread to cancel that job.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio540428_PlaylistManager() {
        super(Audio540428_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * is instead treated as allowing one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540428_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Each of these
     * cases except cancelled reading records a status first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field rather than a local so that a cancel arriving on the main thread can
        // reach the read in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        long startMillis;
        Playlist playlist = null;
        // This local only carries the exception cases down to the setStatus call after the catch
        // blocks; the other paths call setStatus themselves.
        PlaylistStatus status;
        try {
            // Taken before reading, so the age is measured from when the load began.
            startMillis = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // a playlist older than allowed is not used
                long ageMillis = startMillis - loader.timestampMillis;
                // Example: with a one-day limit of 86,400,000 ms and a file timestamp 90,000,000
                // ms before the start, the age exceeds the limit and the result is STALE. A
                // timestamp later than the start gives a negative age and is also treated as
                // stale.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException fnf) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException io) {
            io.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can check progress without
     * binding to the service. It returns UNKNOWN when nothing has been stored yet. valueOf expects
     * an enum name, which is the form saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesPrefix() {
        return PREFERENCES_NAME + ".";
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING plus an error broadcast. Only a completed write returns early, after SAVED and
     * the saved broadcast. SAVING is recorded before the write so that onDestroy leaves the loader
     * running during it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, and then the value is persisted with a synchronous commit, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status field, so each caller sets the status before
     * calling. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too. Like the other checks, it reads the persisted value, not
     * the field, so it works from outside the service.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, except a running save
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, regardless of status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean success;
            // Runs on the worker thread, handling queued intents one after another in the order
            // received.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips reading and reports ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Any of three signals turns the outcome into CANCELLED_LOADING, even when a
                    // playlist was read: the instance flag, a cancelled loader, or an expander
                    // left cancelled by an earlier EXPAND.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            success = playlist != null;
                            if (success) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the source for later EXPAND and SAVE
                                // intents.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        } else {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                Playlist resultPlaylist = null;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent. The four string
                    // arrays read from these ids are passed to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean isFilenameSet = !"".equals(playlistFilename);
                    // Saving happens only when the boolean extra is true and the filename is not
                    // the empty string.
                    boolean savePlaylistAfterExpanding = isFilenameSet && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and title, and the copied
                            // metadata carries over into the built playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.coverImage = sourcePlaylist.coverImage;
                                expander.author = sourcePlaylist.author;
                                expander.language = sourcePlaylist.language;
                                expander.activityClassName = sourcePlaylist.activityClassName;
                                resultPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    // the expansion was cancelled while running
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (resultPlaylist != null) {
                            // The order is status EXPANDED and AudioService first, then the
                            // currentPlaylist swap and broadcast, then the optional save. Because
                            // the save moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, the persisted status after a save is not EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(resultPlaylist);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                        }
                        if (resultPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        } else {
                            broadcastError(null, sourcePlaylistId);
                        }
                        if (resultPlaylist != null && savePlaylistAfterExpanding) {
                            savePlaylist(resultPlaylist, playlistFilename);
                        }
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then overwrites it with ERROR_SAVING when
                // currentPlaylist is null or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for onHandleIntent, so a cancel can
        // reach a job already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id asks the system to stop the service, and onDestroy
                // then cancels any job still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
