/*
 * Shows a list of audio tracks, drives playback through a bound AudioService, and shows per-track
 * metadata in dialogs. In onCreate the playlist is either built straight from resource arrays or
 * requested from the Audio154712_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a synced service playlist and a refreshed
 * adapter. onStart binds the player service and registers the local receivers, and onStop saves,
 * unbinds and unregisters them, so the activity only follows the player while it is started.
 * Button and menu commands go to the service as intents, and state comes back through
 * AudioServiceReceiver broadcasts and a one-second progress runnable. Shuffle and repeat modes
 * live in a named preferences file by enum name, while ringtone, notification and alarm requests
 * pass through write-settings and storage permission steps keyed by pendingRequestCode and
 * pendingTrackIndex.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener for the control buttons and as row click and context menu listener for
 * the PlaylistAdapter it creates in refreshAdapter.
 */
public class Audio154712 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeColors, and the share actions use it
	 * to build a fallback label when no song text is available.
	 */
	int accentColor = -1;

	/**
	 * Texts for the track info dialog (id 2), written by setTrackInfo, read by onPrepareDialog and
	 * carried through the instance state bundle so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's ScrollView; captured in onSaveInstanceState, reapplied by a
	 * posted runnable in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose metadata lookup is under way behind progress dialog 3; non-null means a lookup is
	 * pending, and it is saved as a parcelable so onCreate can tell a lookup was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared once results reach showTrackInfo.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Compared with a live stream uri in isTrackChanged; when they are equal, dialog 3 skips the
	 * stream lookup and shows the item with an empty result. Persisted under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is up; its OK and cancel handlers clear it, and onPrepareDialog fills
	 * the dialog's views only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * whichever of the service connection or refreshAdapter first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set only on a fresh launch that did not come from the notification; when no explicit track
	 * is given, track 0 is played if the service is idle.
	 */
	private boolean autoPlayOnStart;
	private Playlist playlist;
	/**
	 * True when the track list comes through the playlist manager service rather than being built
	 * inline; it decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Together with pendingTrackIndex, remembers the ringtone type code (1 ringtone, 2
	 * notification, 3 alarm) and the track across the settings screen and permission prompt; -1
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private boolean refreshNeeded;  // Has Refresh menu item
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts only; the receivers below are registered in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it once the menu is built.
	 */
	private boolean progressWanted;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a non-configuration instance is handed over and cleared in onPause.
	 */
	private boolean retained;
	private TextView trackTitleView;
	/**
	 * Last text put into the track title, kept even when the view is missing so it survives
	 * recreation; several branches compare it with the no_track string before overwriting it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * serviceBindRequested stops a second bindService while a bind is still pending; both flags
	 * are cleared when onStop unbinds.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Taken from the binder's serviceRef when the connection comes up; while it is null most
	 * playback controls do nothing.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * When this is null, download and delete requests are sent to AudioCacheService as intents
	 * instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheHandle;
	private PlayerType streamMode = PlayerType.STREAM;


	/**
	 * These flags gate which context menu and toolbar entries are offered and which context
	 * selections are acted on.
	 */
	private static boolean defaultEnabled = true;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * One Toast is reused so a quick run of mode changes replaces the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting colours used until applyThemeColors resolves the toolbar theme's colours.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	protected LinearLayoutManager layoutManager;
	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityState hostHelper = new AndromoActivity.ActivityState();
	/**
	 * Inflated in onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio154712_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases the type name and adds a suffix, giving "audio_event".
	 */
	private static String analyticsEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources	res = getResources();
		return		res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return		false;
	}

	@Override
	protected boolean isDetailActivity() {
		return	false;
	}

	/**
	 * Delegates to the shared ActivityState with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return	hostHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return		true;
	}

	/**
	 * -1 means no swatch, so the controls bar keeps its colour; the theme colours are reapplied
	 * either way, and a detailsColor of -1 makes applyThemeColors resolve them from the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int newSwatchColor, int detailsColor){
		if (newSwatchColor != -1) {
			toolbarColor = newSwatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(detailsColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reloads the content ad into the same frame used in onCreate once delayed ad loading is
	 * triggered.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(Audio154712.this, adFrame);
	}

	/**
	 * Builds the share text as title followed by the present parts of artist, album and year in
	 * brackets. For example, title "Song", artist "Ann", no album and year "1999" gives "Song
	 * (Ann, 1999)"; remote items then get their uri after a space.
	 */
	private String listeningTo(AudioItem audioItem) {
		String song = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean	haveArtist = false,
						haveAlbum = false,
						haveYear = false;
				String artist = audioItem.artist;
				if (artist != null && artist.length() > 0)
					haveArtist = true;
				String album = audioItem.album;
				if (album != null && album.length() > 0)
					haveAlbum = true;
				String year = audioItem.year;
				if (year != null  && year.length() > 0)
					haveYear = true;
				// The bracket opens only when at least one of the three parts exists, and the
				// matching test below closes it.
				if (haveArtist || haveAlbum || haveYear)
					song = title + " (";
				else
					song = title;
				if (haveArtist) {
					song += artist;
					if (haveAlbum)
						song += ", " + album;
					if (haveYear)
						song += ", " + year;
				} else if (haveAlbum) {
					song += album;
					if (haveYear)
						song += ", " + year;
				} else if (haveYear)
					song += year;
				if (haveArtist || haveAlbum || haveYear)
					song += ")";
				if (audioItem.isRemote()) {
					if (song.length() > 0)
						song += " ";
					song += audioItem.uri;
				}
			} else {
				// With no title, the uri alone is used, and it stays empty when the uri is also
				// missing.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					song = audioItem.uri;
			}
		}
		return		getString(R.string.listening_to, song);
	}

	/**
	 * Request code 50 is the return from the system write-settings screen: if writing is now
	 * allowed and a request was pending, the flow continues to the storage permission; otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestSavePermission(pendingRequestCode, pendingTrackIndex);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				 break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id; the transport buttons send intents to the service's own actions,
	 * while prev and next fall back to moving the local playlist cursor when the service is
	 * playing some other list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int	viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// The service gets this playlist and a start position of 0 before the play
					// intent, so it plays from the beginning of the chosen track in this list.
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on another playlist only the local cursor moves and the list
				// is redrawn, leaving that other playback untouched.
				if (isServiceOnThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
			  	} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
				  	} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				  	}
			  	}
			} else if (viewId == R.id.next) {
				if (isServiceOnThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, each with a toast naming the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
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
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Called by PlaylistAdapter.ContextMenuListener implementation
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem	audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// The group id carries the action and the item id carries the track position;
			// onContextItemSelected reads both back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices that report a phone type.
		if (showRingtoneMenu && isPhoneCapable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (showNotificationMenu)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Each handled group returns true even when its feature flag is off, so a disabled selection
	 * is consumed instead of reaching the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 does not name a track, so the selection goes to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// Ringtone, notification and alarm all need write-settings access first; without it
			// the user is asked to grant it and the request is resumed in onActivityResult.
			case 1: // Ringtone
				if (showRingtoneMenu) {
					if (canWriteSettings())
						requestSavePermission(1, index);
					else
						requestWriteSettings(1, index);
					return true;
				}
				return true;
			case 2: // Notification
				if (showNotificationMenu) {
					if (canWriteSettings())
						requestSavePermission(2, index);
					else
						requestWriteSettings(2, index);
					return true;
				}
				return true;
			case 3: // Alarm
				if (showAlarmMenu) {
					if (canWriteSettings())
						requestSavePermission(3, index);
					else
						requestWriteSettings(3, index);
					return true;
				}
				return true;
			case 4: //Share
				if (showShareMenu) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String song = listeningTo(item2);
							if (song.length() == 0)
								song = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, song);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null)
						startActivity(shareIntent);
					return true;
				}
				return true;
			case 6: // Track info
				if (playlist != null) {
					AudioItem single = playlist.getItem(index);
					if (single != null) {
						single.type.isLiveStream();
						pendingItem = single;
						showDialog(3);
					}
				}
				return true;
			// Downloads the track and asks the cache to start playback afterwards; live streams
			// and items that are not downloadable are skipped.
			case 11: //Download with Play
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							// Fresh request codes keep each PendingIntent from matching an earlier
							// one built from an equal intent, which with flags 0 would hand back
							// the earlier extras.
							int requestCode = IdGenerator.next();
							Playlist cachePlaylist = playlist;
							String title = cacheItem.title;
							Intent play = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, this, AudioService.class);
							play.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
							play.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
							if (cachePlaylist != null)
								play.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", cachePlaylist.id);
							play.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154712_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								play.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
							Intent playlistManagerIntent = Audio154712_PlaylistManager.createLoadIntent(this, "Audio154712_playlist.json");
							// A nested PendingIntent lets the player reload this screen's saved
							// playlist file when it starts from the download.
							play.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, play, 0);
							if (playIntent != null) {
								// A bound cache service takes the request directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY carries the same play intent.
								if (audioCacheService != null) {
									audioCacheService.download(cacheItem.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheItem.uri);
									downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				return true;
			// Plain download with no playback afterwards, under the same downloadable and not-live
			// checks.
			case 12: //Download
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(cacheItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; with no binding the selection is consumed
			// and nothing else happens.
			case 13: //Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
						return true;
					}
				}
				return true;
			case 14: // Play
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 15:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the current track of the service's playlist;
			// autostart is switched off first so the service does not resume on its own.
			case 16:  // Pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			// For the service's current track the player also seeks to 0; in both cases the saved
			// progress for the uri is reset through the cache service and the list is redrawn to
			// show it.
			case 18: // Reset
				if (audioService != null && playlist != null) {
					// True only when the service is on this playlist and the row is its current
					// track.
					boolean handledByService = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean refreshNeeded2 = false;
					if (handledByService) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						refreshNeeded2 = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							refreshNeeded2 = true;
						}
					}
					if (refreshNeeded2) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			// Deletes the cached copy of the track, directly or with a DELETE intent when the
			// cache service is not bound.
			case 19: //Delete
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(cacheItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				return true;

		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The controls stub is inflated before any button lookups so they can find the views, and
	 * saved state is read before deciding how to load the playlist so pending lookups and dialogs
	 * change that choice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio154712_activity_title);

		// The stub's layout is swapped for the controls layout; NO_ID keeps the inflated root's
		// own id instead of giving it the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// The play and pause fields may already be set, so they are only looked up when null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// Resolved once; a later onCreate on the same instance keeps the earlier value.
		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);

		boolean gettingMetadata = false;

		// Restores the track-info texts, the title and the menu flags; a saved pendingItem means a
		// lookup was in progress when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingMetadata = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean	viaNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			viaNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Restored activities and launches from the notification do not auto-play.
		autoPlayOnStart = savedInstanceState == null && !viaNotification;
		// While the manager is already loading, a second load is not started; the pending
		// broadcast will deliver the playlist.
		if (!Audio154712_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio154712_track_types, R.array.Audio154712_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;  // Show the refresh menu item
				// A saved playlist file is accepted if it is at most one day old (86,400,000 ms);
				// with a track info dialog showing or pending, 0 is passed instead.
				loadPlaylist(!(showingTrackInfo || gettingMetadata) ? TimeUnit.DAYS.toMillis(1) : 0);
			} else {
				// Non-expandable lists are built right away from the four resource arrays, and the
				// stored shuffle and repeat modes are applied.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio154712/playlist_623573_341420_154712";

				builder = builder.fromResources(this, R.array.Audio154712_track_files, R.array.Audio154712_track_titles, R.array.Audio154712_track_descriptions, R.array.Audio154712_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed from the resource arrays; after recreation
			// the restored values are kept.
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio154712_track_types, R.array.Audio154712_track_files);
				playlistExpandable = refreshNeeded;
			}
			// If the manager is expanding, the refresh item shows progress or records that it
			// should once the menu exists.
			if (Audio154712_PlaylistManager.isExpanding(this))
				updateRefreshMenu();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(Audio154712.this, adFrame);

		// Records the display's rotation at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 shows the track info; its contents are filled in onPrepareDialog each time
			// it is shown.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag on OK and on cancel keeps a recreated activity
							// from reopening the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			}
			// Dialog 3 is the indeterminate progress shown while onPrepareDialog runs the metadata
			// lookup.
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling stops the task, forgets the item and removes the dialog so it
						// is built fresh next time.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With showShareAction set, the share entry sits in the toolbar with its icon; otherwise
		// it is removed.
		if (showShareAction) {
			MenuItem issue = menu.findItem(R.id.share);
			if (issue != null) {
				issue.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (issue != null) {
					issue.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					issue.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a progress request that arrived
		// before the menu is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted)
				updateRefreshMenu();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands over to the superclass's three-argument overload with the already inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any lookup and drops references to the item and the service before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false so the superclass also sees them; repeat items are handled
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false; // Do normal handling, too
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false; // Do normal handling, too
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The list position and current track are saved before the manager re-expands the
			// playlist.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Prefers the service's now-playing text unless it is the no_track text, adding the
			// uri for remote items, and falls back to the current playlist item and then to the
			// accent label.
			case R.id.share: {
				String song = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						song = getString(R.string.listening_to, title);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (song.length() > 0)
							song += " ";
						song += current.uri;
					}
				} else if (playlist != null) {
					// -1 means the playlist has no current track, so the text stays empty.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
						song = listeningTo(playlist.getCurrentItem());
				}
				String shareText;
				// An empty song text is replaced by the listening-to text built from the accent
				// colour's label, so something is always shared.
				if (song.length() == 0)
					shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
				else
					shareText = song;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the list position and current track even if the activity is not resumed
	 * again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retained = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// The views are touched only while the dialog is meant to be showing and its
				// layout has been inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView	titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					// Each section, artist, album, year, shoutcast and description, shows its
					// heading, divider and text only when its string is non-empty, and is GONE
					// otherwise.
					View	artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
							artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading),
							albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
							yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
							shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading),
							descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is restored only when a description is shown, since only
							// that section is long enough to scroll.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout; ScrollView limits
								// scrollTo by its child's height, which is 0 before the child is
								// measured.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// pendingItem is kept until the result arrives so a recreation in between can
				// restart the lookup.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried by uri, unless the uri equals lastBadHtml, in which
					// case the dialog opens with an empty result.
					if (item.type.isLiveStream()) {
						if (isTrackChanged(item.uri)) {
							pendingItem = item;  // Don't clear pendingItem until we're done
							metadataTask = new StreamInfoTask(new Audio154712$16(this, item));
							((StreamInfoTask)metadataTask).execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;  // Don't clear pendingItem until we're done
						TrackInfoTask.Callback listener = new Audio154712$17(this, item);
						// Assets are read through a file descriptor opened by the AssetManager;
						// other items are looked up by uri.
						if (item.isAsset()) {
							metadataTask = new AssetInfoTask(listener);
							try {
								String uri = item.uri;
								// A playlist folder prefixes the asset path: folder "audio" with
								// uri "a.mp3" opens "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								AssetManager assets = getAssets();
								((AssetInfoTask)metadataTask).execute(new AssetFileDescriptor[]{assets.openFd(uri)});
							} catch (IOException e) {
								// When the asset cannot be opened the lookup is abandoned and a
								// runnable built with the item is posted to the UI handler.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (uiHandler != null)
									uiHandler.post(new Audio154712$18(this, item));
							}
						} else {
							// Items that are neither live streams nor assets go to the cache
							// lookup, which gets the uri as its only argument.
							metadataTask = new CacheInfoTask(listener);
							((CacheInfoTask)metadataTask).execute(new String[]{item.uri});
						}
					}
				} else if (uiHandler != null) {
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed on the next loop pass, and the toast says so.
					uiHandler.post(new Audio154712$19(this));
				}
				break;
			default:
				break;
		}
	}

	// The helper files Audio154712$16 to $18 reach the screen through these.
	static void showTrackInfo(Audio154712 audio, AudioItem item, DownloadResult result) {
		// The instance method is private, so this static entry point forwards to it.
		audio.showTrackInfo(item, result);
	}

	/** Forgets the lookup that has ended. */
	static void resetTrackInfo(Audio154712 audio) {
		// Clearing both fields also keeps onSaveInstanceState from saving an item whose lookup has
		// ended.
		audio.metadataTask = null;
		audio.pendingItem = null;
	}

	/** Redraws the track list. */
	static void updateTrackInfoViews(Audio154712 audio) {
		if (audio.recyclerView != null && audio.recyclerView.getAdapter() != null)
			audio.recyclerView.getAdapter().notifyDataSetChanged();
	}

	/** New track info opens scrolled to the top. */
	static void prepareTrackInfoDialog(Audio154712 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Fills the dialog texts from the item and, for a real result, from the stream statistics;
	 * artist, album and year are always blanked, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		// Any result other than the empty one adds the stream status, current and unique
		// listeners, peak, maximum and bitrate, each on its own line.
		if (result != null && result != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line, giving "Item title", an empty
			// line, then the song title.
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Cleared at once, before the UI work is posted, so a save in between does not restore a
		// finished lookup.
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			// The dialog work is posted to the UI handler so it runs on the main thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					// The flag is set before showDialog because onPrepareDialog fills the views
					// only while it is true.
					showingTrackInfo = true;
					showDialog(2);
					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubMenu = shuffleMenuItem != null ? shuffleMenuItem.getSubMenu() : null;
		if (shuffleSubMenu != null) {
			MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
			if (shuffleItem != null)
				shuffleItem.setChecked(true);
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubMenu = repeatMenuItem != null ? repeatMenuItem.getSubMenu() : null;
		if (repeatSubMenu != null) {
			// Any mode other than ONE_TRACK or ALL_TRACKS leaves the OFF entry checked.
			Playlist.RepeatMode mode = getRepeatMode();
			int repeatModeItem = R.id.repeat_mode_off;
			switch (mode) {
				case ONE_TRACK:
					repeatModeItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItem = R.id.repeat_mode_all;
					break;
			}
			MenuItem repeatItem = repeatSubMenu.findItem(repeatModeItem);
			if (repeatItem != null)
				repeatItem.setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a non-configuration instance was handed over; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 match the ringtone, notification and alarm groups; a grant applies that
	 * type to the pending track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reached by every request code, including those handled by the superclass, so the pending
		// request is always dropped.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For manager-backed playlists the saved status decides the work: EXPANDED re-expands from
	 * resources, and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio154712_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending item is saved, so a missing key on restore means no lookup was running.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog so rotation keeps the reader's place in a
		// long description.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isTrackChanged(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Needs the bound cache service to map a cache file name to a path; empty or null names count
	 * as not on disk.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start so a changed player-type preference is picked up.
		streamMode = PodcastPreferences.getPlayerType(this);

	    // The START intent with BIND_AUTO_CREATE creates the service if needed; the flag blocks a
	    // second bind while the first is pending.
	    if (!serviceBound && !serviceBindRequested) {
		    serviceBindRequested = true;
		    Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Each receiver is registered only if its field is null, so a repeated onStart does not
	    // register it twice.
	    if (audioReceiver == null) {
		    IntentFilter filters = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
		    filters.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null)
		        broadcastManager.registerReceiver(audioReceiver, filters);
	    }

	    if (ringtoneReceiver == null) {
		    IntentFilter filters = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
		    filters.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
		        broadcastManager.registerReceiver(ringtoneReceiver, filters);
	    }

	    if (playlistReceiver == null) {
		    IntentFilter filters = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filters.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.ERROR");
		    filters.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
		        broadcastManager.registerReceiver(playlistReceiver, filters);
	    }

		// Before the service connects this shows the idle "no track" state; the connection
		// callback refreshes it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio154712_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Only a completed binding is undone; both flags are cleared so the next onStart binds
		// again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
	    if (audioReceiver != null) {
	        broadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
	    }
	    if (ringtoneReceiver != null) {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
	        broadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
	    }
		// Nulling the seek bar stops progressRunnable from rescheduling, and both views are looked
		// up again on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder exposes the service through serviceRef, whose get() can yield null, so
			// later code checks audioService.
			ServiceBinder iBinderService = (ServiceBinder)iBinder;
			audioService = (AudioService)iBinderService.serviceRef.get();
			serviceBound = true;
			// Refreshed first so the controls match the service before the playlists are
			// reconciled.
			refreshPlaybackUi();
			if (audioService != null && isServiceOnThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks takes this playlist without autostart; a service
				// already on a matching playlist is kept, and the activity adopts the service's
				// instance so both share one cursor and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
					}
				}

				// Auto-play happens only when the service is stopped or paused on a different
				// playlist; a track playing, or paused on this list, is never restarted.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track from the intent takes priority over playing track 0; either
				// request is used up after one attempt, even if playback was not started.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the stored service reference stays.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder iBinderService = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)iBinderService.serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, and this screen's own cache file is then
			// merged into it.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio154712_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * The playlist is published to the manager's static slot before the SAVE intent starts, so the
	 * service finds it there.
	 */
	private void savePlaylist() {
		Intent playlistCative = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.action.SAVE", null, this, Audio154712_PlaylistManager.class);
		playlistCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154712_playlist.json");
		Audio154712_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistCative);
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist does not match the new one, the method returns without
		// handing it over, so unrelated playback is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// Index mapping is needed only when the service holds something other than the
				// activity's current playlist.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.matches(newPlaylist))
						return;
					// The service's index is kept if it still points at the item the service is
					// playing; otherwise the item is searched in the new list, first as an item
					// and then by uri.
					int serviceTrackIndex = oldPlaylist.getCurrentIndex();
					// For example, if the service is playing X, which moved from index 3 to index
					// 5 in the new list, the new list's current index becomes 5.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
							if (serviceTrackIndex == -1)
								serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
						} else {
							serviceTrackIndex = -1;
						}
					}
					// A search that finds nothing leaves -1, which is not a valid index, so the
					// new list keeps its own current index.
					if (newPlaylist.isValidIndex(serviceTrackIndex))
						newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
				// Carries the player's state over so the rows show the right playing or paused
				// marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void refreshAdapter() {
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio154712));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Restores the scroll position that savePlaybackState stored under "listIndex".
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// The same one-shot auto-play as the service connection, since either the playlist or the
		// service can be ready last.
		if (playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean onThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !onThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean onThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !onThisPlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * The adapter is asked for the item at the index; without an item or a service nothing is
	 * played.
	 */
	private void playTrack(int index) {
		if (playlist != null)
  			playlist.setCurrentIndex(index);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem metadata = null;
		if (adapter != null)
			metadata = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
		// Autostart is switched off and the start position reset so the explicit PLAY intent
		// decides what plays.
		if (metadata != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
			startService(play);
			// Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
			// service's now-playing text.
			trackTitleView = null;
			// If the service is not bound yet, the same PLAY intent is used to bind, and the
			// connection callback refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
		    } else {
			    refreshPlaybackUi();
			}
	    }
	}

	/**
	 * Resets the controls to the idle state when the service is missing or on another playlist;
	 * otherwise copies duration, position and title from the service.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServiceOnThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					String timeText;
					// -1 means the position is unknown and is shown as 0:00; the duration below is
					// handled the same way.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						timeText = TimeFormatter.format(totalTime);
					else
						timeText = "0:00";
					setTotalTime(timeText);
					// While playing, progressRunnable is scheduled one second out and then keeps
					// itself going.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, TimeUnit.SECONDS.toMillis(1));
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service is on this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServiceOnThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stops the blinker and forces the time visible, because the blinker may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the seek bar and time each second and reposts itself only while the service is
	 * playing; a null seek bar or service ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				String timeText;
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					timeText = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(seekPosition);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Each blinker tick flips the current-time view between visible and invisible; uiToggle holds
	 * the next state.
	 */
	private boolean uiToggle = false;
	private final android.os.Handler uiHandler = new android.os.Handler();
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(uiToggle ? View.VISIBLE : View.INVISIBLE);
				uiToggle = !uiToggle;
			}
		}

	});

	/**
	 * statusText is updated even when the view cannot be found, so the title can be reapplied
	 * after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);

	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Stores the first fully visible row, -1 becoming 0, plus the player state name and current
	 * track in the activity's own preferences; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the activity
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Exactly one of play and pause is visible; pause appears only when playing is reported and
	 * the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean newPlaying) {
		boolean playing = newPlaying && isServiceOnThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The gate most UI updates use: a service and a playlist exist, and the playlist matches the
	 * service's.
	 */
	private boolean isServiceOnThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Collapses the refresh action view and clears any deferred progress request.
	 */
	private void hideRefresh() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWanted = false;
	}

	/**
	 * -1 takes the foreground colour of the toolbar theme; any other value is used directly.
	 */
	private void applyThemeColors(int newThemeColor) {
		if (newThemeColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = newThemeColor;
		}

		// tintColor is the theme's inactive variant of themeColor, used for the shuffle and repeat
		// indicators when those modes are off.
		tintColor = themeColor;
		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(themeColor);

		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentTextView != null)
			timeCurrentTextView.setTextColor(themeColor);

		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
			prevImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
			nextImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(themeColor);
	}

	/**
	 * Applies the playlist manager's results: loaded and expanded playlists replace the current
	 * one, and a file that could not be loaded leads to a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the swap: the service follows the new list only if it had none
				// or was on the old one.
				boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The stored repeat and shuffle modes override those carried by the loaded
				// playlist.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio154712_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager.
					savePlaylist();
					if (notifyService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if(audioService != null && isServiceOnThisPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the saved file could not be loaded, the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, without the save, since the expand request
				// asked the manager to save after expanding.
				boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio154712_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (notifyService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Ends the refresh progress whether or not a playlist came back.
				hideRefresh();
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra is parsed as a PlaylistStatus name; only an expansion error
					// changes the UI, by ending the refresh progress.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors broadcasts from the player service into the controls, but only while the service is
	 * on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isServiceOnThisPlaylist())
				return;
			if("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
				intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// Stopped resets the seek bar and time, hides pause and blinking, and blanks
					// the title unless it already shows the no_track text.
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused starts the blinker on the current time; Playing and Preparing stop
					// it.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					// Preparing shows the new title and the pause button before playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}
				// Every state change redraws the list so the rows' playing markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String	nowPlayingText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track text; a text that arrives while the service is
				// stopped blanks the title unless it already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			} else if("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {

			} else if("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Sends the resource array ids to the manager for expansion; the result arrives later as
	 * PLAYLIST_EXPANDED or an error broadcast.
	 */
	private void expandPlaylist() {
		Intent expandCative = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio154712_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Audio154712/playlist_623573_341420_154712";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// This local shadows the field: the built playlist goes only to the manager's slot, and
		// the field changes when the expanded broadcast arrives.
		Playlist playlist = builder.build();
		Audio154712_PlaylistManager.setCurrentPlaylist(playlist);

		expandCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154712_track_files);
		expandCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154712_track_titles);
		expandCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154712_track_descriptions);
		expandCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154712_track_types);
		expandCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154712_playlist.json");
		expandCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandCative);

		// Shows refresh progress, or defers it until the menu exists.
		updateRefreshMenu();
	}

	/**
	 * Expands the refresh item when it exists; otherwise progressWanted is set so
	 * onCreateOptionsMenu can expand it later.
	 */
	private void updateRefreshMenu() {
		boolean wantProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			wantProgress = false;
		}
		progressWanted = wantProgress;
	}

	/**
	 * Sets the mode on the local and service playlists and stores it by name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only if its order differs from the local one; when both
			// are the same instance, the local shuffle has already reordered it.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The mode is stored by enum name, with SEQUENTIAL as the default when nothing is stored yet.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));  // Stored by name
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE is drawn in the full theme colour; every other mode uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the name
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;
		updateRepeatIcon(newRepeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());  // Stored by name
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the mode stored by setRepeatMode; with nothing stored the result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));  // Stored by name
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * ONE_TRACK gets the repeat-one icon, ONE_TRACK and ALL_TRACKS use the theme colour, and OFF
	 * uses the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch(mode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; the answer comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadCative = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154712.PlaylistManager.action.LOAD", null, this, Audio154712_PlaylistManager.class);

		loadCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154712_playlist.json");
		// The maximum age lets the manager treat an older file as not loaded.
		loadCative.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(loadCative);
	}

	/**
	 * Empty or null messages are ignored; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);  // Settings.System.canWrite() was added in M
	}

	/**
	 * Stores the pending request, then asks for confirmation before opening the system
	 * write-settings screen; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User says to proceed
								Intent permission = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this package only.
								permission.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(permission, 50);   // Result arrives in onActivityResult(), above
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Stores the pending request, then either sets the sound at once when storage permission is
	 * granted or asks for it, with a rationale dialog first when the platform suggests one.
	 */
	private void requestSavePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if(ContextCompat.checkSelfPermission(Audio154712.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Confirming asks for the permission with the stored request code, so
				// onRequestPermissionsResult can map it back to the sound type.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// User says to proceed
										ActivityCompat.requestPermissions(Audio154712.this,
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

						},new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio154712.this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; the pending
			// request is cleared afterwards.
			switch(requestCode) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
	}

	/**
	 * Filled with the display rotation in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * A missing TelephonyManager counts as phone capable; only an explicit PHONE_TYPE_NONE rules
	 * out ringtones.
	 */
	private boolean isPhoneCapable() {
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return  telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a valid index and an item that is not a live stream; the
	 * work itself is done by SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
	 							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else {
						// On a device without a phone only the ringtone type is refused;
						// notification and alarm sounds still go ahead.
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws.
	 */
	private String ringtoneTypeName(int type) {
		int typeString;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeString);
	}

	/**
	 * Reconciles cache records with files on disk and with the player's state in the background,
	 * and redraws the list afterwards if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio154712 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			// Becomes true on any record update so onPostExecute knows whether to redraw.
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheOfflineSetting = CacheSettings.isCacheEnabled();
				boolean autoCacheSetting = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean onThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem serviceItem = onThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int l = activity.playlist.size();
					for(int i = 0; i < l && !isCancelled(); i ++) {
						AudioItem currentItem = activity.playlist.getItem(i);
						if (currentItem != null) {
							String uri = currentItem.uri;
							boolean	playerItem = currentItem.isSameAs(serviceItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded is unmarked when offline caching is
								// off or its file is gone.
								if (cacheItem.downloaded) {
									if (!(cacheOfflineSetting && activity.isCachedFileOnDisk(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
								    }
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record without the flag gets the flag if its
									// file is on disk, and otherwise falls back to NONE.
									if (cacheOfflineSetting && activity.isCachedFileOnDisk(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState itemStatus = cacheItem.state;
								// With auto-download on, queued items start downloading if they
								// are downloadable and not live.
								if (autoCacheSetting && itemStatus == CacheItem.CacheState.QUEUED) {
									if (currentItem.isDownloadable() && !currentItem.type.isLiveStream())
										activity.audioCacheService.startDownload(currentItem.uri);
								} else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
									// A record still marked playing or streaming is set to STOPPED
									// unless it belongs to the service's current item on this
									// playlist.
									if (!onThisPlaylist || !playerItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
							    }
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (playerItem && onThisPlaylist) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player service only the file-on-disk checks run.
					int l = activity.playlist.size();
					for(int i = 0; i < l && !isCancelled(); i ++) {
						AudioItem currentItem = activity.playlist.getItem(i);
						if (currentItem != null) {
							String uri = currentItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(cacheOfflineSetting && activity.isCachedFileOnDisk(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheOfflineSetting && activity.isCachedFileOnDisk(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object object) {
			Boolean changed = (Boolean)object;
			if(!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
