/*
 * Shows one playlist of tracks in a list, drives a bound player service and a bound cache service,
 * and keeps its controls in step with their local broadcasts. In onCreate the playlist is either
 * built at once from resource arrays or requested from the playlist manager service. The manager's
 * reply arrives in PlaylistManagerReceiver, which swaps in the new list, passes it to the player
 * and refreshes the adapter. onStart binds both services and registers three receivers, and onStop
 * undoes each of these. Track actions use menu group ids as action codes and item ids as track
 * indexes; ringtone actions go through two permission steps before SetRingtoneService starts.
 */
package com.miritix.kennyrogers;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio540673 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener
{
	/**
	 * Keys in the shared file opened by getPrefs; the values are enum constant names, which
	 * loadShuffleMode and loadRepeatMode turn back into constants with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Resource id of the app label, used in share text when no track text can be built; it is -1
	 * until onCreate looks it up.
	 */
	int appLabelId = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of refreshList or the player connection callback first has both a playlist and a
	 * service resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cleared in onCreate. When set, the first track is played once a playlist and the service are
	 * both present, and then it is cleared again.
	 */
	private boolean resumePending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track resource arrays. When true the list comes from
	 * the manager service through load, expand and save requests; when false onCreate builds it
	 * directly.
	 */
	private boolean playlistExpandable;

	/**
	 * The activity's own list. It can be null until the manager replies, so most methods check it.
	 * onServiceConnected may replace it with the service's own instance so that both sides share
	 * one object.
	 */
	private Playlist playlist;

	/**
	 * The trackInfo fields hold what dialog 2 shows. They are saved in onSaveInstanceState and
	 * restored in onCreate, so the dialog can be filled again after recreation, scroll offset
	 * included.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A live stream whose uri equals this value skips the network fetch in onPrepareDialog and
	 * shows empty info. Because the field is volatile, a write from another thread is seen by
	 * isNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * pendingItem is the track whose info dialog 3 is fetching, and pendingTask is that fetch. The
	 * fetch is cancelled when dialog 3 is cancelled or the activity is destroyed; showTrackInfo
	 * clears both fields.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * The refresh item is null until the options menu exists. startProgressWhenReady records an
	 * animation request made before then, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * Used to save and restore the first visible row across pauses.
	 */
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	/**
	 * Both colours are ARGB white with alpha 0xdf until applyThemeColors replaces them from the
	 * toolbar theme or swatch.
	 */
	private int normalColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Flags that gate the context menu entries and the share action. This class only reads them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding marks a bind that has been requested but has not connected yet. It stops
	 * onStart from binding twice and lets onStop unbind even before the callback arrives.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Holds the return value of bindService in onStart and is set again on connect; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Service objects taken from the binder's serviceReference on connect. audioService is set to
	 * null in onDestroy, and most callers check it for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The last text passed to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether the title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * The views are looked up lazily. onStop sets titleView and seekBar to null so the next
	 * refresh finds fresh views, and playTrackAt sets titleView to null so refreshPlaybackUi
	 * rewrites the title.
	 */
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toggled on each blink tick; its value decides whether the next tick shows or hides the
	 * current time.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * One Toast is reused, so a rapid series of shuffle or repeat messages replaces the text on
	 * screen rather than queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcastManager: it is
	 * created in onStart and set to null in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Built when the activity is constructed, so its posts run on that thread's looper. Info
	 * callbacks use it to reach the UI.
	 */
	private final Handler uiHandler = new Handler();

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen exists.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * The running cache reconciliation. It is started on each cache connect and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Carry a ringtone request across permission dialogs and the settings screen: the code is 1
	 * for ringtone, 2 for notification or 3 for alarm, and the index is the track. Both are -1
	 * when no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Builds share text of the form "title (artist, album, year)", reading artist from
	 * contributors, album from creator and year from publisher. Missing parts are skipped along
	 * with their commas. For example, title "Song", artist "A", no album and year "1980" give
	 * "Song (A, 1980)". The result is always wrapped in the listening_to format string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			boolean noTitle = (title == null) || (title.length() == 0);
			if (!noTitle)
			{
				String artist = item.contributors;
				String album = item.creator;
				String year = item.publisher;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parenthesis is added only when at least one of the three parts is non-empty,
				// so a bare title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// Only remote items add their URL after a space; an item without a title falls
				// back to its URL alone.
				if (item.isRemote())
				{
					text = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				// With no title, the uri alone is used even if artist or album is known, and a
				// null or empty uri leaves the text empty.
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types. The pending
	 * fields are written first because the permission answer arrives later, in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. When storage permission is
	 * already held, the service starts at once and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, the prompt is shown first and the positive
			// button makes the request; the negative button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read at click time rather than captured,
								// so the code stored at the start of this call is used.
								ActivityCompat.requestPermissions(Audio540673.this, new String[]{permission}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

				// Both request paths return here without clearing the pending fields, because the
				// dialog or permission callback still needs them.
				return;
			}
			else
			{
				// The request code equals the menu action, so onRequestPermissionsResult switches
				// on the same values 1 to 3.
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
				return;
			}
		}
		else
		{
			// Codes other than 1 to 3 start nothing; the pending fields are still cleared below.
			switch (requestCode)
			{
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles the player service connection. It refreshes the controls, resumes blinking if this
	 * list is paused, and reconciles the activity's list with the service's list. Any pending
	 * auto-play or resume is carried out once both sides are known.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder wraps a reference to the service, and get() yields the service object
			// used by every later call.
			audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused session on this list shows the current time blinking, as the Paused
			// broadcast would.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused))
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding no tracks takes this activity's list, with start position 0
				// and no resume.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);

					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Unlike refreshList, this plays the auto-play track without checking the player
				// state; either path resets the index so it fires once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				}
				else if (resumePending)
				{
					playTrackAt(0);
					resumePending = false;
				}
			}

			// The indicators are redrawn from the stored modes after connect, because
			// applyThemeColors paints both as inactive.
			updateShuffleIndicator(getShuffleModeOrDefault());
			updateRepeatIndicator(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Handles the cache service connection. It selects the cache file, passes the
	 * activity-specific file name to mergeAndDelete, then starts a CacheSyncTask to align the
	 * list's records with disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio540673_cache.dat");
			// A fresh task is made on each connect because an AsyncTask runs once; onStop cancels
			// it.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio540673.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheApi is only set to null here.
			cacheApi = null;
		}
	};

	/**
	 * Runs off the UI thread and walks each playlist item. It checks cache records against files
	 * on disk and, when a player is bound, against the player's current track state. It returns
	 * whether any record changed, and onPostExecute then refreshes the adapter. It reads owner's
	 * fields directly, so owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set by cacheConnection before execute; every field read goes through it.
		 */
		Audio540673 owner;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a list or a cache service nothing is checked and false is returned.
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadAllowed();

				if (owner.audioService != null)
				{
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the player is not on this list, a placeholder from AudioItem.empty()
					// stands in for the current item, so matches on it decide isCurrent.
					AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					// The loop stops at the next item once cancelled. Records already changed stay
					// changed, but AsyncTask then calls onCancelled rather than onPostExecute, so
					// the adapter is not refreshed.
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (owner.audioCacheService.isAvailable(url))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem(url);
								// A downloaded item is marked incomplete when caching is off, it has
								// no local file name, or the file is gone from disk.
								if (ci.downloaded)
								{
									boolean succeeded = true;

									if (!cacheEnabled || (owner.audioCacheService == null) || (ci.localName == null) || (ci.localName.length() == 0) || !new File(owner.audioCacheService.getFilePath(ci.localName)).exists())
									{
										succeeded = false;
									}

									if (!succeeded)
									{
										owner.audioCacheService.setItemComplete(url, false);
										changed = true;
									}
								}
								else if (ci.status == CacheItem.CacheState.DOWNLOADED)
								{
									// The status says DOWNLOADED but the downloaded flag is not
									// set: the item is marked complete if its file exists and
									// caching is on, otherwise its status is reset to NONE. Either
									// way this counts as a change.
									boolean succeeded = true;
									if (!cacheEnabled || (owner.audioCacheService == null) || (ci.localName == null) || (ci.localName.length() == 0) || !new File(owner.audioCacheService.getFilePath(ci.localName)).exists())
									{
										succeeded = false;
									}

									if (succeeded)
									{
										owner.audioCacheService.setItemComplete(url, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The status is taken from the record fetched above; the QUEUED
								// and PLAYING or STREAMING checks below use it.
								CacheItem.CacheState state = ci.status;
								// A queued item is queued again only when auto download is allowed
								// and the item is cacheable and not a live stream.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A record left PLAYING or STREAMING for a track the player is
									// not on, or while the player is on another list, is set to
									// STOPPED.
									if (!samePlaylist || !isCurrent)
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The player's current track gets its status from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// player leaves the record as it is.
							if (samePlaylist && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									owner.audioCacheService.setItemStatus(url, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound, only the downloaded-file checks run; the playing
					// states are left untouched.
					int size = owner.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (owner.audioCacheService.isAvailable(url))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem(url);
								if (ci.downloaded)
								{
									boolean succeeded = true;
									if (!cacheEnabled || (owner.audioCacheService == null) || (ci.localName == null) || (ci.localName.length() == 0) || !new File(owner.audioCacheService.getFilePath(ci.localName)).exists())
									{
										succeeded = false;
									}

									if (!succeeded)
									{
										owner.audioCacheService.setItemComplete(url, false);
										changed = true;
									}
								}
								else if (ci.status == CacheItem.CacheState.DOWNLOADED)
								{
									boolean succeeded = true;

									if (!cacheEnabled || (owner.audioCacheService == null) || (ci.localName == null) || (ci.localName.length() == 0) || !new File(owner.audioCacheService.getFilePath(ci.localName)).exists())
									{
										succeeded = false;
									}

									if (succeeded)
									{
										owner.audioCacheService.setItemComplete(url, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast and the unboxing below
			// succeed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAge in milliseconds.
	 * onCreate passes 0 while track info is in play and one day otherwise. The answer comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED falls through to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.miritix.kennyrogers.Audio540673.PlaylistManager.action.LOAD", null, this, Audio540673_PlaylistManager.class);
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILENAME", "Audio540673_playlist.json");
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, making the time blink.
	 * It is started on pause and stopped by stopTimeBlink, which leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});


	/**
	 * Receives fetched media info and shows it in dialog 2. Clearing pendingTask first means a
	 * later cancel of dialog 3 finds no task to cancel. The rest is posted to uiHandler because it
	 * touches dialogs.
	 */
	void showTrackInfo(final AudioItem item, final MediaInfo mi)
	{
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) builds it again and onPrepareDialog starts a new fetch.
					removeDialog(3);

					String shoutcast = "";
					// The comparison is by identity, so only the shared empty instance counts as
					// no info.
					if ((mi != null) && (mi != MediaInfo.empty()))
					{
						String line = System.getProperty("line.separator");
						if (mi.getSongTitle().length() > 0)
						{
							// A non-empty song title is added after a blank line, for example
							// "Station", blank line, "Current Song".
							trackInfoTitle = item.title + line + line + mi.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero status means online. The listener counts and bitrate each go
						// on their own line under it.
						String status = getString(mi.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners, mi.currentListeners, mi.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, mi.peakListeners);
						String max = getString(R.string.metadata_max_listeners, mi.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, mi.bitrate);

						shoutcast = status + line + current + line + peak + line + max + line + bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year are cleared, so onPrepareDialog hides those three
					// sections for fetched info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is showing and uses the normal colour. SEQUENTIAL and any
	 * other mode reset the shuffle icon and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator_shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the mode on both the local list and the service list; the service list is shuffled
	 * only if it doesn't already share the local list's order, so a shared list isn't shuffled twice.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.playlistMode = mode;

			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;

			if ((mode == Playlist.PlaylistMode.SHUFFLE) && (playlist == null || !servicePlaylist.sharesOrderWith(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		// commit writes synchronously, so the next getShuffleModeOrDefault reads the new mode at
		// once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// The options menu passes null, so only the indicator clicks produce a toast.
		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
	 * normal colour; OFF uses the plain icon in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null)
		{
			switch (mode)
			{
				case OFF:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator_repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the local list through its field. The mode
	 * is then persisted like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener covers back presses and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the player is playing and is on this list; otherwise the
	 * play button shows. For example, a service playing another screen's list leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playOk = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playOk)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playOk)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri is never new, so a live stream with no uri shows empty info without fetching.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	private static String getAnalyticsEventName()
	{
		return "audio_event";
	}

	/**
	 * Stores the request like setRingtoneWithPermission does, then offers the system
	 * write-settings screen for this package with request code 50. onActivityResult handles that
	 * code and, if the setting was granted, re-enters setRingtoneWithPermission, which may then
	 * ask for storage permission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						int request = 50;
						Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.miritix.kennyrogers"));
						startActivityForResult(writeSettingsIntent, request);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			// The toast is made once with empty text and reused, and setText replaces the message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A primaryColor of -1 means the colour is taken from the toolbar theme's title colour; if no
	 * theme is found, normalColor is left as it was. inactiveColor comes from the theme's subtitle
	 * colour, with normalColor as fallback. The controls are then tinted.
	 */
	private void applyThemeColors(int primaryColor)
	{
		int id;
		if (primaryColor == -1)
		{
			id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				primaryColor = ThemeAttrs.getTitleColor(ThemeAttrs.getStyle(this, id));
				normalColor = primaryColor;
			}
		}
		else
		{
			normalColor = primaryColor;
		}

		// inactiveColor starts equal to normalColor, so without a toolbar theme both indicators
		// share the normal colour.
		inactiveColor = normalColor;
		id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

		if (id != 0)
		{
			inactiveColor = ThemeAttrs.getSubtitleColor(ThemeAttrs.getStyle(this, id), normalColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView track_title = (TextView) findViewById(R.id.track_title);
		if (track_title != null)
		{
			track_title.setTextColor(normalColor);
		}

		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null)
		{
			time_current.setTextColor(normalColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators are painted inactive here whatever the mode; updateShuffleIndicator and
		// updateRepeatIndicator recolour them on the next update.
		ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null)
		{
			indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null)
		{
			indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null)
		{
			time_total.setTextColor(normalColor);
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * then phone present or type other than ringtone. Each failure shows its own toast. For
	 * example, a device without a phone radio can set a notification sound but is refused the
	 * ringtone type.
	 */
	private void startSetRingtoneService(final int trackIndex, final int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service receives the item, the playlist folder and the ringtone type
						// as extras; its outcome is broadcast to SetRingtoneReceiver.
						intent.putExtra("com.miritix.kennyrogers.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.miritix.kennyrogers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.miritix.kennyrogers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local current index, then fetches the item through the adapter, so recyclerView
	 * must already exist. With an item and a service, the service takes this list and is told to
	 * play that index. When no service is held, only the local index changes.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeOnStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.miritix.kennyrogers.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling titleView makes refreshPlaybackUi rewrite the title with the new
				// now-playing text.
				titleView = null;

				// The play intent is also used to bind when no connection exists yet; once
				// connected, the UI is refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}

				return;
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns the label for the three ringtone types. Any other type throws, and every caller in
	 * this class passes one of the three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String str;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE :
				str = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				str = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM :
				str = getString(R.string.alarm_sound);
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return str;
	}

	/**
	 * statusText is updated even when the view is missing, so later no_track comparisons see the
	 * latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private AudioCacheApi cacheApi;

	/**
	 * Stores a Builder-made playlist carrying the path, current modes and class name in the
	 * manager's static slot. It then sends EXPAND with the ids of the four track resource arrays,
	 * asking for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.miritix.kennyrogers.Audio540673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540673_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio540673/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.activityClassName = getClass().getName();
		Audio540673_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540673_track_files);
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540673_track_titles);
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540673_track_descriptions);
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540673_track_types);
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILENAME", "Audio540673_playlist.json");
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * saved scroll row. If a list and a service are both present, it handles any pending auto-play
	 * or resume. The auto-play index is consumed even when the player state blocks playing it.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540673));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				// The comparison runs against the service's current list before anything is
				// played.
				boolean different = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play and resume only fire when the service is stopped, or paused on a
				// different list, so a paused session on the same list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && different))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (resumePending)
			{
				boolean different = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && different))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			resumePending = false;
		}
	}

	/**
	 * A named file shared across activities for the shuffle and repeat modes. List position lives
	 * separately in this activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.miritix.kennyrogers.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only when no preferences object exists, since it defaults to
	 * OFF. The fallback chain is then the list's mode, the service's mode, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like getRepeatModeOrDefault, with SEQUENTIAL as the stored default and as the last
	 * fallback.
	 */
	private Playlist.PlaylistMode getShuffleModeOrDefault()
	{
		Playlist.PlaylistMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws on a stored string that is not a RepeatMode name, so only
			// setRepeatMode should write this key.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.PlaylistMode loadShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private void restoreListPosition()
	{
		// A row saved by saveListState is scrolled to; with nothing saved this is row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	private void saveListState()
	{
		int firstVisible = -1;

		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example on an empty list, and is saved as row
			// 0.
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// The player state name and current index are saved in the same file
						// alongside the row.
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Gate used by most UI paths: the service exists, a list exists, and the service's list is the
	 * same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Below API 23 (M) the write-settings check is not run and writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasTelephony()
	{
		// When no TelephonyManager is returned, the device is treated as having a phone.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}


	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Replaces the refresh item with a progress view. If the menu does not exist yet, the request
	 * is remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar and current time, then posts itself again after 1000 ms while the
	 * player is playing. The chain ends once playback stops or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				// A position of -1 is passed on as it is, and ProgressBar clamps it into range;
				// the time text shows "0:00".
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Looks up the seek bar again each time. When the player is on this list it shows duration,
	 * position and title, starts the progress updates and installs the seek listener; otherwise it
	 * resets the controls to the idle no_track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if ((audioService != null) && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view was dropped, no text is known, or the
				// text is still no_track, so an error message shown by the receiver stays.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Only user drags count. They seek the player only while it is on this list, but the
			// time text follows the thumb in both cases.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (!fromUser)
					{
						return;
					}

					if(audioService == null)
					{
						return;
					}

					if (isPlayingThisPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			// The adapter is refreshed so rows lose any playing marks.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts the current list in the manager's static slot, then asks it to save to the JSON file.
	 * The PLAYLIST_SAVED reply is received but changes nothing.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.miritix.kennyrogers.Audio540673.PlaylistManager.action.SAVE", null, this, Audio540673_PlaylistManager.class);
		intent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILENAME", "Audio540673_playlist.json");
		Audio540673_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the player service, carrying over the track the player is on.
	private void syncServicePlaylist(Playlist loadedList)
	{
		if ((audioService != null) && (loadedList != null))
		{
			Playlist playerList = audioService.getPlaylist();
			if (playerList != null)
			{
				// Playlist.logState() runs before any comparison; it only logs, so every path below
				// sees the lists as they were, including the early return when the lists don't match.
				Playlist.logState();

				// When the player already holds this activity's list (same id and tracks), the track
				// index is left untouched and only the playback state is copied over.
				if (!playerList.contentEquals(playlist))
				{
					if (!playerList.isSamePlaylist(loadedList))
					{
						return;
					}

					// The service's own index is kept if it still points at the track the service
					// holds. Otherwise the current track is looked up in the loaded list, first as
					// an item and then by uri. For example, a track at index 4 that moved to index
					// 2 is found at 2.
					int index = playerList.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSame(playerList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							index = loadedList.indexOf(currentTrack);
							if (index == -1)
							{
								index = loadedList.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is not valid in the loaded list, such as -1, leaves the loaded
					// list's own current index alone.
					if (loadedList.isValidIndex(index))
					{
						loadedList.setCurrentIndex(index);
					}
				}

				// The player's state is copied onto the loaded list whenever the service already
				// had a list and the early return was not taken.
				loadedList.state = audioService.getState();
			}

			// A service that had no list simply takes the loaded one.
			audioService.setPlaylist(loadedList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up. When it runs, the view is left
	 * visible, whichever phase the blink was in.
	 */
	private void stopTimeBlink()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index; onContextItemSelected reads both back. The ringtone
	 * entry is offered only on devices with a phone.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu)
			{
				if (hasTelephony())
				{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationMenu)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540673_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker, with the "material" argument, whether the parent screen can be
		// reached.
		return parentChecker.isParentAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
			// the permission was granted and a request is pending, the ringtone flow resumes;
			// otherwise the request is dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		// super always receives the result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int viewId = v.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play uses the list's current index, or 0 when there is no list; the service
				// receives this list first.
				intent.putExtra("com.miritix.kennyrogers.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.miritix.kennyrogers.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
			else
			{
				return;
			}

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return;
		}

		if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return;
		}

		if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return;
		}

		// Previous and next steer the player when it is on this list. Otherwise they only move the
		// local list's current index and refresh the rows, without playing anything.
		if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
		// new state.
		if (viewId == R.id.indicator_shuffle)
		{
			if (getShuffleModeOrDefault() == Playlist.PlaylistMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		if (viewId == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast each step.
			Playlist.RepeatMode mode = getRepeatModeOrDefault();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;

		// The item id is the track index set in onCreateTrackContextMenu; -1 goes to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				// id only holds the string resource for error toasts in the share branch.
				int id = 0;
				Intent intent = null;
				switch (groupId)
				{
					case 1:
					{
						// Each ringtone action first needs write-settings permission; without it
						// the request detours through the settings screen.
						if (showRingtoneMenu)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(1, index);
							}
							else
							{
								requestWriteSettingsPermission(1, index);
							}
						}
						break;
					}

					case 2:
					{
						if (showNotificationMenu)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(2, index);
							}
							else
							{
								requestWriteSettingsPermission(2, index);
							}
						}
						break;
					}

					case 3:
					{
						if (showAlarmMenu)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(3, index);
							}
							else
							{
								requestWriteSettingsPermission(3, index);
							}
						}
						break;
					}

					case 4:
					{
						if (showShareMenu)
						{
							// The share text comes from buildListeningText, with the app label as
							// fallback when it is empty, and is sent as plain text through
							// ACTION_SEND.
							String listeningText = "";
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem != null)
								{
									listeningText = buildListeningText(audioItem);

									if (listeningText.length() == 0)
									{
										listeningText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
									}

									intent = new Intent(android.content.Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
								}
								else
								{
									id = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, id, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								id = R.string.error_no_playlist;
								Toast.makeText(this, id, Toast.LENGTH_LONG).show();
							}

							if (intent != null)
							{
								startActivity(intent);
							}
						}
						break;
					}

					// Downloads the track and plays it when done. It builds a PLAY intent for
					// AudioService carrying the index, list id, manager prefix, optional title and
					// a pending playlist-load intent, and wraps it in a PendingIntent. The cache
					// service gets the download directly when bound, or through a DOWNLOAD intent
					// otherwise.
					case 11:
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if ((track != null) && track.isCacheable() && !track.type.isLiveStream())
							{
								// Each PendingIntent gets its own request code from
								// NotificationIds, because PendingIntents that differ only in
								// extras would otherwise resolve to the same one.
								int requestCode = NotificationIds.nextId();
								Playlist list = playlist;
								String title = track.title;
								Intent autoplayIntent = new Intent("com.miritix.kennyrogers.audio.action.PLAY", null, this, AudioService.class);
								autoplayIntent.putExtra("com.miritix.kennyrogers.extra.TRACK_INDEX", index);
								autoplayIntent.putExtra("com.miritix.kennyrogers.extra.PLAYER_TYPE", 0);
								if (list != null)
								{
									autoplayIntent.putExtra("com.miritix.kennyrogers.extra.PLAYLIST_ID", list.id);
								}
								autoplayIntent.putExtra("com.miritix.kennyrogers.extra.PLAYLIST_MANAGER_PREFIX", Audio540673_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty())
								{
									autoplayIntent.putExtra("com.miritix.kennyrogers.extra.TITLE", title);
								}
								Intent loadIntent = Audio540673_PlaylistManager.buildLoadIntent(this, "Audio540673_playlist.json");
								autoplayIntent.putExtra("com.miritix.kennyrogers.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
								PendingIntent autoplayPending = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
								if (autoplayPending != null)
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(track.uri, false, true, autoplayPending);
									}
									else
									{
										Intent downloadIntent = new Intent("com.miritix.kennyrogers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", track.uri);
										downloadIntent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT", autoplayPending);
										startService(downloadIntent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					// Queues a download with no auto-play, under the same cacheable and not-live
					// checks as code 11.
					case 12:
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if ((track != null) && track.isCacheable() && !track.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.queueDownload(track.uri);
								}
								else
								{
									Intent downloadIntent = new Intent("com.miritix.kennyrogers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;
					}

					case 13:
					{
						// Cancelling a download needs the bound cache service; with it unbound,
						// nothing happens.
						if ((playlist != null) && (audioCacheService != null))
						{
							AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								audioCacheService.cancelDownload(track.uri);
							}
						}
						break;
					}

					case 14:
					case 15:
					{
						playTrackAt(index);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}

					case 16:
					{
						if (audioService != null)
						{
							// Pause, stop and restart act only when the service is on this list
							// and the index is the track it plays.
							if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setResumeOnStart(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
						break;
					}

					case 17:
					{
						if (audioService != null)
						{
							if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setResumeOnStart(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
						break;
					}

					// Restart: for the track the player is on, the player seeks to 0 and the
					// cached size is reset when the cache is bound. For any other track, only the
					// cached size is reset, and only with the cache bound. The rows are refreshed
					// when either branch ran.
					case 18:
					{
						if (audioService != null)
						{
							boolean removal = false;
							if (playlist != null)
							{
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
								{
									audioService.startPosition = 0;
									audioService.setResumeOnStart(false);
									audioService.seekTo(0);
									if (audioCacheService != null)
									{
										audioCacheService.setItemSize(playlist.getUri(index), 0);
									}

									removal = true;
								}
								else if (audioCacheService != null)
								{
									audioCacheService.setItemSize(playlist.getUri(index), 0);
									removal = true;
								}

								if (removal)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
						break;
					}

					// Deletes the track's cache through the bound service, or through a DELETE
					// intent when the service is not bound.
					case 19:
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCache(track.uri);
								}
								else
								{
									Intent deleteIntent = new Intent("com.miritix.kennyrogers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", track.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					}

					default:
					{
						return super.onContextItemSelected(item);
					}
				}
			}
			else if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					pendingItem = track;
					showDialog(3);
				}
			}

			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the controls, wires the click listeners and the list, then restores saved dialog
	 * and title state and reads the auto-play extra. Finally it picks the playlist source: a
	 * running manager load is waited for, an expandable list is loaded, and any other list is
	 * built from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540673_activity_title);

		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			musicControlsView.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id; the stub's id is not carried over.
			musicControlsView.setInflatedId(View.NO_ID);

			if (musicControlsView.inflate() == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The layout is expected to hold this list, since later methods use recyclerView without
		// checking it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppLabel.getLabelId(this);
		}

		boolean restoreTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingItem = audioItem;
			if (audioItem != null)
			{
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		resumePending = false;
		// Only one load or expand runs at a time. If the manager is already busy, its broadcast
		// will deliver the list.
		if (!Audio540673_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540673_track_types, R.array.Audio540673_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxage;
				// A max age of 0 is passed while track info is shown or being fetched after
				// recreation; otherwise a saved list up to one day old is accepted.
				if (showingTrackInfo || restoreTrackInfo)
				{
					maxage = 0;
				}
				else
				{
					maxage = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylist(maxage);
			}
			else
			{
				// A non-expandable list comes straight from the four resource arrays with the
				// stored modes, and the list is shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio540673/playlist_1";
				builder = builder.loadFromResources(this, R.array.Audio540673_track_files, R.array.Audio540673_track_titles, R.array.Audio540673_track_descriptions, R.array.Audio540673_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleModeOrDefault();
				builder.repeatMode = getRepeatModeOrDefault();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the saved flags are kept; on a fresh start they are recomputed, and
			// a running expand restarts the animation.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio540673_track_types, R.array.Audio540673_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio540673_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adBanner);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to read the colours from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: id 2 shows track info and id 3 is the fetch progress. Dialog 2's view is
	 * kept in trackInfoView and filled in onPrepareDialog each time it is shown; both ways of
	 * closing it clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case 3:
			{
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;

				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch. Removing the dialog
				// means the next request rebuilds it and starts a new fetch.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar when enabled. The refresh item stays only for
	 * expandable lists, and an animation asked for before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adBanner);
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running is cancelled so its callback does not reach a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		// The shuffle entries leave result false, so super also receives them. The repeat entries
		// are handled only when a list exists.
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;

			case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;

			case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

			case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

			case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

			case R.id.goto_current_track:
			{
				result = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share:
			{
				// Share prefers the player's now-playing text, adding the uri for remote items;
				// otherwise it uses the local current item, and the app label as a last resort.
				String listeningText = "";
				if ((audioService != null) && audioService.isTrackLoaded())
				{
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to, name);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (listeningText.length() > 0)
						{
							listeningText += " ";
						}

						listeningText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningText = buildListeningText(audioItem);
				}

				if (listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				result = true;
				break;
			}

			// The scroll row is saved first so refreshList can restore it after the expand.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

			default:
			break;
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll row and current track are saved each time the activity pauses.
		saveListState();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are shown only when that field is
	 * non-empty, and the title falls back to track_has_no_title. For dialog 3, the fetch is picked
	 * by item kind: live stream, packaged asset or uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog is laid out;
								// scrolling before layout would have no effect.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3:
			{
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream())
					{
						// A live stream whose uri equals lastBadHtml skips the fetch and shows
						// empty info.
						if (isNewHtml(item.uri))
						{
							Audio540673_StreamInfoCallback callback = new Audio540673_StreamInfoCallback(this, item);

							TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, MediaInfo.empty());
						}
					}
					else
					{
						Audio540673_TrackInfoCallback callback = new Audio540673_TrackInfoCallback(this, item);

						String trackUrl = item.uri;
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try
							{
								String url = trackUrl;
								String folder = playlist.folder;
								// Assets are opened relative to the playlist folder, for example
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if ((folder != null) && !"".equals(folder))
								{
									url = folder + "/" + url;
								}

								task.execute(getAssets().openFd(url));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Audio540673_ShowItemInfo(this, item));
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(callback);
							pendingTask = task;
							task.execute(trackUrl);
						}
					}

				}
				else if (uiHandler != null)
				{
					// No pending item, for example after recreation lost it, shows an error rather
					// than an empty dialog.
					uiHandler.post(new Audio540673_ShowTrackInfoError(this));
				}
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();
				int id = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int id;
				switch (repeatMode)
				{
					case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

					case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

					default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission; only the first result counts. A denial
	 * starts nothing, and the pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists only, reads the manager's last status: EXPANDED expands again, and
	 * SAVED reloads with a one-day max age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (!playlistExpandable)
		{
			return;
		}

		AdHelper.onActivityRestart();

		PlaylistStatus status = Audio540673_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
	{
		// -1 means the swatch has no background colour, and the controls keep their current
		// background.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// stored value is kept.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless a bind is already made or pending, binds the
	 * cache service, and registers the three receivers. It ends by refreshing the controls, which
	 * show the idle state until the player connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				Intent intent = new Intent("com.miritix.kennyrogers.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.miritix.kennyrogers.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// onStart.
			cacheBound = bindService(new Intent("com.miritix.kennyrogers.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.broadcast.STATE_CHANGED");
			filter.addAction("com.miritix.kennyrogers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.miritix.kennyrogers.broadcast.POSITION_CHANGED");
			filter.addAction("com.miritix.kennyrogers.broadcast.TRACK_CHANGED");
			filter.addAction("com.miritix.kennyrogers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.miritix.kennyrogers.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, then cancels
	 * the cache task. Both services are unbound and all receivers unregistered. The views and
	 * animations are reset so onStart begins clean.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio540673_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its callback is unbound too.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		// Nulling seekBar also ends the progress updater chain at its next tick.
		seekBar = null;
		stopRefreshAnimation();
		// The blinking starts again when the service reconnects in onStart.
		stopTimeBlink();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the set-ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.miritix.kennyrogers.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.miritix.kennyrogers.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles player broadcasts, but only while the player is on this list. State changes drive
	 * the buttons, blinking and seek bar; position changes move the seek bar; text changes and
	 * errors set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.miritix.kennyrogers.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.miritix.kennyrogers.extra.STATE");
				// valueOf throws if the state extra is missing or is not an AudioService.State
				// name.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state)
				{
					case Preparing :
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing :
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused :
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}

					case Stopped:
					{
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stopped player clears the title unless it already shows no_track.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default :
					{
						break;
					}
				}

				// After any state change the rows are redrawn so their playing marks follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.miritix.kennyrogers.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.miritix.kennyrogers.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.miritix.kennyrogers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.miritix.kennyrogers.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// A new non-empty text arriving while the player is stopped blanks the title
					// instead, unless the title is already no_track.
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.miritix.kennyrogers.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.miritix.kennyrogers.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Handles the manager's replies. A load or expand installs the new list with the stored modes,
	 * syncs it into the player and redraws the list. A failed load falls back to expanding, and an
	 * expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlaying = false;

				if (audioService != null)
				{
					// Decided before the list is replaced: the service counts as on this list when
					// it has no list or its list matches the old one.
					isPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();

				Playlist newList = Audio540673_PlaylistManager.getLoadedPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					// A freshly loaded list is saved back, so the manager's file reflects the
					// modes and index just applied.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			else if ("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = false;

				if (audioService != null)
				{
					isPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();

				Playlist newList = Audio540673_PlaylistManager.getLoadedPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

				}

				// The animation stops even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if ("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.miritix.kennyrogers.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
