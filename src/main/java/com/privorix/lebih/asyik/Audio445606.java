/*
 * Shows one playlist of audio tracks with a transport bar, and drives a playback service, a
 * download cache service and a playlist manager service. The playlist comes from resource arrays
 * or, when expandable, from the manager, whose local broadcasts deliver a playlist that is synced
 * into the playback service and shown in the RecyclerView. Taps and menu picks become intents sent
 * to the services, and playback broadcasts update the controls only while the service holds this
 * playlist. onStart binds the services and registers receivers, and onStop undoes both. Most
 * methods share the service references. Context entries set ringtones, share, download and show
 * track details.
 */
package com.privorix.lebih.asyik;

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
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and on buttons all arrive in methods of this class.
 */
public class Audio445606 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed dialogs. DIALOG_WAIT shows while a background task fetches track
     * details. When the task reports back, it is removed and DIALOG_TRACK_INFO is shown with the
     * fetched fields. Both are built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Runtime
     * permission requests use the codes 1, 2 and 3 instead, so this value has to stay outside that
     * range.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the audio preferences file. Each stores an enum constant's name, which
     * getSavedShuffleMode and getSavedRepeatMode turn back into a constant with valueOf. Renaming
     * an enum constant would therefore make values saved earlier fail to parse.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity. It is only asked whether
     * the material theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background colour last reported by onToolbarSwatchReady, applied to the controls bar.
     */
    private int swatchColor;
    /**
     * Text last put in the track title, kept even when no title view exists. It is saved with the
     * instance state. refreshPlaybackUi and the state receiver compare it with the no-track string
     * to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * Set by playbackConnection when binding completes and cleared only in onDestroy. It can
     * therefore still point to the service after onStop unbinds, and nearly every use is guarded
     * by a null check or isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the return value of bindService in onStart and set again on connection. onStop
     * unbinds the cache service only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop. The task reads this
     * activity's fields through its activity reference.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description area. It is read from the live view when state is saved,
     * restored through a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Fields shown by the track info dialog; a null or empty value hides that section. They are
     * saved and restored with the instance state, so the dialog can be rebuilt with the same
     * content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose details are being fetched while DIALOG_WAIT shows, and the task doing the
     * fetch. The item is saved as a parcelable so it is available again after recreation. The task
     * is cancelled when the wait dialog is cancelled and in onDestroy. Both are cleared once
     * results arrive.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live stream whose status fetch yielded no data. isNewBadHtml checks it so
     * the same stream is not fetched again, and it survives recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that the playlist manager must expand. It
     * selects the loading path in onCreate and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean startAtFirstTrack;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null while the menu is not built or the action was removed.
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * startProgressWhenReady records that the refresh spinner was wanted before the menu existed,
     * so onCreateOptionsMenu shows it once the item is found. needRefreshAction decides whether
     * the refresh item stays in the menu at all. Both are saved with the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it. onPrepareDialog fills the dialog only when it is set, and onCreate uses it to
     * accept a saved playlist of any age.
     */
    boolean showingTrackInfo;

    /**
     * Playlist behind the list. It can be replaced by the service's own instance when both are the
     * same playlist, or by the playlist manager's result after a load or an expansion. The list,
     * the adapter and the service may therefore share one object.
     */
    private Playlist playlist;

    private AudioCacheApi pendingCacheItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate looks up the fallback title resource. It is used for the share text when
     * no track text is available.
     */
    int appNameRes = -1;

    /**
     * A ringtone request waiting for a permission. The id is 1 for ringtone, 2 for notification
     * and 3 for alarm, and the index is the playlist position. Both survive the rationale dialog,
     * the permission prompt and the settings screen, and are reset to -1 when the flow ends or is
     * declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated taps replace its text instead of queuing a new
     * toast each time.
     */
    private Toast toast = null;

    /**
     * Initial colours, replaced by applyThemeColors during onCreate. themeColor tints the main
     * controls and the mode icons while active; accentColor tints shuffle and repeat while they
     * are off.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is set once the playback service connects. serviceBinding is set when
     * bindService is called and stays set until onStop. Together they stop onStart from binding
     * twice and tell onStop whether to unbind, including a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The first four gate the context menu's sound and share entries; each is checked both when
     * the menu is built and when an entry is handled. showShareAction decides whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the next blink tick applies; it is flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread. It is used to show toasts and switch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it stores the service, refreshes the
     * controls, reconciles the service's playlist with the displayed one, and runs any pending
     * auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            // We're bound to the service.
            serviceBound = true;

            // Ensure play buttons are showing the right thing.
            refreshPlaybackUi();

            // A service paused on this playlist gets the blinking time right away, since binding
            // alone produces no state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                timeBlinker.start();
            }

            if (playlist != null && audioService != null) {

                Playlist audioPlaylist = audioService.getPlaylist();

                // There are three cases. If the service holds the same non-empty playlist, its
                // instance is adopted and the adapter switched to it, so both share one current
                // index. If the service holds an empty playlist or none, ours is handed over. A
                // different playlist is left playing untouched.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {

                    // Adopt the service playlist if it is the same one we display.
                    if (playlist.isSamePlaylist(audioPlaylist)) {

                        playlist = audioPlaylist;
                        // Each handover resets the service's retry count and turns resume off, the
                        // same steps playTrackAt takes before starting a track.
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                }

                // Auto-play runs here because it needs both the playlist and the service. The
                // request is cleared so that a later reconnection does not start the track again.
                if (pendingAutoPlayTrack >= 0) {

                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    startAtFirstTrack = false;
                } else if (startAtFirstTrack) {

                    playTrackAt(0);
                    startAtFirstTrack = false;
                }
            }

            // The icons follow the saved modes, which take precedence over the playlist's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, it points the service at its cache file,
     * folds the activity-named file into it, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // We're bound to the service.
            cacheBound = true;
            // The service is switched to the shared cache file before the other file is merged and
            // deleted, so merged entries land in the shared file.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio445606_cache.dat");
            // Brings the list's cache states in line with the cache now that it is bound.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both service references through this field, so the
            // field must be set before execute.
            cacheSyncTask.activity = Audio445606.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {

                // The flag is applied and then flipped, so successive ticks alternate between
                // visible and invisible. stopTimeBlink forces the view back to visible.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time. It
     * reschedules itself only while isPlaying holds, so a pause or stop ends the polling;
     * refreshPlaybackUi starts it again.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null && seekBar != null) {

                int seekPos = audioService.getCurrentPosition();

                // A position of -1 shows 0:00 in the label.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {

                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title gets the non-empty artist, album and year
     * appended in brackets, separated by commas, and then the uri if the item allows sharing it.
     * Without a title, the uri alone is used. Example: title "Song", artist "A", no album and year
     * "2001" give "Song (A, 2001)". The result is passed through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {

        String title = "";

        if (item != null) {

            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {

                title = itemTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {

                            title += ", " + album;
                        }

                        if (hasYear) {

                            title += ", " + year;
                        }
                    } else if (hasAlbum) {

                        title += album;

                        if (hasYear) {

                            title += ", " + year;
                        }
                    } else if (hasYear) {

                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri()) {

                    // A space separates the uri from any text before it.
                    title += (title.length() > 0 ? " " : "") + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {

                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a ringtone once the storage permission is held. The request id and position are stored
     * first so the permission callbacks can finish the job. Without the permission, it either
     * explains the need in a dialog or requests it at once. Only with the permission does it call
     * setRingtone and reset the pending values.
     */
    private void setRingtoneWithPermission(int permissionId, int position) {

        pendingPermissionRequest = permissionId;
        pendingTrackIndex = position;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If we don't have permission (prompt the user if we should show a rationale, then request permission)
        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The stored request id doubles as the permission request
                                        // code, so cases 1 to 3 in onRequestPermissionsResult map
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio445606.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest
                                        );

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {

                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

                return;
            }

            // When no rationale is needed, the permission is requested directly, with the id as
            // the request code.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionId);

            return;
        }

        // We have permission, so set the ringtone
        switch (permissionId) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used when the app may not change system settings. After the user confirms, the system screen
     * for this package opens, and onActivityResult resumes the stored request if the right was
     * granted. Declining or cancelling clears the request.
     */
    private void requestWriteSettings(int permissionId, int position) {

        pendingPermissionRequest = permissionId;
        pendingTrackIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privorix.lebih.asyik"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener, which tells them apart by the button constant.
        // Dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and, for the ringtone type, that the device has
     * telephony. Each failure shows its own toast. On success, the item, the playlist folder and
     * the type go to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {

        if (isStorageMounted()) {

            if (playlist != null) {

                // An invalid position gives a null item, which is handled by the toast below.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {

                    // A live stream can't be used as a ringtone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones only make sense on devices with telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void loadPlaylist(long maxAgeMillis) {

        // A max age of 0 skips the age check. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the second one starts an expansion.
        Intent intent = new Intent("com.privorix.lebih.asyik.Audio445606.PlaylistManager.action.LOAD", null, this, Audio445606_PlaylistManager.class);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445606_playlist.json");
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws, so callers must
     * pass one of the three types.
     */
    private String getTypeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Looks the view up on first use and reuses it after that. It does nothing if the layout lacks
     * the view.
     */
    private void setCurrentTime(String text) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for saving even when no
     * title view exists. titleView is reset to null elsewhere to force a fresh lookup.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (titleView == null) {

            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {

            titleView.setText(text);
        }
    }

    /**
     * Acts only once the time view has been found. The visibility reset undoes a blink that
     * stopped while the view was hidden.
     */
    private void stopTimeBlink() {

        if (timeBlinker != null && currentTimeView != null) {

            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or a file name. Otherwise it checks that a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Tints the controls. A textColor of -1 means no colour was supplied, so themeColor comes from
     * the toolbar theme's text colour, or keeps its value if no toolbar theme resolves.
     * accentColor is the toolbar's secondary text colour, looked up with themeColor as input, or
     * themeColor itself without a toolbar theme.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {

            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarTheme));
            }

        } else {
            themeColor = textColor;
        }

        accentColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarTheme), themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        // This local lookup shadows the field, so the cached field is left as it is.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist. It comes
     * from the playlist manager when expandable, or straight from the resource arrays otherwise.
     * While the manager is already loading or expanding, no request is made, and the manager's
     * broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445606_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated view keep the id
        // declared in its layout. If nothing is inflated, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles them; the other
        // buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist, because later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as not yet looked up.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getFallbackTitleRes(this);
        }

        boolean restoringTrackInfo;

        // Restores the track info fields and flags saved by onSaveInstanceState. A saved pending
        // item counts as restoring track info even when no dialog was showing, so the playlist
        // load below accepts a playlist of any age.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play request. The value waits until both a playlist and the bound
            // service exist. A recreated screen leaves it unread, so the track is not started again.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startAtFirstTrack = false;

        // A load is started only when none is in progress, which avoids a second load after
        // recreation. A running load reports through the receiver registered in onStart.
        if (!Audio445606_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445606_track_types, R.array.Audio445606_track_files);

            if (playlistExpandable) {
                // Expandable lists come from the playlist manager, and the refresh action lets the
                // user expand again. The max age passed below is one day; 0 skips the age check.
                needRefreshAction = true;

                // Accept a saved playlist of any age if track info is being shown, otherwise one up to a day old.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built directly from the resource arrays with the saved
                // modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This name must equal the one set in expandPlaylist. Every isSamePlaylist comparison
                // with the service's playlist depends on the owner class name set below.
                builder.name = "Audio445606/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Audio445606_track_files, R.array.Audio445606_track_titles,
                                R.array.Audio445606_track_descriptions, R.array.Audio445606_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags cannot come from saved state,
            // so they are recomputed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio445606_track_types, R.array.Audio445606_track_files);
            }
            // The spinner is shown only for an expansion. PLAYLIST_EXPANDED or an expansion error
            // later hides it.
            if (Audio445606_PlaylistManager.isExpanding(this)) {
                // Show progress indicator on the Refresh action
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background colour of -1 means no swatch. The controls keep their background, but the text
     * colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * A negative position, such as a row with no adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {

            return;
        }

        playTrackAt(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index first and takes the item from the adapter. Only when both
     * the item and the service exist is the playlist handed over and a play intent carrying the
     * index started. If the service is not bound, the same intent binds it and the UI refresh
     * waits for onServiceConnected. Otherwise the controls refresh at once.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must hold the same playlist for the positions to match.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null; // Refresh next time

            // Bind to the service.
            if (!serviceBound) {

                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info needs an item. Download entries need a
     * downloadable, non-live item, and cancel also needs a cache service reference. Pause and stop
     * appear only for the current track of a playlist the service holds.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtones only for telephony-capable devices.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache and playback entries (groups 11-19), each where its handler in
            // onContextItemSelected acts.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                if (audioCacheService != null) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Example: the service holds this playlist and the row is its current index, so pause,
            // stop and restart are offered.
            boolean currentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            if (currentTrack) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (currentTrack || audioService != null && audioCacheService != null) {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Decodes the entries added in onCreateItemContextMenu: the group id chooses the action and
     * the item id is the playlist position. Handled groups return true. Other groups and an item
     * id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Only stores the item and shows the wait dialog; onPrepareDialog starts the fetch for
        // pendingItem.
        if (groupId == 6) {

            // Track info
            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAIT);
                }
            }

            return true;
        }

        // The sound cases 1 to 3 first need the write-settings right, which counts as held before
        // API 23. With it, the storage permission flow runs. Without it, the settings screen is
        // requested and onActivityResult continues.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;

            // Shares the row's listening text as plain text. A missing playlist or item shows a
            // toast instead of opening the share chooser.
            case 4:
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {

                            String text = buildListeningText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Download and play. It builds a pending play intent for the service carrying the
            // track index, the playlist id, the playlist manager prefix, the title and a pending
            // load intent for the saved playlist. The play intent then goes with the download
            // request as its autoplay intent.
            case 11:
                // Download, then play the track.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Fresh request codes keep these pending intents from matching earlier
                        // ones. Pending intents that differ only in extras count as the same, and
                        // flag 0 returns the existing one with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.privorix.lebih.asyik.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_MANAGER_PREFIX", Audio445606_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio445606_PlaylistManager.createLoadIntent(this, "Audio445606_playlist.json");
                        playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {

                            // A known cache service is called directly. Otherwise the cache
                            // service is started with a DOWNLOAD action and the autoplay extras.
                            // Cases 12 and 19 follow the same pattern.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only. A known cache service queues the download; otherwise the cache
            // service is started with autoplay off.
            case 12:
                // Download the track.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups start the row's track, the same path as a tap.
            case 14:
            case 15:
                playTrackAt(itemId);

                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop re-check that the service holds this playlist and that the row is its
            // current track, because the menu may have been built before the state changed.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {

                    // For the current track, the service seeks to 0 and the cached size is set to
                    // 0. For another track only the cached size is reset, which needs the cache
                    // service. The list redraws only when something changed.
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackUri(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {

                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the transport bar. Play hands the playlist over and starts the current index, or 0
     * without a playlist; pause and stop go straight to the service. Shuffle toggles. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {

            // When the service holds this playlist, the service changes the track itself.
            // Otherwise only the highlighted index moves, without playback, and the list redraws.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {

            // Any mode other than sequential switches back to sequential.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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
        }
    }

    /**
     * Also reports telephony when the manager is missing. Only a device that positively reports no
     * phone type loses the ringtone option.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Only devices with telephony capabilities (e.g. not a WiFi-only tablet) can set ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Managed dialogs: each is built once per id and prepared on every show. removeDialog discards
     * it, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent and kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        });

                result = builder.create();

                break;

            case DIALOG_WAIT:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the wait stops the fetch and clears the pending state, so the item is
                // not saved and fetched again after recreation. removeDialog makes the next wait
                // dialog a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });

                result = progressDialog;

                break;

            default:

                result = super.onCreateDialog(id);

                break;
        }

        return result;
    }

    /**
     * For TRACK_INFO, fills each section from the trackInfo fields and hides the empty ones. For
     * WAIT, starts the fetch for pendingItem with a task chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Skipped after the dialog was dismissed, so stale fields are not shown.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // If we have no artist information, omit the entire
                // section including the "Artist" header.

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If we have no album information, omit the entire
                // section including the "Album" header.

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If we have no year information, omit the entire
                // section including the "Year" header.

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If we have no shoutcast information, omit the entire
                // section including the "SHOUTcast" header.

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If we have no description, omit the entire
                // section including the "Description" header.

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the restored text has been laid
                        // out. Scrolling at once could hit a view with no content height yet.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {

            // Captured as final so the listeners still see the item after pendingItem is cleared.
            final AudioItem item = pendingItem;

            if (item != null) {

                // Live streams have no file to read tags from, so their details come from a
                // Shoutcast status fetch.
                if (item.type.isLiveStream()) {

                    // Don't fetch again from a stream whose page already failed to parse.
                    if (isNewBadHtml(item.uri)) {

                        FetchShoutcastTask.FetchShoutcastListener listener = new FetchShoutcastTask.FetchShoutcastListener() {
                            @Override
                            public void onGetShoutcastInfo(String url, ShoutcastInfo info) {

                                // Null info, or the empty value compared by reference, marks the
                                // stream, so the next request for it skips the fetch.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, info);
                            }
                        };

                        FetchShoutcastTask task = new FetchShoutcastTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }

                    // Reached when the same stream failed last time or the uri is null. The dialog
                    // is shown with empty info, meaning title and description only.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Used by both file tasks. It clears the pending state before switching from the
                // wait dialog to the info dialog.
                TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                    @Override
                    public void onGetTrackInfo(String title, String artist, String album, String year, String description) {

                        // The file's artist, album and year fill their sections; title and
                        // description are the playlist item's.
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_WAIT);

                        trackInfoTitle = item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Assets are read from the app package. Example: folder "tracks" and uri "a.mp3"
                // give "tracks/a.mp3"; a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try {
                        String audioFile = item.uri;
                        // A dialog restored while the playlist still loads has no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + audioFile : audioFile;

                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Toast.makeText(Audio445606.this, R.string.error_could_not_find_audio_file, Toast.LENGTH_LONG).show();
                                    removeDialog(DIALOG_WAIT);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is fetched from its uri.
                FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }

            // With no pending item to fetch, the user is told that info is unavailable and the
            // wait dialog is dropped.
            if (handler != null) {

                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Toast.makeText(Audio445606.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        removeDialog(DIALOG_WAIT);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null uri other than the last stream that failed. A null uri always gives
     * false.
     */
    private boolean isNewBadHtml(String url) {

        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows status info for a live stream. The pending state is cleared at once, and the dialog
     * switch is posted to the handler. With usable info, the current song follows the item title
     * after a blank line. Example: "Radio" with song "Song" gives "Radio", two line separators,
     * then "Song".
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOG_WAIT);

                    if (info != null && info != ShoutcastInfo.empty()) {

                        // It's a Shoutcast item, so get all the metadata.
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

                        // An info.status of 0 reads as offline and any other value as online. The
                        // status lines (state, listeners, peak, maximum, bitrate) are joined with
                        // the system line separator.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Not a Shoutcast item; only get the title and description.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // A live stream has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Refresh saves the list position before expanding, so the rebuilt list scrolls back to it.
     * The repeat items need a playlist; the shuffle items work without one. Share prefers the
     * service's now-playing text and shareable uri, then the list's current item, then the app
     * name. Anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;

                break;

            case R.id.refresh:

                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                result = true;

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }

                break;

            case R.id.share:

                String text = "";

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Append the stream URL where appropriate.
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {

                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                result = true;

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = true;

                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = true;

                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(stopIntent);
                }

                result = true;

                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Sequential shows the shuffle icon in the accent colour. Shuffle keeps the current drawable
     * and uses the theme colour, marking it as active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {

            Drawable icon;
            int iconColor;

            switch (mode) {
                case SEQUENTIAL:

                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    iconColor = accentColor;
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:

                    iconColor = themeColor;
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Applies the mode to the displayed playlist and shuffles it when the mode is on. The
     * service's playlist is shuffled only when its order differs from ours, so when both fields
     * hold one object it is not shuffled twice. The icon, the saved preference and the toast
     * follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {

            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {

            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next
                // getSavedShuffleMode reads it.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * Null or empty text shows nothing.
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
     * OFF uses the plain repeat icon in the accent colour. ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS the plain icon, both in the theme colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            Drawable icon;
            int iconColor;

            switch (repeatMode) {
                case OFF:

                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    iconColor = accentColor;
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:

                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(icon);
                    iconColor = themeColor;
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:

                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = themeColor;
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, while the playlist field is set directly. Then
     * the icon, the saved preference and the optional toast follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * Each time the menu opens, ticks the shuffle and repeat entries that match the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        {
            MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

            if (subMenuItem != null) {
                SubMenu subMenu = subMenuItem.getSubMenu();

                if (subMenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    int subItemId =

                            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?

                                    R.id.shuffle_mode_off :
                                    R.id.shuffle_mode_on;

                    subMenuItem = subMenu.findItem(subItemId);
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem subMenuItem = menu.findItem(R.id.repeat_mode);

            if (subMenuItem != null) {
                SubMenu subMenu = subMenuItem.getSubMenu();

                if (subMenu != null) {

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int subItemId = R.id.repeat_mode_off;

                    switch (repeatMode) {
                        case ONE_TRACK:

                            subItemId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:

                            subItemId = R.id.repeat_mode_all;
                            break;

                        default:
                            break;
                    }

                    subMenuItem = subMenu.findItem(subItemId);
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu and either pins the share action to the bar or removes it. The
     * refresh item is kept only when needRefreshAction is set. A spinner requested before the menu
     * existed is shown now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share icon may not always be present.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh icon may not always be present.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the scroll position even if the activity is killed later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // EXPANDED starts a fresh expansion. SAVED reloads the saved file if it is less than a
            // day old.
            PlaylistStatus status = Audio445606_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services once per start and registers the three local receivers. Each
     * registration is guarded so a repeated onStart does not register twice; onStop undoes all of
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Remember the player type in case it changes.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Make sure the playback service is started.
            Intent intent = new Intent(
                    "com.privorix.lebih.asyik.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);

            // Bind to the playback service.
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            // cacheBound takes the return value of bindService, so it is true only when the bind
            // request was accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.privorix.lebih.asyik.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.privorix.lebih.asyik.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.privorix.lebih.asyik.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.privorix.lebih.asyik.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes with whatever service reference remains from an earlier bind;
        // onServiceConnected refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * stops the cache sync, unbinds the services, unregisters the receivers, drops the cached
     * title and seek bar views, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio445606_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is undone too, so the connection does not outlive the screen.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null; // Refresh next time

        seekBar = null; // Refresh next time

        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the state that onCreate reads back under the same keys. The scroll offset is taken
     * from the live dialog only while the dialog shows; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {

                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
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

        // Parent navigation is offered only under the material theme.
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio445606_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Handles the return from the MANAGE_WRITE_SETTINGS screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the right is checked directly. With the right, the stored
        // request resumes if both values are set. Without it, both values are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound ids from setRingtoneWithPermission, and the stored track
     * index is used when permission is granted. The pending values are cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset any pending information.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 no runtime check exists, so the right counts as held.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts for ours, whatever
     * the playback state. The receivers and controls use it to ignore playback of another
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the given playlist to the playback service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // The service is left untouched when its playlist differs in content and carries another
        // id, so loading this list never replaces what is playing from elsewhere. isEqualTo
        // compares against the playlist field, which is the argument at both call sites. When the
        // service has no playlist, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {

            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {

                Playlist.prepareComparison();

                if (!audioPlaylist.isEqualTo(playlist)) {

                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the item at the current position index matches,
                    // leave the current position as is.
                    int index = audioPlaylist.getCurrentIndex();

                    // If the service's current index no longer points at the item it is playing,
                    // the item is searched for in the new list, first as an item and then by uri.
                    // Example: the new list moved the playing track from 3 to 5, so the index
                    // becomes 5. A missing item gives -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {

                            index = newPlaylist.indexOf(item);

                            if (index == -1) {

                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {

                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state whenever the service has a
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows one of play and pause: pause only while the service plays and holds this playlist, and
     * play otherwise.
     */
    private void updatePlayButtons(boolean playing) {

        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (playingThisPlaylist) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (playingThisPlaylist) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the controls from the service and does nothing without a seek bar in the layout.
     * When the service holds this playlist, the seek bar gets the duration, the position and a
     * listener for user seeks. Otherwise everything resets to 0:00 and no track, blinking stops,
     * and the list redraws to drop its highlight.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none was set or it shows no track, so an
                    // error or now-playing text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();

                    // A position of -1 means none yet, so the bar and label start at zero; an
                    // unknown duration likewise shows 0:00.
                    if (seekPos != -1) {

                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {

                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {

                        setTotalTime(TimeFormat.format(duration));
                    } else {

                        setTotalTime("0:00");
                    }

                    // Polling starts only while playing; after that, seekRunnable keeps itself
                    // going.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek. The seek itself needs the service to hold this
                        // playlist, while the label follows the drag regardless.
                        if (fromUser && audioService != null) {

                            if (isPlayingThisPlaylist()) {

                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());

                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // Ensure the selected item's UI changes with the status change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the track arrays into a full playlist and save it. First
     * the manager's current playlist is set to one built only with this name, the modes and the
     * owner, so the result keeps the identity that isSamePlaylist compares. The outcome returns as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.privorix.lebih.asyik.Audio445606.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio445606_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio445606/playlist_1";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Remember the playlist so the service can access it.
        Audio445606_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445606_track_files);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445606_track_titles);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445606_track_descriptions);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445606_track_types);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445606_playlist.json");
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and menu listener, or
     * gives the existing adapter the new playlist. It then scrolls back to the saved position. A
     * pending auto-play runs only if the service is stopped, or paused on another playlist, so
     * current playback is not interrupted.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(

                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio445606
                    )
            );
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (pendingAutoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrackAt(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else if (startAtFirstTrack) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrackAt(0);
                }
            } else {

                // With no request pending there is nothing more to do.
                return;
            }

            startAtFirstTrack = false;
        }
    }

    /**
     * If the menu item does not exist yet, the request is recorded and onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshAction() {

        startProgressWhenReady = refreshItem == null;

        if (refreshItem != null) {

            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
        }
    }

    private void hideRefreshAction() {

        if (refreshItem != null) {

            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The saved preference wins. getSavedShuffleMode returns a value whenever the preferences
     * object exists, defaulting to sequential, so the playlist and service fallbacks apply only
     * without preferences. getRepeatMode works the same way, with OFF as its default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (result == null) {

            if (playlist != null) {

                result = playlist.shuffleMode;
            } else if (audioService != null) {

                result = audioService.getShuffleMode();
            } else {

                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {

            if (playlist != null) {

                result = playlist.repeatMode;
            } else if (audioService != null) {

                result = audioService.getRepeatMode();
            } else {

                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getAudioPrefs();

        if (preferences != null) {

            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            result = Playlist.RepeatMode.valueOf(preferences.getString(
                    REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAudioPrefs();

        if (preferences != null) {

            result = Playlist.ShuffleMode.valueOf(preferences.getString(
                    PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * A named file rather than the per-activity one, so any code using this name sees the same
     * modes.
     */
    private SharedPreferences getAudioPrefs() {

        return getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE intent is sent,
     * so the manager finds it when the intent arrives.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.privorix.lebih.asyik.Audio445606.PlaylistManager.action.SAVE",
                null,
                this,
                Audio445606_PlaylistManager.class
        );
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445606_playlist.json");

        Audio445606_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Uses this activity's private preferences. With nothing saved, it scrolls to the top.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {

            int firstItemIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. playerState must be non-null whenever a playlist
     * exists.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItemIndex == RecyclerView.NO_POSITION) {

                firstItemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);

                    if (playlist != null) {

                        // Remember the state and current track information.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.privorix.lebih.asyik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * playlist, reapply the saved modes, sync it into the service and redraw the list and icons.
     * Only the loaded case saves it and refreshes the controls, and only the expanded case hides
     * the spinner. PLAYLIST_NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the one shown until now. A service without a playlist counts as
                // playing ours.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio445606_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Loaded lists are saved again here. Expansions are saved by the manager,
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playingThisPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // As in onServiceConnected, a paused service gets the blinking time at once.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {

                        timeBlinker.start();
                    }
                }
            } else if ("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio445606_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {

                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.privorix.lebih.asyik.Audio445606.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // valueOf needs a status name that the enum declares, or it throws.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(status);

                    switch (expandStatus) {
                        case CANCELLED_EXPANDING:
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

    /**
     * Follows the playback service's broadcasts. Every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.privorix.lebih.asyik.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.privorix.lebih.asyik.extra.STATE");
                intent.getIntExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);

                // The broadcast must carry a state name, since valueOf throws on null or unknown
                // names. Preparing shows the pause button and zeroes the time. Stopped resets the
                // bar and clears the title unless it shows no track. Playing refreshes the
                // controls, and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();

                        break;

                    case Paused:

                        updatePlayButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Ensure the selected item's UI changes with the status change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int seekPos = intent.getIntExtra("com.privorix.lebih.asyik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. If the service has stopped and the title
                // is not already no track, the title is blanked instead of showing the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.privorix.lebih.asyik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.privorix.lebih.asyik.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.privorix.lebih.asyik.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the downloaded files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set by the code that creates the task, before execute; read from the background thread.
         */
        Audio445606 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. With both a
         * playlist and a cache service, it walks the playlist and stops early when cancelled. With
         * a playback service it also reconciles play states; without one it only reconciles
         * downloaded flags and DOWNLOADED states with the files.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean connected = ConnectivityUtils.isConnected();

                if (activity.audioService != null) {

                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used for matching, so
                    // no row counts as current.
                    AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String audioUri = item.uri;
                            boolean isCurrent = item.matches(currentAudioItem);

                            if (activity.audioCacheService.hasItem(audioUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                                // The cached flag survives only while storage is available with
                                // the file present.
                                if (cacheItem.downloaded) {

                                    // Example: an entry is flagged downloaded, but the file is
                                    // gone or storage is unavailable, so the flag is cleared. A
                                    // DOWNLOADED state without the flag gets the flag when the
                                    // file is present; otherwise its state goes back to NONE.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {

                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {

                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Read from the entry fetched before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start queued downloads only while connected.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {

                                    // A row still marked as playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player's state on the current item.
                            if (playingThisPlaylist && isCurrent) {

                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {

                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {

                                    // A current item that is neither playing nor paused keeps its
                                    // state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(audioUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String audioUri = item.uri;

                            if (activity.audioCacheService.hasItem(audioUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                                if (cacheItem.downloaded) {

                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                } else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {

                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean result) {

            // Redraws only after a change and only when the task was not cancelled; the recycler
            // view may already be gone.
            if (!isCancelled() && result && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
