/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloads. On create the playlist is either built straight from resource arrays or
 * requested from Audio445615_PlaylistManager, whose load, expand and save results come back as
 * local broadcasts that replace the playlist field and sync it into the service. onStart binds
 * both services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the audioService and playlist fields are the state that the controls, menus and
 * receivers share. Previous, next, seeking and all service broadcasts take effect only while the
 * service plays this screen's playlist. Row context menus add ringtone setting behind permission
 * prompts, sharing, cache actions and a track-info dialog filled by background tasks.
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

public class Audio445615 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabledByDefault = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the current theme
	 * is the material one.
	 */
	private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Starts at -1 and is filled in onCreate from AppInfo.getFallbackTitleRes; share text falls
	 * back to the app name resolved from it when no track description is available.
	 */
	int appNameRes = -1;
	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent. Several paths
	 * compare it with the no_track string to decide whether to overwrite the title, and it is
	 * carried across recreation under "StatusText".
	 */
	private String statusText;
	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Ringtone request awaiting a permission answer: the type code 1 to 3 and the playlist row.
	 * Both are -1 when nothing is pending, and denials, cancels and completed requests reset them.
	 */
	private int pendingRequestIndex = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Service object taken from the binder in playlistServiceConnection; null until the first
	 * connection and cleared again in onDestroy.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so it does not keep
	 * running against a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track-info dialog, inflated in onCreateDialog(2); onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Values shown in the track-info dialog. fillTrackInfo and the metadata callback fill them,
	 * onPrepareDialog displays them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo", so a recreated screen restarts the fetch when the dialog is prepared
	 * again, and it is cleared once results are shown or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; cancelled when dialog 3 is cancelled or the screen is destroyed, and set
	 * to null by the task callbacks.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose Shoutcast fetch returned nothing. isNewFailureUrl compares
	 * against it, so that stream is shown with empty info instead of being fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * One toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * True when the track resources need expanding by the playlist manager. It decides whether
	 * onCreate loads or builds the list, whether onStop saves it and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for playback of track 0 once both the service and the playlist are ready; the service
	 * connection and refreshPlaylistView consume and clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private AudioCacheApi cacheHelper;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Colors for the control icons and texts; applyThemeColors replaces these defaults from the
	 * toolbar theme or the toolbar color.
	 */
	private int primaryColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches consulted by the context menu and its handler; the share-menu switch
	 * decides whether the toolbar shows the share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blinker gives the current-time text on its next tick; it flips on each tick.
	 */
	private boolean currentTimeVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, where dialogs are shown and removed.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Row to start from the launching intent's "AutoPlayTrack" extra, -1 when none. It is read
	 * only on a fresh start and cleared once played.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * True while the track-info dialog is up; saved so a recreated screen restores it and makes
	 * onCreate load with a maximum age of 0 instead of a day.
	 */
	boolean showingTrackInfo;

	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		// Receives the AudioService once bound. The controls are refreshed, the two playlists
		// reconciled and any pending auto-play started, in that order, so playback uses the
		// reconciled list.
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) service;
			// The service object is held by a reference inside the binder; the result is checked
			// for null below before the service is used.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBarAndTimes();

			// A paused service on this playlist makes the current time blink at once, without
			// waiting for a state broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean servicePlaylistChanged = false;

				// A non-empty service playlist that isSamePlaylist ours replaces our object, so both
				// sides share one instance and its current index. A non-empty but different one is
				// left playing and untouched. Ours is pushed only when the service holds none or
				// an empty one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						servicePlaylistChanged = true;
					}
				} else {
					audioService.setPlaylist(playlist);
					servicePlaylistChanged = true;
				}

				// Once the two sides share a playlist, the retry count is reset, resuming is
				// turned off and the adapter is pointed at the shared object so rows reflect the
				// service's current index.
				if (servicePlaylistChanged) {
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);

					PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (listAdapter != null) {
						listAdapter.setPlaylist(playlist);
					}
				}

				// An explicit row wins over the generic request: with AutoPlayTrack 3, row 3 plays
				// and both requests are cleared. Nothing here runs unless both playlist and
				// service exist.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Redrawn last because the playlist object may have been replaced above.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; serviceBinding stays set from onStart, so the screen
			// does not bind again before onStop resets both.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Receives the cache service once bound, moves it onto the shared cache file and starts a
		// sync of the list's cache states.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The service is switched to the shared "audio_cache.dat" first, then this screen's
			// own cache file is merged into it and deleted, so entries from both end up in one
			// file.
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio445615_cache.dat");
			// Brings the list's cache states in line with the cache now that it is bound.
			cacheSyncTask = new CacheSyncTask();
			// Set before execute, since doInBackground reads every activity field through it.
			cacheSyncTask.outerActivity = Audio445615.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag and cacheHelper are reset here.
			cacheServiceBound = false;
			cacheHelper = null;
		}

	};

	/**
	 * Produces "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the device reports a phone type or no TelephonyManager is found. A Wi-Fi-only
	 * device reports PHONE_TYPE_NONE, which hides the ringtone menu entry and makes setAsRingtone
	 * refuse the ringtone type.
	 */
	private boolean hasCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so the answer there is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Explains the need, then sends the user to the system write-settings screen for this package
	 * with request code 50. onActivityResult resumes from the stored pending values; cancel or the
	 * negative button drop them.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestIndex = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// switch.
								intent.setData(Uri.parse("package:com.privorix.lebih.asyik"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestIndex = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestIndex = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button constant it
	 * receives.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * requestIndex 1, 2 and 3 select ringtone, notification sound and alarm, and the same value is
	 * used as the permission request code. onRequestPermissionsResult therefore has to keep the
	 * same mapping.
	 */
	private void setRingtoneWithPermission(final int requestIndex,
			final int trackIndex) {
		// Stored first, so the rationale dialog and onRequestPermissionsResult know which type and
		// row to finish.
		pendingRequestIndex = requestIndex;
		pendingTrackIndex = trackIndex;

		// Without storage write access the method returns early: either after showing a rationale
		// whose OK asks for the permission, or after asking directly. In both cases the work
		// resumes in onRequestPermissionsResult under the same code.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio445615.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestIndex);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestIndex = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestIndex = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestIndex);
			return;
		}

		// Permission already held: the type code maps straight to a RingtoneManager type, and any
		// other code does nothing.
		switch (requestIndex) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingRequestIndex = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colors the transport controls. A value of -1 means resolve the text color of the toolbar
	 * theme; if the theme attribute is absent the previous primary color stays. The tint for
	 * shuffle and repeat is the toolbar theme's secondary text color, or the primary color without
	 * that theme.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			final int attr = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (attr != 0) {
				Context contextThemeWrapper = ThemeUtils.obtainToolbarStyle(this, attr);
				primaryColor = ThemeUtils.getTextColor(contextThemeWrapper);
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// Load a tint color for use with the shuffle and repeat indicators
		tintColor = this.primaryColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			final Context contextThemeWrapper = ThemeUtils.obtainToolbarStyle(
					this, attr);
			tintColor = ThemeUtils.getSecondaryTextColor(contextThemeWrapper,
					this.primaryColor);
		}

		// Each view is looked up by id and skipped if absent, so layouts without some controls are
		// handled.
		ImageView playImageButton = (ImageView) findViewById(R.id.play);
		if (playImageButton != null) {
			playImageButton.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
		if (pauseImageButton != null) {
			pauseImageButton.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryColor);
		}

		ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
		if (prevImageButton != null) {
			prevImageButton.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageButton = (ImageView) findViewById(R.id.next);
		if (nextImageButton != null) {
			nextImageButton.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		// The indicators start with the tint color; updateShuffleIndicator and
		// updateRepeatIndicator later switch them to the primary color when their mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
	 * for the ringtone type a phone. The first failing check shows a toast; if all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.privorix.lebih.asyik.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.privorix.lebih.asyik.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types and throws IllegalArgumentException
	 * for any other; the callers here pass only those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelRes;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
		}

		return getString(labelRes);
	}

	/**
	 * The view is looked up once and cached; playTrack and onStop null the cache so the next call
	 * finds the view again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays. An
	 * empty playlist carrying the name, shuffle and repeat modes and owner class goes into the
	 * manager's static slot as the template, and the save-after-expanding flag asks the manager to
	 * persist the result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.privorix.lebih.asyik.Audio445615.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio445615_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio445615/playlist_4";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The template is placed before the service is started.
		Audio445615_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio445615_track_files);
		intent.putExtra(
				"com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio445615_track_titles);
		intent.putExtra(
				"com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio445615_track_descriptions);
		intent.putExtra(
				"com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio445615_track_types);
		intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME",
				"Audio445615_playlist.json");
		intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter the first time and swapping its
	 * playlist later, then scrolls to the saved row. A pending auto-play runs only when the
	 * service is stopped, or paused on a different playlist; a service paused on this same
	 * playlist keeps its position, though the request is still cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this,
					playlist,
					R.layout.audio_list_row_audio445615);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			final boolean playlistsMatch;

			if (autoPlayTrack >= 0) {
				playlistsMatch = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.isStopped() || (
						audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				playlistsMatch = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.isStopped() || (
						audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				// No auto-play request: nothing more to do.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Settings file for shuffle and repeat modes, separate from the activity-private preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.privorix.lebih.asyik.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF; a stored string that is not a RepeatMode name makes valueOf throw
	 * IllegalArgumentException. Null comes back only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences sp = getPrefs();

		return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * The saved mode wins; the playlist, then the service, then OFF are consulted only when
	 * getSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService
						.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as the repeat mode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences sp = getPrefs();

		return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService
						.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to our playlist, the service's playlist, the indicator and the saved
	 * preference, then shows the message if one is given.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode shuffleMode, String message) {
		/*
         * Update the saved playlist object. If the shuffle mode has changed to shuffled, shuffle the playlist.
         */
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		/*
         * Also update the playlist object in the audio service. If the shuffle mode has changed to shuffled, shuffle it unless it matches ours.
         */
		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the same object as ours it was already shuffled above;
				// the order check keeps a list that is in step with ours from being shuffled a
				// second time.
				boolean playlistsMatch;

				if (playlist != null) {
					playlistsMatch = servicePlaylist.hasSameOrder(playlist);
				} else {
					playlistsMatch = false;
				}

				if (!playlistsMatch) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle mode indicator.
		updateShuffleIndicator(shuffleMode);

		// Persist the shuffle mode to shared prefs.
		SharedPreferences sp = getPrefs();

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode right after reads the new
				// value.
				editor.commit();
			}
		}

		// Show a toast with the given message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses the primary color; SEQUENTIAL and any other mode
	 * restore the shuffle icon in the dimmer tint color.
	 */
	private void updateShuffleIndicator(
			Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and other modes show the repeat icon in the tint color; ALL_TRACKS shows it in the
	 * primary color; ONE_TRACK switches to the repeat-one icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(
								this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Writes the mode to the service, the playlist, the indicator and the saved preference, so
	 * getRepeatMode returns it from the preference from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Save the new repeat mode to the service object.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Save the new repeat mode to the playlist object.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the repeat mode indicator.
		updateRepeatIndicator(repeatMode);

		// Save the new repeat mode in shared prefs.
		SharedPreferences sp = getPrefs();

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads through getShuffleMode and getRepeatMode, so the saved preferences decide what is
	 * drawn.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Holds when the service's playlist isSamePlaylist ours. Transport buttons and broadcasts act on the
	 * service only in that case.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Scrolls to the "listIndex" row stored by saveListPosition, or row 0 when none was stored.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file, passing the oldest age to accept.
	 * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.privorix.lebih.asyik.Audio445615.PlaylistManager.action.LOAD", null, this,
				Audio445615_PlaylistManager.class);
		intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME",
				"Audio445615_playlist.json");
		intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Brings seek bar, times, title and buttons in line with the service. The seek bar is looked
	 * up again on every call because onStop clears it. When the service is not on this playlist,
	 * everything resets to zero times, the no_track title and the play button.
	 */
	private void updateSeekBarAndTimes() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// If our service is running and has a playlist and track loaded
			// set the seekbar and time strings appropriately.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when none is shown yet or it
					// reads no_track, so an error message or a blank title set by a receiver
					// stays.
					if (trackTitleView == null
							|| statusText == null
							|| statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService
								.getNowPlayingText());
					}

					// Set the seekbar position.
					int currentTime = audioService
							.getCurrentPosition();
					String currentTimeStr;

					// -1 means the position is unknown; it shows as 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeStr = TimeFormat.format(
								currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeStr = "0:00";
					}

					setCurrentTimeText(currentTimeStr);

					int totalTime = audioService
							.getDuration();
					String totalTimeStr;

					if (totalTime != -1) {
						totalTimeStr = TimeFormat.format(totalTime);
					} else {
						totalTimeStr = "0:00";
					}

					setTotalTimeText(totalTimeStr);

					// While playing, progressUpdater keeps the bar moving once a second.
					if (audioService.isPlaying()) {
						// Update the position again in one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only on this playlist; the time text follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(
										progress);
							}

							setCurrentTimeText(TimeFormat
									.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Rows are redrawn so they reflect the reset state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons. Pause appears only when the service is playing and on
	 * this playlist; a service playing another playlist leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean audioServicePlaying) {
		final boolean servicePlaying = audioServicePlaying
				&& isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (servicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (servicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Zeroes the bar and current time while keeping the total time and title.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Saves by handing the current playlist to the manager's static slot and starting its SAVE
	 * action for "Audio445615_playlist.json"; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.privorix.lebih.asyik.Audio445615.PlaylistManager.action.SAVE", null, this,
				Audio445615_PlaylistManager.class);
		intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME",
				"Audio445615_playlist.json");
		Audio445615_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each tick shows or hides the current time and flips the flag, which makes the time blink
	 * while paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(currentTimeVisible ? View.VISIBLE
								: View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Also forces the time visible, so stopping does not leave it hidden in the middle of a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True for a non-null URI that differs from the last failed one.
	 */
	private boolean isNewFailureUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Requires the bound cache service and a non-empty name; the path comes from the service and
	 * the file must exist on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text for an item. The title gets artist, album and year in brackets when
	 * present: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable URI is
	 * appended after a space, a missing title falls back to the URI, and the result goes through
	 * the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackDesc = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String albumTitle = audioItem.album;
				final String yearText = audioItem.year;
				final boolean haveArtist = artist != null
						&& artist.length() > 0;
				final boolean haveAlbumTitle = albumTitle != null
						&& albumTitle.length() > 0;
				final boolean haveYearText = yearText != null
						&& yearText.length() > 0;

				if (haveArtist || haveAlbumTitle || haveYearText) {
					String fileTitle = title + " (";

					if (haveArtist) {
						fileTitle += artist;

						if (haveAlbumTitle) {
							fileTitle += ", " + albumTitle;
						}

						if (haveYearText) {
							fileTitle += ", " + yearText;
						}
					} else if (haveAlbumTitle) {
						fileTitle += albumTitle;

						if (haveYearText) {
							fileTitle += ", " + yearText;
						}
					} else if (haveYearText) {
						fileTitle += yearText;
					}

					title = fileTitle + ")";
				}

				if (audioItem.hasShareableUri()) {
					trackDesc = (title.length() > 0 ? title + " " : title)
							+ audioItem.uri;
				} else {
					trackDesc = title;
				}
			} else {
				final String url = audioItem.uri;

				if (url != null && url.length() > 0) {
					trackDesc = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Moves the bar to the service position and reschedules itself every second while the service
	 * plays; it stops once playback stops or onStop clears the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService
							.getCurrentPosition();

					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * When the refresh menu item does not exist yet, startProgressWhenReady stays true.
	 * onCreateOptionsMenu then starts the indicator once the item is created, and
	 * onSaveInstanceState carries the flag across recreation.
	 */
	private void showRefreshProgress() {
		boolean deferred;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
			deferred = false;
		} else {
			deferred = true;
		}

		startProgressWhenReady = deferred;
	}

	/**
	 * Also clears the deferred flag, so a later onCreateOptionsMenu does not start the spinner
	 * again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service, carrying over the service's
	 * current track and player state when it was playing an earlier copy of the same list. With no
	 * service playlist the new list is simply set.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Called before the comparisons below.
				Playlist.prepareComparison();

				// Not an exact match, yet isSamePlaylist the new list, means the same playlist reloaded
				// or expanded. The service's position is then copied across. A service playing
				// some other playlist returns here untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by URI; a track at row 5 that moved to row 2 after a reload is
					// found at 2.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();

						if (serviceAudioItem != null) {
							trackIndex = newPlaylist.indexOf(serviceAudioItem);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index not found (-1) leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The player state is copied whenever the service had a playlist, an exact match
				// included.
				newPlaylist.playerState = audioService.getState();
			}

			// Retries start from zero for the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int row) {
		if (playlist != null) {
			if (playlist.isValidIndex(row)) {
				final AudioItem audioItem = playlist.getItem(row);

				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(6, row, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					contextMenu
							.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only on devices with phone capability, matching
				// setAsRingtone's own check.
				if (ringtoneEnabled && hasCellularPhone()) {
					contextMenu.add(1, row, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}

				if (notificationSoundEnabled) {
					contextMenu.add(2, row, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled) {
					contextMenu.add(3, row, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					contextMenu.add(4, row, Menu.NONE,
							R.string.audio_context_menu_share);
				}

				// The cache and playback entries (groups 11-19), each where its handler in
				// onContextItemSelected acts.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					contextMenu.add(11, row, Menu.NONE, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, row, Menu.NONE, R.string.audio_context_menu_download);

					if (audioCacheService != null) {
						contextMenu.add(13, row, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					contextMenu.add(19, row, Menu.NONE, R.string.audio_context_menu_delete_download);
				}

				// Play is offered for every valid row. Pause and stop appear only for the current
				// row while the service plays this playlist; restart also appears whenever both
				// services are bound.
				contextMenu.add(14, row, Menu.NONE, R.string.audio_context_menu_play);
				final boolean isCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(row);

				if (isCurrentTrack) {
					contextMenu.add(16, row, Menu.NONE, R.string.audio_context_menu_pause);
					contextMenu.add(17, row, Menu.NONE, R.string.audio_context_menu_stop);
				}

				if (isCurrentTrack || audioService != null && audioCacheService != null) {
					contextMenu.add(18, row, Menu.NONE, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	/**
	 * Makes the row current, then has the service play it. The item is taken from the adapter;
	 * when that or the service is absent nothing starts, although the current index has moved. The
	 * service gets this playlist and a play intent with the row, and is bound if it is not yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter listViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (listViewAdapter != null) {
			audioItem = listViewAdapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumeEnabled(false);

			@SuppressWarnings("rawtypes")
			final Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);

			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playlistServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndTimes();
			}
		}
	}

	/**
	 * Sets up the controls, the list and the playlist. The playlist comes by one of three routes:
	 * an in-progress manager job, a load of the saved file for expandable resources, or a direct
	 * build from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio445615_activity_title);

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			musicControlsStub.setInflatedId(View.NO_ID);

			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler, which later methods use directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getFallbackTitleRes(this);
		}

		boolean startedTrackInfo;

		// A restored track-info state counts as started when the dialog was up or a fetch was in
		// progress, which changes the load age below.
		if (savedInstanceState != null) {
			startedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = startedTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				startedTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores the deferred spinner and the menu and expansion flags, so a screen
			// recreated during expansion keeps showing progress.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startedTrackInfo = false;
		}

		final Intent intent = getIntent();
		// A recreated screen leaves the extra unread, so the track is not started again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from the saved file with a
		// one-day age limit, or with 0 while track info is shown or being fetched; otherwise the
		// list is built directly from the four resource arrays and shown.
		if (!Audio445615_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio445615_track_types,
					R.array.Audio445615_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !startedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio445615/playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audio445615_track_files, R.array.Audio445615_track_titles,
						R.array.Audio445615_track_descriptions, R.array.Audio445615_track_types);
				resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// When the manager is already busy, the expandable flag is computed on a fresh start
			// and kept from the saved state on recreation; the spinner shows while expansion runs,
			// and the manager's broadcast delivers the list.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio445615_track_types,
						R.array.Audio445615_track_files);
			}

			if (Audio445615_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 resolves the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Request code 50 comes from the write-settings screen. If the grant now holds and a request
	 * is pending, the ringtone flow resumes and may still ask for storage permission; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestIndex != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestIndex,
							pendingTrackIndex);
				}
			} else {
				pendingRequestIndex = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 match setRingtoneWithPermission's requestIndex. A denial just ends the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// Cleared for every code, including ones passed to the superclass.
		pendingRequestIndex = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the screen an expandable list is refreshed: an EXPANDED status runs the
	 * expansion again, a SAVED status reloads the file with a one-day age limit, and other
	 * statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus status = Audio445615_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate. The scroll offset is stored only while the info
	 * dialog shows and its view exists; otherwise none is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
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
	 * Binds both services unless a bind is already done or pending, registers the three local
	 * receivers and refreshes the controls. Player type 0 is passed with the start action.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			@SuppressWarnings("rawtypes")
			final Intent intent = new Intent("com.privorix.lebih.asyik.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection,
					Context.BIND_AUTO_CREATE);
			// The bind result becomes the flag, so onStop unbinds the cache service only if
			// binding succeeded.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.privorix.lebih.asyik.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.privorix.lebih.asyik.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.privorix.lebih.asyik.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.privorix.lebih.asyik.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}

		// Runs even before the service connects; with no service the controls show the reset
		// state.
		updateSeekBarAndTimes();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding it, cancels the cache sync, unbinds, unregisters, drops cached views and hides the
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio445615_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The flags are cleared so the next onStart binds again. A bind still pending is undone
		// too, so the connection does not outlive the screen.
		if (serviceBound || serviceBinding) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so the next start looks them up in the current layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * The list position and current track are saved on every pause, so restoreListPosition finds
	 * them later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedForConfigChange = false;
	}

	/**
	 * Cancels a running info fetch and drops the item and service references before the superclass
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Unhandled items fall through to the superclass. Repeat items need a playlist; shuffle and
	 * stop act without one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
			} else {
				handled = false;
			}

			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}

			break;

		// Share text prefers the service's now-playing text plus the item's shareable URI; without
		// a service track it describes the playlist's current item, and it falls back to listening
		// to the app name.
		case R.id.share:
			String trackDesc = "";

			if (audioService != null && audioService.hasTrack()) {
				String text = audioService
						.getNowPlayingText();
				if (text != null && text.length() > 0
						&& !text.equals(getString(R.string.no_track))) {
					trackDesc = getString(R.string.listening_to, text);
				}

				AudioItem audioItem = audioService
						.getCurrentItem();

				if (audioItem != null && audioItem.hasShareableUri()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}

					trackDesc += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				trackDesc = describeTrack(audioItem);
			}

			if (trackDesc.length() == 0) {
				trackDesc = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
			startActivity(intent);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;

		case R.id.stop:
			if (audioService != null) {
				// Stop the service.
				@SuppressWarnings("rawtypes")
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}

			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry that matches the current modes; any repeat mode other than
	 * ALL_TRACKS and ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleModeMenuItem = menu
				.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {
			final SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();

			if (shuffleSubMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem shuffleModeItem = shuffleSubMenu
						.findItem(shuffleModeItemId);

				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null) {
			final SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();

			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}

				final MenuItem repeatModeItem = repeatSubMenu
						.findItem(repeatModeItemId);

				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a spinner deferred by
	 * showRefreshProgress starts as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem
						.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
				menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reverses the encoding of onCreateItemContextMenu: the item id is the row and the group id
	 * the action. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		AudioItem audioItem;

		switch (groupId) {
		case 6:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				if (audioItem != null) {
					trackInfoItem = audioItem;
					// Showing progress dialog 3 runs onPrepareDialog, which starts the fetch for
					// trackInfoItem.
					showDialog(3);
				}
			}

			break;

		case 1:
			if (ringtoneEnabled) {
				// Where the write-settings grant is lacking the user is sent to the system screen
				// first; the storage permission is checked after that.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}

			break;

		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}

			break;

		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}

			break;

		case 4:
			if (shareEnabled) {
				Intent intent = null;

				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);

					if (audioItem != null) {
						String trackDesc = describeTrack(audioItem);

						if (trackDesc.length() == 0) {
							trackDesc = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameRes));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}

			break;

		// Downloads the track and plays it when done. A PLAY intent for the row, playlist id,
		// manager prefix and title is wrapped in a PendingIntent together with a second
		// PendingIntent that reloads the playlist file, so the service can find the list to play.
		case 11:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next(),
					// keeping them apart.
					final int key = RequestCodes.next();
					Playlist pl = this.playlist;
					final String title = audioItem.title;

					final Intent playOnDownloadIntent = new Intent(
							"com.privorix.lebih.asyik.audio.action.PLAY", null, this,
							AudioService.class);
					playOnDownloadIntent.putExtra(
							"com.privorix.lebih.asyik.extra.TRACK_INDEX",
							position);
					playOnDownloadIntent.putExtra(
							"com.privorix.lebih.asyik.extra.PLAYER_TYPE",
							0);

					if (pl != null) {
						playOnDownloadIntent.putExtra(
								"com.privorix.lebih.asyik.extra.PLAYLIST_ID",
								pl.id);
					}

					playOnDownloadIntent
							.putExtra(
									"com.privorix.lebih.asyik.extra.PLAYLIST_MANAGER_PREFIX",
									Audio445615_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty()) {
						playOnDownloadIntent.putExtra(
								"com.privorix.lebih.asyik.extra.TITLE", title);
					}

					final Intent intent = Audio445615_PlaylistManager.createLoadIntent(
							this, "Audio445615_playlist.json");
					playOnDownloadIntent
							.putExtra(
									"com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(
													this,
													RequestCodes
															.next(),
													intent, 0));

					final PendingIntent onDownloadPendingIntent = PendingIntent
							.getService(this, key,
									playOnDownloadIntent, 0);

					if (onDownloadPendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with autoplay set starts it.
						if (audioCacheService != null) {
							audioCacheService
									.download(audioItem.uri,
											false, true,
											onDownloadPendingIntent);
						} else {
							final Intent cacheIntent = new Intent(
									"com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.privorix.lebih.asyik.extra.FROM_URI",
									audioItem.uri);
							cacheIntent
									.putExtra(
											"com.privorix.lebih.asyik.extra.AUTOPLAY",
											true);
							cacheIntent.putExtra(
									"com.privorix.lebih.asyik.extra.AUTOPLAY_INTENT",
									onDownloadPendingIntent);
							startService(cacheIntent);
						}

						eventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;

		// Download only, with autoplay off; queued on the bound service when available.
		case 12:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						final Intent downloadIntent = new Intent(
								"com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent
								.putExtra(
										"com.privorix.lebih.asyik.extra.FROM_URI",
										audioItem.uri);
						downloadIntent.putExtra(
								"com.privorix.lebih.asyik.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
					} else {
						audioCacheService
								.queueDownload(audioItem.uri);
					}
				}
			}

			break;

		case 13:
			// Needs the bound cache service, the same condition under which the menu entry is
			// added.
			if (this.playlist != null && audioCacheService != null) {
				audioItem = this.playlist.getItem(position);

				if (audioItem != null) {
					audioCacheService
							.cancelDownload(audioItem.uri);
				}
			}

			break;

		case 14:
		case 15:
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only on the current row while the service plays this playlist;
		// retries and resume are reset before the intent is sent.
		case 16:
			if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setResumeEnabled(false);
				final Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}

			break;

		case 17:
			if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setResumeEnabled(false);
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}

			break;

		// On the current row the track seeks to 0; in either branch with the cache service the
		// row's stored size is set to 0, and the list is redrawn when anything changed.
		case 18:
			if (audioService != null && this.playlist != null) {
				boolean invalidateListItems = false;

				if (this.playlist.isSamePlaylist(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setItemSize(
								this.playlist.getTrackUri(position), 0);
					}

					invalidateListItems = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(
							this.playlist.getTrackUri(position), 0);
					invalidateListItems = true;
				}

				if (invalidateListItems) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;

		// Deletes the cached file through the bound service, or through a DELETE intent when it is
		// not bound.
		case 19:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				if (audioItem != null) {
					if (audioCacheService == null) {
						final Intent cacheIntent = new Intent(
								"com.privorix.lebih.asyik.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.privorix.lebih.asyik.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
					} else {
						audioCacheService
								.deleteCache(audioItem.uri);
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
	 * Handles the control bar buttons. Pause and stop go to the service whatever it plays, while
	 * previous and next go to the service only when it plays this playlist and otherwise just move
	 * this list's current index and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Start audio service.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					@SuppressWarnings({ "unchecked", "rawtypes" })
					final Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resumes at this list's current index, or 0 with no playlist.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE",
							0);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Stop the service.
					@SuppressWarnings("rawtypes")
					final Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					@SuppressWarnings("rawtypes")
					final Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					@SuppressWarnings("rawtypes")
					final Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist
							.next(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other value is set to
				// SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				switch (shuffleMode) {
				case SEQUENTIAL:
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					break;

				case SHUFFLE:
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					break;

				default:
					// Set the shuffle mode explicitly to 'off'
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					break;
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.privorix.lebih.asyik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Empty body, so the superclass version does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio445615_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list is synced into the
	 * service, replaces this screen's playlist while keeping the current shuffle and repeat modes,
	 * and is shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final boolean playlistsMatch;
			final Playlist.ShuffleMode shuffleMode;
			final Playlist.RepeatMode repeatMode;

			if ("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided against the playlist about to be replaced, so it is worked out before
				// the assignment below; a service without a playlist counts as a match.
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					playlistsMatch = servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist);
				} else {
					playlistsMatch = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio445615_PlaylistManager
						.getCurrentPlaylist();

				if (savedPlaylist != null) {
					// Synced before it replaces the current playlist, which the sync compares with.
					syncServicePlaylist(savedPlaylist);
					playlist = savedPlaylist;
					// The modes read before the swap are reapplied, so a loaded file does not
					// override the user's choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshPlaylistView();
					updateIndicators();

					// The loaded list is written back right away.
					savePlaylist();

					// playlistsMatch is only true with a service, so the dereference is guarded.
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBarAndTimes();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was saved, so the list is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, without the save, since expansion was asked to save its own
				// result; the spinner is then hidden.
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					playlistsMatch = servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist);
				} else {
					playlistsMatch = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				final Playlist savedPlaylist = Audio445615_PlaylistManager
						.getCurrentPlaylist();

				if (savedPlaylist != null) {
					// Synced before it replaces the current playlist, which the sync compares with.
					syncServicePlaylist(savedPlaylist);
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshPlaylistView();
					updateIndicators();

					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.privorix.lebih.asyik.Audio445615.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING has an effect: it stops the spinner. A status string that
				// is not a PlaylistStatus name makes valueOf throw.
				final String statusString = intent
						.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring all of them unless the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.privorix.lebih.asyik.broadcast.STATE_CHANGED"
					.equals(action)) {
				final String state = intent
						.getStringExtra("com.privorix.lebih.asyik.extra.STATE");

				@SuppressWarnings("unused")
				final int playerTypeValue = intent.getIntExtra(
						"com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title and the pause button with the time at zero;
				// Stopped resets progress and buttons and blanks the title unless it reads
				// no_track; Playing refreshes everything; Paused shows play and blinks the time.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService
								.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}

					break;

				case Playing:
					updateSeekBarAndTimes();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Rows are redrawn after any state change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position broadcasts move the bar and time only while the bar is known.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.privorix.lebih.asyik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty text becomes no_track. While the service is stopped, other text blanks
				// the title unless it is empty or no_track; a stopped service with the title
				// "Song" leaves an empty title.
				String text = intent
						.getStringExtra("com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService
									.getState() == AudioService.PlaybackState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.privorix.lebih.asyik.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.privorix.lebih.asyik.broadcast.ERROR".equals(action)) {
				// Errors replace the track title.
				final String errorMessage = intent
						.getStringExtra("com.privorix.lebih.asyik.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.usesTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A swatch of -1 means none and leaves the control bar background; the action bar color goes
	 * to applyThemeColors, where -1 means resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
		boolean swatchReady = swatchColor != -1;

		if (swatchReady) {
			toolbarSwatchColor = swatchColor;
			final LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControl != null) {
				musicControl.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(actionBarColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reconciles cache entries with storage and with what the service plays, off the main thread,
	 * and redraws the list if anything changed. All state is read through outerActivity.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
		Audio445615 outerActivity;

		@Override
		protected Object doInBackground(Void... params) {
			boolean madeChanges = false;

			if (this.outerActivity.playlist != null && this.outerActivity.audioCacheService != null) {
				boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
				boolean networkConnected = ConnectivityUtils.isConnected();

				// With a service, playing states are reconciled as well; without one only the
				// downloaded flags are checked.
				if (this.outerActivity.audioService != null) {
					final boolean serviceOnThisPlaylist = this.outerActivity.playlist
							.isSamePlaylist(this.outerActivity.audioService.getPlaylist());
					// When the service is on another playlist, serviceItem is AudioItem.empty(), which
					// matches none of this playlist's items.
					final AudioItem serviceItem = serviceOnThisPlaylist ? this.outerActivity.audioService.getCurrentItem()
							: AudioItem.empty();

					final int size = this.outerActivity.playlist.size();

					// Stops early once onStop cancels the task.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem audioItem = this.outerActivity.playlist.getItem(i);

						if (audioItem != null) {
							final String fromUri = audioItem.uri;
							final boolean trackIsServiceTrack = audioItem.matches(serviceItem);
							boolean itemChanged = false;

							if (this.outerActivity.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheInfo = this.outerActivity.audioCacheService.getItem(fromUri);

								// An enabled cache entry is disabled when storage is unavailable or
								// its file is gone.
								if (cacheInfo.downloaded) {
									final boolean cacheFileEnabled = storageAvailable
											&& this.outerActivity.isCachedFileAvailable(cacheInfo.fileName);

									if (!cacheFileEnabled) {
										this.outerActivity.audioCacheService.setItemFlag(fromUri, false);
										itemChanged = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded but disabled entry is re-enabled when the
									// storage is available and the file exists. Otherwise it is
									// reset to NONE.
									final boolean cacheFileEnabled = storageAvailable
											&& this.outerActivity.isCachedFileAvailable(cacheInfo.fileName);

									if (cacheFileEnabled) {
										this.outerActivity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										this.outerActivity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									itemChanged = true;
								}

								final CacheItem.CacheState cacheState = cacheInfo.state;

								// Queued downloads are re-queued only when the network is connected, and
								// never for local files or live streams.
								if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.outerActivity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!serviceOnThisPlaylist || !trackIsServiceTrack) {
										this.outerActivity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										itemChanged = true;
									}
								}
							}

							if (itemChanged) {
								madeChanges = true;
							}

							// The service's current track gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change when
							// neither.
							if (serviceOnThisPlaylist && trackIsServiceTrack) {
								if (this.outerActivity.audioService
										.isPlaying()) {
									if (this.outerActivity.audioService
											.isStreaming()) {
										this.outerActivity.audioCacheService.setItemStatus(fromUri,
												CacheItem.CacheState.STREAMING);
									} else {
										this.outerActivity.audioCacheService.setItemStatus(fromUri,
												CacheItem.CacheState.PLAYING);
									}
								} else if (!this.outerActivity.audioService
										.isPaused()) {
									continue;
								} else {
									this.outerActivity.audioCacheService.setItemStatus(fromUri,
											CacheItem.CacheState.PAUSED);
								}

								madeChanges = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked; a row counts as
					// changed unless a continue skips it.
					final int size = this.outerActivity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem audioItem = this.outerActivity.playlist.getItem(i);

						if (audioItem != null) {
							final String fromUri = audioItem.uri;

							if (this.outerActivity.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = this.outerActivity.audioCacheService.getItem(fromUri);

								if (cacheItem.downloaded) {
									final boolean cacheFileEnabled = storageAvailable
											&& this.outerActivity.isCachedFileAvailable(cacheItem.fileName);

									if (cacheFileEnabled) {
										continue;
									}

									this.outerActivity.audioCacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									final boolean cacheFileEnabled = storageAvailable
											&& this.outerActivity.isCachedFileAvailable(cacheItem.fileName);

									if (cacheFileEnabled) {
										this.outerActivity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										this.outerActivity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}

								madeChanges = true;
							}
						}
					}
				}
			} else if (this.outerActivity.playlist != null) {
				AudioCacheService cacheService = this.outerActivity.audioCacheService;
			}

			return Boolean.valueOf(madeChanges);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Skipped after cancel; otherwise a change redraws the rows.
		 */
		@Override
		protected final void onPostExecute(Object param) {
			if (!isCancelled()) {
				final boolean madeChanges = ((Boolean) param).booleanValue();

				if (madeChanges) {
					if (this.outerActivity.recyclerView != null) {
						final RecyclerView.Adapter adapter = this.outerActivity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the track-info fields for dialog 2. A live stream's artist, album and year are cleared, so
	 * their sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem audioItem,
			ShoutcastInfo shoutcastInfo) {
		String shoutcastText;

		// ShoutcastInfo.empty() is compared by reference, so the empty info passed after a failure
		// yields just the item title and no stream text. With a song title the dialog title reads
		// the item title, a blank line and the song, and the stream text lists status, listeners,
		// peak, maximum and bitrate one per line.
		if (shoutcastInfo != null
				&& shoutcastInfo != ShoutcastInfo.empty()) {
			String newLine = System
					.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? (audioItem.title
					+ newLine + newLine + shoutcastInfo
					.getSongTitle())
					: audioItem.title;
			shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newLine
					+ getString(
							R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.currentListeners),
							Integer.valueOf(shoutcastInfo.uniqueListeners))
					+ newLine
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(shoutcastInfo.peakListeners))
					+ newLine
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(shoutcastInfo.maxListeners))
					+ newLine
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(shoutcastInfo.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// A null info, passed for ordinary files, keeps the artist, album and year already stored
		// by the metadata callback.
		if (shoutcastInfo != null) {
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
		}
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once, so it is no longer saved, then posts the UI work: removing
	 * progress dialog 3, filling the fields, resetting the scroll and showing dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem,
			final ShoutcastInfo shoutcastInfo) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewFailureUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the fetch
	 * progress; cancelling it stops the task and removes the dialog, so the next showDialog(3)
	 * builds and prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For 2 it fills each section, hiding a heading, divider and text
	 * whose value is empty; for 3 it starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
            /*
			 * Fill the track info dialog with the current values.
             */
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);

					if (titleView != null) {
						titleView
								.setText(trackInfoTitle != null
										&& trackInfoTitle.length() > 0 ? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll runs after the restored text has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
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
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (dialogId == 3) {
			// Live streams go through Shoutcast unless the same URI failed last time, in which
			// case empty info is shown straight away. Other tracks read file metadata: assets
			// through a file descriptor, other URIs through FetchTrackInfoTask. A null
			// trackInfoItem closes the dialog with an error toast.
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewFailureUrl(audioItem.uri)) {
						trackInfoItem = audioItem;
						final FetchShoutcastTask.FetchShoutcastListener shoutcastInfoTaskCallback = new FetchShoutcastTask.FetchShoutcastListener() {
							@Override
							@SuppressWarnings("rawtypes")
							public void onGetShoutcastInfo(String url,
									ShoutcastInfo info) {
								trackInfoTask = null;
								ShoutcastInfo shoutcastInfo;

								// A null answer counts as a failure: the URI is remembered in
								// lastBadHtml and empty info is shown.
								if (info == null) {
									shoutcastInfo = ShoutcastInfo.empty();
									lastBadHtml = audioItem.uri;
								} else {
									shoutcastInfo = info;
								}

								showTrackInfo(audioItem, shoutcastInfo);
							}
						};
						FetchShoutcastTask fetchShoutcastTask = new FetchShoutcastTask(
								shoutcastInfoTaskCallback);
						trackInfoTask = fetchShoutcastTask;
						fetchShoutcastTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;
					final TrackInfoTask.TrackInfoListener audioTrackInfoTaskCallback = new TrackInfoTask.TrackInfoListener() {
						@Override
						@SuppressWarnings("rawtypes")
						public void onGetTrackInfo(String title, String artist,
								String album, String year, String description) {
							trackInfoTask = null;
							// The file's metadata (null when it has none or cannot be read) gives
							// artist, album and year; title and description stay the item's.
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							showTrackInfo(audioItem, null);
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								audioTrackInfoTaskCallback);
						trackInfoTask = assetInfoTask;

						try {
							String uriString = audioItem.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;

							// The playlist folder is prefixed to the asset path, for example
							// "music" and "a.mp3" give "music/a.mp3". A null or empty folder
							// leaves the URI as it is, as does a dialog restored while the
							// playlist still loads.
							if (playlistFolder != null && !playlistFolder.isEmpty()) {
								uriString = playlistFolder + "/" + uriString;
							}

							// An asset that cannot be opened makes openFd throw IOException; the
							// catch clears the fetch state and replaces the progress dialog with
							// an error toast.
							assetInfoTask.execute(getAssets().openFd(uriString));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(
												Audio445615.this,
												R.string.error_getting_track_title,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FetchTrackInfoTask fetchTrackInfoTask = new FetchTrackInfoTask(
								audioTrackInfoTaskCallback);
						trackInfoTask = fetchTrackInfoTask;
						fetchTrackInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio445615.this,
									R.string.error_getting_track_title,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
}
