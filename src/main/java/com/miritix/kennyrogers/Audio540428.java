/*
 * Shows an audio playlist in a RecyclerView and controls a bound AudioService through
 * started-service intents, while the service's local broadcasts update the seek bar, title and
 * play or pause buttons. Expandable playlists come from Audio540428_PlaylistManager, which returns
 * them through its static current playlist and reports each step by broadcast. Services are bound
 * and receivers registered in onStart, and released in onStop. Shuffle and repeat modes persist in
 * preferences and are copied into both the local and the service playlist. Track context menus set
 * system sounds after permission checks, share, show track info and manage the cache.
 */
package com.miritix.kennyrogers;

import android.Manifest;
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

/**
 * Acts as the click listener for the transport and indicator buttons, and as the adapter's
 * track-click and context-menu listener. That is why refreshAdapter passes this activity to
 * TrackListAdapter in all three roles.
 */
public class Audio540428 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    // Theme
    int appLabelId = -1;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted as the background of the
     * inflated music controls.
     */
    private int toolbarColor;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable consults
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Misc.
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending ringtone, notification or alarm request applies to, with
     * -1 meaning none. onActivityResult continues the flow only when both pending values are set.
     */
    private int pendingTrackIndex = -1;
    private static boolean defaultEnabled = true;
    /**
     * Created while the activity is being built on the main thread, so posted runnables run on the
     * UI thread. Track-info callbacks post through it to remove and show dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Last text written to the title view. It is kept even while the view is missing, is saved as
     * "StatusText", and is compared against the no_track string to decide whether a new title may
     * replace it.
     */
    private String currentTrackTitle;
    /**
     * Started when the cache service connects and cancelled in onStop, because its background loop
     * reads this activity's playlist and services.
     */
    private TrackCacheTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    // Audio
    private PlayerType playerType = PlayerType.STREAM;
    private Audio540428.AudioServiceReceiver audioServiceReceiver;
    private Audio540428.SetRingtoneReceiver setRingtoneReceiver;
    private Audio540428.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast is created lazily and reused, so quick shuffle or repeat taps replace the visible
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    // Playlist
    private Playlist playlist;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is restored from the saved state, reapplied by a
     * posted scrollTo, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it. It is saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * When set, a bound service is told to play track 0 once the playlist and service are both
     * ready; onCreate resets it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager must expand. It
     * decides between a direct build and a manager load, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info
    void showTrackInfo(final AudioItem item, final MediaInfo mediaInfo) {

        // Clearing the pending task and item first marks the fetch as finished, so the progress
        // dialog's cancel listener and onSaveInstanceState no longer treat a request as running.
        pendingTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            // The callers may run off the UI thread, so all dialog work is posted to the main
            // handler.
            mainHandler.post(new Runnable() {
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next info
                    // request creates a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator;
                    // The comparison is by reference against what MediaInfo.empty() returns. That
                    // instance is what onPrepareDialog passes for a stream already recorded in
                    // lastBadHtml.
                    if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
                        separator = System.getProperty("line.separator");
                        // When the stream reports a current song, it goes below the item title
                        // after one blank line. For example, "Station" and "Song" become
                        // "Station", separator, separator, "Song".
                        trackInfoTitle =
                                (mediaInfo.getSongTitle().length() > 0 ?
                                        item.title + separator + separator + mediaInfo.getSongTitle() :
                                        item.title);
                        StringBuilder sb = new StringBuilder();
                        // Builds a five-line block: an online or offline status chosen by a
                        // non-zero status, then current and unique listeners, peak listeners, max
                        // listeners and bitrate, each line ended by the platform line separator.
                        trackInfoShoutcast = sb.append(getString(mediaInfo.status != 0 ? R.string.metadata_status_online :
                                                R.string.metadata_status_offline)).append(separator).
                                append(getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners)).
                                append(separator).append(getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners)).
                                append(separator).append(getString(R.string.metadata_max_listeners, mediaInfo.maxListeners)).
                                append(separator).append(getString(R.string.metadata_bitrate, mediaInfo.bitrate)).toString();
                    } else {
                        // No stream metadata, so the Shoutcast row is emptied; onPrepareDialog
                        // hides rows whose text is empty.
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    // This path never has artist, album or year, so these are cleared, and their
                    // rows are hidden along with their headings and dividers.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =  item.description;
                    // Each newly fetched track opens at the top rather than at the previous
                    // dialog's scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog for this id creates the dialog in onCreateDialog. Every
                    // call then runs onPrepareDialog, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Text for the track-info dialog rows. A null or empty value hides its row, and all of them
     * are saved and restored across recreation.
     */
    String trackInfoArtist, trackInfoTitle, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Managed-dialog id for the finished track-info dialog. It must differ from
     * DIALOG_GETTING_TRACK_INFO, because onCreateDialog and onPrepareDialog switch on it.
     */
    static final int DIALOG_TRACK_INFO = 2;

    // Requests
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Result code for the system write-settings screen, kept apart from the permission codes so
     * onActivityResult recognises the return.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Media
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Icon and text tint for active controls. It defaults to white at 0xDF alpha until
     * applyToolbarTheme reads a theme or swatch color.
     */
    private int selectedColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators. applyToolbarTheme sets it to the theme's
     * subtitle color, or to selectedColor when the theme gives none.
     */
    private int unselectedColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only when the connection callback arrives. bindingStarted turns true
     * as soon as bindService is called, so a second onStart does not bind twice while the first
     * bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. Nearly every control
     * checks it before acting, so the controls do nothing until the bind completes.
     */
    private AudioService audioService;

    // Cache
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    // Blink indicators
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed-time label while the current track is paused. The tick does nothing until
     * the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Share
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    // RingtoneManager
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // TrackInfoTask
    private AudioItem pendingTrackItem;
    /**
     * Running info task, held so the progress dialog's cancel and onDestroy can cancel it.
     */
    private TrackInfoTask pendingTask;
    /**
     * A stream URI stored here is not fetched again; its info dialog is shown with empty metadata
     * instead. Declared volatile so a value written on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    // Misc.
    private boolean needRefreshAction;
    /**
     * Kept from onCreateOptionsMenu so its action view can be swapped for a progress spinner and
     * back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed. onCreateOptionsMenu shows
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshAdapter or onServiceConnected uses it once and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation captured in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * A tint of -1 means no swatch color, so the title color of the theme's toolbar style is used.
     * If the theme has no such style, selectedColor keeps its previous value.
     */
    private void applyToolbarTheme(int tint) {
        if (tint == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tint = ThemeAttrs.getTitleColor(ThemeAttrs.getStyle(this, themeId));
                selectedColor = tint;
            }
        } else {
            selectedColor = tint;
        }
        // Start from the selected color so the inactive tint still has a value when the theme
        // lookup below finds nothing.
        unselectedColor = selectedColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The selected color is passed as the fallback for a style that defines no subtitle
            // color.
            unselectedColor = ThemeAttrs.getSubtitleColor(ThemeAttrs.getStyle(this, themeId), selectedColor);
        }

        // Each view is looked up and null-checked, so a layout without music controls is simply
        // skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive tint. updateShuffleIcon and updateRepeatIcon switch
        // them to the selected tint when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast is given the new text and shown
     * again, replacing whatever it showed before.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ringtone, notification and alarm setting are refused with a message unless shared storage
     * reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false for a null URI, so a live stream without a URI is shown with empty info
     * instead of being fetched.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Resolves a cache-local name to a path through the cache service and checks that the file
     * exists. It is false whenever the cache service is unbound or the name is null or empty.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Settings.System.canWrite exists from Android M on; on earlier versions there is no such
     * check and the method returns true.
     */
    private boolean canWriteSettings() {
        boolean retv = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retv = Settings.System.canWrite(this);
        }
        return retv;
    }

    /**
     * No telephony manager is treated as having phone service. Only a reported phone type of
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        boolean retv = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            retv = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retv;
    }

    /**
     * Stores the request so onActivityResult can resume it, then asks the user before opening the
     * system write-settings screen. Cancel, the negative button and back all drop the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open on this
                                // application's own write-settings switch.
                                intent.setData(Uri.parse("package:com.miritix.kennyrogers"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Three outcomes: a permission that was denied before gets an explanation dialog and then a
     * request; a permission not yet granted is requested directly; a granted permission sets the
     * sound immediately. Results of requests arrive in onRequestPermissionsResult, which reads the
     * stored track index.
     */
    private void requestPermissionForType(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio540428.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code selects the sound type; for example REQUEST_STORAGE_FOR_ALARM (3)
            // becomes TYPE_ALARM. A code outside 1 to 3 sets nothing.
            switch (requestCode) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The flow is finished here, so the pending pair is cleared and later results cannot
            // reuse it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Gives the user-facing name used in "cannot set" messages. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Looks the label up once and caches it. onStop does not clear the cache, so this reference
     * survives across restarts of the same activity.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as the elapsed-time label, for the total-duration label.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds share text for one item. With title "Song", no contributors, creator "A" and
     * publisher "P" the inner text is "Song (A, P)". A remote item adds a space and its URI, an
     * untitled item falls back to the URI alone, and the result is wrapped in the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String contributors = item.contributors;
                String creator = item.creator;
                String publisher = item.publisher;
                boolean hasContributors = contributors != null && contributors.length() > 0;
                boolean hasCreator = creator != null && creator.length() > 0;
                boolean hasPublisher = publisher != null && publisher.length() > 0;
                // Names are joined in the fixed order contributors, creator, publisher, separated
                // by ", ", and empty ones are left out.
                if (hasContributors || hasCreator || hasPublisher) {
                    info = title + " (";
                    if (hasContributors) {
                        info = info + contributors;
                        if (hasCreator) {
                            info = info + ", " + creator;
                        }
                        if (hasPublisher) {
                            info = info + ", " + publisher;
                        }
                    } else {
                        if (hasCreator) {
                            info = info + creator;
                            if (hasPublisher) {
                                info = info + ", " + publisher;
                            }
                        } else if (hasPublisher) {
                            info = info + publisher;
                        }
                    }
                    info = info + ")";
                } else {
                    info = title;
                }
                // Remote items get their URI appended so the shared text points at the stream or
                // file.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }

        // Even a null item passes through the format string, with an empty argument.
        return getString(R.string.listening_to, info);
    }

    /**
     * The text is recorded before the view lookup, so saved state and title comparisons stay
     * correct when the controls are missing.
     */
    private void setTitleText(String title) {
        currentTrackTitle = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
        // A swatch of -1 means the palette gave no color, and the controls keep their background.
        // The title color is still passed on, where -1 means "use the theme".
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleRgb);
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. Back or an outside
     * touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Hands this playlist to the service, then starts playback at the playlist's current
            // index, or 0 without a playlist. The buttons do nothing until the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.miritix.kennyrogers.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.miritix.kennyrogers.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistModeOrDefault() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each tap.
                switch (getRepeatModeOrDefault()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the recycler view that onCreate
        // expects.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540428_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get LocalBroadcastManager for use during lifecycle
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Title heading
        setToolbarTitle(R.string.Audio540428_activity_title);

        // Enable media controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With View.NO_ID the inflated view keeps its layout's own id; the stub's id is not carried
        // over.
        if (stub != null) {
            // Replaces the stub with the music controls layout. If inflation yields nothing, the
            // stub is hidden so no empty space is left.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Indicator buttons
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Setup list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes never resize the RecyclerView itself, which lets it skip a full layout pass
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }

        // Set when a track-info dialog or an info fetch is being restored. It forces a fresh
        // playlist load so the restored item can be resolved.
        boolean loadNewPlaylist = false;
        if (savedInstanceState != null) {

            // Restore instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadNewPlaylist = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState character for character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means an info fetch was running. The managed progress dialog's
            // onPrepareDialog starts it again for this item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                loadNewPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
                // Restores the title text before the service reconnects and updateControls
                // overwrites it.
                setTitleText(currentTrackTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Look for an auto-play track param
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the launching intent has no auto-play extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Load or expand the playlist
        autoPlayPending = false;
        // A load started by an earlier instance may still be running; starting another would race
        // with it.
        if (! Audio540428_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540428_track_types, R.array.Audio540428_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load when a track-info dialog is being restored,
                // so its item can be resolved against the current list. Otherwise a stored
                // playlist up to a day old is accepted.
                long maxAgeMillisecs = showingTrackInfo || loadNewPlaylist ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio540428/playlist_0";
                builder.loadFromResources(this, R.array.Audio540428_track_files,
                        R.array.Audio540428_track_titles,
                        R.array.Audio540428_track_descriptions,
                        R.array.Audio540428_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences first, so a stored choice survives rebuilding the
                // playlist.
                builder.playlistMode = getPlaylistModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Without saved state the flags are computed fresh; with saved state they were already
            // read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540428_track_types, R.array.Audio540428_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner, or defers it through startProgressWhenReady until the options
            // menu exists.
            if (Audio540428_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply toolbar theme
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status runs the expansion again,
        // and a SAVED status reloads the stored file with a one-day limit.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus expansionStatus = Audio540428_PlaylistManager.readStatus(this);
            if (expansionStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expansionStatus == PlaylistStatus.SAVED) {
                // The same one-day limit as in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference changed elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingStarted covers the gap before onServiceConnected, so the service is bound once
        // per start.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.miritix.kennyrogers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.kennyrogers.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Binding with BIND_AUTO_CREATE creates the cache service if needed. Its connection
            // then merges the old cache file and starts the reconcile task.
            cacheServiceBound = bindService(new Intent("com.miritix.kennyrogers.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.kennyrogers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.kennyrogers.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.kennyrogers.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.kennyrogers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.kennyrogers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state; onServiceConnected calls it again
        // with real values.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored so restoreListPosition can scroll back to it.
        saveListPosition();

        retainingInstance = false;

    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding. Expansion saves by
        // itself because it is started with SAVE_AFTER_EXPANDING.
        if (playlistExpandable && ! Audio540428_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The task's loop reads this activity's services, which are unbound just below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its callback is unbound too. With neither flag set, unbindService
        // would throw IllegalArgumentException, as no bind was made.
        if (serviceBound || bindingStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so these views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
        // The blinking starts again when the service reconnects in onStart.
        stopBlinking();
    }

    /**
     * Writes the same keys that onCreate reads back, so the two lists must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog. When no dialog is showing the key is
        // absent, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the dialog's scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", currentTrackTitle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without the inflated view there is nothing to fill; onCreateDialog sets it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    TextView valueText;
                    View divider;
                    View heading;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each row's heading, divider and value share one visibility. A row with no
                    // text collapses completely with GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // before layout the content has no height to scroll into. The offset
                            // is reapplied only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the fetch by item kind. A live stream uses TrackInfoFetchTask unless its URI
            // matches lastBadHtml, an asset is read from an AssetFileDescriptor, and anything else
            // uses UrlInfoTask on its URI.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem itemAtPendingTrackIndex = pendingTrackItem;
                if (itemAtPendingTrackIndex != null) {
                    if (itemAtPendingTrackIndex.type.isLiveStream()) {
                        if (isDifferentFromLastBadHtml(itemAtPendingTrackIndex.uri)) {
                            Audio540428_StreamInfoCallback callbacks = new Audio540428_StreamInfoCallback(this, itemAtPendingTrackIndex);
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callbacks);
                            // Stored before execute so the progress dialog's cancel listener can
                            // cancel it.
                            pendingTask = fetchTask;
                            fetchTask.execute(itemAtPendingTrackIndex.uri);
                        } else {
                            showTrackInfo(itemAtPendingTrackIndex, MediaInfo.empty());
                        }
                    } else {
                        Audio540428_TrackInfoCallback callbacks = new Audio540428_TrackInfoCallback(this, itemAtPendingTrackIndex);
                        if (itemAtPendingTrackIndex.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            pendingTask = assetTask;
                            try {
                                String filePath = itemAtPendingTrackIndex.uri;
                                // Assets are addressed relative to the playlist folder; folder
                                // "music" and uri "a.mp3" open "music/a.mp3", and an empty folder
                                // leaves the uri unchanged.
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filePath = playlistFolder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio540428_ShowItemInfo(this, itemAtPendingTrackIndex));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callbacks);
                            pendingTask = urlTask;
                            urlTask.execute(itemAtPendingTrackIndex.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so an error is shown
                    // through Audio540428_ShowTrackInfoError.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio540428_ShowTrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts the view. The reference
                // is kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog =
                        builder.setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so a closed dialog is
                                        // not treated as open on recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back cancels the running fetch and removes the dialog, so a later request builds
                // a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its own icon; otherwise the item is
        // removed from the menu.
        if (shareIconEnabled) {

            // Show the share action in the toolbar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable playlists. A progress request that arrived
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Ticks the radio entry that matches the current mode each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                if (getPlaylistModeOrDefault() == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF keeps the default id; the other modes pick their own entry.
                int id = R.id.repeat_mode_off;
                switch (getRepeatModeOrDefault()) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retv = false;
        switch (item.getItemId()) {
            case R.id.share:
                // With a track loaded, the service's now-playing text is used unless it is the
                // no_track placeholder, and a remote item adds its URI. Otherwise the playlist's
                // current item is used, and the app label is the last fallback.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                retv = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retv = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                retv = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat entries act only with a playlist. Without one they return false and
                    // fall through to the base class.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retv = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retv = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retv = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // Shuffle entries change the mode but return false, so the base class also
                // receives the selection.
                retv = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                retv = false;
                break;
            case R.id.goto_current_track:
                // This entry shows a "no current track" message and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retv = true;
                break;
        }
        return retv || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad once the base class signals a delayed load.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Stops any info fetch so its callback does not act on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // With the settings permission granted, the stored request continues to the
                    // storage-permission step.
                    requestPermissionForType(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the field because the request was started
                    // earlier.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service only for the ringtone type. SetRingtoneService receives the item, folder and
     * type, and reports back by broadcast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with phone service
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.miritix.kennyrogers.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.miritix.kennyrogers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.miritix.kennyrogers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        // Analytics values, evaluated but not sent
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs phone service as well as the flag, matching the check in setRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        // The item id carries the track position. A position of -1 goes to the base class.
        int position = menuItem.getItemId();
        if (position != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings permission comes first; once it is held, the storage
                        // permission step follows.
                        if (canWriteSettings()) {
                            requestPermissionForType(REQUEST_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForType(REQUEST_STORAGE_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForType(REQUEST_STORAGE_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // Builds share text for the chosen item rather than for the current
                            // track.
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The item is stored before showDialog, because preparing the progress
                            // dialog starts the fetch for it.
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Download with autoplay, for cacheable items that are not live streams.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            PendingIntent pendingIntent = null;
                            // Each PendingIntent takes its own request code from
                            // NotificationIds.nextId(). With flags 0 a matching PendingIntent is
                            // reused with its old extras, so fresh codes keep this tap's track
                            // index and load intent.
                            int requestCode = NotificationIds.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // When the download finishes, this intent starts the player at the
                            // chosen position. It carries the playlist id and the manager prefix,
                            // and its nested intent reloads the playlist file first.
                            Intent launchServiceIntent = new Intent("com.miritix.kennyrogers.audio.action.PLAY", null, this, AudioService.class);
                            launchServiceIntent.putExtra("com.miritix.kennyrogers.extra.TRACK_INDEX", position);
                            launchServiceIntent.putExtra("com.miritix.kennyrogers.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                launchServiceIntent.putExtra("com.miritix.kennyrogers.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            launchServiceIntent.putExtra("com.miritix.kennyrogers.extra.PLAYLIST_MANAGER_PREFIX", Audio540428_PlaylistManager.getPreferencesPrefix());
                            if (title != null && !title.isEmpty()) {
                                launchServiceIntent.putExtra("com.miritix.kennyrogers.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio540428_PlaylistManager.createLoadIntent(this, "Audio540428_playlist.json");
                            launchServiceIntent.putExtra(
                                    "com.miritix.kennyrogers.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            NotificationIds.nextId(),
                                            loadIntent,
                                            0));
                            pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    launchServiceIntent,
                                    0);

                            if (pendingIntent != null) {
                                // The bound service gets the request directly; otherwise a
                                // DOWNLOAD intent starts the cache service with the same URI and
                                // autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.miritix.kennyrogers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Queues a download without autoplay, directly or through a DOWNLOAD
                            // intent when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.miritix.kennyrogers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Acts only when the position is the service's current track in this same
                    // playlist. startPosition is reset and resume-on-start is turned off before
                    // pausing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 17: {
                    // Same guard as pause, but sends the stop action.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        // On the current track the playback is also sought to 0. In both cases the
                        // cached size is reset when the cache service is bound, and the list
                        // redraws if anything changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            dirty = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                dirty = true;
                            }
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Without a bound cache service, deletion is requested through a
                            // DELETE intent on a started service.
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.miritix.kennyrogers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to the base class, whose answer is returned.
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
            return handled;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent serviceIntent = new Intent("com.miritix.kennyrogers.Audio540428.PlaylistManager.action.LOAD", null, this, Audio540428_PlaylistManager.class);
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILENAME", "Audio540428_playlist.json");
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.miritix.kennyrogers.Audio540428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540428_PlaylistManager.class);

        // A playlist shell with this path and the current modes is handed to the manager, and the
        // manager fills it from the resource arrays named below.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio540428/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.activityClassName = getClass().getName();
        Audio540428_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540428_track_files);
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540428_track_titles);
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540428_track_descriptions);
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540428_track_types);
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILENAME", "Audio540428_playlist.json");
        // The manager saves the expanded playlist by itself, so onStop skips its own save while
        // expanding.
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void refreshAdapter() {
        // The adapter is created on the first call and only given the new playlist after that; the
        // saved scroll position is restored in both cases.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540428);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play runs only with the service bound, and only when it is stopped or paused on
        // another playlist. For example, with AutoPlayTrack 2 and the service paused on this
        // playlist, nothing plays, yet autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioActivityPreferences() {
        // The modes live in a named file shared by that name, separate from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.miritix.kennyrogers.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readPlaylistModePref falls back to SEQUENTIAL when nothing is stored, so the playlist and
     * service fallbacks are reached only if the preferences object is null.
     */
    private Playlist.PlaylistMode getPlaylistModeOrDefault() {
        Playlist.PlaylistMode pref = readPlaylistModePref();
        if (pref == null) {
            if (playlist != null) {
                pref = playlist.playlistMode;
            } else if (audioService != null) {
                pref = audioService.getPlaylistMode();
            } else {
                pref = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return pref;
    }

    /**
     * Same chain as the playlist mode: preference, then local playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode pref = readRepeatModePref();
        if (pref == null) {
            if (playlist != null) {
                pref = playlist.repeatMode;
            } else if (audioService != null) {
                pref = audioService.getRepeatMode();
            } else {
                pref = Playlist.RepeatMode.OFF;
            }
        }
        return pref;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode pref = null;
        SharedPreferences sharedPref = getAudioActivityPreferences();
        if (sharedPref != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            pref = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return pref;
    }

    private Playlist.PlaylistMode readPlaylistModePref() {
        Playlist.PlaylistMode pref = null;
        SharedPreferences sharedPref = getAudioActivityPreferences();
        if (sharedPref != null) {
            // Same conversion for the playlist mode; names are written by setShuffleMode with
            // mode.name().
            pref = Playlist.PlaylistMode.valueOf(sharedPref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return pref;
    }

    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Defaults to the top row when no position was saved.
            int lastIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with the service bound and holding the same playlist as this screen; most
        // controls use it to decide between service actions and local changes.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateControls() {
        // The seek bar is looked up again each time because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Max and progress use the service's own units, both from getDuration and
                    // getCurrentPosition, so the thumb position matches the time labels.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing meaningful is shown
                    // yet, so a title or error set by a broadcast is kept.
                    if (titleView == null || currentTrackTitle == null ||
                             currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is available; the bar and label show zero then.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress updater while the track plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The label follows the drag, but the service
                        // seeks only while it plays this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state for no service or another playlist: disabled bar, zeros, no_track
                // title and a visible time label.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing, and stops once playback stops or
     * the seek bar reference is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this playlist. If it plays another
        // playlist, the play button stays visible here.
        isPlaying &= isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The label is made visible so it is not left hidden in the middle of a blink.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with a progress layout. Without the menu item the request
            // is stored for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Also clears any deferred request, so a menu built later does not show a stale spinner.
        startProgressWhenReady = false;
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local cursor moves even when the service is not bound, so the list highlights
            // the chosen track.
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so an index the adapter cannot resolve starts
        // nothing.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeOnStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.miritix.kennyrogers.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Remove cached references
                titleView = null;
                // If the connection was lost, the same play intent is used to bind again, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. Its get() result is stored, and later
            // code null-checks audioService before use.
            audioService = (AudioService) ((AudioServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateControls();

            // If currently playing paused, start blinking.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty copy of the same playlist, that
                // instance replaces the local one so its order and current index are kept. When it
                // holds none, the local playlist is handed over.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio540428.this.playlist.isSamePlaylist(playlist)) {
                        Audio540428.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio540428.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }
                // Auto-play that refreshAdapter could not run before the bind runs here, once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file and merges the per-activity file into it before the
            // reconcile task reads item states.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540428_cache.dat");
            // Runs in the background over every playlist item; onStop cancels it.
            cacheTask = new TrackCacheTask();
            cacheTask.activity = Audio540428.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Resets the bound flag and the API handle when the cache service goes away.
            cacheApi = null;
        }
    };

    private void updateModeIndicators() {
        // Redraws both indicators from preferences, falling back to the playlists.
        updateShuffleIcon(getPlaylistModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Contents are compared with the field playlist; equal contents skip the index
                // search. A different playlist with another identity is not handed to the service
                // at all.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentPlayingTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // URI, and -1 means not found.
                    if (currentPlayingTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentPlayingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlayingTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentPlayingTrackIndex == -1) {
                                currentPlayingTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPlayingTrackIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentPlayingTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentPlayingTrackIndex);
                    }
                }
                // The new playlist takes over the player's state before it is handed to the
                // service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            // The local playlist gets the mode first and is reshuffled when switching to SHUFFLE.
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is reshuffled only if it does not already share the local
                // order, so one shuffle keeps both lists in the same order.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPref = getAudioActivityPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // The mode name is stored for readPlaylistModePref; the menu passes a null
                // message, so no toast shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolors the icon, while SEQUENTIAL also resets the drawable and uses
            // the inactive tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist, the icon and the preference all get the same mode, so
        // the next read agrees on every path.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPref = getAudioActivityPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share a drawable and
            // differ only by tint.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.miritix.kennyrogers.Audio540428.PlaylistManager.action.SAVE", null, this, Audio540428_PlaylistManager.class);
        serviceIntent.putExtra("com.miritix.kennyrogers.PlaylistManager.extra.FILENAME", "Audio540428_playlist.json");
        // The playlist is placed in the manager's static slot before the service starts, since the
        // SAVE action reads it from there.
        Audio540428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.kennyrogers.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.kennyrogers.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the manager's results for load, not-loaded, saved, expanded and error; the
            // saved action changes nothing on screen.
            String action = intent.getAction();
            if ("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the old one. It is also true when the service holds no playlist at all.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatModePref = getRepeatModeOrDefault();
                Playlist.PlaylistMode playlistModePref = getPlaylistModeOrDefault();
                Playlist loadedPlaylist = Audio540428_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored preferences override the modes that came with the loaded file.
                    playlist.repeatMode = repeatModePref;
                    playlist.playlistMode = playlistModePref;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saves the freshly loaded playlist straight back through the manager.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // If currently playing paused, start blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the extra save, since an expansion started with
                // SAVE_AFTER_EXPANDING saves itself.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatModePref = getRepeatModeOrDefault();
                Playlist.PlaylistMode playlistModePref = getPlaylistModeOrDefault();
                Playlist loadedPlaylist = Audio540428_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModePref;
                    playlist.playlistMode = playlistModePref;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.miritix.kennyrogers.Audio540428.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.miritix.kennyrogers.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusName);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen's controls only follow
            // its own playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.miritix.kennyrogers.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.kennyrogers.extra.STATE");
                // valueOf needs the STATE extra to name an AudioService.State constant.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // While a track prepares, the pause button shows, the blink stops and the
                    // position returns to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop may have cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop; the no_track placeholder is left as it
                        // is.
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // A full refresh also restarts the one-second progress updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.kennyrogers.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.miritix.kennyrogers.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.miritix.kennyrogers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.kennyrogers.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text that arrives while
                // stopped with a title shown clears the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.miritix.kennyrogers.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.kennyrogers.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text while a message is present.
                String errorMessage = intent.getStringExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Fixed event name; its callers do not use the return value.
        return "audio_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared checker finds it for the
        // "material" style.
        return parentChecker.isParentAvailable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Reconciles the cache state of every playlist item with the files on storage and the player state
    final class TrackCacheTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services through it
         * directly.
         */
        Audio540428 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With the audio service bound, play states are reconciled as well. Without it, only
            // the downloaded flags are checked against the files.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off the current playlist, an empty item is used so no playlist item counts
                    // as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone, or set while caching is
                                // disabled, is cleared. A DOWNLOADED status without the flag
                                // becomes complete when the file exists, and NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.localName))) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.localName)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued items are queued again when downloads are allowed, but
                                // only cacheable non-live items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED to match the
                            // player; in any other state it is left untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Without a player, consistent items are skipped and only
                                // mismatched flags are corrected.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.localName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.localName)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed into a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when at least one item changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
