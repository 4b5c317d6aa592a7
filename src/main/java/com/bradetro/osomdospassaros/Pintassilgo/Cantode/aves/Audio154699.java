/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it action intents while following its state
 * through local broadcasts. The playlist is either built at once from resource arrays or, when
 * those arrays are expandable, loaded or expanded by the playlist manager service, which hands the
 * result back through a static slot and a broadcast handled by PlaylistManagerReceiver. Row
 * context menus set a track as ringtone, notification or alarm sound through a chain of
 * write-settings and storage permission steps, share it, manage its cached download, or fetch its
 * metadata into a track info dialog. Shuffle and repeat modes live in shared preferences and are
 * copied onto both this screen's playlist and the service's. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and saves the playlist, so the playback
 * fields are only live between the two.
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
import android.support.v7.app.AlertDialog;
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

/**
 * Listens for its own transport buttons through onClick and for list rows through the adapter's
 * item click and context menu callbacks, so the adapter built in setupList receives this activity
 * as both listeners.
 */
public class Audio154699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * set-sound flow. It is kept apart from the codes 1 to 3 used for the storage permission
	 * request.
	 */
	private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each receiver field is set in onStart and cleared in onStop; a null value tells onStart to
	 * register a fresh receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private int toolbarColor;

	/**
	 * Obtained first thing in onCreate; onStart and onStop register and unregister every receiver
	 * through it, so they only see broadcasts sent inside this process.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set when playbackConnection connects; onStop unbinds without clearing it, and it is set to
	 * null only in onDestroy, so most methods check it or call isPlayingPlaylist before use.
	 */
	private AudioService audioService;

	/**
	 * Static, so every instance of this screen shares it; only isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();

	/**
	 * The playlist shown in the list. onCreate builds it from resources, PlaylistManagerReceiver
	 * replaces it with the loaded or expanded one, and onServiceConnected swaps it for the
	 * service's own instance when both match.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Last text given to setTrackTitle, kept even when the title view isn't found. Several
	 * handlers compare it with the no_track string to decide whether a title may be replaced or
	 * cleared, and it is saved across recreation.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private boolean timeVisible = false;

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The flag is read before it is flipped: starting from false the first tick hides
				// the time, the second shows it, and so on until resetTimeBlink stops the blinker
				// and forces the view visible.
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * True when the track arrays hold entries the playlist manager must expand; this decides
	 * between loading through the manager and building the playlist directly, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records that the refresh spinner was asked for while no refresh menu item existed yet;
	 * onCreateOptionsMenu starts the animation once the item is found. Saved across recreation.
	 */
	private boolean refreshAnimating;

	/**
	 * Whether the options menu keeps its refresh entry; onCreate sets it only when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed,
	 * and put back to -1, the first time both the playlist and the service are present, whether or
	 * not the track actually starts.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that didn't come from a notification; asks for track 0 to start
	 * once the service is bound, provided the service is stopped or paused on another playlist.
	 */
	private boolean autoPlayPending;

	private static boolean enabledFlag = true;

	/**
	 * True while the track info dialog is up; saved so a recreated screen keeps the dialog state
	 * and passes a zero age limit when loading the playlist file.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info text; captured in onSaveInstanceState and applied again
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Track info texts: showTrackInfo fills them, onPrepareDialog turns each non-empty one into a
	 * visible section, and all of them are saved and restored with the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info is being fetched. Non-null means the progress dialog has work to do; it is
	 * saved as a parcelable so the fetch can start again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * screen can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Value reported by a failed stream metadata fetch. isNewHtml compares track URIs against it,
	 * and a stream whose URI equals it is shown without fetching again. Declared volatile, so a
	 * write from any thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Read from the podcast preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint for enabled controls; the initial literal is replaced by applyColors, which onCreate
	 * calls with -1.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off, derived from activeColor
	 * in applyColors.
	 */
	private int inactiveColor = -536870913;
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme accent, and the share text uses
	 * it for its fallback label.
	 */
	int accentColor = -1;

	/**
	 * Pending sound request, carried across the asynchronous permission dialog, the settings
	 * screen and the permission callback: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 * permissionTrackIndex holds the row it applies to, and every way the flow ends puts both back
	 * to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * serviceBound turns true when playbackConnection connects; serviceStarted is set before each
	 * bindService call so onStart won't bind a second time while a connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Switches for the context menu entries; onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Cache service state: the bound service set by cacheConnection, the reconciliation task
	 * cancelled in onStop, and a pending task cleared when the cache service disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi pendingCacheTask;

	/**
	 * Builds the share line for one item: the title, then whichever of artist, album and year are
	 * non-empty in parentheses, then the URI for remote items. For title Song, artist A and year
	 * 1999 it yields Song (A, 1999); an item without a title uses its URI alone. The result goes
	 * through the listening_to format string, so a null item gives that format applied to an empty
	 * text.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					text += " (";

					if (haveArtist)
					{
						text += artist;

						if (haveAlbum)
							text += ", " + album;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveAlbum)
					{
						text += album;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveYear)
						text += year;

					text += ")";
				}

				// Remote items also carry their address, separated from the rest by one space.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
			}
		}

		return (getString(R.string.listening_to, text));
	}

	/**
	 * Second step of setting a sound, which needs external-storage write access. The code and row
	 * are stored first because the rationale dialog and onRequestPermissionsResult run later and
	 * read them from the fields. With access already granted it calls setTrackAsSound at once and
	 * clears the pending request.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the request is only made after the
			// user presses OK; pressing Cancel or dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response. After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio154699.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			}
			else
			{
				// The outcome comes back through onRequestPermissionsResult with the same request
				// code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Request codes map to sound types here and in onRequestPermissionsResult: 1 ringtone,
			// 2 notification, 3 alarm; any other code does nothing but still clears the pending
			// request.
			switch (requestCode)
			{
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Label of a RingtoneManager type used inside error messages; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Last step of setting a sound: checks, in order, that external storage is mounted, that a
	 * playlist exists, that the index is valid, that the item isn't a live stream and, for the
	 * ringtone type only, that the device has phone service. Each failed check shows a toast and
	 * stops; otherwise SetRingtoneService receives the item, the playlist folder and the type and
	 * does the work.
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			if (playlist != null)
			{
				// An invalid index, for example -1 left over from a finished request, gives a null
				// item and the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// -------------------------------------------------------------------------
					// It doesn't make sense to set the ringtone to a streaming audio channel,
					// as it is just for the current time

					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// -------------------------------------------------------------------------
					// We can't set the ringtone on a Wi-Fi only device.

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// hasPhoneService counts a missing telephony service as present, so only a
						// device reporting no phone type gets this toast.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist JSON. maxAge is passed through in
	 * milliseconds: onCreate and onRestart use 86,400,000 (24 × 60 × 60 × 1000, one day), and
	 * onCreate uses 0 while track info is shown or fetched. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.action.LOAD",
				null, this, Audio154699_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154699_playlist.json");
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields without showing anything. With stream metadata, the title gets
	 * the current song after a blank line and the shoutcast text lists online status, current and
	 * unique listeners, peak, maximum and bitrate on separate lines. DownloadResult.empty() is
	 * compared by reference, so only that exact instance counts as no metadata. Artist, album and
	 * year are cleared in both branches, which makes onPrepareDialog hide those sections.
	 */
	private void showTrackInfo(AudioItem item, DownloadResult result)
	{
		if (result != null && result != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			trackTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
			getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
			getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
			getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
			getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackTitle = item.title;
			trackShoutcast = "";
		}

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Finishes a metadata fetch. The loader and pending item are cleared first, so a later
	 * progress dialog cancel or state save doesn't act on the finished request. The rest is posted
	 * to the main handler, which swaps the progress dialog for the info dialog; showDialog
	 * triggers onPrepareDialog, which reads the fields showTrackInfo has just set.
	 */
	private void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
	{
		trackInfoLoader = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					showTrackInfo(item, result);
					// A newly shown dialog starts at the top; only a restored one keeps its
					// earlier scroll.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Brings the cache service's per-track records in line with the files on disk and with the
	 * playback state, off the main thread. It reads everything through the activity field, which
	 * must be set before execute, and returns whether any record changed so onPostExecute can
	 * redraw the list. Each loop checks isCancelled so a cancel from onStop ends it between rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio154699 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per run; with caching off every downloaded flag gets
				// cleared, because a file only counts when caching is enabled and the file exists.
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// -----------------------------------------------------------------
					// The cache state of the now playing track is updated as well.

					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of its current item and isPlaying is false, so the now playing
					// update below is skipped for every row.
					AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int ii = 0; ii < count; ++ii)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(ii);
						if (item == null)
							continue;

						String key = item.uri;
						boolean isNowPlaying = item.isSameAs(nowPlaying);

						if (activity.cacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.cacheService.getItem(key);

							// A record marked downloaded whose file was deleted is cleared and
							// counts as a change. A record in state DOWNLOADED without the flag
							// gets the flag back when its file exists, or falls back to NONE when
							// it doesn't; both count as a change.
							if (cacheItem.downloaded)
							{
								// Drop the cached flag when the file is gone
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setDownloaded(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setDownloaded(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With automatic download on, queued records restart their download,
							// but only for downloadable, non-live items. A record still marked
							// PLAYING or STREAMING is set to STOPPED unless this row is the
							// service's current item of this playlist.
							if (resumeQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.startDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isNowPlaying))
							{
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current row takes STREAMING, PLAYING or PAUSED from the
						// service; in any other service state the row is left as it is and doesn't
						// count as a change.
						if (isPlaying && isNowPlaying)
						{
							CacheItem.CacheState nowState;
							if (activity.audioService.isPlaying())
							{
								nowState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
								nowState = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.cacheService.setItemStatus(key, nowState);
							changed = true;
						}
					}
				}
				else
				{
					// -------------------------------------------------------------
					// There is no audio service, so nothing is now playing.

					int count = activity.playlist.size();
					for (int ii = 0; ii < count; ++ii)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(ii);
						if (item == null)
							continue;

						String key = item.uri;

						if (activity.cacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.cacheService.getItem(key);

							// Same file checks as above without the playback part: an already
							// consistent record continues to the next row, and any update falls
							// through to mark a change.
							if (cacheItem.downloaded)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;

								activity.cacheService.setDownloaded(key, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setDownloaded(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			return (Boolean.valueOf(changed));
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the run finished uncancelled and changed something; after onStop
		 * cancels the task the list isn't touched.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A missing cache service or an empty name gives false without touching the disk; otherwise
	 * the file at the path the cache service builds for that name must exist.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant; the
	 * cancel listener covers back presses and outside touches, so each caller clears its pending
	 * state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the playlist to the list: the first call creates the adapter with this activity as
	 * click and context menu listener, later calls hand the new playlist to the same adapter. The
	 * scroll position that savePosition stored under listIndex is restored. Once both the playlist
	 * and the service exist, any pending auto-play runs; without the service the flags stay set
	 * for onServiceConnected.
	 */
	private void setupList()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					(PlaylistAdapter.ItemClickListener)this,
					(PlaylistAdapter.ContextMenuListener)this,
					playlist,
					R.layout.audio_list_row_audio154699));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist; a service that is playing, or paused on this playlist, is left alone.
				// Example: autoPlayTrack 2 with the service stopped plays row 2, then
				// autoPlayTrack goes back to -1.
				if(audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit track, auto-play needs the pending flag set by onCreate;
				// with neither there is nothing to clear.
				if(!autoPlayPending)
					return;

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Redraws the controls from the service. The seek bar is looked up on each call because onStop
	 * drops the cached one. With no service, or one playing another playlist, everything resets to
	 * 0:00 and no_track; otherwise the bar's maximum and progress come from the service's duration
	 * and position, with -1 meaning unknown and shown as 0:00.
	 */
	private void updateUi()
	{
		seekBar = (SeekBar) Audio154699.this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the title view hasn't been
					// looked up yet, no text was set, or no_track is showing, so a message set by
					// a broadcast survives a redraw.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String current_time;
					if (position != -1)
					{
						seekBar.setProgress(position);
						current_time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						current_time = "0:00";
					}
					setCurrentTimeText(current_time);

					int dur = audioService.getDuration();
					String total_time = dur != -1 ? TimeFormatter.format(dur) : "0:00" ;
					setTotalTimeText(total_time);

					// While playing, positionUpdater takes over and moves the bar once a second.
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// Dragging seeks the service only when it plays this playlist; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
					@Override
					public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(formatTime(progress));
						}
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
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio154699_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Re-posts itself every 1000 ms for as long as the service reports playing, so a pause or stop
	 * ends the loop after one more tick. onStop clears seekBar, which also ends it.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the transport buttons. Play hands this playlist to the service and asks it to start
	 * at the playlist's current index; pause and stop just send the matching action. Previous and
	 * next go through the service only when it plays this playlist; otherwise they move this
	 * playlist's cursor and redraw the rows, or toast when there is no playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			final int id = v.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio154699.this, audioService.getClass());
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio154699.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio154699.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				if(isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio154699.this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio154699.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio154699.this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio154699.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Shuffle toggles between the two modes, with a toast naming the new one.
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes a row current and asks the service to play it. The item is taken from the adapter, so
	 * with no adapter item or no service only the playlist's cursor moves. When the service isn't
	 * bound the play intent is also used to bind, and serviceStarted is set so onStart won't bind
	 * again; a bound service gets an immediate redraw instead.
	 */
	private void playTrack(int index)
	{
		// -------------------------------------------------------------------------
		// Make the item active

		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio154699.this, audioService.getClass());
			intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;	// so it will be looked up again

			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateUi();
		} // item
	}

	/**
	 * Builds the row menu. The group id names the action and the item id carries the row index,
	 * which onContextItemSelected reads back; an invalid row gets no entries. Ringtone is offered
	 * only on devices with phone service, the same check setTrackAsSound makes.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if(playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(ringtoneEnabled && hasPhoneService())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if(notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if(alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if(shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);

	}

	/**
	 * Finishes the storage permission step: codes 1 to 3 are the ones requestStoragePermission
	 * passed, and a grant runs setTrackAsSound on the row remembered in permissionTrackIndex. A
	 * denied or empty result does nothing, and the pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Created with the activity on the main thread, so work posted to it runs there.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Stops the blinker and forces the time visible, so a state change mid-blink can't leave it
	 * hidden; does nothing until the time view has been looked up.
	 */
	private void resetTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Used for the Stopped state: zeroes the bar and shows 0:00 without touching the total time.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, under listIndex in this activity's own
	 * preferences, where setupList reads it back, together with the playlist's player state and
	 * current index. commit writes synchronously, so the values are stored before onPause returns.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// -----------------------------------------------------------------
			// Save the first completely visible item of the list.

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts on the row menu. Groups 1 to 3 start the set-sound chain: without write-settings access
	 * the user is sent to the settings screen first, and onActivityResult then continues with
	 * requestStoragePermission, which leads to onRequestPermissionsResult and finally
	 * setTrackAsSound. A disabled entry breaks out of the switch and is still reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// Menu items without a row index go to the base class.
		if(index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId())
		{
		case 1:
			if(ringtoneEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(1, index);
				else
					requestWriteSettings(1, index);
				return true;
			}
			break;
		case 2:
			if(notificationEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(2, index);
				else
					requestWriteSettings(2, index);
				return true;
			}
			break;
		case 3:
			if(alarmEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(3, index);
				else
					requestWriteSettings(3, index);
				return true;
			}
			break;
		case 4:
			if(shareEnabled)
			{
				// Shares the row's text from nowPlayingText; an empty text falls back to the
				// listening_to string with ThemeColors.getLabel for the accent color.
				Intent intent = null;
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null)
					{
						String text = nowPlayingText(selectedItem);
						if(text.length() == 0)
							text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(Audio154699.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Audio154699.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if(intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		// Track info runs through two dialogs: the progress dialog's onPrepareDialog starts the
		// fetch for pendingTrackItem, and showTrackInfoDialog later swaps in the info dialog. The
		// entry is consumed even when no item is found.
		case 6:
			// -----------------------------------------------------------------
			// Get detailed info on the track.

			if(playlist != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if(item2 != null)
				{
					item2.type.isLiveStream();

					pendingTrackItem = item2;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		// Downloads the track and plays it when done. The play request is wrapped in a
		// PendingIntent carrying the row index, the playlist id, the manager's action prefix, the
		// title and a second PendingIntent that reloads the playlist file; the two get separate
		// request codes from IdGenerator.
		case 11:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					int requestCode = IdGenerator.next();

					Playlist parentPlaylist = playlist;
					String title = selectedItem.title;

					Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

					if (parentPlaylist != null)
						intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", parentPlaylist.id);

					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154699_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
						intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);

					Intent load = Audio154699_PlaylistManager.createLoadIntent(this, "Audio154699_playlist.json");
					intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), load, 0));

					PendingIntent alarmIntent = PendingIntent.getService(this, requestCode, intent, 0);

					if (alarmIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise the same request goes
					// out as a DOWNLOAD intent with autoplay on and the play PendingIntent
					// attached.
					if (cacheService != null)
						cacheService.download(selectedItem.uri, false, true, alarmIntent);
					else
					{
						Intent service = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
						service.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
						service.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", alarmIntent);
						startService(service);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Same download without playing afterwards; live streams and non-downloadable items are
		// skipped.
		case 12:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					if (cacheService != null)
						cacheService.startDownload(selectedItem.uri);
					else
					{
						Intent service = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
						service.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
						startService(service);
					}
				}
			}
			return true;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the service plays this playlist and the row is its current
		// track.
		case 16:
			if (audioService != null && playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio154699.this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case 17:
			if (audioService != null && playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio154699.this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		// Restart from zero: the current track is rewound in the service, and the stored cache
		// progress is reset to 0 when the cache service is bound, for any row; the list is then
		// redrawn so the row shows the reset.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean pendingUpdate = false;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (cacheService != null)
						cacheService.setProgress2(playlist.getUri(index), 0);
					pendingUpdate = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress2(playlist.getUri(index), 0);
					pendingUpdate = true;
				}

				if (pendingUpdate)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		// Deletes the cached file, directly or through a DELETE intent to the cache service.
		case 19:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					if (cacheService != null)
						cacheService.deleteCachedFile(selectedItem.uri);
					else
					{
						Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Reached by a disabled entry in groups 1 to 4, or by a share that produced no intent;
		// both still count as handled.
		return true;
	}

	/**
	 * The PLAYLIST_MODE preference, default SEQUENTIAL, decides. Since getString returns the
	 * default for a missing key, the fallback chain of playlist, service, then SEQUENTIAL is
	 * reached only when the preferences object is null. valueOf requires the stored text to be a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// ---------------------------------------------------------------------
		// The value in the preferences comes first.

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));

		// ---------------------------------------------------------------------

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (mode);
	}

	/**
	 * Applies a shuffle mode to this playlist and the service's, stores it and toasts. The
	 * service's list is shuffled only when there is no local playlist or its order differs from
	 * the local one after the local shuffle.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist list = audioService != null ? audioService.getPlaylist() : null;
		if (list != null)
		{
			list.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
					list.hasSameOrder(playlist) == false : true))
			{
				list.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE preference, default OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// ---------------------------------------------------------------------
		// The value in the preferences comes first.

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return (mode);
	}

	/**
	 * The service takes the mode through its setter and this playlist through its field; the
	 * indicator, the preference and the optional toast follow.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick taps replace the shown message instead of queueing a new toast
	 * each time.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * DIALOG_TRACK_INFO fills the view inflated in onCreateDialog: artist, album, year, stream
	 * details and description each show heading, divider and text when non-empty and are GONE
	 * otherwise, and an empty title shows track_has_no_title. DIALOG_TRACK_INFO_PROGRESS starts
	 * the fetch for pendingTrackItem, or posts the dialog's removal when nothing is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String title = trackTitle != null && trackTitle.length() > 0 ?
							trackTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				View artistViewHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistViewHeading != null)
						artistViewHeading.setVisibility(View.VISIBLE);
					if (artistViewLine != null)
						artistViewLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistViewHeading != null)
						artistViewHeading.setVisibility(View.GONE);
					if (artistViewLine != null)
						artistViewLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumViewHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumViewLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumViewHeading != null)
						albumViewHeading.setVisibility(View.VISIBLE);
					if (albumViewLine != null)
						albumViewLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumViewHeading != null)
						albumViewHeading.setVisibility(View.GONE);
					if (albumViewLine != null)
						albumViewLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearViewHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearViewLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearViewHeading != null)
						yearViewHeading.setVisibility(View.VISIBLE);
					if (yearViewLine != null)
						yearViewLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearViewHeading != null)
						yearViewHeading.setVisibility(View.GONE);
					if (yearViewLine != null)
						yearViewLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastViewHeading != null)
						shoutcastViewHeading.setVisibility(View.VISIBLE);
					if (shoutcastViewLine != null)
						shoutcastViewLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastViewHeading != null)
						shoutcastViewHeading.setVisibility(View.GONE);
					if (shoutcastViewLine != null)
						shoutcastViewLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionViewHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionViewHeading != null)
						descriptionViewHeading.setVisibility(View.VISIBLE);
					if (descriptionViewLine != null)
						descriptionViewLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out;
						// trackInfoScrollY is 0 for a freshly shown dialog and the saved value
						// after recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (descriptionViewHeading != null)
						descriptionViewHeading.setVisibility(View.GONE);
					if (descriptionViewLine != null)
						descriptionViewLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			if (pendingTrackItem != null)
			{
				final AudioItem item = pendingTrackItem;

				// Live streams ask for stream metadata, unless the same URI failed before, in
				// which case the dialog shows at once with an empty result.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))	// look for updated info
					{
						this.pendingTrackItem = item;

						StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Callback()
						{
							@Override
							public void onMetadataLoaded(DownloadResult result)
							{
								showTrackInfoDialog(item, result);
							}

							@Override
							public void onError(String html, int code)
							{
								// A failure only records the reported value, which isNewHtml later
								// compares against.
								lastBadHtml = html;
							}
						});
						trackInfoLoader = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfoDialog(item, DownloadResult.empty());
					}
				}
				else
				{
					this.pendingTrackItem = item;

					TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
					{
						@Override
						public void onMetadataLoaded(DownloadResult result)
						{
							showTrackInfoDialog(item, result);
						}
					};

					// Assets are opened by path, prefixed with the playlist folder when there is
					// one: folder audio and URI a.mp3 give audio/a.mp3. A file that can't be
					// opened ends the fetch with an empty result, so the dialog still appears with
					// the item's own title and description.
					if (item.isAsset())	// local file
					{
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoLoader = task;

						try
						{
							String path = item.uri;

							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								path = playlist.folder + "/" + path;

							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoLoader = null;
							pendingTrackItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfoDialog(item, DownloadResult.empty());
									}
								});
							}
						}
					}
					else							// get info on cached remote file
					{
						// Other items are looked up through the cache by URI.
						CacheInfoTask task = new CacheInfoTask(listener);
						trackInfoLoader = task;
						task.execute(item.uri);
					}
				}
			}
			else if (mainHandler != null)
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// With nothing pending, the progress dialog is removed on a later turn of
						// the main loop.
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			break;

		default:
			break;
		}
	}

	/**
	 * True for a non-null value that differs from the last failed one; a null URI never starts a
	 * stream fetch.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	private static String formatTime(int msecs)
	{
		return TimeFormatter.format(msecs);
	}

	/**
	 * The info view is inflated once here and kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Closing the info dialog by OK or cancel clears showingTrackInfo, and
	 * cancelling the progress dialog with a loader running cancels it and removes the dialog so
	 * the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// -------------------------------------------------------------------------
		// The view is created here and filled in when the dialog is prepared.

		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface di)
				{
					if (trackInfoLoader != null)
					{
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});

			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		} // switch

		return dialog;
	}

	/**
	 * Connection to the playback service. On connect it takes the service from the binder's
	 * reference, redraws, restarts the blink if this playlist is paused, reconciles the two
	 * playlists, runs any pending auto-play and refreshes the mode indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder)
				{
					audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
					serviceBound = true;

					updateUi();

					// ---------------------------------------------------------
					// If playback was paused, we restore the blink.

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();

					if (playlist != null && audioService != null)
					{
						// -----------------------------------------------------------------------
						// Hand our playlist to the service, or take over the service's copy
						// when it is the same playlist.

						Playlist playlist2 = audioService.getPlaylist();
						// An empty service gets this playlist; a service already on a matching
						// playlist keeps its instance and this screen adopts it, so both work on
						// one object; a service on another playlist is left as it is.
						if (playlist2 == null || playlist2.size() == 0)
						{
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
						}
						else if (playlist.matches(playlist2))
						{
							playlist = playlist2;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist2);
						}

						// Same auto-play rule as setupList, checked after the handoff; both flags
						// are cleared whether or not a track starts.
						boolean canAutoPlay = audioService.isStopped() ||
								(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
						if (autoPlayTrack >= 0)
						{
							if (canAutoPlay)
								playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						}
						else if (autoPlayPending)
						{
							if (canAutoPlay)
								playTrack(0);
							autoPlayPending = false;
						}
					} // null checks

					updateModeIndicators();
				}

		// Only the flag drops; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to the shared audio_cache.dat file and merges this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCache("Audio154699_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * False when either side is missing; otherwise asks whether the service's playlist matches
	 * this one.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null) ?
				playlist.matches(audioService.getPlaylist()) :
					false;
	}

	/**
	 * Pause is shown only when playing is true and the service plays this playlist, and play is
	 * shown in every other case, so when both buttons are found exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean isPlayingPlaylist = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Follows the playback service's broadcasts, dropping each one while the service is missing or
	 * on another playlist. STATE_CHANGED updates buttons, blink and seek bar per state and then
	 * redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
	 * title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingPlaylist())	// ignore broadcasts from other playlists
				return;

			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
				intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, since valueOf accepts
				// nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updateUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;

				// Paused keeps the position and blinks the time instead of resetting it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetTimeBlink();

					// -----------------------------------------------------------------
					// We clear the now playing text if we were just stopping the audio

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int pos = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				}
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String now_playing = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. While the service is stopped, a non-empty text is
				// blanked when a title other than no_track is showing, in line with the clearing
				// done for the Stopped state.
				if (now_playing != null && now_playing.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							now_playing = "";
					}
				}
				else
					now_playing = getString(R.string.no_track);

				setTrackTitle(now_playing);
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}	// AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED take the playlist from the
	 * manager's static slot, keep the stored repeat and shuffle modes on it, carry the now playing
	 * track over, rebind the list and attach it to the service. NOT_LOADED falls back to expanding
	 * the resources, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, so the match is made against the
				// old playlist: the service follows the new one only when it had none or was on
				// this screen's playlist.
				boolean attachToService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist expandedPlaylist = Audio154699_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					updateExpandedPlaylist(playlist);

					setupList();

					updateModeIndicators();

					// A loaded playlist is written back at once; an expanded one is not, since
					// expandPlaylist asks the manager to save after expanding.
					savePlaylistFile();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean attachToService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist syncedPlaylist = Audio154699_PlaylistManager.getLoadedPlaylist();
				if (syncedPlaylist != null)
				{
					playlist = syncedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					updateExpandedPlaylist(playlist);

					setupList();

					updateModeIndicators();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// -------------------------------------------------------------------------
				// Nothing to do.
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");

				if (text != null)
				{
					// The STATUS extra must be a PlaylistStatus name; loading and saving errors
					// change nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(text);

					switch (status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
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

	/**
	 * Moves the service onto a freshly loaded or expanded playlist, which callers have already
	 * stored in the playlist field, without losing the track it plays. When the service's list
	 * isn't equal to the new one but matches it, the new list's cursor is set to the service's
	 * current item and the new list takes the service's state; a non-matching service list returns
	 * early and is kept, and a service without a list simply receives the new one.
	 */
	private void updateExpandedPlaylist(Playlist expanded)
	{
		if (audioService != null && expanded != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkState();
				if (!current.isEqualTo(playlist))
				{
					if (!current.matches(expanded))
						return;

					// Keep the now playing track selected in the new playlist
					int index = current.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played; otherwise the item is searched in the new list, by item first and by
					// URI second. Example: the service plays the track at index 3 of its old list
					// and the new list holds it at index 5, so the cursor becomes 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							index = expanded.indexOf(nowPlaying);
							if (index == -1)
								index = expanded.indexOfUri(nowPlaying.uri);
						}
						else
							index = -1;
					}

					if (expanded.isValidIndex(index))
						expanded.setCurrentIndex(index);
				}
				expanded.playerState = audioService.getState();
			}
			audioService.setPlaylist(expanded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Keeps the share entry as an always-shown action or removes it, and keeps the refresh entry
	 * only when refreshNeeded. A spinner requested before the menu existed starts here, now that
	 * refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Checks the radio entries of the shuffle and repeat submenus so they match the stored modes
	 * whenever the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// ---------------------------------------------------------------------

		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int modeItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
							R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem(modeItem);
				if (item != null)
					item.setChecked(true);
			}
		}

		// ---------------------------------------------------------------------

		MenuItem subMenuItemRepeat = menu.findItem(R.id.repeat_mode);
		if (subMenuItemRepeat != null)
		{
			SubMenu subMenu = subMenuItemRepeat.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				int modeType = R.id.repeat_mode_off;

				switch (mode)
				{
				case ONE_TRACK:
					modeType = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeType = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem item = subMenu.findItem(modeType);
				if (item != null)
					item.setChecked(true);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Shuffle on tints the icon with the active color; any other mode resets the icon and uses the
	 * inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			switch(shuffleMode)
			{
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon with the active color; ALL_TRACKS uses the plain icon
	 * with the active color, and OFF or any other value the plain icon with the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			switch(repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * goto_current_track only shows a toast. The shuffle entries return the base class result
	 * after applying the mode, the repeat entries count as handled only with a playlist, refresh
	 * saves the list position before expanding, and stop sends the stop action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean trappedEvent = false;

		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG)
					.show();
			trappedEvent = true;
			break;
		// The share text prefers the service: its now playing text in the listening_to format,
		// plus the URI of a remote current item. Without a track in the service the playlist's
		// current item is formatted by nowPlayingText, and an empty result falls back to the label
		// for the accent color.
		case R.id.share:
			String statusText = "";
			if(audioService != null && audioService.hasTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if(nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track)))
				{
					statusText = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem activeItem = audioService.getCurrentItem();
				if(activeItem != null && activeItem.isRemote())
					statusText += statusText.length() > 0 ? " " + activeItem.uri : activeItem.uri;
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem activeItem = playlist.getCurrentItem();
				statusText = nowPlayingText(activeItem);
			}

			if(statusText.length() == 0)
				statusText = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
			startActivity(shareIntent);

			trappedEvent = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				trappedEvent = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				trappedEvent = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				trappedEvent = true;
			}
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			trappedEvent = true;
			break;
		case R.id.stop:
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio154699.this, audioService.getClass());
				startService(intent);
			}
			trappedEvent = true;
			break;
		}

		return (trappedEvent ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the activity's
	 * own preferences that savePosition writes.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track info state, the stream failure value, the refresh flags, expandability and
	 * the shown status text; the keys must match the ones onCreate reads. The info dialog's scroll
	 * is read from the live view, so it is saved only while the dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Paints the music controls with the toolbar color unless offset is -1, then retints the
	 * controls from the highlight color; a highlight of -1 makes applyColors use the toolbar
	 * theme's foreground.
	 */
	@Override
	protected void onToolbarSwatchReady(int offset, int highlight_color)
	{
		if (offset != -1)
		{
			toolbarColor = offset;
			final LinearLayout scrollLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (scrollLayout != null)
				scrollLayout.setBackgroundColor(toolbarColor);
		}

		applyColors(highlight_color);
	}

	/**
	 * Works out two tints and applies them: the active color is the given accent or, for -1, the
	 * foreground of the toolbar theme; the inactive color is derived from it through the same
	 * theme and equals the active color when no toolbar theme resolves. Play, pause, previous,
	 * next, the track title and both time labels take the active color, the shuffle and repeat
	 * indicators the inactive one.
	 */
	private void applyColors(int accentColor)
	{
		// -------------------------------------------------------------------------
		// Determine active color, which is used for some highlighting.

		if (accentColor == -1)
		{
			int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
				activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, theme));
		}
		else
			activeColor = accentColor;

		inactiveColor = activeColor;

		{
			int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				inactiveColor = ThemeAttrs.getInactiveColor(
						ThemeAttrs.getThemedContext(this, theme), activeColor);
		}

		// -------------------------------------------------------------------------
		// Do the main buttons

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// -------------------------------------------------------------------------

		ImageView shufIndicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shufIndicatorButton != null)
			shufIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null)
			repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * Consults the static themeChecker with the material theme name.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return (themeChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list position whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		retainingConfig = false;
	}

	/**
	 * Marks that the screen is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Binds the playback service with its START action unless a binding is up or pending, then
	 * registers the audio, ringtone and playlist receivers, each only if onStop cleared it, and
	 * redraws.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted)
		{
			this.serviceStarted = true;
			Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is still saving or
	 * expanding, cancels the cache sync, unbinds the service, unregisters the three receivers and
	 * drops cached views. Clearing seekBar also ends positionUpdater on its next tick, and the
	 * refresh spinner is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio154699_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			this.serviceStarted = false;
		}

		if(audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch still running and drops the item and service references before
	 * the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		int contentView = R.layout.audio_main;

		setContentView(contentView);
	}

	/**
	 * Sets up the screen in an order later steps rely on: the local broadcast manager first,
	 * because onStart registers through it; then the music controls and listeners, the list, saved
	 * dialog state and the auto-play flags; finally the playlist. With the manager idle, an
	 * expandable playlist is loaded from its file and a plain one is built from the resource
	 * arrays at once; with the manager busy, its result arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio154699_activity_title);

		ViewStub stub = ((ViewStub)findViewById(R.id.music_controls));
		if (stub != null)
		{
			// The controls layout is inflated into the stub, and the stub is hidden if inflation
			// returns nothing.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shufIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shufIndicatorButton != null)
			shufIndicatorButton.setOnClickListener(this);

		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicatorButton != null)
			repeatIndicatorButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set before this point is kept.
		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);

		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = this.pendingTrackItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is asked for only on a fresh launch that didn't come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Audio154699_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio154699_track_types, R.array.Audio154699_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Reload at once while track info is being shown or fetched
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;	// hours, times seconds, times milliseconds

				loadPlaylistFile(maxAge);
			}
			else
			{
				// A non-expandable playlist is built directly from the files, titles, descriptions
				// and types arrays, with the stored modes and this class name as its id, and bound
				// to the list right away.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Audio154699/playlist_623573_341420_154699";
				Playlist.PlaylistBuilder tracks = expander.fromResources(this, R.array.Audio154699_track_files,
						R.array.Audio154699_track_titles,
						R.array.Audio154699_track_descriptions,
						R.array.Audio154699_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				setupList();
			} // else
		}
		else
		{
			// While the manager is busy, expandability is recomputed only on a fresh start, since
			// a restored state already carries it, and the spinner resumes if an expansion is
			// running.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio154699_track_types, R.array.Audio154699_track_files);

			if (Audio154699_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// The current rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}


	/**
	 * Return from the write-settings screen: with access now granted and a request still pending,
	 * the chain goes on to the storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case RESULT_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present the action view is expanded now and the flag cleared; without it
	 * the flag stays set for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean needSetActionView = true;

		// Without the menu item yet, the animation starts once the menu is created
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needSetActionView = false;
		}

		refreshAnimating = needSetActionView;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshAnimating = false;
	}

	/**
	 * Starts a fresh expansion of the resource arrays. The manager first receives a playlist
	 * carrying this screen's name, source, modes and id through its static slot, then the resource
	 * ids and file name, with saving after expansion turned on. The spinner started here stops
	 * when PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		// -------------------------------------------------------------------------
		// Expand the playlist, and save the playlist file to disk.

		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio154699_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio154699/playlist_623573_341420_154699";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio154699_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154699_track_files);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154699_track_titles);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154699_track_descriptions);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154699_track_types);

		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154699_playlist.json");
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private int lastRotation = -1;

	/**
	 * Coming back from the background, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED expands again and SAVED reloads the file with the one-day
	 * limit; other states leave it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio154699_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(24 * 60 * 60 * 1000L);	// hours, times seconds, times milliseconds
			} // SAVED
		} // playlistExpandable
	}

	/**
	 * The playlist reaches the manager through its static slot before the service starts, since
	 * the intent itself carries only the file name.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.action.SAVE",
				null, this, Audio154699_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154699_playlist.json");

		Audio154699_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * From API 23 writing system settings needs the user's grant; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canWriteSettings;
	}

	/**
	 * First step of the set-sound chain when settings can't be written: stores the request, then
	 * asks the user. OK opens this app's page of the write-settings screen with
	 * RESULT_REQUEST_WRITE_SETTINGS so onActivityResult can continue; Cancel or dismissing clears
	 * the request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
							startActivityForResult(intent, RESULT_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}

					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});

	}

	/**
	 * The time views are found on first use and then cached; onStop drops only trackTitleView and
	 * seekBar, so these stay cached.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when no title view exists, so it can still be saved and compared
	 * later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

}
