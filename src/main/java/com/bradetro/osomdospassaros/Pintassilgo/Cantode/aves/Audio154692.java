/*
 * Runs one audio playlist screen. It builds the track list or loads it, shows it in a
 * RecyclerView, and forwards play, pause, seek, shuffle and repeat commands to a bound
 * AudioService, through intents and direct calls. Loading, expanding and saving the list run in
 * Audio154692_PlaylistManager, which hands results back through its static current-playlist slot
 * and local broadcasts caught by PlaylistManagerReceiver. Playback changes come back through
 * AudioServiceReceiver, which drives the seek bar, buttons and title. Binding and receiver
 * registration happen in onStart and are undone in onStop, so live updates only arrive between
 * those two calls.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity handles the control-button clicks and the adapter's item-click and context-menu
 * callbacks. Its inner receivers, tasks and anonymous listeners are non-static, so they read and
 * write these instance fields directly. Any change to a field's meaning therefore affects all of
 * them.
 */
@SuppressWarnings("unused")
public class Audio154692 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	//region : Constants
	private static boolean ENABLE_DETAILS = true;
	/**
	 * This is one day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. onCreate passes it as the
	 * load age limit on a normal launch and passes 0 instead while track info is shown or being
	 * fetched. onRestart passes it when the saved status is SAVED.
	 */
	private static final long MAX_CACHED_AGE_MILLISECS_FOR_AUTO_PROMPT = 24L*60L*60L*1000L;
	/**
	 * The manager saves to and loads from this file name. It is passed by savePlaylist,
	 * expandPlaylist and startPlaylistLoad, and by the reload intent attached to the
	 * download-and-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Audio154692_playlist.json";

	/**
	 * getActivityTypeForAnalytics returns this value.
	 */
	private static final String TAG = "Audio";
	//endregion

	//region : Fields

	private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();

	/**
	 * These two fields hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
	 * track index while a permission request is pending, including across the trip to the system
	 * settings screen. Both are -1 when nothing is pending. They are reset to -1 whenever the flow
	 * finishes, is denied or is cancelled.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * This is set from the binder in audioConnection and cleared only in onDestroy. Nearly every
	 * path null-checks it because it stays null until the first bind completes.
	 */
	private AudioService audioService;
	/**
	 * This is set when cacheConnection connects. Download and delete actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Every receiver is registered on this local manager, so only broadcasts sent through
	 * LocalBroadcastManager inside the app reach them.
	 */
	private LocalBroadcastManager localBroadcast;
	/**
	 * onStop cancels and clears this task.
	 */
	private CacheSyncTask cacheSyncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;

	private final Handler mainHandler = new Handler();

	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar seekBar;

	private int toolbarColor;
	/**
	 * These are starting tints only. applyTheme overwrites both from the toolbar theme, or from
	 * the swatch foreground color once it arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * onStart refreshes this from PodcastPreferences each time.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast  = null;

	/**
	 * serviceStarted marks that a bind has been requested and is still awaited, so onStart and
	 * playTrack do not bind twice before onServiceConnected sets serviceBound. onStop clears both
	 * flags after unbinding.
	 */
	private boolean serviceStarted = false;
	private boolean serviceBound = false;

	/**
	 * These switches gate both adding and acting on the matching context-menu entries.
	 * shareMenuEnabled decides whether the options-menu share item is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * This is the list that is shown and played. It may be swapped for the service's equivalent
	 * instance on connect, or for the manager's result on load and expand. Code that keeps its own
	 * reference can therefore end up pointing at a stale list.
	 */
	private Playlist playlist;
	/**
	 * This is computed from the track type and file arrays. When it is true, the list comes from
	 * the manager, is saved in onStop, and is refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When this is true, onCreateOptionsMenu keeps the refresh item; otherwise it removes the
	 * item.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * This is true on a fresh launch that did not come from a notification. The first of
	 * onServiceConnected or refreshPlaylistView that has both a list and a service consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * This holds the last text passed to setTrackTitle, even when no title view exists. It is
	 * saved across recreation and consulted to avoid overwriting the no-track text or an error.
	 */
	private String statusText;
	/**
	 * This is the track index from the AutoPlayTrack intent extra, or -1. It takes priority over
	 * autoPlayPending and is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	/**
	 * This is true between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Set when the refresh progress should start once the menu item exists
	private boolean refreshAnimating;

	/**
	 * This is the visibility the next blink step will apply; each step flips it.
	 */
	private boolean timeVisible = false;

	/**
	 * Each run flips the current-time view between visible and invisible. startTimeBlink starts it
	 * while playback is paused, and resetTimeBlink stops it and forces the view visible, so a stop
	 * or play never leaves the time hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * -1 means the accent has not been resolved yet. onCreate reads it once from the theme, and it
	 * feeds ThemeColors.getLabel for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * This is true while the track-info dialog (id 2) is up. The OK button and cancel both clear
	 * it. It is saved across recreation so onPrepareDialog knows whether to refill the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * This is the item whose info is being fetched behind the progress dialog (id 3). It is
	 * parcelled into the saved state, so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;

	/**
	 * cacheConnection clears this when the cache service disconnects.
	 */
	private AudioCacheApi pendingCacheTask;

	/**
	 * While playing, this polls the service once a second. Each run sets the seek bar and time
	 * text, then reposts itself only if isPlaying is still true, so the loop ends by itself on
	 * pause or stop. A position of -1 shows 0:00. updatePlaybackUi is what starts the loop.
	 */
	private Runnable seekRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1)  {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(seekRunnable, 1000);
				}
			}
		}
	};

	/**
	 * This holds the display rotation captured at creation.
	 */
	private int lastRotation = -1;

	/**
	 * On connect, the steps run in a fixed order: take the service, refresh the controls,
	 * reconcile the two playlists, then run any pending autoplay. Autoplay must come last because
	 * its samePlaylist check has to see the list the reconcile step may just have given the
	 * service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service. If get() yields null, audioService is
			// null and only the idle UI refresh and icon update below take effect.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if ((isPlayingThisPlaylist())
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
					startTimeBlink();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service has no list or an empty one, it simply receives this screen's
				// list without autostart.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay rule, shared with refreshPlaylistView: a stopped service plays the
				// track, and so does a service paused on a different list. A service that is
				// playing anything, or paused on this list, is left alone. In every case the
				// pending request is consumed.
				if (autoPlayTrack >= 0) {
					if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}
		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, this points the cache service at its shared data file via switchFile and then
	 * calls mergeCache with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound   = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCache("Audio154692_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * This is the running info task. It is kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * This holds a stream URI that isNewBadHtml compares against. When a live stream's uri equals
	 * it, the network fetch is skipped and the info dialog opens with an empty result. The field
	 * is volatile for visibility across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * These are the texts shown by the track-info dialog. fillTrackInfo fills them and
	 * onSaveInstanceState saves them. A null or empty field hides its heading, rule and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * This is the dialog scroll offset. It is written to the saved state only while the dialog is
	 * showing, and showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;

	//endregion

	//region @Override Methods

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A bgColor of -1 means there is no swatch, so the controls bar keeps its background.
	 * applyTheme still runs either way, and an fgColor of -1 makes it resolve colors from the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null)
			{
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(fgColor);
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
		// The answer comes from the shared themeChecker, using the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		// The audio_main layout must contain the views looked up in onCreate, including recycler,
		// which is dereferenced without a null check.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio154692_activity_title);

		// The controls area is a ViewStub replaced by the music_controls layout. Passing -1
		// (View.NO_ID) to setInflatedId keeps the inflated layout's own id.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View realControls = controlsStub.inflate();
			if (realControls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The button fields are looked up only while still null. updatePlayPauseButtons uses the
		// same lazy pattern, so both places share one cached reference.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip relayout of itself when rows update.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		// This is true when the saved state holds an item whose info was being fetched. Together
		// with showingTrackInfo, it makes the first load pass a 0 age limit.
		boolean gotingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gotingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the status text re-applies it to the title view, so an error or no-track
			// message survives rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The refresh-animation and menu flags come back too, so onCreateOptionsMenu can
			// restart the spinner if a load was still running.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra yields -1, meaning no specific track was asked for.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A first launch from the launcher gives true. A recreation (saved state present) or a
		// launch with fromNotification=true gives false, so returning from the notification never
		// starts a track on its own.
		autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

		// If the manager is already loading, this instance waits for its broadcast instead of
		// starting a second load.
		if (!Audio154692_PlaylistManager.isLoading(this)) {
			// Expandable lists are loaded by the manager, with the age limit chosen below; the
			// result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio154692_track_types, R.array.Audio154692_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad(!showingTrackInfo && !gotingTrackInfo ?
						MAX_CACHED_AGE_MILLISECS_FOR_AUTO_PROMPT : 0L);
			}
			else {
				// A non-expandable list is built synchronously from the four string arrays, with
				// shuffle and repeat read from preferences and the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio154692/playlist_623573_341420_154692";
				builder = builder.fromResources(this, R.array.Audio154692_track_files,
						R.array.Audio154692_track_titles,
						R.array.Audio154692_track_descriptions,
						R.array.Audio154692_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// After recreation the saved flags already hold these values, so only a fresh instance
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio154692_track_types, R.array.Audio154692_track_files);
				refreshNeeded = playlistExpandable;
			}
			// While the manager is expanding, the spinner shows now. It stops on the EXPANDED or
			// ERROR_EXPANDING broadcast.
			if (Audio154692_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentLayout);

		// The rotation is read once here; if the display is unavailable, lastRotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyTheme derive colors from the toolbar theme until a swatch arrives.
		applyTheme(-1);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											  String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				} 
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}	
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceStarted)) {
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while null. onStop unregisters and nulls
		// them, so every start/stop cycle registers each receiver exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// The controls sync at once. With no service bound yet this shows the idle state, until
		// onServiceConnected repeats the call.
		updatePlaybackUi();

	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio154692_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Clearing serviceStarted along with serviceBound lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these forces setTrackTitle and updatePlaybackUi to look the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and the playlist's state and current index are stored on every
		// pause.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio154692_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MAX_CACHED_AGE_MILLISECS_FOR_AUTO_PROMPT);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			default:
				return super.onCreateDialog(id);

			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dlg, int btn) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				return dialog;
			}

			case 3:
			{
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);

				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling acts only while a loader exists. It stops the task, forgets the
					// pending item, and discards the progress dialog.
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return pdialog;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			default:
				return;

			case 2:
			{
				// A dialog recreated after its flag was already cleared, or one with no inflated
				// view, is left untouched.
				if ((!showingTrackInfo) || (trackInfoView == null)) {
					return;
				}
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((trackTitle != null) && (trackTitle.length() > 0) ?
							trackTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, rule and text only when the field is
				// non-empty; otherwise all three are set to GONE. Album, year, trackShoutcast and
				// description below follow the same pattern.
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, which restores the offset
						// saved before recreation. It only happens when there is a description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				break;
			}

			case 3:
			{
				// The item is captured in a final local for the callbacks. With no pending item,
				// the dialog is removed by a posted runnable rather than from inside this call.
				final AudioItem item = pendingTrackItem;
				if (item == null) {
					if (mainHandler != null)
						mainHandler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					return;
				}
				// A live stream is fetched only when its uri differs from lastBadHtml. A uri equal
				// to it goes straight to the info dialog with DownloadResult.empty().
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							public void onMetadataLoaded(DownloadResult result) {
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask streamInfoLoader = new StreamInfoTask(listener);
						trackInfoLoader = streamInfoLoader;
						streamInfoLoader.execute(item.uri);
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
						public void onMetadataLoaded(DownloadResult result) {
							showTrackInfo(item, result);
						}
					};

					// Bundled assets are read through an AssetFileDescriptor. With folder "f" and
					// uri "a.mp3" the path is "f/a.mp3"; with a null or empty folder it is just
					// "a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoLoader = new AssetInfoTask(listener);
						trackInfoLoader = assetInfoLoader;

						try {
							String fileName = item.uri;
							String path = playlist != null ? playlist.folder : null;
							if ((path == null) || ("".equals(path))) {
								path = fileName;
							} else {
								path = path + "/" + fileName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(path);
							assetInfoLoader.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.unable_to_get_track_info, item.title));
									}
								});
							}
						}
					} else {
						// Anything that is neither a live stream nor an asset is looked up by uri
						// through CacheInfoTask.
						CacheInfoTask cacheInfoLoader = new CacheInfoTask(listener);
						trackInfoLoader = cacheInfoLoader;
						cacheInfoLoader.execute(item.uri);
					}
				}

				break;
			}
		}
	}

	private void savePlaylist() {
		// The list is published through the manager's static slot before the SAVE service starts,
		// because the intent carries only the file name.
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.action.SAVE",
				null, this, Audio154692_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio154692_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// If a load started before the menu existed, refreshAnimating is still set and the spinner
		// starts here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			Menu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				shuffleItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			Menu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				repeatItem = repeatMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The share text is chosen in order. First comes the service's now-playing text
			// (unless it is the no-track string), plus the URI of a remote current item. Next
			// comes the playlist's current item. Last is a generic listening_to line built from
			// ThemeColors.getLabel.
			case R.id.share: {
				String text = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0) &&
							(!name.equals(getString(R.string.no_track))))
						text = getString(R.string.listening_to, name);
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && (item1.isRemote())) {
						if (text.length() > 0)
							text += " ";
						text += item1.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item1 = playlist.getCurrentItem();
					text = getNowPlayingText(item1);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}

			case R.id.stop:
				// A STOP intent goes to the service's own class, not a direct call, so the service
				// handles it like any other start command.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;

			default:
				result = false;
				break;
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				// Groups 1 to 3 start the sound-setting flow. With write-settings access it goes
				// straight to the storage check; without it, the user is first offered the system
				// settings screen. The group number doubles as the permission request code.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				// Shares the chosen track's text, not the now-playing track. A missing item or
				// missing playlist only shows a toast.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// The item is stored and the progress dialog shown; onPrepareDialog then starts
				// the matching info task.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download-then-play builds a PLAY intent for this track and list and wraps it in
				// a PendingIntent for the cache service to fire. It also attaches a PendingIntent
				// that reloads the saved playlist. IdGenerator.next() gives each PendingIntent its
				// own request code, since extras alone do not make PendingIntents distinct.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
								Audio154692_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
						}
						Intent loadIntent = Audio154692_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without the autoplay PendingIntent the download is not started, and the
						// handler still returns true.
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service is used when available; otherwise the same
						// request goes as a DOWNLOAD intent to AudioCacheService.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Plain download uses the same eligibility test as download-then-play:
				// downloadable and not a live stream. Without a bound cache service it sends a
				// DOWNLOAD intent with autoplay false.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service is playing this list and itemId is its
				// current track. Otherwise the event falls through to return true with no effect.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// For the current track, this rewinds the service and clears the stored progress.
				// For any other track, it only clears the stored progress in the cache service.
				// The rows are redrawn only if something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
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
				// Deletes the cached copy through the bound service, or with a DELETE intent when
				// none is bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private static String getEventName() {
		// The value is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TAG;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio154692_activity_title);
	}

	//endregion

	//region Layout Methods

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, contentLayout);

	}

	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
			Playlist.RepeatMode mode = getRepeatMode();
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
			}
		}
	}

	//endregion

	//region Playlist Support Methods

	@Override
	public void onItemClick(int position) {
		// Negative adapter positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index, then asks the adapter for the item; with no adapter, no item or no
	 * service, nothing more happens. When no bind is active, the PLAY intent is also used to bind,
	 * and the method returns early because onServiceConnected will refresh the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next title update look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Builds "title (album, year, artist)" from whichever parts are non-empty, appends the URI for
	 * remote items, and falls back to the URI when there is no title. Example: title "T", album
	 * "A", no year, artist "R", local item gives "T (A, R)"; a title alone gives "T". The result
	 * is always formatted into listening_to, even when empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String artist = "";
		if (audioItem != null) {
			String track = audioItem.title;
			if ((track != null) && (track.length() > 0)) {
				String album = audioItem.album;
				String year = audioItem.year;
				String shoutcast = audioItem.artist;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
				if ((!hasAlbum) && ((!hasYear) && (!hasShoutcast))) {
					artist = track;
				}
				else {
					artist = track + " (";
					if (hasAlbum) {
						artist += album;
						if (hasYear) {
							artist += ", " + year;
						}
						if (hasShoutcast) {
							artist += ", " + shoutcast;
						}
					}
					else if (hasYear) {
						artist += year;
						if (hasShoutcast) {
							artist += ", " + shoutcast;
						}
					}
					else if (hasShoutcast) {
						artist += shoutcast;
					}
					artist += ")";
				}
				if (audioItem.isRemote()) {
					if (artist.length() > 0)
						artist += " ";
					artist += audioItem.uri;
				}
			}
			else {
				String metadata = audioItem.uri;
				if ((metadata != null) && (metadata.length() > 0))
					artist = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, artist);
	}

	/**
	 * Publishes a builder-made list carrying only name, source, modes and id through the manager's
	 * static slot. It then asks the manager to EXPAND from the four resource arrays and save
	 * afterwards. The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio154692_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio154692/playlist_623573_341420_154692";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio154692_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio154692_track_files);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio154692_track_titles);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio154692_track_descriptions);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio154692_track_types);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list. It then restores
	 * the scroll position stored by savePosition and consumes a pending autoplay if a service is
	 * bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio154692));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending, autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}

	}

	// Hands the new playlist to the service, keeping the service's current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list differs from this one but the new list matches it, the
				// playing track is carried over. The service list's current index is used, unless
				// it is unset or no longer points at the playing item; then the item is looked up
				// in the new list, first as an item and then by URI.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if ((currentTrack == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							currentTrack = newPlaylist.indexOf(trackItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that is not valid in the new list, including -1, leaves the new
					// list's current index as it was.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's playback state. It is installed unless the
				// service holds a different, non-matching list, which returns early above.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {

		if ((playlist == null) || (!playlist.isValidIndex(index)))
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);

			menu.add(6, index, 0, R.string.audio_context_menu_track_info);

		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneCapable())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);

	}

	/**
	 * Stores the first fully visible row, or 0 when the layout manager returns -1 because none is
	 * fully visible. It also stores the playlist's state name and current index, using a
	 * synchronous commit.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true for any non-null uri other than lastBadHtml; a null uri never counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	//endregion

	//region BroadcastReceivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
				// stateString must be a PlaybackState constant name; valueOf throws on null or an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// A stop clears the title, unless the title already shows the no-track
						// text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text arriving while the
				// service is stopped, with a status already showing, becomes blank instead.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Takes the manager's results. LOADED and EXPANDED adopt the list from the static slot;
	 * NOT_LOADED starts an expand; ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// samePlaylist is measured against the old list, before it is replaced. It is
				// false with no service and true when the service holds no list.
				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio154692_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The modes come from preferences, so the user's current choice wins over
					// whatever the loaded list carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					// A loaded list is written back at once. The expanded list is not, because
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if ((isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
							startTimeBlink();
						}
					}

				}

			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved list came back, so a fresh one is built.
				expandPlaylist();

			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio154692_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

				}

				stopRefreshAnimation();

			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// statusString must name a PlaylistStatus constant. Only ERROR_EXPANDING has a
					// visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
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

	//endregion

	//region Audio Player Support Methods

	private void setCurrentTime(String time) {
		// The view is looked up lazily and cached, so calls made before the controls exist do
		// nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Returns true only when a service is bound, a list exists, and that list matches the
	 * service's. Most playback UI is gated on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				(playlist.matches(audioService.getPlaylist())));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing is forced to false when the service plays another list. Exactly one of play and
		// pause is then visible: pause while playing, play otherwise.
		playing &= isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon and
	 * uses the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = activeColor;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF shows the plain icon in the inactive tint. ONE_TRACK shows the repeat-one icon, and
		// ALL_TRACKS the plain icon, both ending with the active tint.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = activeColor;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Sets the mode on this list and shuffles it. The service's list is shuffled separately only
	 * when its order differs, so a shared instance is not shuffled twice. The icon is redrawn,
	 * PLAYLIST_MODE is persisted, and a toast shows only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the list, redraws the icon, and persists REPEAT_MODE.
	 * Menu calls pass a null message, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Re-finds the seek bar each time, because onStop nulls it. With no service, or a service
	 * playing another list, everything resets to the idle state. Otherwise it shows duration,
	 * position and title, starts the polling loop while playing, and attaches the seek listener.
	 */
	private void updatePlaybackUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService == null) || (!isPlayingThisPlaylist())) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service text replaces the title only when there is no title view yet, no status,
			// or the no-track text. That keeps an error or other status message visible.
			if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(seekRunnable, 1000);
		} else
			seekBar.setProgress(0);

		// Only user drags seek, and only within this list. The time text follows the drag whenever
		// a service exists.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());

	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private SharedPreferences getAudioPrefs() {
		// A fixed file name is used here, unlike the scroll position, which goes through
		// getPreferences.
		return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE from the audio preferences and defaults to OFF when unset. valueOf throws
	 * IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE from the same file and defaults to SEQUENTIAL. A stored name that is not
	 * a ShuffleMode constant throws from valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the pending request, then explains the need in a dialog. OK opens the system
	 * write-settings screen for this package with request code 50, answered in onActivityResult;
	 * Cancel or dismiss drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * If storage writing is already granted, the sound is set at once and the pending fields are
	 * cleared. Otherwise a rationale dialog or the system prompt asks. The answer reaches
	 * onRequestPermissionsResult with the group number as its code.
	 */
	private void requestStoragePermission(final int desiredRequestCode, final int trackIndex) {
		this.permissionRequestCode = desiredRequestCode;
		this.permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The code is read from the field when the button is pressed, so
								// it must still hold the group set at the top of this method.
								ActivityCompat.requestPermissions(Audio154692.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						desiredRequestCode);
			}
		}
		else
			{
			switch (desiredRequestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and a non-stream item; a
	 * ringtone additionally needs telephony. Each failed check shows its own toast. On success,
	 * the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} 
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A non-empty result, compared by reference with DownloadResult.empty(), adds the stream's
	 * song title and five status lines. For example, item title "T" with song "S" becomes T, two
	 * line separators, then S. Otherwise the plain title is used and trackShoutcast is empty.
	 * Artist, album and year are always blanked.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		if ((result != null) && (result != DownloadResult.empty())) {
			String line =  System.getProperty("line.separator");
			trackTitle = result.getSongTitle().length() > 0 ? item.title +line+line+ result.getSongTitle() : item.title;
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+line+getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+line+getString(R.string.metadata_peak_listeners, result.peakListeners)
					+line+getString(R.string.metadata_max_listeners, result.maxListeners)
					+line+getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Clears the loader state at once, then posts to mainHandler, which belongs to the thread that
	 * constructed the activity. There it swaps the progress dialog for a freshly filled info
	 * dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The age limit travels with the LOAD intent; the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxCacheAge) {
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.action.LOAD",
				null, this, Audio154692_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	/**
	 * Once the action view has been expanded, the flag is cleared so onCreateOptionsMenu does not
	 * expand it again.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu item, so a later menu creation does not start
		// the spinner.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	private void startTimeBlink() {
		// Blinking only starts here; resetTimeBlink is what stops it.
		if (blinker != null)
			blinker.start();
	}

	private void resetTimeBlink()
	{
		// Nothing happens until the time view has been looked up, so the blinker may keep running
		// until then.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is absent, so the text is saved and
		// restored with the state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void applyTheme(int textColor) {
		// With -1, the active color comes from the toolbar theme's foreground, if that theme
		// resolves; otherwise the caller's color is used. The inactive color derives from the
		// active one. Playback controls and times use the active color, while the shuffle and
		// repeat indicators start inactive.
		if (textColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
		}
		else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void showToast(String text) {
		// One Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it. Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))	{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel; callers tell them apart with BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean cachedFileExists(String fileName) {
		// Returns false without a bound cache service or a non-empty name; otherwise it checks the
		// file at the service's path for that name.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Runs on a background thread. It reconciles each track's cache record with the files on disk
	 * and with the service's current track, then redraws the list if any record changed. The loop
	 * checks isCancelled, so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Boolean doInBackground(Void... params) {

			boolean updateView = false;

			if ((playlist != null) && (cacheService != null)) {

				boolean showInUI = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean runningThisPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, an empty item stands in, so no track
					// counts as current.
					AudioItem trackItem = runningThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int total = playlist.size();
					for (int i = 0; (i < total) && (!isCancelled()); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean currentTrack = item.isSameAs(trackItem);
						if (cacheService.hasItem(url)) {
							CacheItem cacheItem = cacheService.getItem(url);
							// A record marked downloaded whose file is gone, or whose cache is not
							// shown in the UI, is unmarked.
							if (cacheItem.downloaded) {
								if (!(showInUI && cachedFileExists(cacheItem.fileName))) {
									cacheService.setDownloaded(url, false);
									updateView = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (showInUI && cachedFileExists(cacheItem.fileName)) {
									cacheService.setDownloaded(url, true);
								}
								else {
									cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								updateView = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// A queued, downloadable, non-stream track starts downloading when
							// auto-download is on.
							if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
								if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
									cacheService.startDownload(item.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING) ||
									(status == CacheItem.CacheState.STREAMING)) {
								// A record still marked playing or streaming that is not the
								// current track of this list is set to STOPPED.
								if ((!runningThisPlaylist) || (!currentTrack)) {
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updateView = true;
								}
							}
						}
						// The current track's status mirrors the service. Playing becomes
						// STREAMING or PLAYING, and paused becomes PAUSED.
						if (runningThisPlaylist && currentTrack) {
							CacheItem.CacheState status;
							if (audioService.isPlaying()) {
								status = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							}
							else {
								// A current track that is neither playing nor paused keeps its
								// stored status.
								continue;
							}
							cacheService.setItemStatus(url, status);
							updateView = true;
						}
					}
				}
				else {
					// Without a service, only the downloaded-flag checks run; playback statuses
					// are left untouched.
					int total = playlist.size();
					for (int i = 0; (i < total) && (!isCancelled()); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						if (cacheService.hasItem(url))
						{
							CacheItem cacheItem = cacheService.getItem(url);
							if (cacheItem.downloaded) {
								if (showInUI && cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setDownloaded(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (showInUI && cachedFileExists(cacheItem.fileName)) {
									cacheService.setDownloaded(url, true);
								}
								else {
									cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							updateView = true;
						}
					}
				}
			}

			return updateView;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only when the task finished uncancelled and reported a change.
			if ((!isCancelled()) && (result) && (recyclerView != null))	{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	//endregion

}
